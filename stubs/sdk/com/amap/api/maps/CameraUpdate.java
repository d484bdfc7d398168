// Stand-in for the AMap maps SDK's CameraUpdate: a camera move, made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move on a map of the given size; bounds get the largest zoom that fits them. */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, clamp(zoom));
        }
        double size = Projection.worldSize(0, density);
        double west = Projection.worldX(bounds.southwest.longitude, size);
        double east = Projection.worldX(bounds.northeast.longitude, size);
        double north = Projection.worldY(bounds.northeast.latitude, size);
        double south = Projection.worldY(bounds.southwest.latitude, size);
        double fit = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                Math.max(1, height - 2 * padding) / (south - north));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2, size),
                Projection.longitude((west + east) / 2, size));
        return new CameraPosition(centre, clamp((float) (Math.log(fit) / Math.log(2))));
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
