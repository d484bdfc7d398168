// Stand-in for the AMap navi SDK's AMapNaviLocation (position during guidance). The stand-in never reports one.
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private AMapNaviLocation() {
    }
}
