// Stand-in for the AMap navi SDK's AMapNavi. Having no road data, it computes the route as straight
// legs between the points it is given (start, any way points, end) and reports it to the listener on
// the main thread. startNavi guides along those legs, one spoken instruction a second, then arrives.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapNavi {
    public static final int DrivingDefault = 0;
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;

    private static final String[] DIRECTIONS = {"north", "north-east", "east", "south-east", "south",
            "south-west", "west", "north-west"};
    private static AMapNavi instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler guidance = new Handler(Looper.getMainLooper());
    private AMapNaviListener listener;
    private AMapNaviPath path;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        this.listener = listener;
    }

    /** Uses the first start and the first end, with any way points between them; false if a start or end is missing. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
            int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        // The strategy is ignored. In the SDK it picks the routing preference, such as avoiding
        // congestion or tolls, but here every strategy gives the same straight legs.
        List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        points.add(from.get(0));
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.add(to.get(0));
        return calculate(points);
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        if (from == null || to == null) {
            return false;
        }
        List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        points.add(from);
        points.add(to);
        return calculate(points);
    }

    /** The last computed route, or null. */
    public AMapNaviPath getNaviPath() {
        return path;
    }

    /** Guides along the computed route; false if there is none. */
    public boolean startNavi(final int type) {
        if (path == null) {
            return false;
        }
        stopNavi();
        final List<NaviLatLng> points = path.getCoordList();
        guidance.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStartNavi(type);
                }
            }
        });
        // Every mode, GPSNaviMode included, is timed here at one leg a second. In the SDK, GPS
        // navigation follows the device's real position, and only the emulator mode moves on by
        // itself.
        for (int i = 1; i <= points.size(); i++) {
            final String text = i < points.size() ? instruction(points.get(i - 1), points.get(i)) : null;
            guidance.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    if (text != null) {
                        listener.onGetNavigationText(1, text);
                    } else {
                        listener.onGetNavigationText(1, "You have arrived");
                        listener.onArriveDestination();
                        if (type == EmulatorNaviMode) {
                            listener.onEndEmulatorNavi();
                        }
                    }
                }
            }, 1000L * (i - 1));
        }
        return true;
    }

    public void stopNavi() {
        guidance.removeCallbacksAndMessages(null);
    }

    /** Drops the route and listener; a later getInstance gives a new AMapNavi. */
    public void destroy() {
        stopNavi();
        listener = null;
        path = null;
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private boolean calculate(List<NaviLatLng> points) {
        path = new AMapNaviPath(points);
        // The SDK reports a route it cannot plan through onCalculateRouteFailure. This stub never
        // calls that callback and always reports success.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    private static String instruction(NaviLatLng from, NaviLatLng to) {
        double lat1 = Math.toRadians(from.getLatitude()), lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1, dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        String direction = DIRECTIONS[(int) Math.round((bearing + 360) % 360 / 45) % 8];
        return String.format(Locale.US, "Head %s for %d metres", direction, metres);
    }
}
