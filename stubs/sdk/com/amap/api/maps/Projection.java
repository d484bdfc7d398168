// Stand-in for the AMap maps SDK's Projection: converts between screen pixels and LatLng for the
// current camera, with a Web Mercator world of 256 dp at zoom 0 doubling with each zoom level.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double size;
    private final double centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.size = worldSize(camera.zoom, density);
        this.centreX = worldX(camera.target.longitude, size);
        this.centreY = worldY(camera.target.latitude, size);
        this.width = width;
        this.height = height;
    }

    /**
     * Converts as if the camera were never rotated or tilted, unlike AMap's Projection, which maps
     * screen points through the camera's bearing and tilt.
     */
    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(centreY + point.y - height / 2.0, size),
                longitude(centreX + point.x - width / 2.0, size));
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(worldX(latLng.longitude, size) - centreX + width / 2.0),
                (int) Math.round(worldY(latLng.latitude, size) - centreY + height / 2.0));
    }

    /** Screen pixels per metre of ground at the given latitude. */
    double pixelsPerMetre(double latitude) {
        return size / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude)));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static double longitude(double x, double size) {
        return x / size * 360 - 180;
    }

    static double latitude(double y, double size) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
    }
}
