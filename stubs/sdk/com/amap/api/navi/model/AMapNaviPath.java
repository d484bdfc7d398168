// Stand-in for the AMap navi SDK's AMapNaviPath: a computed route, as its points from start to end.
package com.amap.api.navi.model;

import java.util.Collections;
import java.util.List;

public class AMapNaviPath {
    private final List<NaviLatLng> points;

    public AMapNaviPath(List<NaviLatLng> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<NaviLatLng> getCoordList() {
        return points;
    }
}
