// Stand-in for the AMap location SDK's AMapLocation: a device location fix with its error state.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    /** Error code of a request the device's location service refused (no location permission). */
    static final int ERROR_NO_PERMISSION = 12;

    private final AMapLocException exception;

    AMapLocation(Location fix, int errorCode) {
        super(fix);
        exception = new AMapLocException(errorCode);
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
