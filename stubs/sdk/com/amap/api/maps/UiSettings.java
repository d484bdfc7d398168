// Stand-in for the AMap maps SDK's UiSettings. The stand-in map draws no zoom buttons and never
// rotates or tilts, so these switches have nothing to change.
package com.amap.api.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
