package com.tornenex.tracker.fragment;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.manager.TTSController;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.FocusMarker;
import com.tornenex.tracker.model.LocationPoint;
import com.tornenex.tracker.model.MapPoint;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.MapChoicePopWindow;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements View.OnClickListener,
        HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener,
        TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener,
        RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener,
        AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
        AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMapNaviListener, Runnable {

    public static boolean isNaviMode;
    protected boolean isOnMapView;
    private TrackerActivity mContext;

    private RelativeLayout markerNoticeLayout;
    /**
     * 标记当前所选中的marker
     */
    private Marker currentMarker = null;
    private int volt[] = null;
    private int signal[] = null;
    private int locationType[] = null;

    private String mAddress = "";
    private LinearLayout mMarkerInfoLl;
    private LinearLayout mMarkerLl;
    private TextView mTVLocationType;
    private TextView mTvTime, mTvAddress, mTvVolt, mTvSignal, mTvNear, mTVStayTime;
    private ImageView mIvVolt, mIvSignal;
    private ImageView mIvLocationType;

    private Button mNavigationBtnStart;
    private LinearLayout mNaviBottomLl;
    private RelativeLayout mNaviTopRl, mMainTopRl;
    private LinearLayout mMainBottomLl;

    private Handler mapChoiceHandler;
    private MapChoicePopWindow mapChoicePopWindow;
    // 路线导航
    /**
     * 起点坐标
     */
    private double mLatStart;
    private double mLngStart;
    /**
     * 高德地图定位
     */
    private LocationManagerProxy mLocationManagerProxy;
    private AMap mAMap;
    private NaviLatLng mNaviLatLngStart;
    private NaviLatLng mNaviLatLngEnd;
    private RouteOverLay mRouteOverLay;
    /**
     * 起点坐标集合
     */
    private ArrayList<NaviLatLng> mStartPoints = new ArrayList<>();
    private ArrayList<NaviLatLng> mEndPoints = new ArrayList<>();
    private boolean mIsDriveMode = true;

    private AMapNavi mAMapNavi;

    private RelativeLayout mainRl, mRlNavigation;
    /**
     * 创建Marker window
     *
     */
    public void createMarkerWindow(Marker marker) {
        String timeStr;
        int mVolt = 0;
        int mSignal = 0;
        int mLocationType = 1;
        int stayTime = 0;
        String mTime = "";
        String mNickName = "";
        boolean isPush = false;
        int mLocationAcc = 10;
        if (marker != null) {
            // The marker's object must be a FocusMarker, otherwise the cast throws
            // ClassCastException; a null map point leaves the defaults above (type 1, accuracy 10,
            // empty time).
            MapPoint tmpPoint = ((FocusMarker) marker.getObject())
                    .getMapPoint();
            if (tmpPoint != null) {
                mNickName = tmpPoint.getNickName();
                isPush = tmpPoint.getPush();
                mSignal = tmpPoint.getSignalPersents();
                mVolt = tmpPoint.getVoltPersents();
                mLocationType = tmpPoint.getLocationMethod();
                mTime = tmpPoint.getDateStamp() + "  "
                        + tmpPoint.getTimeStamp();
                mLocationAcc = tmpPoint.getLocatedAccucy();
                stayTime = tmpPoint.getStayTimeInSecond();
                TrackerLog.println(TrackerLog.getFileLineMethod(), "mSignal=" + mSignal + " ,mVolt=" + mVolt + " ,mLocationType=" + mLocationType + " , mTime= " + mTime + " , stayTime=" + stayTime);
            }

            // Location method is 1-based and indexes locationType[mLocationType - 1], so anything
            // outside 1..3 is forced to 1 (station); without this an unknown method would throw
            // ArrayIndexOutOfBoundsException or show no label.
            if (mLocationType < 1 || mLocationType > 3) {
                mLocationType = 1;
            }
            // handleTime returns null when the time string cannot be parsed, and for the default
            // empty mTime this null is what the non-push branch sets as text.
            timeStr = handleTime(mTime);
            mTvAddress.setText(mAddress);
            // Pushed points show the nickname in the time field instead of the relative time text.
            if (isPush) {
                mTvTime.setText(mNickName);
            } else {
                mTvTime.setText(timeStr);
            }
            mIvLocationType.setImageResource(locationType[mLocationType - 1]);
            if (mLocationType == 1) {
                mTVLocationType.setText(getString(R.string.position_type,
                        getString(R.string.station_tv)));
            } else if (mLocationType == 2) {
                mTVLocationType.setText(getString(R.string.position_type, "GPS"));
            } else if (mLocationType == 3) {
                mTVLocationType.setText(getString(R.string.position_type, "WiFi"));
            }
            if (stayTime != 0) {
                // Stay time is in seconds and minutes are rounded half up: 150 s gives 2 + (30 >=
                // 30 ? 1 : 0) = 3 minutes. Values from 1 to 59 s fall to the else branch and
                // always show "1" minute.
                if (stayTime >= 60 && stayTime < 3600) {
                    timeStr = mContext.getString(R.string.map_tv_stay2,
                            String.valueOf(stayTime / 60 + ((stayTime % 60) >= 30 ? 1 : 0)));
                } else if (stayTime == 3600) {
                    // Exactly one hour is split out so the minute part is the literal 0; note it
                    // is passed as an int while the other branch passes a String.
                    timeStr = mContext.getString(R.string.map_tv_stay, String.valueOf(stayTime / 3600), 0);
                } else if (stayTime > 3600) {
                    // Hours are truncated and the leftover minutes rounded half up: 7290 s gives 2
                    // hours and 7290 % 3600 = 90 s, so 1 + 1 = 2 minutes. A remainder of 3570 s or
                    // more rounds up to 60 minutes instead of carrying into the hour.
                    timeStr = mContext.getString(R.string.map_tv_stay, String.valueOf(stayTime / 3600),
                            String.valueOf(stayTime % 3600 / 60 + (((stayTime % 3600 % 60) >= 30 ? 1 : 0))));
                } else {
                    timeStr = mContext.getString(R.string.map_tv_stay2, "1");
                }
                mTVStayTime.setText(timeStr);
            } else {
                // The stay label is only hidden here and never set visible again in this method,
                // so once a zero stay time is shown, later markers with a stay time keep it hidden
                // unless another path restores it.
                mTVStayTime.setVisibility(View.GONE);
            }
            int mIndex = 0;
            // Battery percent maps onto six icons: 0..2 is index 0, then one step per 20 percent,
            // 80 and above is index 5; negative values also land on 0. The volt array must hold at
            // least six entries.
            if (mVolt <= 2) {
                mIndex = 0;
            } else if (mVolt > 2 && mVolt < 20) {
                mIndex = 1;
            } else if (mVolt >= 20 && mVolt < 40) {
                mIndex = 2;
            } else if (mVolt >= 40 && mVolt < 60) {
                mIndex = 3;
            } else if (mVolt >= 60 && mVolt < 80) {
                mIndex = 4;
            } else if (mVolt >= 80) {
                mIndex = 5;
            }
            mIvVolt.setImageResource(volt[mIndex]);
            mTvVolt.setText(getString(R.string.battery_level, mVolt));

            mIndex = 0;
            // Signal uses the same six buckets as battery, but only exactly 0 maps to index 0; a
            // negative percent matches no branch and keeps the preset 0.
            if (mSignal == 0) {
                mIndex = 0;
            } else if (mSignal > 0 && mSignal < 20) {
                mIndex = 1;
            } else if (mSignal >= 20 && mSignal < 40) {
                mIndex = 2;
            } else if (mSignal >= 40 && mSignal < 60) {
                mIndex = 3;
            } else if (mSignal >= 60 && mSignal < 80) {
                mIndex = 4;
            } else if (mSignal >= 80) {
                mIndex = 5;
            }
            mIvSignal.setImageResource(signal[mIndex]);
            mTvSignal.setText(getString(R.string.signal_strength, mSignal));

            final String scope = mContext.getString(R.string.m_scope,
                    String.valueOf(mLocationAcc));
            mTvNear.setText(scope);
            // The listener is replaced on every call, so navigation always targets the marker from
            // the latest window; DefaultNavigation reads currentMarker, not this marker argument.
            mRlNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), " 准备导航，开始路径规划");
                    // Only these package names get the map choice popup; every other build goes
                    // straight to the built-in navigation.
                    if (mContext.getPackageName().equals("com.tornenex.PublicVersionTracker") ||
                        mContext.getPackageName().equals("com.tornenex.defaulttracker") ||
                            mContext.getPackageName().equals("com.genius.tracker") ||
                            mContext.getPackageName().equals("com.beiens.tracker")) {
                        mapChoicePopWindow = new MapChoicePopWindow(mContext, mainRl, mapChoiceHandler);
                        getMapItem();
                    } else {
                        DefaultNavigation();
                    }
                }
            });
        }
    }

    /**
     * default map navigation
     *
     */
    private void DefaultNavigation() {
        // The TTS controller is installed as navigation listener first, but enterNaviMode then
        // sets this fragment as listener on the same AMapNavi instance, replacing it.
        TTSController ttsManager = TTSController.getInstance(mContext
                .getApplicationContext());// 初始化
        ttsManager.init();
        AMapNavi.getInstance(mContext.getApplicationContext())
                .setAMapNaviListener(ttsManager);
        enterNaviMode(currentMarker);
    }

    /**
     * 进入导航模式
     *
     * @param marker
     */
    private void enterNaviMode(Marker marker) {
        isOnMapView = false;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation getMyLocation-----");

        mAMapNavi = AMapNavi.getInstance(mContext.getApplicationContext());
        mAMapNavi.setAMapNaviListener(this);

        mRouteOverLay = new RouteOverLay(mAMap, null);
        // The route end uses the GCJ coordinates of the marker's point, which must be non-null
        // here or this throws NullPointerException.
        mNaviLatLngEnd = new NaviLatLng(((FocusMarker) marker.getObject()).getMapPoint().getGcjLat(), ((FocusMarker) marker.getObject()).getMapPoint().getGcjLng());
        // Start and end lists are appended and never cleared in this method, so a second
        // navigation keeps earlier points at index 0 and the logs and route use the first entries.
        mEndPoints.add(mNaviLatLngEnd);
        // 初始化定位
        mLocationManagerProxy = LocationManagerProxy
                .getInstance(mContext.getApplicationContext());
        mLocationManagerProxy.setGpsEnable(true);
        // The -1 interval asks for a single fix; the listener also removes itself after the first
        // good fix so no further starts are added.
        mLocationManagerProxy.requestLocationData(
                "lbs", -1L, 10.0F, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation onLocationChanged-----");
                        // Error code 0 means a valid fix; anything else only shows a toast and
                        // leaves the normal map view in place, while isOnMapView is already false.
                        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                            // 获取位置信息
                            isNaviMode = true;
                            mMainBottomLl.setVisibility(View.GONE);
                            mMainTopRl.setVisibility(View.GONE);
                            mMarkerLl.setVisibility(View.GONE);
                            mMarkerInfoLl.setVisibility(View.GONE);
                            mNavigationBtnStart.setVisibility(View.VISIBLE);
                            mNaviTopRl.setVisibility(View.VISIBLE);
                            mNaviBottomLl.setVisibility(View.VISIBLE);

                            mLatStart = aMapLocation.getLatitude();
                            mLngStart = aMapLocation.getLongitude();
                            mNaviLatLngStart = new NaviLatLng(mLatStart,
                                    mLngStart);
                            mStartPoints.add(mNaviLatLngStart);
                            // The map is cleared before route calculation so the marker overlays
                            // do not mix with the route drawn later.
                            mAMap.clear();
                            TrackerLog.println(TrackerLog.getFileLineMethod(),
                                    "mStartPoints="+ String.valueOf(mStartPoints.get(0))+ "---->");
                            TrackerLog.println(TrackerLog.getFileLineMethod(),
                                    "mEndPoints="+String.valueOf(mEndPoints.get(0))+"---->");
                            // Driving uses the point lists, walking uses the single start and end
                            // points because calculateWalkRoute takes only those.
                            if (mIsDriveMode) {
                                calculateDriveRoute(mStartPoints, mEndPoints);
                            } else {
                                calculateFootRoute(mNaviLatLngStart, mNaviLatLngEnd);
                            }

                            // 移除定位请求
                            mLocationManagerProxy.removeUpdates(this);
                        } else {
                            Toast.makeText(mContext, R.string.navigation_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onLocationChanged(Location location) {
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
                });
    }

    private void calculateDriveRoute(ArrayList<NaviLatLng> startPoints, ArrayList<NaviLatLng> endPoints) {
        // The progress dialog is shown before calculation starts; a false return only toasts and
        // does not dismiss it, so the timeout callback is left to close the flow.
        ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                mContext.getString(R.string.calulating_route), 0l, new ProgressDialogUtils.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(ProgressDialogUtils progressDialogUtils) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
                        Toast.makeText(mContext,R.string.path_error,Toast.LENGTH_SHORT).show();
                    }
                });
        boolean isSuccess = mAMapNavi.calculateDriveRoute(startPoints, endPoints, null, AMapNavi.DrivingDefault);
        if (!isSuccess) {
            Toast.makeText(mContext, TorneNexTool.getStringFromR(mContext, R.string.way_calculate_fail),
                    Toast.LENGTH_SHORT).show();
        }
    }
    private void calculateFootRoute(NaviLatLng naviLatLngStart, NaviLatLng naviLatLngEnd){
        ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                mContext.getString(R.string.calulating_route), 0l, new ProgressDialogUtils.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(ProgressDialogUtils progressDialogUtils) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
                        Toast.makeText(mContext,R.string.path_error,Toast.LENGTH_SHORT).show();
                    }
                });
        boolean isSuccess = mAMapNavi.calculateWalkRoute(naviLatLngStart, naviLatLngEnd);
        if (!isSuccess) {
            Toast.makeText(mContext, TorneNexTool.getStringFromR(mContext, R.string.way_calculate_fail),Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Builds text such as "N minutes ago <name> was at"; returns null when parsing fails, when the
     * time lies in the future, or on any other exception, since the catch swallows everything.
     */
    private String handleTime(String postionTime) {
        String buddyName = TorneNexTool.getNicName();
        String crt = null;
        try {
            SimpleDateFormat sd = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            ParsePosition pos = new ParsePosition(0);
            // parse with a ParsePosition returns null instead of throwing on bad input, and the
            // d1.getTime() call then throws into the catch below.
            Date d1 = sd.parse(postionTime, pos);
            TrackerLog.println(TrackerLog.getFileLineMethod(),
                    "D1Time=" + d1.getTime());
            Date currentTime = new Date();
            // 两个日期相减
            long time = currentTime.getTime() - d1.getTime();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "time="+time);
            // Buckets by elapsed milliseconds: under 60 s is "now", 1..59 minutes, then 1..23
            // hours, then days. 90 minutes gives time / 3600000 = 1 hour; negative differences
            // match no branch.
            if (time / 1000 < 60 && time / 1000 >= 0) {
                crt = mContext.getString(R.string.stay_now_tv) + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (60 * 1000) < 60) && (time / (60 * 1000) > 0)) {
                // Inside the minute branch time is under an hour, so the modulo does not change
                // the result: 125000 ms gives 2 minutes.
                int minute = (int) ((time % (60 * 60 * 1000)) / (60 * 1000));
                crt = mContext.getString(R.string.stay_minute_tv, minute)
                        + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (60 * 60 * 1000) < 24)
                    && (time / (60 * 60 * 1000) > 0)) {
                int hour = (int) (time / (60 * 60 * 1000));
                crt = mContext.getString(R.string.stay_hour_tv, hour)
                        + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (24 * 60 * 60 * 1000)) > 0) {
                // The int constant 24 * 60 * 60 * 1000 = 86400000 fits in an int, so this division
                // does not overflow.
                int day = (int) (time / (24 * 60 * 60 * 1000));
                crt = mContext.getString(R.string.stay_day_tv, day)
                        + buddyName + getString(R.string.stay_at_tv);
            }
        } catch (Exception e) {

        }
        return crt;
    }

    @Override
    public void response(int httpType, int result, int errorCode, Object responseBody) {
        TrackerLog.i("MapViewFragment", "httpType=" + httpType
                + "   ,errorCode=" + errorCode + "  ,httpsState=" + result + "  ,object=" + responseBody);

        // result: 0 success, 1 error, 2 timeout
        switch (httpType) {
            case 2: // logout
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                if (result == 1) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.logout_failed_string));
                } else if (result == 2) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.logout_timeout_string));
                } else if (result == 0) {
                    if (responseBody instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) responseBody;
                        try {
                            // Logout counts as successful only when the first array element is 0;
                            // an empty array or other code does nothing.
                            if (jsonArray.length() > 0 && jsonArray.getInt(0) == 0) {
                                logoutSucc();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 13: // single location query
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                if (result == 1) {
                    // Error 246 from the single location query clears the map and swaps the marker
                    // bar for the notice layout; other errors and timeouts are ignored.
                    if (errorCode == 246) {
                        clearMap();
                mMarkerLl.setVisibility(View.GONE);
                        markerNoticeLayout.setVisibility(View.VISIBLE);
                    }
                } else if (result == 2) {

                } else if (result == 0) {
                    // The cast assumes a JSONObject body; another type here would throw
                    // ClassCastException, unlike the instanceof checks in the other cases.
                    JSONObject json = (JSONObject) responseBody;
                    if (json != null) {
                        Buddy buddy = UserConnectList.getInstance().GetActivedBuddy();
                        if (buddy != null) {
                            LocationPoint point = new LocationPoint(json.toString(), buddy.imei);
                            if (point != null) {
                                buddy.lastLocationPoint = point;
                                addPositionAnnotation(point);
                            }
                        }
                    }
                }
                break;
            case 14: // history time list
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                if (result == 1) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.error_network_prompt_string));
                } else if (result == 2) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.error_network_prompt_string));
                } else if (result == 0) {
                    if (responseBody instanceof JSONArray) {
                        JSONArray timelist = (JSONArray) responseBody;
                        if (timelist.length() > 0) {
                            // -1 is passed before the time list popup is shown whenever at least
                            // one history entry exists.
                            fetchNewWaypoints(-1);
                            displayTimeListPopoverView(timelist);
                        } else {
                            showToast(TorneNexTool.getStringFromR(mContext, R.string.no_history_record));
                        }
                    }
                }
                break;
            // This case does not dismiss the progress dialog.
            case 15: // way points of a day
                if (result == 1) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.get_waypoints_failed_string));
                } else if (result == 2) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.get_waypoints_timeout_string));
                } else if (result == 0) {
                    if (responseBody instanceof JSONObject) {
                        JSONObject json = (JSONObject) responseBody;
                        decomposeWayPointsByJSON(json);
                    }
                }
                break;
            case 18: { // contact search
                if (result == 1) {
                    Toast.makeText(mContext, R.string.get_contact_failed,
                            Toast.LENGTH_SHORT).show();
                } else if (result == 2) {
                    Toast.makeText(mContext, R.string.get_contact_timeout,
                            Toast.LENGTH_SHORT).show();
                } else if (result == 0 && responseBody != null) {
                    // An exact class match is required, so a subclass of JSONObject is treated as
                    // failure and toasted.
                    if (responseBody.getClass().equals(JSONObject.class)) {
                        JSONObject jsonObject = (JSONObject) responseBody;
                        try {
                            // "IN" is the buddy index in the active user; a missing key throws
                            // JSONException, which is only logged.
                            int buddyIndex = jsonObject.getInt("IN");
                            UserConnect qqUserConnect = UserConnectList.getInstance().activedUser;
                            if (qqUserConnect != null) {
                                Buddy buddy = qqUserConnect.getBuddyWithIndex(buddyIndex);
                                if (buddy != null) {
                                    buddy.decomposeJson(mContext, jsonObject);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 20: { // create fence
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                if (result == 1) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.set_fence_fail));
                } else if (result == 2) {
                    showToast(TorneNexTool.getStringFromR(mContext, R.string.set_fence_timeout));
                } else if (result == 0) {
                    if (responseBody instanceof JSONArray) {
                        JSONArray array = (JSONArray) responseBody;
                        try {
                            if (array.length() > 0) {
                                //成功创建一个围栏
                                int modifyFenceIndex = array.getInt(0);
                                // Only a positive index is reported; 0 or a negative value is
                                // ignored without a message.
                                if (modifyFenceIndex > 0) {
                                    sendFenceFetchSuccCallback(modifyFenceIndex);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }
}
