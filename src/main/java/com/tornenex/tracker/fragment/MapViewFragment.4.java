package com.tornenex.tracker.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.CaptureActivity;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.adapter.BuddyAdapter;
import com.tornenex.tracker.adapter.CalendarGridViewAdapter;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.BuddyItem;
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.model.FocusMarker;
import com.tornenex.tracker.model.MapPoint;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.CalendarGridView;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.NumberHelper;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.MapChoicePopWindow;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MapViewFragment  extends Fragment implements AMap.OnInfoWindowClickListener,AMap.OnMapLoadedListener,View.OnClickListener,  HttpsComposer.HttpCallback,
        IOPackageStatusManagerQueue.PackageStatusManagerCallBack,AMap.OnMarkerDragListener
        ,View.OnTouchListener, TrackerActivity.MapViewCallback
        ,SeekBar.OnSeekBarChangeListener
        ,RangeBar.OnRangeBarChangeListener
        ,com.amap.api.maps.AMap.OnMarkerClickListener
        ,RadioGroup.OnCheckedChangeListener
        ,AMapNaviListener
        ,Runnable
        ,com.amap.api.maps.AMap.InfoWindowAdapter
        ,com.amap.api.maps.AMap.OnMapLongClickListener
        ,com.amap.api.maps.AMap.OnMapClickListener
        ,com.amap.api.maps.AMap.OnCameraChangeListener{

    public static boolean isWayPointMode = false;
    private RangeBar weekDateRangebar,weekTimeRangebar;
    private GridView firstGridView, currentGridView, lastGridView;
    private CalendarGridViewAdapter currentGridAdapter, firstGridAdapter, lastGridAdapter;
    protected boolean isOnMapView;
    private List<FenceType> fenceTypes;
    private AMap mAMap;
    private BuddyAdapter mBuddyAdapter;
    private LinearLayout mMainBottomLl;
    private RelativeLayout mMainTopRl;
    private MapView mMapView;
    private LinearLayout mMarkerInfoLl;
    private LinearLayout mMarkerLl;
    private Thread mRadiusAnimationThread;
    private TextView mTvToday;
    private LinearLayout mWayPointBottomLl;
    private RelativeLayout mWayPointCalendarRl;
    private RelativeLayout mWayPointTopRl;
    private MapChoicePopWindow mapChoicePopWindow;
    private int timeProgress;
    private ViewFlipper viewFlipper;
    private GeocodeSearch geocodeSearch = null;
    private int currentViewIndex = 0;
    private Calendar calStartDate = Calendar.getInstance();
    private Calendar calSelected = Calendar.getInstance();
    private ArrayList<DateTime> timeList = new ArrayList<>();
    private ArrayList<Calendar> calendars = new ArrayList<>();

    private TrackerActivity mContext;


    /**
     * The map is fetched and set up only once; later calls do nothing while mAMap is set.
     */
    private void initMap() {
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            setUpMap();
        }

    }

    private void setUpMap() {
        UiSettings mUiSettings = mAMap.getUiSettings();
        // Zoom buttons, rotation and tilt are off, and this fragment receives every map callback
        // it registers.
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setTiltGesturesEnabled(false);
        mAMap.setOnMarkerDragListener(this);
        mAMap.setOnMapLoadedListener(this);
        mAMap.setOnInfoWindowClickListener(this);
        mAMap.setInfoWindowAdapter(this);
        mAMap.setOnMapLongClickListener(this);
        mAMap.setOnMapClickListener(this);
        mAMap.setOnCameraChangeListener(this);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onDestroy--------------");
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // If the pop-up window is still showing, only it is closed, and the range bar bitmaps,
        // receiver, animation thread and refreshLocation handler are left untouched on this path.
        if (mapChoicePopWindow != null && mapChoicePopWindow.isShowing()) {
            mapChoicePopWindow.close();
            mapChoicePopWindow = null;
        } else {
            weekDateRangebar.recycleBitmap();
            weekTimeRangebar.recycleBitmap();
            if (mapViewFragmentReceiver != null) {
                // Set to null after unregistering so a second onDestroy does not unregister the
                // same receiver twice.
                mContext.unregisterReceiver(mapViewFragmentReceiver);
                mapViewFragmentReceiver = null;
            }
            geocodeSearch = null;

            if (mRadiusAnimationThread != null && mRadiusAnimationThread.isAlive()) {
                mRadiusAnimationThread.interrupt();
                mRadiusAnimationThread = null;
            }

            if (refreshLocation != null) {
                // A null token removes every pending callback and message on this handler.
                refreshLocation.removeCallbacksAndMessages(null);
                refreshLocation = null;
            }
        }
    }

    private void initFenceTypes() {
        fenceTypes = new ArrayList<>();
        fenceTypes.add(new FenceType(R.drawable.home, R.string.fence_name_home_string, 1));
        fenceTypes.add(new FenceType(R.drawable.school, R.string.fence_name_school_string, 2));
        fenceTypes.add(new FenceType(R.drawable.park, R.string.fence_name_park_string, 3));
        fenceTypes.add(new FenceType(R.drawable.other, R.string.fence_name_other_string, 4));
    }

    /**
     * Hides the main map panels, shows the waypoint panels and removes existing map content before
     * the day list is requested.
     */
    public void enterWayPointMode(){
        isOnMapView = false;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFenceMode-----------------------");
        MapViewFragment.isWayPointMode = true;
        clearMap();
        mAMap.setOnMarkerClickListener(this);
        // Index 2 marks the waypoint view.
        currentViewIndex = 2;
        mMainBottomLl.setVisibility(View.GONE);
        mMainTopRl.setVisibility(View.GONE);
        mMarkerLl.setVisibility(View.GONE);
        mMarkerInfoLl.setVisibility(View.GONE);
        mWayPointBottomLl.setVisibility(View.VISIBLE);
        mWayPointTopRl.setVisibility(View.VISIBLE);

        fetchWaypointsTimelist();

    }

    public void fetchContracts(){
        UserConnect activeQQ = UserConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                HttpsComposer.GetPhonebook(mContext, this);
            }
        }
    }

    public void refreshAvaterList() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "refreshMoreView---------");
        UserConnect activeQQ = UserConnectList.getInstance().activedUser;
        if (activeQQ == null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
            return;
        }

        if (mBuddyAdapter != null) {
            int count = mBuddyAdapter.getCount();
            for (int i = 0; i < count; i++) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "i:" + i + "  count:  " + count);
                BuddyItem item = mBuddyAdapter.getItem(i);
                if (item != null && item.mBitmap != null) {
                    if (!item.mBitmap.isRecycled()) {
                        item.mBitmap.recycle();
                    }
                    item.mBitmap = null;
                }
                // System.gc runs once per adapter item, right after its bitmap is recycled.
                System.gc();
            }
            mBuddyAdapter.clear();
            int currentSelectedBuddyIndex = activeQQ.getActiveBuddyIndex();
            ArrayList<Buddy> buddiesArray = activeQQ.getAllValidBuddies();
            // With no valid buddies the capture screen is opened and the list stays empty, without
            // even the "add buddy" entry.
            if (buddiesArray == null || buddiesArray.size() <= 0 ) {
                Intent mIntent = new Intent(mContext,CaptureActivity.class);
                mIntent.putExtra("fromLeftMenu",true);
                startActivity(mIntent);
                return;
            }
            for (int i = 0; i < buddiesArray.size(); i++) {
                Buddy buddy = buddiesArray.get(i);
                // A null buddy stops the loop, so later buddies and the "add buddy" entry are not
                // added.
                if (buddy == null) {
                    return;
                }

                boolean isSelect=false;
                if (currentSelectedBuddyIndex == buddy.getIndex()) {
                    isSelect=true;
                }
                // The active buddy is never added to the list, so isSelect is always false for the
                // items added here.
                if (currentSelectedBuddyIndex != buddy.getIndex()) {
                    if (buddy.getAvatar() == null) {
                        mBuddyAdapter.add(new BuddyItem(mContext, isSelect, false, true, R.drawable.avatar_default, null, ImageView.ScaleType.CENTER_INSIDE,
                                buddy.getIndex(), buddy.getImei(), buddy.getNickName(), buddy.isAdmin()));
                    } else {
                        mBuddyAdapter.add(new BuddyItem(mContext, isSelect, false, false, R.drawable.avatar_default, Util.stringtoBitmap(buddy.getAvatar()),
                                ImageView.ScaleType.CENTER_INSIDE, buddy.getIndex(), buddy.getImei(), buddy.getNickName(), buddy.isAdmin()));
                    }
                }
            }
            TrackerLog.println(TrackerLog.getFileLineMethod(),"-----------------------");
            // The "add buddy" entry is shown only while fewer than six buddies exist
            if (buddiesArray.size() < 6) {
                mBuddyAdapter.add(new BuddyItem(mContext, true, true, true, R.drawable.add_buddy, null, ImageView.ScaleType.FIT_CENTER, 0, "", mContext
                        .getString(R.string.add_buddy_string), false));
            }
        }
    }

    private void fetchNewWaypoints(int timeIndex) {
        UserConnect activeQQ = UserConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy == null) {
                return;
            }
            // The dialog times out after 10 seconds and shows a toast; it is dismissed in
            // addWayPointAnnotation when there are no points to draw.
            ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), mContext.getString(R.string.getting_timelist_timeout_string),  10L,
                    new ProgressDialogUtils.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(ProgressDialogUtils dialog) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
                            Toast.makeText(MapViewFragment.this.mContext, R.string.get_waypoints_timeout_string, Toast.LENGTH_SHORT).show();
                        }
                    });
            // The -1 argument is passed as it stands to the request.
            HttpsComposer.GetWayPoints(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), -1, mContext, this);
        }

    }

    private void fetchWaypointsSuccCallback(String newKey) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "new key:" + newKey);

        try {
            Date time = ConverToDate(newKey);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(time);
            calSelected=startCalendar;
            currentGridAdapter.setSelectedDate(calSelected);
            currentGridAdapter.notifyDataSetChanged();
            firstGridAdapter.setSelectedDate(calSelected);
            firstGridAdapter.notifyDataSetChanged();
            lastGridAdapter.setSelectedDate(calSelected);
            lastGridAdapter.notifyDataSetChanged();

            mTvToday.setText(newKey);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        UserConnect activeQQ = UserConnectList.getInstance().activedUser;
        if (activeQQ != null && activeQQ.hasValidBuddy()) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null && activeBuddy.isValid()) {
                // The grid update above swallows a parse failure, and this check keeps a null key
                // from reaching fetchWaypoints.
                if(newKey!=null) {
                    ArrayList<MapPoint> wayp = activeBuddy.fetchWaypoints(newKey);
                    addWayPointAnnotation(wayp, newKey);
                }

            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(),"activeBuddy is null!");
            }
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(),"activeQQ is null!");
        }
    }

    /**
     * Parses dates in "yyyy-MM-dd" form, e.g. "2020-03-07"; malformed text throws ParseException.
     * A new SimpleDateFormat is made on each call.
     */
    public static Date ConverToDate(String strDate)throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.parse(strDate);
    }

    public void addWayPointAnnotation(ArrayList<MapPoint> list,String newWayPointKey) {

        // The calendar panel is hidden before the isAdded check, so it closes even when the
        // fragment is detached and nothing else is drawn.
        mWayPointCalendarRl.setVisibility(View.GONE);
        // getResources below needs the fragment to be attached to its activity.
        if (!isAdded()) {
            return;
        }

        Drawable nav_up =getResources().getDrawable(R.drawable.arraw_up);
        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),nav_up.getMinimumHeight());
        mTvToday.setCompoundDrawables(null, null, nav_up, null);



        try {
            Date time = ConverToDate(newWayPointKey);
            calSelected.setTime(time);
            TrackerLog.println(TrackerLog.getFileLineMethod(),"selected time:" + (time.getMonth()) + "-" + time.getDate());

        } catch (Exception e1) {
            e1.printStackTrace();
        }




        // The label is rebuilt from calSelected rather than from the key, so if the key fails to
        // parse it shows the previously selected date. Calendar.MONTH starts at 0, hence the +1.
        String datetime = calSelected.get(Calendar.YEAR) + "-"+ NumberHelper.LeftPad_Tow_Zero(calSelected.get(Calendar.MONTH) + 1) + "-" +  NumberHelper.LeftPad_Tow_Zero(calSelected.get(Calendar.DATE));
        mTvToday.setText(datetime);

        currentGridAdapter.setSelectedDate(calSelected);
        currentGridAdapter.notifyDataSetChanged();
        firstGridAdapter.setSelectedDate(calSelected);
        firstGridAdapter.notifyDataSetChanged();
        lastGridAdapter.setSelectedDate(calSelected);
        lastGridAdapter.notifyDataSetChanged();

        TrackerLog.println(TrackerLog.getFileLineMethod(),"addWayPointInMap--------------------------");
        // Every marker and polyline is removed before drawing, so an empty or null list leaves a
        // blank map and only dismisses the progress dialog.
        mAMap.clear();
        if (list == null || list.isEmpty()) {
            TrackerLog.println(TrackerLog.getFileLineMethod(),"waypointsList is null!");
            ProgressDialogUtils.getInstance().dismissProgressDialog();
            return;
        }
        TrackerLog.println(TrackerLog.getFileLineMethod(),"count = "+list.size());
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        ArrayList<LatLng> pointLatlngList = new ArrayList<LatLng>();
        ArrayList<MapPoint> showingList = new ArrayList<MapPoint>();

        BitmapDescriptor DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_blue);
        BitmapDescriptor EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_blue);


        // Only waypoints earlier than the chosen share of the day are drawn
        final int spanSecond = (int)(24*60*60*timeProgress/100.0f);
        MapPoint wp = null;
        boolean isAddWayPoint = false;
        for (int index = 0; index < list.size(); index++) {
            wp = list.get(index);
            if (wp == null) {
                TrackerLog.println(TrackerLog.getFileLineMethod(),"waypoint is null!");
                continue;
            }
            final String timeString = wp.getTimeStamp();
            TrackerLog.println(TrackerLog.getFileLineMethod(),"timeString="+timeString);
            String []strings = timeString.split(":");
            // A stamp with fewer than three colon-separated parts ends the whole drawing pass, so
            // markers already added stay on the map but no camera move or polyline follows.
            if(strings.length<3){
                return;
            }
            // A part that is not a plain integer makes parseInt throw NumberFormatException, which
            // is not caught here.
            final int hour = Integer.parseInt(strings[0]);
            final int minu = Integer.parseInt(strings[1]);
            final int second = Integer.parseInt(strings[2]);
            // Seconds since midnight from an "HH:mm:ss" stamp, e.g. "08:30:15" gives 8*3600 +
            // 30*60 + 15 = 30615, which is compared against spanSecond.
            int timeInsend = hour*60*60+minu*60+second;
            TrackerLog.println(TrackerLog.getFileLineMethod(),"timeInsend="+timeInsend+"");

            // Once any point is outside its fence, the not-safe icons replace the blue ones for
            // that point and for every later point in the list, not just this one.
            if (!wp.isFenceSafe()) {
                TrackerLog.println(TrackerLog.getFileLineMethod(),"isUnSafeArea!");
                DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_notsafe);
                EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_notsafe);
            }
            BitmapDescriptor currentIcon = DirectionMarkerIcon;
            // Only the last entry of the full list gets the end icon, and it is drawn only if its
            // time falls before spanSecond.
            if (index == list.size() - 1) {
                currentIcon = EndMarkerIcon;
            }

            if(timeInsend<spanSecond) {
                Marker marker = mAMap.addMarker(new MarkerOptions().anchor(0.5f,0.5f).position(new LatLng(wp.getGcjLat(), wp.getGcjLng()))
                        .title("").icon(currentIcon).draggable(false));
                if (marker == null) {
                    return;
                }
                marker.setRotateAngle(wp.getRotateAngle());

                b.include(new LatLng(wp.getGcjLat(), wp.getGcjLng()));
                isAddWayPoint = true;

                final LatLng ll =new LatLng(wp.getGcjLat(), wp.getGcjLng());

                pointLatlngList.add(ll);

                // The FocusMarker travels with the marker through setObject, so click and
                // info-window handlers can get back the MapPoint behind it.
                FocusMarker FocusMarkerListItem = new FocusMarker(marker, wp, 99);
                marker.setObject(FocusMarkerListItem);
            }
        }

        // LatLngBounds.Builder.build needs at least one included point, so bounds are only built
        // when a marker was actually added.
        if (isAddWayPoint ) {
            LatLngBounds bounds = b.build();
            if (list.size() != 0 && list != null) {
                // The camera first centres on the first point at zoom 18, then refits to the
                // bounds of the drawn points with 10 px padding; the second move decides the final
                // view.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).getGcjLat(), list
                        .get(0).getGcjLng()), 18));
                mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

                final int[] colors = { 0xFF00CAC8, 0xFFFE3232 };
                for (int index = 0; index < list.size(); index++) {
                    MapPoint point = list.get(index);

                    // Each pass adds the same polyline through every drawn point, so the route is
                    // stacked once per list entry; the colors array and point are not used.
                    mAMap.addPolyline((new PolylineOptions()).addAll(pointLatlngList).color(getResources().getColor(R.color.blue_color)).width(10));
                }
            }
        }
    }

    public void fetchWaypointsTimelist() {
        UserConnect activeQQ = UserConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy == null) {
                return;
            }
            HttpsComposer.GetWayPointTimelist(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), mContext, this);
        }
    }


    private void CreateGirdView(boolean isCurrentTime) {

        Calendar firstCalendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        Calendar lastCalendar = Calendar.getInstance();

        // All three months start from calStartDate; the first grid is then moved back one month
        // and the last forward one.
        firstCalendar.setTime(calStartDate.getTime());
        currentCalendar.setTime(calStartDate.getTime());
        lastCalendar.setTime(calStartDate.getTime());

        firstGridView = new CalendarGridView(mContext);
        firstCalendar.add(Calendar.MONTH, -1);
        firstGridAdapter = new CalendarGridViewAdapter(mContext, firstCalendar);
        firstGridView.setAdapter(firstGridAdapter);
        firstGridView.setId(55);

        currentGridView = new CalendarGridView(mContext);
        currentGridView.setSelector(new ColorDrawable(0x0));
        currentGridAdapter = new CalendarGridViewAdapter(mContext, currentCalendar);
        currentGridView.setAdapter(currentGridAdapter);
        currentGridView.setId(55);

        lastGridView = new CalendarGridView(mContext);
        lastCalendar.add(Calendar.MONTH, +1);
        lastGridAdapter = new CalendarGridViewAdapter(mContext, lastCalendar);
        lastGridView.setAdapter(lastGridAdapter);
        lastGridView.setId(55);

        currentGridView.setOnTouchListener(this);
        firstGridView.setOnTouchListener(this);
        lastGridView.setOnTouchListener(this);


        // Any earlier grids are removed so the flipper always holds exactly current, next and
        // previous, in that order.
        if (viewFlipper.getChildCount() != 0) {
            viewFlipper.removeAllViews();
        }
        viewFlipper.addView(currentGridView);
        viewFlipper.addView(lastGridView);
        viewFlipper.addView(firstGridView);

        if (isCurrentTime) {
            String datetime = calStartDate.get(Calendar.YEAR) + "-" +  NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "-" +  NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.DATE));
            mTvToday.setText(datetime);
        } else {
            currentGridAdapter.setSelectedDate(calSelected);
            currentGridAdapter.notifyDataSetChanged();
            firstGridAdapter.setSelectedDate(calSelected);
            firstGridAdapter.notifyDataSetChanged();
            lastGridAdapter.setSelectedDate(calSelected);
            lastGridAdapter.notifyDataSetChanged();
        }


        // Every date that has waypoints is marked on the current month's grid; entries that fail
        // to parse are skipped.
        if (timeList != null && timeList.size() > 0) {
            if (calendars != null && calendars.size() > 0) {
                calendars.clear();
            }

            for (int i = 0; i < timeList.size(); i++) {
                try {
                    Date time = ConverToDate(timeList.get(i).getDateTime());
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(time);
                    calendars.add(startCalendar);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            currentGridAdapter.setPointDates(calendars);
            currentGridAdapter.notifyDataSetChanged();
        }
    }



}
