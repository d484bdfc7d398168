// Stand-in for the AMap maps SDK's Polyline: a line overlay kept by the AMap that added it.
package com.amap.api.maps.model;

import java.util.Collections;
import java.util.List;

public class Polyline {
    private final PolylineOptions options;

    /** Made by AMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(options.points);
    }

    public int getColor() {
        return options.color;
    }

    public float getWidth() {
        return options.width;
    }
}
