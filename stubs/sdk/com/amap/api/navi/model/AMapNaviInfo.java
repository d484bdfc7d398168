// Stand-in for the AMap navi SDK's AMapNaviInfo (guidance progress). The stand-in never reports one.
package com.amap.api.navi.model;

public class AMapNaviInfo {
    private AMapNaviInfo() {
    }
}
