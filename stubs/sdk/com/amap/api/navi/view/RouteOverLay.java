// Stand-in for the AMap navi SDK's RouteOverLay: draws a computed route on an AMap as a polyline.
package com.amap.api.navi.view;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteOverLay {
    private static final int ROUTE_COLOUR = 0xFF1E88E5;

    private final AMap map;
    private AMapNaviPath path;

    /** path may be null and set later with setRouteInfo. */
    public RouteOverLay(AMap map, AMapNaviPath path) {
        this.map = map;
        this.path = path;
    }

    public void setRouteInfo(AMapNaviPath path) {
        this.path = path;
    }

    public void addToMap() {
        if (path == null) {
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (NaviLatLng point : path.getCoordList()) {
            points.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        // The SDK's RouteOverLay also marks the start and end of the route with icons. This stub
        // draws only the line.
        map.addPolyline(new PolylineOptions().addAll(points).color(ROUTE_COLOUR).width(12));
    }
}
