// Stand-in for the AMap location SDK's LocationManagerProxy: asks the device's location service
// (android.location.LocationManager) for one fix and hands it to the listener on the main thread.
// Every caller asks with minTime -1, the SDK's single-fix request, so each request gives one fix:
// the newest last-known location, or else the next location the network (and, with setGpsEnable(true),
// GPS) provider reports.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Context app;
    private final LocationManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
    private boolean gpsEnabled;

    private LocationManagerProxy(Context context) {
        app = context.getApplicationContext();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        // one per application: a new application (a new test) gets its own device location service
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new LocationManagerProxy(context);
        }
        return instance;
    }

    public void setGpsEnable(boolean enable) {
        gpsEnabled = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    /**
     * The provider, minTime and minDistance arguments are ignored in this stub, so even a positive
     * minTime yields one fix and no more. The SDK's own call keeps sending fixes for a positive
     * minTime.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        removeUpdates(listener);
        Request request = new Request(listener);
        requests.put(listener, request);
        try {
            Location last = null;
            for (String name : providers()) {
                Location fix = manager.getLastKnownLocation(name);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                    last = fix;
                }
            }
            if (last != null) {
                request.fix = new AMapLocation(last, 0);
                mainHandler.post(request);
            } else {
                for (String name : providers()) {
                    manager.requestLocationUpdates(name, 0L, 0f, request, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            request.fix = new AMapLocation(new Location("lbs"), AMapLocation.ERROR_NO_PERMISSION);
            mainHandler.post(request);
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        Request request = requests.remove(listener);
        if (request != null) {
            mainHandler.removeCallbacks(request);
            manager.removeUpdates(request);
        }
    }

    public void destory() {
        for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(requests.keySet())) {
            removeUpdates(listener);
        }
        synchronized (LocationManagerProxy.class) {
            instance = null;
        }
    }

    private List<String> providers() {
        List<String> names = new ArrayList<String>();
        List<String> present = manager.getAllProviders();
        if (gpsEnabled && present.contains(LocationManager.GPS_PROVIDER)) {
            names.add(LocationManager.GPS_PROVIDER);
        }
        if (present.contains(LocationManager.NETWORK_PROVIDER)) {
            names.add(LocationManager.NETWORK_PROVIDER);
        }
        return names;
    }

    /** One pending fix for one listener: posted when already known, else awaited from the providers. */
    private final class Request implements Runnable, LocationListener {
        private final AMapLocationListener listener;
        private AMapLocation fix;

        Request(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            removeUpdates(listener);
            listener.onLocationChanged(fix);
        }

        @Override
        public void onLocationChanged(Location location) {
            fix = new AMapLocation(location, 0);
            run();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
