// Stand-in for the AMap navi SDK's AMapNaviView: the map of the navigation screen (inflated from a
// layout). onCreate draws the route AMapNavi last computed and fits the camera to it; guidance itself
// comes from AMapNavi.startNavi through the AMapNaviListener.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;

public class AMapNaviView extends MapView {
    private static final int ROUTE_PADDING = 40;

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AMapNaviPath path = AMapNavi.getInstance(getContext()).getNaviPath();
        if (path == null) {
            return;
        }
        new RouteOverLay(getMap(), path).addToMap();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (NaviLatLng point : path.getCoordList()) {
            bounds.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), ROUTE_PADDING));
    }
}
