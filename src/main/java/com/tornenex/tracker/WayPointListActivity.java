/*
 * Shows the active buddy's recorded route for one chosen day on an AMap map. A swipeable month
 * calendar marks the days that have data, and a seek bar limits the route to the part of the day
 * before a chosen time. At creation the activity asks the server for the days with waypoints, and
 * handler's case 3 turns that reply into timeList and the calendars' marked days. Tapping a day,
 * pressing a day arrow or releasing the seek bar runs handleWayPointsRequest on a worker thread.
 * That method reads the day from the local database or sends message 11 so the UI thread fetches
 * it from the server. Points reach addWayPointAnnotation either from SendWaypointsSuccCallback or
 * through message 10, and it redraws markers and a line. calSelected, requestSting, mAddress and
 * currentMarker are shared between these callbacks, so handler must exist before any request
 * starts.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cache.DecomposeAddressCache;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendWaypointsAynsc;
import com.tornenex.tracker.asynchttp.SendWaypointsTimelistAynsc;
import com.tornenex.tracker.calendar.CalendarGridView;
import com.tornenex.tracker.calendar.CalendarGridViewAdapter;
import com.tornenex.tracker.calendar.NumberHelper;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.FocusMarker;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.handlewaypoints.LocationWayPoints;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.utils.WpTimeListSortCompare;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for every map, marker, info-window, geocode, click and seek-bar callback it
 * implements; setUpMap and onCreate do the wiring.
 */
public class WayPointListActivity extends AtttacBaseActivity implements
		View.OnTouchListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapLongClickListener, AMap.OnMapClickListener,
		AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Fling limits for the calendar: minimum horizontal travel in pixels, minimum horizontal speed
	 * in pixels per second as GestureDetector reports it, and the largest vertical drift in pixels
	 * before a fling is ignored.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * View id given to the ViewFlipper and to every grid; the one-pixel divider in
	 * generateContetView is placed below the view carrying this id.
	 */
	private static final int CAL_LAYOUT_ID = 55;
	GestureDetector mGesture = null;
	/**
	 * Zero-based month (as Calendar.MONTH) and the year the calendar shows; setPrevViewItem and
	 * setNextViewItem step them and rebuild calStartDate from them.
	 */
	private int mMonthViewCurrentMonth = 0;
	private int mMonthViewCurrentYear = 0;
	/**
	 * Anchor date the three month grids are built from; it is changed in place by
	 * updateStartDateForMonth, getCalendarStartDate and the month steppers.
	 */
	private Calendar calStartDate = Calendar.getInstance();
	/**
	 * Day whose route is shown; it is highlighted in all three grids and is the base for the
	 * previous and next day buttons.
	 */
	private Calendar calSelected = Calendar.getInstance();
	private Calendar calToday = Calendar.getInstance();
	private Activity mContext = this;
	private int iFirstDayOfWeek = Calendar.MONDAY;
	/**
	 * True while the calendar panel is open; tapping the date label flips it and drawing a route
	 * resets it.
	 */
	private boolean isPress = false;
    private SeekBar seekBar;
    /**
     * Seek bar position, used as a share of the day in addWayPointAnnotation.
     */
    private int timeProgress;
    /**
     * Days that have waypoints, each a yyyy-MM-dd string plus the server id sent for that day;
     * filled by presentTimeListPopoverView and searched by handleWayPointsRequest.
     */
    private ArrayList<DateTime> timeList = new ArrayList<DateTime>();
    private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
    private GridView firstGridView;
    private GridView lastGridView;
    private GridView currentGridView;
    private CalendarGridViewAdapter firstGridAdapter;
    private CalendarGridViewAdapter lastGridAdapter;
    private CalendarGridViewAdapter currentGridAdapter;
    /**
     * Marker whose callout was opened last and the address text shown in it; onRegeocodeSearched
     * fills mAddress and reopens the callout only while currentMarker is still at the queried
     * point.
     */
    private Marker currentMarker = null;
    private String mAddress = "";
    private GeocodeSearch geocodeSearch = null;
    /**
     * Day string of the latest tap or arrow request; message 10 uses it to label the points it
     * draws, so it must be set before the worker thread posts.
     */
    private String requestSting;
	/** map */
	private MapView mMapView;
	private AMap mAMap;
    private TextView mTvToday;
    private Handler handler;
    private RelativeLayout mCanlendarLl;
    private RelativeLayout mWayPointCalendarRl;
    /**
     * timeList converted to Calendar objects and handed to the grid adapters as the days to mark.
     */
    private ArrayList<Calendar> calendars = new ArrayList<Calendar>();
    
    
	private ImageButton mBtnBack;
	private TextView mTitleTv;
	private ImageButton mBtnLastDay;
	private ImageButton mBtnNextDay;

    /**
     * Called with the activity is first created.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.way_point_list);

        TorneNexApplication.addActivity(this);

		mMapView = (MapView) findViewById(R.id.map);

		mTitleTv = (TextView) findViewById(R.id.waypoint_title_tv);
		mBtnBack = (ImageButton) findViewById(R.id.waypoint_btn_back);

		mBtnLastDay = (ImageButton) findViewById(R.id.waypoint_btn_yes);
		mBtnNextDay = (ImageButton) findViewById(R.id.waypoint_btn_next);
        mTvToday = (TextView)findViewById(R.id.calendar_today_tv);

        mCanlendarLl = (RelativeLayout)findViewById(R.id.calendar_container);
        mWayPointCalendarRl = (RelativeLayout)findViewById(R.id.way_point_calendar_rl);
        seekBar = (SeekBar)findViewById(R.id.time_seekbar);

		mBtnLastDay.setOnClickListener(onPreMonthClickListener);
		mBtnNextDay.setOnClickListener(onNextMonthClickListener);
        // Without a nickname the title keeps the text from the layout.
        String nickName = TorneNexTool.getNicName();
		if (nickName != null && !nickName.equals("")) {
			mTitleTv.setText(nickName);
		}
        // 100 means the whole day is drawn on first load; see the cutoff in addWayPointAnnotation.
        timeProgress = 100;

		// initHandler must run before fetchWaypointsTimelist and every other request, because
		// handler is passed to the async senders and would otherwise be null.
		initMap();
		initHandler();
        mBtnBack.setOnClickListener(this);
        mTvToday.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // updateStartDateForMonth records the shown month and year and writes the first date
        // label; generateContetView then resets calStartDate from calSelected and builds the
        // grids.
        updateStartDateForMonth();
        generateContetView(mCanlendarLl);

		// All four flip animations share animationListener, whose onAnimationEnd rebuilds the
		// three grids around the new month.
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);
		mGesture = new GestureDetector(this, new GestureListener());

		/** 地图 */
		mMapView.onCreate(savedInstanceState);

        // Asks the server for the days that have waypoints; handler's case 3 parses that time-list
        // reply.
        fetchWaypointsTimelist();

	}

    /**
	 * 初始化AMap对象
	 */
	private void initMap() {
		// Only the first call fetches the map and registers listeners; later calls leave the
		// existing AMap as it is.
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Zoom buttons and the rotate and tilt gestures are turned off; the activity itself is
		// registered for all map callbacks below.
		UiSettings uiSettings = mAMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		mAMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		mAMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		mAMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
		mAMap.setOnMapLongClickListener(this);
		mAMap.setOnMapClickListener(this);
		mAMap.setOnCameraChangeListener(this);
	}

    private void initHandler(){
        
		// Created once, on the UI thread in onCreate, so the default Handler constructor binds it
		// to the main looper and every case below runs where views may be touched.
		if(handler==null){
			handler = new Handler()  
		    {  
		        @Override  
		        public void handleMessage(Message msg)  
		        {  
		            // msg.what selects the reply type; msg.obj is a String for 1, 3 and 4, a list
		            // of MapPoint for 10 and a timeList index for 11.
		            int action  = msg.what;
		            switch (action) {  
					// Time-list reply as a JSON string, turned into timeList entries and calendar
					// marks.
					case 3:
						// 成功
						String listString = (String)msg.obj;
						getWayPointListSuccCallback(listString);
						break;
					case 1:
						// 错误
						ProgressDialogUtils.getInstance().dismissProgressDialog();// 消失loading...
						
						String error = (String)msg.obj;
						// Empty messages and the token-error marker are not shown as a toast.
						if(!"".equals(error) && !TorneNexTool.TOKEN_ERROR.equals(error)){
							Toast.makeText(WayPointListActivity.this, error, Toast.LENGTH_SHORT).show();
						}							
						break;
					case 6:
						// 超时
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						break;
					// keyString is the day as yyyy-MM-dd; SendWaypointsSuccCallback selects it and
					// reads its route back from the active buddy.
					case 4:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						String keyString = (String)msg.obj;
						SendWaypointsSuccCallback(keyString);
						break;
					case 10:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// Points parsed from the local database; requestSting names the day they
						// belong to.
						ArrayList<MapPoint> mapPointsArray = (ArrayList<MapPoint>)msg.obj;
						TrackerLog.println(TrackerLog.getFileLineMethod(), "size of mapPointsArray:" + mapPointsArray.size());
						addWayPointAnnotation(mapPointsArray,requestSting);
						
						break;
					case 11:
						// The database had nothing for the day: msg.obj is that day's index in
						// timeList, and its id is sent to the server.
						int timepos = (Integer)msg.obj;
						QQConnect activeQQ = QQConnectList.getInstance().activedUser;
						Buddy activeBuddy = activeQQ.getActiveBuddy();

						// The dialog is given 60 as its timeout and then shows the
						// waypoint-timeout toast.
						ProgressDialogUtils.getInstance().createProgressDialog(mContext,mContext.getString(R.string.wait_string),mContext.getString(R.string.loading_data_prompt_string), 60, new ProgressDialogUtils.OnTimeOutListener(){

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
								Toast.makeText(dialog.getmCurContext(), R.string.getwaypoints_timeout_string, Toast.LENGTH_SHORT).show();
								
							}});
						new SendWaypointsAynsc(activeQQ.getUserID(),activeQQ.getPassword(),activeBuddy.getImei(),activeBuddy.getIndex(),activeBuddy.getRole(),timeList.get(timepos).getId(),handler,WayPointListActivity.this).start();
						break;
		            }  
		            super.handleMessage(msg);  
		        }  
		    };  
		}		
    }

    /**
     * Does nothing when no user or buddy is active; the request is started with start() and given
     * handler for its reply.
     */
    public void fetchWaypointsTimelist(){
		QQConnect activeQQ = QQConnectList.getInstance().activedUser;
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				new SendWaypointsTimelistAynsc(activeQQ.getUserID(),activeQQ.getPassword(),activeBuddy.getImei(),activeBuddy.getIndex(),activeBuddy.getRole(),handler, mContext).start();
			}
		}    	
    }

	/**
	 * Moves the calendar selection and label to the day in keyString, then draws that day's
	 * waypoints from activeBuddy.fetchWaypoints. A key that fails to parse only skips the calendar
	 * update; the route is still fetched and drawn.
	 */
	private void SendWaypointsSuccCallback(String keyString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "new key:"+keyString);
        String selectedString = keyString;

        Date date = null;
		try {
			date = ConverToDate(selectedString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calSelected = calendar;
            currentGridAdapter.setSelectedDate(calSelected);
            currentGridAdapter.notifyDataSetChanged();

            firstGridAdapter.setSelectedDate(calSelected);
            firstGridAdapter.notifyDataSetChanged();

            lastGridAdapter.setSelectedDate(calSelected);
            lastGridAdapter.notifyDataSetChanged();
            mTvToday.setText(selectedString);

        } catch (Exception e) {
			e.printStackTrace();
		}
		// hasValidBuddy and isValid must both hold; otherwise only a log line is written and the
		// map keeps its previous markers.
		QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null && activeQQ.hasValidBuddy()){
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if ( activeBuddy != null && activeBuddy.isValid() ){ 
            	if (keyString != null) {
            		ArrayList<MapPoint> mapPoints = activeBuddy.fetchWaypoints(keyString);
            		addWayPointAnnotation(mapPoints,keyString);
                }

            }
            else {
            	TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
			}
        }
        else{
        	TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
        }    	
    }

    private void getWayPointListSuccCallback(String strString){
    	operateWaypointTimeListSuccess( strString );
    }

	/**
	 * A null string does nothing; malformed JSON is logged and leaves timeList unchanged.
	 */
	private void operateWaypointTimeListSuccess(String timelistString){
		if (timelistString != null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"timelistString is not null!");
			JSONArray timeListArray;
			try {
				timeListArray = new JSONArray(timelistString);
				presentTimeListPopoverView(timeListArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Appends each valid entry to timeList, sorts it with WpTimeListSortCompare, and passes the
	 * days as marked dates to all three adapters.
	 */
	public void presentTimeListPopoverView(JSONArray timeListArray) {

		// An empty or null array returns before any adapter is touched.
		if (timeListArray == null || timeListArray.length() <= 0) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"timeListArray is null!");
			return;
		}
		
		// Walks the array from its end; the order does not change the result because timeList is
		// sorted afterwards.
		for (int i = timeListArray.length() - 1; i >= 0; i--) {
			Object timeListOjb;
			try {
				timeListOjb = timeListArray.get(i);
				// Only object entries carrying both I (the id later sent by message 11) and T (the
				// day string) are kept; other entries are logged or skipped.
				if (timeListOjb.getClass().equals(JSONObject.class)) {					
                    JSONObject listObj = timeListArray.getJSONObject( i );
                    if ( listObj.has("I") && listObj.has("T") ){
                    	int index = listObj.getInt("I");
                    	String timeString = listObj.getString("T");
                        DateTime dateTime = new DateTime();
                        dateTime.setDateTime(timeString);
                        dateTime.setId(index);
                        // timeList and calendars are not cleared here, so each call appends to
                        // what is already there.
                        timeList.add(dateTime);
                        TrackerLog.println(TrackerLog.getFileLineMethod(),
                        		        "timeList:"+timeList.size()+" ,time: " +timeString);
                    }
                } 
				else {
					TrackerLog
							.println(TrackerLog.getFileLineMethod(),
									"timeListObject is not 'JSONObject'!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		                   
		Collections.sort(timeList, new WpTimeListSortCompare());
        // Each day string becomes a Calendar; an entry that does not parse as yyyy-MM-dd is
        // skipped with a stack trace.
        for (int i = 0; i < timeList.size(); i++) {
        	Date date;
			try {
				date = ConverToDate(timeList.get(i).getDateTime());
		        Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendars.add(calendar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // All three adapters share the same calendars list.
        currentGridAdapter.setPointDates(calendars);
        currentGridAdapter.notifyDataSetChanged();
        firstGridAdapter.setPointDates(calendars);
        firstGridAdapter.notifyDataSetChanged();
        lastGridAdapter.setPointDates(calendars);
        lastGridAdapter.notifyDataSetChanged();
	
	}

    /**
	 * | 更新日历的开始时间
	 */
	private void updateStartDateForMonth() {
		// Works on calStartDate in place. It moves to the first of its month, records that month
		// and year, and shows the date as yyyy-MM-dd in the label. It then steps back to the start
		// of the week holding the first.
		calStartDate.set(Calendar.DATE, 1); // 设置成当月第一天
		mMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);// 得到当前日历显示的月
		mMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);// 得到当前日历显示的年

		// 星期一是2 星期天是1

		// 更新界面
		String curDate = "";
		curDate += calStartDate.get(Calendar.YEAR) + "-";
		curDate += NumberHelper
				.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1)
				+ "-";
		curDate += (NumberHelper.LeftPad_Tow_Zero(calStartDate
				.get(Calendar.DAY_OF_MONTH)));

		mTvToday.setText(curDate);

		int iDay = 0;
		int iStartDay = iFirstDayOfWeek;

		// 一周从星期一开始
		if (iStartDay == Calendar.MONDAY) {
			// Monday first: if the first is a Wednesday, DAY_OF_WEEK is 4, so iDay = 4 - 2 = 2 and
			// the start moves back two days; a Sunday gives 1 - 2 = -1, which becomes 6.
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0)
				iDay = 6;
		}
		// 一周从星期天开始
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - iStartDay;
			if (iDay < 0)
				iDay = 6;

		}

		// Adding to DAY_OF_WEEK moves the whole date, so the start can fall in the previous month.
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);

	}
	
	/**
	 * | 设置gridview内容
	 */
	private void generateContetView(RelativeLayout calendar_con_rl) {
				
		// Builds the flipper holding the three month grids and a divider line under it; mTvToday
		// and the time-list fields must already exist because CreateGirdView uses them.
		viewFlipper = new ViewFlipper(this);
		viewFlipper.setId(CAL_LAYOUT_ID);

		// getCalendarStartDate returns calStartDate itself after resetting it to calSelected's
		// instant or to now, so the week alignment done just before is replaced here.
		calStartDate = getCalendarStartDate();

		CreateGirdView(true);

		RelativeLayout.LayoutParams params_cal =  new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		calendar_con_rl.addView(viewFlipper,params_cal);
		
		LinearLayout br = new LinearLayout(this);
		// A height of 1 pixel makes this a line; the BELOW rule resolves to the flipper, the
		// container's child with CAL_LAYOUT_ID.
		RelativeLayout.LayoutParams params_br =  new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
		params_br.addRule(RelativeLayout.BELOW,CAL_LAYOUT_ID);
		br.setBackgroundColor(getResources().getColor(R.color.calendar_background));
		calendar_con_rl.addView(br,params_br);

	}
	
	/**
	 * get calendar start date
	 * @return
	 */
	private Calendar getCalendarStartDate() {
		// today
		calToday.setTimeInMillis(System.currentTimeMillis());
		// calToday is refreshed to now on each call. calSelected starts at the current time, so
		// calStartDate takes calSelected's instant unless that instant is exactly zero.
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		// reset start date
		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);

		}
		return calStartDate;
	}
	
	/**
	 * 前一天 监听
	 */
	private View.OnClickListener onPreMonthClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// -1 and 1 are day steps, not month steps: showNearlyDayItem moves from calSelected by
			// that many days.
			showNearlyDayItem(-1);
		}
	};

	/**
	 * 后一天 监听
	 */
	private View.OnClickListener onNextMonthClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNearlyDayItem(1);
		}
	};

	/**
	 * @param amount
	 */
	private void showNearlyDayItem(int amount) {
	
        // Works on a copy, so calSelected changes only when the new day's route is drawn.
        // Calendar.add carries across month ends, so the last day of a month plus one gives the
        // first of the next.
        Calendar calendar = Calendar.getInstance();
		calendar.setTime(calSelected.getTime());
        calendar.add(Calendar.DAY_OF_MONTH,amount);

		// The string must exactly match the form stored in timeList, because
		// handleWayPointsRequest compares them with equals.
		requestSting = calendar.get(Calendar.YEAR) + "-"
			+ NumberHelper.LeftPad_Tow_Zero(calendar.get(Calendar.MONTH) + 1)
			+ "-" + NumberHelper.LeftPad_Tow_Zero( calendar.get(Calendar.DAY_OF_MONTH) );
		// handleWayPointsRequest may read the database, so it runs off the UI thread and reports
		// back through handler and runOnUiThread.
		new Thread(new Runnable() {
				
				@Override
				public void run() {
					handleWayPointsRequest(requestSting,handler);
				}
			}).start();
		
	}

	/**
	 * Steps the shown month back one, wrapping month 0 to 11 of the previous year, and moves
	 * calStartDate to the first of that month; day 1 exists in every month.
	 */
	private void setPrevViewItem() {
		
		mMonthViewCurrentMonth--; // 当前选择月--
		if (mMonthViewCurrentMonth == -1) {
			mMonthViewCurrentMonth = 11;
			mMonthViewCurrentYear--;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);

	}

	/**
	 * Steps the shown month forward one, wrapping month 11 to 0 of the next year, and moves
	 * calStartDate to the first of that month.
	 */
	private void setNextViewItem() {
		mMonthViewCurrentMonth++;
		if (mMonthViewCurrentMonth == 12) {
			mMonthViewCurrentMonth = 0;
			mMonthViewCurrentYear++;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/**
	 * Rebuilds the previous, current and next month grids around calStartDate, each with its own
	 * adapter and Calendar copy. They are added to the flipper as current, next, previous, so
	 * showNext reaches the next month and showPrevious wraps to the last child, the previous
	 * month. The rebuild after each animation puts the current month back at child 0.
	 */
	private void CreateGirdView(final boolean updateDate){

		Calendar calPrevDate = Calendar.getInstance();
		Calendar calCurrentDate = Calendar.getInstance();
		Calendar calLastDate = Calendar.getInstance();

		// Copies, so the month shifts below leave calStartDate alone.
		calPrevDate.setTime(calStartDate.getTime());
		calCurrentDate.setTime(calStartDate.getTime());
		calLastDate.setTime(calStartDate.getTime());

		// 上个月
		firstGridView = new CalendarGridView(mContext);
		calPrevDate.add(Calendar.MONTH, -1);
		
		firstGridAdapter = new CalendarGridViewAdapter(this, calPrevDate);
		
		firstGridView.setAdapter(firstGridAdapter);
		firstGridView.setId(CAL_LAYOUT_ID);


		currentGridView = new CalendarGridView(mContext);
        // A transparent selector hides the default pressed highlight on the current month's cells.
        currentGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		currentGridAdapter = new CalendarGridViewAdapter(this, calCurrentDate);
		// 当前月

		currentGridView.setAdapter(currentGridAdapter);
		currentGridView.setId(CAL_LAYOUT_ID);


		// 下个月

		lastGridView = new CalendarGridView(mContext);
		calLastDate.add(Calendar.MONTH, 1);
		
		lastGridAdapter = new CalendarGridViewAdapter(this, calLastDate);
		lastGridView.setAdapter(lastGridAdapter);
		lastGridView.setId(CAL_LAYOUT_ID);


		// All three grids send touches to onTouch, which feeds the gesture detector for flings and
		// taps.
		currentGridView.setOnTouchListener(this);
		firstGridView.setOnTouchListener(this);
		lastGridView.setOnTouchListener(this);
        // Removing the old grids first keeps the flipper at exactly three children.
        if (viewFlipper.getChildCount() != 0) {
            viewFlipper.removeAllViews();
        }
        viewFlipper.addView(currentGridView);
		viewFlipper.addView(lastGridView);
		viewFlipper.addView(firstGridView);

		// true on the first build writes calStartDate into the label; false, after a flip,
		// reapplies calSelected to the new adapters and leaves the label on the selected day.
		if(updateDate){

			String curDate = "";
			curDate += calStartDate.get(Calendar.YEAR) + "-";
			curDate += NumberHelper
					.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1)
					+ "-";
			curDate += (NumberHelper.LeftPad_Tow_Zero(calStartDate
					.get(Calendar.DAY_OF_MONTH)));
			
			mTvToday.setText(curDate);

        } else {
			currentGridAdapter.setSelectedDate(calSelected);
            currentGridAdapter.notifyDataSetChanged();

            firstGridAdapter.setSelectedDate(calSelected);
            firstGridAdapter.notifyDataSetChanged();

            lastGridAdapter.setSelectedDate(calSelected);
            lastGridAdapter.notifyDataSetChanged();

        }
		// With no known days the new grids stay unmarked; otherwise calendars is rebuilt from
		// timeList and given to the current grid only.
		if (timeList.size() == 0 || timeList == null) {
            return;
        } else {
            if (calendars.size() > 0 && calendars != null) {
                calendars.clear();
            }
            for (int i = 0; i < timeList.size(); i++) {
                Date date = null;
                try {
                    date = ConverToDate(timeList.get(i).getDateTime());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendars.add(calendar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            currentGridAdapter.setPointDates(calendars);
            currentGridAdapter.notifyDataSetChanged();

        }
}
	/**
	 * 监听手势
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			try{
				
				// A fling that drifts more than 250 pixels vertically is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// month and year come from the current adapter's start calendar; month is
				// zero-based.
				int month = currentGridAdapter.getcalStartDate().get(Calendar.MONTH);
				int year = currentGridAdapter.getcalStartDate().get(Calendar.YEAR);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "month:"+month+",year:"+year);
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Calendar calendar = Calendar.getInstance();
                    if ((year < calendar.get(Calendar.YEAR)) || (year == calendar.get(Calendar.YEAR) && month < calendar.get(Calendar.MONTH) + 1)) {
						viewFlipper.setInAnimation(slideLeftIn);
                    } else {
                        return false;
                    }

                    viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();

					// setNextViewItem moves calStartDate; the grids are rebuilt around it when the
					// animation ends.
					setNextViewItem();

					return true;
				}
				
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A right swipe goes back only while the shown month is after the month of
					// timeList's first entry. With an empty timeList, get(0) throws and the fling
					// ends unconsumed.
					Date date = Utils.dateFromStringWithFormat(timeList.get(0).getDateTime(), Utils.sdf_yMd);
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "timelist:"+timeList.get(0).getDateTime());
					Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "date year:"+calendar.get(Calendar.YEAR) +",date month:"+calendar.get(Calendar.MONTH));
					if ((year > calendar.get(Calendar.YEAR)) || ((year == calendar.get(Calendar.YEAR) && month > calendar.get(Calendar.MONTH)))) {
						viewFlipper.setInAnimation(slideRightIn);
                    } else {
                        return false;
                    }
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
					setPrevViewItem();

					return true;
				}
			} catch(Exception e){

			}
			// Every exception, such as an empty timeList or a date that fails to parse, ends up
			// here and the fling is not consumed.
			return false;
		}
		

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
            // Maps the tap to a grid position and looks for the cell whose id is that position
            // plus 5000; a cell with a Date tag starts a request for that day on a worker thread.
            int pos = currentGridView.pointToPosition((int)e.getX(),(int)e.getY());

			LinearLayout txtDay = (LinearLayout) currentGridView.findViewById(pos + 5000);
            if (txtDay != null) {
                if (txtDay.getTag() != null) {
                    Date date = (Date)txtDay.getTag();
						Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    requestSting = calendar.get(Calendar.YEAR) + "-"
                            + NumberHelper.LeftPad_Tow_Zero(calendar.get(Calendar.MONTH) + 1)
                            + "-" + NumberHelper.LeftPad_Tow_Zero(calendar.get(Calendar.DAY_OF_MONTH));
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            handleWayPointsRequest(requestSting, handler);
                        }
                    }).start();
                }
            }
			// Returns false even after starting a request.
			return false;
		}
	}

	/**
	 * A flip runs an in and an out animation that both carry this listener, so onAnimationEnd
	 * fires for each and the grids are rebuilt each time.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// false reapplies calSelected to the new grids instead of rewriting the date label.
			CreateGirdView(false);

		}
	};

    /**
     * Runs on a worker thread, and the month parameter holds a yyyy-MM-dd day string. On a match
     * in timeList it shows the loading dialog on the UI thread and reads the cached route from
     * DataBaseAdapter. If nothing is cached, message 11 with index i has the UI thread fetch it;
     * otherwise LocationWayPoints parses it with timehandler. On a miss it dismisses any dialog
     * and shows a no-waypoints toast.
     */
    private void handleWayPointsRequest(final String month, final Handler timehandler){
		boolean isTimeOf = false;
		int i = 0;
		for (i = 0; i < timeList.size(); i++) {
			// Exact string match; on a match the loop breaks and i stays at that entry's index for
			// message 11.
			if (month.equals(timeList.get(i).getDateTime())) {
				isTimeOf = true;
				break;
			}
		}
		if (isTimeOf) {

			// Dialogs and toasts must be created on the UI thread, hence runOnUiThread from this
			// worker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressDialogUtils.getInstance().createProgressDialog(
							mContext,
							mContext.getString(R.string.wait_string),
							mContext.getString(R.string.loading_data_prompt_string),
							60, new ProgressDialogUtils.OnTimeOutListener() {

								@Override
								public void onTimeOut(ProgressDialogUtils dialog) {
									TrackerLog
											.println(
													TrackerLog
															.getFileLineMethod(),
													"query waypoint timelist timeout!");
									Toast.makeText(
											dialog.getmCurContext(),
											R.string.gettimelist_timeout_string,
											Toast.LENGTH_SHORT).show();

								}
							});
				}
			});
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"have waypoints");
			QQConnect activeQQ = QQConnectList.getInstance().activedUser;
			if (activeQQ != null && activeQQ.hasValidBuddy()) {
				Buddy activeBuddy = activeQQ.getActiveBuddy();
				if ( activeBuddy != null && activeBuddy.isValid() ){
                    // Should check db first to get the waypoints
                    JSONObject localJSON = DataBaseAdapter.GetDBAdapter(mContext).GetWaypointsJSON(activeBuddy.getImei(), month);
		            if ( localJSON == null ){
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "============开始从服务器获取数据=============");
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "Db has not data-------------:"+activeBuddy.getImei());
          
                        // Only the index i is sent; the handler reads timeList.get(i).getId() for
                        // the server request.
                        Message msg = timehandler.obtainMessage();
                        msg.obj = i;
                        msg.what = 11;
                        timehandler.sendMessage(msg);

                    } else{
                        long start = System.currentTimeMillis();
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "Db has data---------: "+activeBuddy.getImei() + month);
                        // LocationWayPoints is given the day string, the stored JSON and
                        // timehandler for its result.
                        LocationWayPoints lWayPoints = new LocationWayPoints(month);
                        lWayPoints.LocationWaypoints(localJSON, timehandler);
                    }
					
				} else {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"activeBuddy is null!");
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"activeQQ is null!");
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					Toast.makeText(WayPointListActivity.this,getString(R.string.none_waypoints_notice),
							Toast.LENGTH_SHORT).show();
				}
			});
			
		}
				
			
	}

        /**
         * Runs on the UI thread. It closes the calendar panel and makes time the selected day in
         * the label and in all grids. It then clears the map and draws every point timed before
         * the seek-bar cutoff, joined by a line. The loading dialog is dismissed on the empty-list
         * exit and at the end.
         */
        public void addWayPointAnnotation( ArrayList<MapPoint> wayPointsList , String time){
		isPress = false;
	
        // isPress false matches the hidden panel, so the next tap on the label opens it.
        mWayPointCalendarRl.setVisibility(View.GONE);
        Drawable nav_up = getResources().getDrawable(R.drawable.arraw_up);
        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
        mTvToday.setCompoundDrawables(null, null, nav_up, null);

        Date date = null;
        try {
            // If time fails to parse, calSelected keeps its previous day and the label shows that
            // day.
            date = ConverToDate(time);
            calSelected.setTime(date);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "selected time:" + date.getMonth() +"-"+date.getDate());

        } catch (Exception e) {
            e.printStackTrace();
        }
		// 更新界面
		String curDate = "";
		curDate += calSelected.get(Calendar.YEAR) + "-";
		curDate += NumberHelper
				.LeftPad_Tow_Zero(calSelected.get(Calendar.MONTH) + 1)
				+ "-";
		curDate += (NumberHelper.LeftPad_Tow_Zero(calSelected
				.get(Calendar.DAY_OF_MONTH)));
		
		mTvToday.setText(curDate);
        currentGridAdapter.setSelectedDate(calSelected);
        currentGridAdapter.notifyDataSetChanged();

        firstGridAdapter.setSelectedDate(calSelected);
        firstGridAdapter.notifyDataSetChanged();

        lastGridAdapter.setSelectedDate(calSelected);
        lastGridAdapter.notifyDataSetChanged();

        TrackerLog.println(TrackerLog.getFileLineMethod(), "addWayPointInMap--------------------------");
		// clear() runs before the empty check, so a day without points leaves an empty map rather
		// than the previous route.
		mAMap.clear();
		
		long start = System.currentTimeMillis();
		if ( wayPointsList == null || wayPointsList.isEmpty() ) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"waypointsList is null!");
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			return;			
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "count = "
				+ wayPointsList.size());
		MapPoint wayPoint = null;
		LatLngBounds.Builder mapBuilder = new LatLngBounds.Builder();
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		int sex = QQConnectList.getInstance().activedUser.getActiveBuddy().getSex();
		BitmapDescriptor DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_blue);
		BitmapDescriptor EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_blue);

        // Cutoff in seconds since midnight: progress 100 gives 86400, the whole day; 50 gives
        // 43200, noon; 0 gives 0, so nothing is drawn.
        int seconds = (int)(timeProgress * 24 * 60 *60 / 100.0f);
		
		boolean isInclude = false;
		for (int i = 0; i < wayPointsList.size(); i++) {
			wayPoint = wayPointsList.get(i);
			if (wayPoint == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"waypoint is null!");
				continue;
				
			}

            String timeString = wayPoint.getTimeStamp();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "timeString=" + timeString);
            // The time stamp is split on colons into hours, minutes and seconds: 08:30:15 gives
            // 8*3600 + 30*60 + 15 = 30615.
            String divideStrings[] = timeString.split(":");
            int timeInSecond = Integer.parseInt(divideStrings[0]) * 3600 + Integer.parseInt(divideStrings[1]) * 60 + Integer.parseInt(divideStrings[2]);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "timeInsend=" + timeInSecond + "");
			// Points outside their fence use the not-safe icons; the others use the normal icons.
			if (!wayPoint.isFenceSafe())
			{
				TrackerLog.println(TrackerLog.getFileLineMethod(), "isUnSafeArea!");
				DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_notsafe);
				EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_notsafe);
			}
			else
			{
				DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_blue);
				EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_blue);
			}
			// Only the last list entry gets the end icon, whether or not it passes the cutoff.
			BitmapDescriptor currentIcon = DirectionMarkerIcon;
			if (i == wayPointsList.size() - 1) {
				currentIcon = EndMarkerIcon;
			}

            // Strictly before the cutoff; at progress 100 every time within the day qualifies.
            if(timeInSecond < seconds ){
                Marker marker = mAMap.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f)
						.position(
								new LatLng(wayPoint.getGcjLat(),
										wayPoint.getGcjLng())).title("")
						.icon(currentIcon).draggable(false));
				marker.setRotateAngle(wayPoint.getRotateAngle());
				mapBuilder.include(new LatLng(wayPoint.getGcjLat(),
						wayPoint.getGcjLng()));
				isInclude = true;
                LatLng latLng = new LatLng(wayPoint.getGcjLat(), wayPoint.getGcjLng());
                points.add(latLng);
                // Index 99 is outside 0 to 4, so getInfoWindow gives these markers the full
                // callout from createWayPointCalloutWindow.
                FocusMarker FocusMarkerListItem = new FocusMarker(marker, wayPoint,99);
                marker.setObject(FocusMarkerListItem);
            }
		}
		// Camera and line are only touched when at least one point passed the cutoff and was
		// included in the bounds.
		if (isInclude) {
			LatLngBounds bounds = mapBuilder.build();
            if (wayPointsList.size() == 0 || wayPointsList == null) {
                return;
            }
            // The second moveCamera replaces the first, so the view ends fitted to the drawn
            // points with 10 pixels of padding.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(wayPointsList.get(0).getGcjLat(),
                    wayPointsList.get(0).getGcjLng()),18.0f));
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

            // Only the first colour of this pair is used for the line.
            int polyLineColor[] = new int[]{
					-16725304,
					-118222
			};
            for (int i = 0; i < wayPointsList.size(); i++) {
                MapPoint mapPoint = wayPointsList.get(i);
				mAMap.addPolyline(new PolylineOptions().addAll(points).color(polyLineColor[0]).width(10));
			}
		
		}
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // AMap's MapView keeps its own state and needs the activity's lifecycle calls forwarded
        // here and in onResume, onPause and onDestroy.
        mMapView.onSaveInstanceState(outState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onSaveInstanceState------");
    }

    @Override
    protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

    /**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

    @Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	@Override
	public void onMapLoaded() {

		// The first route request waits until the map has loaded, so markers can be placed and the
		// camera moved.
		addPositionAnnotation();

	}

	/**
	 * 请求轨迹数据
	 */
	public void addPositionAnnotation() {
				
		// Shows the loading dialog, then asks the server for the active buddy's route with -1 in
		// place of a time-list id. Without an active user and valid buddy no request is made, but
		// the dialog stays until its timeout.
		ProgressDialogUtils.getInstance().createProgressDialog(mContext,mContext.getString(R.string.wait_string),mContext.getString(R.string.loading_data_prompt_string), 60, new ProgressDialogUtils.OnTimeOutListener(){

			@Override
			public void onTimeOut(ProgressDialogUtils dialog) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "gettimelist_timeout!");
				Toast.makeText(dialog.getmCurContext(), R.string.gettimelist_timeout_string, Toast.LENGTH_SHORT).show();
			}});
			QQConnect activeQQ = QQConnectList.getInstance().activedUser;
            if (activeQQ != null && activeQQ.hasValidBuddy()){
                Buddy activeBuddy = activeQQ.getActiveBuddy();
            new SendWaypointsAynsc(activeQQ.getUserID(),activeQQ.getPassword(),activeBuddy.getImei(),activeBuddy.getIndex(),activeBuddy.getRole(),-1,handler,this).start();
		}		
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		// Runs only while the callout is closed. It shows loading text, remembers the marker, then
		// takes the cached address for the exact coordinates or starts a reverse geocode. The
		// callout opens at once, and onRegeocodeSearched reopens it when the address arrives.
		if (!marker.isInfoWindowShown()) {
			mAddress = TorneNexTool.getStringFromR(mContext, R.string.loading_address);
			currentMarker = marker;
			String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(marker.getPosition().latitude, marker.getPosition().longitude);
			if ( addraessData != null && !"".equals(addraessData) ){
				mAddress = addraessData;
			}
			else{
				getLocationAddress(new LatLng(marker.getPosition().latitude,marker.getPosition().longitude));				
			}
			marker.showInfoWindow();
		}

		// Returning true marks the click as handled by this listener.
		return true;
	}

	
	/**
	 * One GeocodeSearch is reused; the query uses radius 200 around the point in AMap coordinates
	 * and answers in onRegeocodeSearched. A null point does nothing.
	 */
	public void getLocationAddress(LatLng latLon) {
		if (latLon != null) {
			if (geocodeSearch == null) {
				geocodeSearch = new GeocodeSearch(mContext);
			}
			geocodeSearch.setOnGeocodeSearchListener(this);
			LatLonPoint latLonPoint = new LatLonPoint(
					latLon.latitude, latLon.longitude);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);

		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public View getInfoContents(Marker marker) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		View infoWindow = getLayoutInflater().inflate(
				R.layout.waypoints_marker_layout, null);
        LinearLayout mapWindow = (LinearLayout)infoWindow.findViewById(R.id.map_ll);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mapWindow.getLayoutParams();
        // Width is the screen width minus 60 dp.
        params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext,60);
        infoWindow.setLayoutParams(params);
        createWayPointCalloutWindow(marker,infoWindow);
		return infoWindow;
	}

	/**
	 * Fills a callout view from the marker's MapPoint and the shared mAddress. The marker's object
	 * must be a FocusMarker; the defaults below apply when it has no MapPoint.
	 */
	public void createWayPointCalloutWindow(final Marker marker, View view){

        TextView mTvAddress = (TextView)view.findViewById(R.id.map_tv_address);
		TextView mTvTime = (TextView)view.findViewById(R.id.map_tv_time);
		TextView mTVStayTime = (TextView)view.findViewById(R.id.map_tv_staytime);
		TextView mTvNear = (TextView)view.findViewById(R.id.map_tv_near);
		ImageView mIvSignal = (ImageView)view.findViewById(R.id.map_iv_signal);
		ImageView mIvVolt = (ImageView)view.findViewById(R.id.map_iv_battery);
		ImageView mIvLocationType = (ImageView)view.findViewById(R.id.map_iv_station);
		
		// Six battery and six signal icons are indexed 0 to 5 by the buckets below; the three
		// location-type icons are indexed by type minus one.
		int volt[] = new int[6];
		volt[0] = R.drawable.white_battery_0;
		volt[1] = R.drawable.white_battery_1;
		volt[2] = R.drawable.white_battery_2;
		volt[3] = R.drawable.white_battery_3;
		volt[4] = R.drawable.white_battery_4;
		volt[5] = R.drawable.white_battery_5;

		int signal[] = new int[6];
		signal[0] = R.drawable.white_signal_0;
		signal[1] = R.drawable.white_signal_1;
		signal[2] = R.drawable.white_signal_2;
		signal[3] = R.drawable.white_signal_3;
		signal[4] = R.drawable.white_signal_4;
		signal[5] = R.drawable.white_signal_5;

		int locationType[] = new int[3];
		locationType[0] = R.drawable.white_station;
		locationType[1] = R.drawable.white_gps;
		locationType[2] = R.drawable.white_wifi;

        int mSignal = 0;
        int mVolt = 0;
		String mTime = "";
        String nickName = "";
		boolean isPush = false;
		int LocationAcc = 10;
        int mLocationType = 1;
		int stayTime = 0;
		MapPoint mapPoint = null;

		mapPoint = ((FocusMarker)marker.getObject()).getMapPoint();

		if ( mapPoint != null ){
			nickName = mapPoint.getNickName();
			isPush = mapPoint.getPush();
			mSignal = mapPoint.getSignalPersents();
			mVolt = mapPoint.getVoltPersents();
			mLocationType = mapPoint.getLocationMethod();
			mTime = mapPoint.getDateStamp() + "  " + mapPoint.getTimeStamp();
			LocationAcc = mapPoint.getLocatedAccucy();
			stayTime = mapPoint.getStayTimeInSecond();

			TrackerLog.println(TrackerLog.getFileLineMethod(), "mSignal="+mSignal+" ,mVolt="+mVolt+" ,mLocationType="+mLocationType+" , mTime= "+mTime+",LocationAcc"+LocationAcc+" , stayTime="+stayTime);
		}

		// Types outside 1 to 3 fall back to 1, so locationType[mLocationType - 1] stays in range.
		if (mLocationType < 1 || mLocationType > 3){
			mLocationType = 1;
		}

        mTvAddress.setText(mAddress);

		// Push points show the nickname in the time slot instead of date and time.
		if (isPush){
			mTvTime.setText(nickName);
		}else{
			mTvTime.setText(mTime);
		}

		mIvLocationType.setImageResource(locationType[mLocationType - 1]);

		// Stay time is in seconds. Under 60 shows 1 minute, and 90 gives 1 + 1 = 2 minutes because
		// the 30-second remainder rounds up. 5430 gives 1 hour and 30 + 1 = 31 minutes. 0 hides
		// the line.
		if (stayTime != 0){
			String stayTimeFormat = "";
			if (stayTime >= 60 && stayTime < 3600){
				stayTimeFormat = mContext.getString(R.string.map_tv_stay2,  String.valueOf(stayTime / 60 + ((stayTime % 60) >=30 ? 1 : 0)));
			}else if (stayTime == 3600){
				// Exactly one hour passes the int 0 as the minutes argument.
				stayTimeFormat = mContext.getString(R.string.map_tv_stay,  String.valueOf(stayTime / 3600),0);
			}else if (stayTime > 3600){
				stayTimeFormat = mContext.getString(R.string.map_tv_stay,  String.valueOf(stayTime / 3600),
						String.valueOf( (stayTime % 3600) / 60 + ((stayTime % 3600) % 60 >= 30 ? 1 : 0)));
			}else{
				stayTimeFormat = mContext.getString(R.string.map_tv_stay2, "1");
			}

			mTVStayTime.setText(stayTimeFormat);
			
		}else{
			mTVStayTime.setVisibility(View.GONE);
		}

		int index = 0;
		// Battery buckets: up to 2 is 0, 3 to 19 is 1, 20 to 39 is 2, 40 to 59 is 3, 60 to 79 is
		// 4, 80 and above is 5.
		if (mVolt <= 2) {
			index = 0;
		} else if (mVolt > 2 && mVolt < 20) {
			index = 1;
		} else if (mVolt >= 20 && mVolt < 40) {
			index = 2;
		} else if (mVolt >= 40 && mVolt < 60) {
			index = 3;
		} else if (mVolt >= 60 && mVolt < 80) {
			index = 4;
		} else if (mVolt >= 80) {
			index = 5;
		}
		
		mIvVolt.setImageResource(volt[index]);
		
		index = 0;
		// Same buckets as battery, except only exactly 0 takes the first branch; negative values
		// also leave index at 0.
		if (mSignal == 0) {
			index = 0;
		} else if (mSignal > 0 && mSignal < 20) {
			index = 1;
		} else if (mSignal >= 20 && mSignal < 40) {
			index = 2;
		} else if (mSignal >= 40 && mSignal < 60) {
			index = 3;
		} else if (mSignal >= 60 && mSignal < 80) {
			index = 4;
		} else if (mSignal >= 80) {
			index = 5;
		}		
		mIvSignal.setImageResource(signal[index]);


		// Accuracy text; GPS points get a speed appended, for example a raw 1000 gives 1000 * 3.6
		// / 100 = 36.0 km/h.
		String nearStr = mContext.getString(R.string.m_scope, (LocationAcc + "") );
		
		if ( mLocationType == MapPoint.getGPSLocated() && mapPoint != null ){
			float realSpeed = (float)(mapPoint.getGPSMeterSpeedPerSec() * 3.6 / 100.0);
			nearStr = nearStr + "  " + Utils.m1(realSpeed) + "km/h";
		}

		mTvNear.setText(nearStr);
	}
	/**
	 * Builds the whole callout frame for a marker; the marker's object must be a FocusMarker, and
	 * an active user with an active buddy must exist because both are read without checks.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
			int infoWindowBg[] = new int[2];
			infoWindowBg[0] = R.drawable.map_pp_boy;
			infoWindowBg[1] = R.drawable.map_pp_boy;

		int sex = QQConnectList.getInstance().activedUser.getActiveBuddy().getSex();
		// Values outside 1 to 2 become 1, so infoWindowBg[sex - 1] stays in range; both entries
		// are the same drawable.
		if (sex <= 0 || sex >= 3) {
			sex = 1;
		}

		FocusMarker focusMarker = (FocusMarker) marker.getObject();
		int markerIndex = 1;
        View infoWindow = null;
        LinearLayout fenceView = null;
		// Index 0 to 4 selects the window layout with the push container and markerIndex 2, which
		// render leaves unfilled. Any other index, such as the 99 on route markers, selects the
		// marker layout with the full callout.
		if (focusMarker.getIndex() >= 0 && focusMarker.getIndex() < 5) {
			markerIndex = 2;
            infoWindow = getLayoutInflater().inflate(
                    R.layout.waypoints_marker_window, null);

           fenceView = (LinearLayout) infoWindow.findViewById(R.id.map_ll_push);
		}
		else {
            infoWindow = getLayoutInflater().inflate(
                    R.layout.waypoints_marker_layout, null);

            fenceView = (LinearLayout) infoWindow.findViewById(R.id.map_ll);
        }
		infoWindow.setBackgroundResource(infoWindowBg[sex - 1]);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)fenceView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext,60);

        fenceView.setLayoutParams(params);
		render(marker, infoWindow ,  markerIndex);
		return infoWindow;
	}
	
	/**
	 * Only markerIndex 1 gets its content filled.
	 */
	private void render(final Marker marker, View view, int markerIndex) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "markerIndex="+markerIndex);
		if (markerIndex == 1) {
			// 状态的图标
			createWayPointCalloutWindow(marker, view);
		}
	}



	@Override
	public void onMapLongClick(LatLng arg0) {

	}

	
	@Override
	public void onMapClick(LatLng point) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		// A map tap closes the open callout of the last clicked marker.
		if ( currentMarker != null && currentMarker.isInfoWindowShown() ) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "Start hide Info window");
			currentMarker.hideInfoWindow();
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {

        return;
    }
	
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
	}


	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
		
	}
	
	@Override
	protected void onDestroy() {
		// removeCallbacksAndMessages(null) drops every pending message and runnable, so replies
		// from running requests are not handled after the activity is gone.
		if (mAMap != null) {
			mAMap.clear();
		}
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		if(handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onRegeocodeSearched-----");
		// Only rCode 0 with a formatted address is used; other codes are logged as network errors.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				RegeocodeAddress address = result.getRegeocodeAddress();

				String province = "";
				String city = "";
				String district = "";
				String poi = "";
				// Missing or empty parts become empty strings; the first POI title goes on a
				// second line.
				if (address != null) {
					if (address.getProvince() != null
							&& address.getProvince().length() > 0) {
						province = address.getProvince();
					}
					if (address.getCity() != null
							&& address.getCity().length() > 0) {
						city = address.getCity();
					}
					if (address.getDistrict() != null
							&& address.getDistrict().length() > 0) {
						district = address.getDistrict();
					}
					if (address.getPois() != null
							&& address.getPois().size() > 0
							&& address.getPois().get(0) != null
							&& !address.getPois().get(0).getTitle().isEmpty()) {
						poi = address.getPois().get(0).getTitle();
					}
				}
				mAddress = province + city + district + "\n" + poi;
				// Stores the address under the queried point.
				DecomposeAddressCache.GetDecomposeAddressCache().AddDecomposeAddress( result.getRegeocodeQuery().getPoint().getLatitude(), result.getRegeocodeQuery().getPoint().getLongitude(), mAddress);
				
				// Exact coordinate match: a reply for a marker the user has left still fills the
				// cache and mAddress but reopens no callout.
				if (currentMarker != null
						&& currentMarker.getPosition().latitude == result
								.getRegeocodeQuery().getPoint().getLatitude()
						&& currentMarker.getPosition().longitude == result
								.getRegeocodeQuery().getPoint().getLongitude()) {
					currentMarker.showInfoWindow();
				}
				

			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"find not result");
			}
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "network is err");
		}

	}

	

	/**
	 * Parses yyyy-MM-dd into a Date at local midnight with a new formatter each call, so none is
	 * shared between UI and worker threads. Text that does not parse throws, and every caller here
	 * catches it as Exception.
	 */
	public static Date ConverToDate(String strDate) throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.parse(strDate);

	}

    @Override
    public void onClick(View v) {

        if ( v == mBtnBack ){
            finish();
        }
        else if (v == mTvToday) {
            // Open panel shows the down arrow, closed panel the up arrow.
            isPress = !isPress;
            if (isPress) {
                mWayPointCalendarRl.setVisibility(View.VISIBLE);
				Drawable nav_up = getResources().getDrawable(R.drawable.arraw_down);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                mTvToday.setCompoundDrawables(null, null, nav_up, null);
            } else {
				mWayPointCalendarRl.setVisibility(View.GONE);
				Drawable nav_up = getResources().getDrawable(R.drawable.arraw_up);
				nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
				mTvToday.setCompoundDrawables(null, null, nav_up, null);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only stores the value; the route is redrawn when the thumb is released.
      timeProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // The label is read on the UI thread before the worker starts; its day is looked up again
        // and redrawn with the new cutoff.
        final String date = mTvToday.getText().toString();
        new Thread( new Runnable(){
            @Override
            public void run(){
                handleWayPointsRequest(date,handler);
            }
        }).start();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try{
            // Exceptions from restoring view state are swallowed, leaving the views in their
            // default state.
            super.onRestoreInstanceState(savedInstanceState);
        }catch (Exception e){

        }
    }
}
