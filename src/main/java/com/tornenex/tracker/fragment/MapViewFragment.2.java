package com.tornenex.tracker.fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMapLongClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.adapter.FenceNameAdapter;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.RangeBar;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapViewFragment extends Fragment implements
		OnClickListener, HttpsComposer.HttpCallback,
		IOPackageStatusManagerQueue.PackageStatusManagerCallBack,
		OnTouchListener, TrackerActivity.MapViewCallback,
		SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener,
		OnCheckedChangeListener, OnMarkerDragListener, OnMapLoadedListener,
		OnMarkerClickListener, OnInfoWindowClickListener, InfoWindowAdapter,
		OnMapLongClickListener, OnMapClickListener, OnCameraChangeListener,
		AMapNaviListener, Runnable {

	private TrackerActivity mContext;

	private int MapType;
	protected boolean isOnMapView;
	private Timer timer;

	private LatLng mLatLngStart;
	private LatLng mLatLngEnd;

	private LinearLayout mFenceBottomLl;
	private RelativeLayout mFenceTopRl;
	private SeekBar mRadiusSeekBar;
	private SeekBar mTimeSeekBar;
	private TextView mRadiusTextView;
	private TextView mTimeTv;
	private LinearLayout mFenceNameTypeLl;

	private ImageView mFenceAnnotationCoverView;
	private FrameLayout mFenceCoverView;
	private FenceEditCoverView mFenceRadiusCoverView;

	private View mFenceHideView;
	private LinearLayout mFenceTimeSettingLl;
	private TextView fenceWeekTime1TextView;
	private TextView fenceWeekTime2TextView;
	private RangeBar weekDateRangebar;
	private RangeBar weekTimeRangebar;

	private RelativeLayout mWayPointTopRl;
	private LinearLayout mWayPointBottomLl;
	private ImageButton mWayPointBtnBack;
	private ImageButton mBtnNextDay;
	private ImageButton mBtnLastDay;
	private TextView mTvToday;
	private RelativeLayout mWayPointCalendarRl;
	private RelativeLayout mCanlendarLl;

	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	private int timeProgress;

	private RadioGroup mFenceTypeSwitchRadioGroup;
	private RadioButton mRadioSafe;
	private RadioButton mRadioDanger;
	private EcoGallery mFenceNameEcoGallery;
	private FenceNameAdapter mFenceNameAdapter;

	private TextView mFenceTitleTv;
	private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun,
			mTvHide;
	private ImageView iv_dot1, iv_dot2, iv_dot3, iv_dot4;
	private List<ImageView> dotlist;

	private ImageButton mCancelButton;
	private ImageButton mSaveButton;
	private TextView mNameEditText;
	private TextView mTimeEditText;

	public static boolean isFenceMode = false;
	public static boolean isWayPointMode = false;
	private List<FenceType> fenceTypes;

	GestureDetector mGesture = null;

	private void initFenceView(View view) {
		// These mode flags are static and so are shared by every instance. Each view setup resets
		// them to false.
		isFenceMode = false;
		mFenceCoverView = (FrameLayout) view
				.findViewById(R.id.fence_coverview);
		mFenceAnnotationCoverView = (ImageView) view
				.findViewById(R.id.fence_coverview_center_point);
		mFenceRadiusCoverView = (FenceEditCoverView) view
				.findViewById(R.id.fence_coverview_reaius_overlay);
		mFenceTopRl = (RelativeLayout) view
				.findViewById(R.id.fence_title_view);
		mFenceBottomLl = (LinearLayout) view
				.findViewById(R.id.fence_panel_view);

		mRadiusSeekBar = (SeekBar) view
				.findViewById(R.id.radius_seekbar);
		// The radius bar starts at the position that toProgress gives for 100, and mRadiusTextView
		// is not set here.
		mRadiusSeekBar.setProgress(toProgress(100));
		mRadiusTextView = (TextView) view
				.findViewById(R.id.radius_textview);

		mFenceTimeSettingLl = (LinearLayout) view
				.findViewById(R.id.fence_setting);
		mFenceHideView = view.findViewById(R.id.fence_hide_tv);
		fenceWeekTime1TextView = (TextView) view
				.findViewById(R.id.fence_time_date_1);
		fenceWeekTime2TextView = (TextView) view
				.findViewById(R.id.fence_time_date_2);
		weekDateRangebar = (RangeBar) view.findViewById(R.id.rangebar1_week);
		weekDateRangebar.setTickHeight(5f);
		weekTimeRangebar = (RangeBar) view.findViewById(R.id.rangebar2_time);
		weekTimeRangebar.setTickHeight(5f);
		weekDateRangebar.setDrawLine(false);
		weekTimeRangebar.setDrawLine(false);
		weekDateRangebar.setMconnectingLineColor(getResources().getColor(
				R.color.blue_color));
		weekTimeRangebar.setMconnectingLineColor(getResources().getColor(
				R.color.blue_color));
		weekDateRangebar.setThumbImageNormal(R.drawable.seekbar_circle);
		weekDateRangebar.setThumbImagePressed(R.drawable.seekbar_circle);
		weekTimeRangebar.setThumbImageNormal(R.drawable.seekbar_circle);
		weekTimeRangebar.setThumbImagePressed(R.drawable.seekbar_circle);

		mFenceTypeSwitchRadioGroup = (RadioGroup) view
				.findViewById(R.id.fence_typeSwitch);
		mFenceNameTypeLl = (LinearLayout) view
				.findViewById(R.id.ll_fence_type);
		mFenceNameEcoGallery = (EcoGallery) view
				.findViewById(R.id.fence_type_gallery);
		mRadioSafe = (RadioButton) view.findViewById(R.id.fence_safe);
		mRadioDanger = (RadioButton) view.findViewById(R.id.fence_danger);
		mFenceTitleTv = (TextView) view.findViewById(R.id.fence_checkout);

		mCancelButton = (ImageButton) view.findViewById(R.id.cancel_button);
		mSaveButton = (ImageButton) view.findViewById(R.id.save_button);
		mNameEditText = (TextView) view.findViewById(R.id.name_edittext);
		mTimeEditText = (TextView) view.findViewById(R.id.time_edittext);

		tv_mon = (TextView) view.findViewById(R.id.tv_mon);
		tv_tue = (TextView) view.findViewById(R.id.tv_tue);
		tv_wed = (TextView) view.findViewById(R.id.tv_wed);
		tv_thu = (TextView) view.findViewById(R.id.tv_thu);
		tv_fri = (TextView) view.findViewById(R.id.tv_fri);
		tv_sat = (TextView) view.findViewById(R.id.tv_sat);
		tv_sun = (TextView) view.findViewById(R.id.tv_sun);
		iv_dot1 = (ImageView) view.findViewById(R.id.iv_dot1);
		iv_dot2 = (ImageView) view.findViewById(R.id.iv_dot2);
		iv_dot3 = (ImageView) view.findViewById(R.id.iv_dot3);
		iv_dot4 = (ImageView) view.findViewById(R.id.iv_dot4);
		mTvHide = (TextView) view.findViewById(R.id.tv_hide);
		dotlist = new ArrayList<ImageView>();
		dotlist.add(iv_dot1);
		dotlist.add(iv_dot2);
		dotlist.add(iv_dot3);
		dotlist.add(iv_dot4);

		tv_mon.setOnClickListener(this);
		tv_tue.setOnClickListener(this);
		tv_wed.setOnClickListener(this);
		tv_thu.setOnClickListener(this);
		tv_fri.setOnClickListener(this);
		tv_sat.setOnClickListener(this);
		tv_sun.setOnClickListener(this);
		mTvHide.setOnClickListener(this);

		mSaveButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mNameEditText.setOnClickListener(this);
		mTimeEditText.setOnClickListener(this);
		mFenceHideView.setOnClickListener(this);

		mRadiusSeekBar.setOnSeekBarChangeListener(this);
		weekDateRangebar.setOnRangeBarChangeListener(this);
		weekTimeRangebar.setOnRangeBarChangeListener(this);

		mFenceTypeSwitchRadioGroup.setOnCheckedChangeListener(this);
		initFenceTypes();
		mFenceNameAdapter = new FenceNameAdapter(mContext, fenceTypes);
		mFenceNameEcoGallery.setAdapter(mFenceNameAdapter);
		mFenceNameEcoGallery
				.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							EcoGalleryAdapterView<?> parent, View view,
							int position, long id) {

						// The callback does nothing until an active buddy with a fence list
						// exists, so a selection made before that has no effect on any fence.
						Buddy activeBuddy = TorneNexTool.getActiveBuddy();
						if (activeBuddy == null) {
							return;
						}
						FenceList fenceList = activeBuddy.getFencesList();
						if (fenceList == null) {
							return;
						}
						Fence fence = fenceList.getWillModifiedFence();
						if (fence != null) {
							// The gallery position is 0-based, while the fence name index is
							// stored 1-based.
							fence.setNameIndex(position + 1);
						}
						FenceType fenceType = (FenceType) mFenceNameAdapter
								.getItem(position);
						if (fenceType != null) {
							mNameEditText.setText(fenceType.getNameid());
						}
						// The selected mark is set only for the first four positions, which match
						// the four indicator dots.
						for (int i = 0; i < 4; i++) {
							if (position == i) {
								mFenceNameAdapter.setIsSeleted(position);
							}
							mFenceNameAdapter.notifyDataSetChanged();
						}
						changeDotSelect(position);
					}

					@Override
					public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
					}
				});

	}

	private void initWayPointView(View view) {
		// Waypoint mode starts off whenever the view is built, even if a previous instance left it
		// on.
		isWayPointMode = false;
		mWayPointTopRl = (RelativeLayout) view
				.findViewById(R.id.waypoint_title_view);
		mWayPointBottomLl = (LinearLayout) view
				.findViewById(R.id.waypoint_bottom_ll);
		mWayPointBtnBack = (ImageButton) view
				.findViewById(R.id.waypoint_btn_back);
		mBtnLastDay = (ImageButton) view.findViewById(R.id.waypoint_btn_yes);
		mBtnNextDay = (ImageButton) view.findViewById(R.id.waypoint_btn_next);
		mTvToday = (TextView) view.findViewById(R.id.calendar_today_tv);
		mCanlendarLl = (RelativeLayout) view.findViewById(R.id.calendar_container);
		mWayPointCalendarRl = (RelativeLayout) view
				.findViewById(R.id.way_point_calendar_rl);
		mTimeSeekBar = (SeekBar) view
				.findViewById(R.id.time_seekbar);
		mTimeTv = (TextView) view.findViewById(R.id.tv_point_time);

		// The time bar state starts at 100, which is shown as 24:00, and the label is filled from
		// it below.
		timeProgress = 100;

		//初始化日历
		initDateForMonth();
		// The month data has to be prepared before the calendar view is built from it.
		initCalendarView(mCanlendarLl);

		slideLeftIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_left_in);

		slideLeftOut = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_left_out);

		slideRightIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_right_in);

		slideRightOut = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_right_out);

		// All four slide animations share one listener, so the calendar grid is rebuilt after any
		// swipe transition ends.
		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);

		// Swipe gestures on the calendar are read by this detector, which uses GestureListener.
		mGesture = new GestureDetector(mContext, new GestureListener());

		mWayPointBtnBack.setOnClickListener(this);
		// The previous and next buttons move the day by -1 and +1 through showNearlyDayItem.
		mBtnLastDay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showNearlyDayItem(-1);
			}
		});
		mBtnNextDay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showNearlyDayItem(1);
			}
		});
		mTvToday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"mTvToday onclick-----------------------");
                //判断日历控件是否被展开，被展开时收起
				if (!mWayPointCalendarRl.isShown()) {
					mWayPointCalendarRl.setVisibility(View.VISIBLE);
					Drawable nav_up = getResources().getDrawable(
							R.drawable.arraw_down);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
							nav_up.getMinimumHeight());
					mTvToday.setCompoundDrawables(null, null, nav_up, null);
				} else {
					mWayPointCalendarRl.setVisibility(View.GONE);
					Drawable nav_up = getResources().getDrawable(
							R.drawable.arraw_up);
					nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
							nav_up.getMinimumHeight());
					mTvToday.setCompoundDrawables(null, null, nav_up, null);
				}
			}
		});
		mTimeTv.setText(getTime(timeProgress));
		mTimeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Waypoints are requested only when the user lets go of the time bar, not
						// on every progress change. The date used is whatever text mTvToday is
						// showing.
						String date = mTvToday.getText().toString();
						requestWayPointByDate(date);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						// Dragging only updates the stored progress and the label, and no request
						// is sent at this point.
						timeProgress = progress;
						mTimeTv.setText(getTime(timeProgress));
					}
				});
	}

	// Maps a 0-100 progress onto a time of day, formatted as HH:mm
	private String getTime(int progress) {
		// Progress is a share of the 86400 seconds in a day. For example, 50 gives 43200 s, which
		// is "12:00", and 100 gives hour 24, which is "24:00". Values outside 0 to 100 are not
		// clamped.
		int seconds = (int) (86400 * progress / 100.0f);
		int hour = seconds / 3600;
		int minute = (seconds - hour * 3600) / 60;
		String hourStr;
		// Hours and minutes are zero-padded to two digits so the label always reads HH:mm.
		if (hour > 9) {
			hourStr = String.valueOf(hour);
		} else {
			hourStr = "0" + String.valueOf(hour);
		}
		String timeStr = hourStr + ":"
				+ (minute > 9 ? String.valueOf(minute) : "0" + String.valueOf(minute));
		return timeStr;
	}

	private LocationManager mLocationManager;
	private String mProvider;

	private boolean initLocationProvider() {
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// Passing true limits the choice to enabled providers, so a null result means none is
		// available and false is returned.
		mProvider = mLocationManager.getBestProvider(criteria, true);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "mProvider  "
				+ mProvider);
		if (mProvider != null) {
			int minTime = 5000;
			int minDist = 5;

			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"requestLocationUpdates-------");
			// Updates are requested every 5 s or every 5 m, whichever condition the system
			// applies, and they go to locationListener.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
					minDist, locationListener);

			return true;
		}
		return false;
	}

	private void updateWithNewLocation(Location location) {

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"updateWithNewLocation-------");
		// A null location only gets logged, and navigation is not attempted.
		if (location != null) {

			double lng = location.getLongitude();
			double lat = location.getLatitude();
			// The current position is stored as the start. Navigation is still launched toward
			// mLatLngEnd, which must already be set when the location arrives.
			mLatLngStart = new LatLng(lat, lng);
			startNavigation(mLatLngEnd);
		} else {

			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"No location found.");
		}
	}

	private double endLon;
	private double endLat;

	public void startNavigation(LatLng destGP) {

		// Navigation starts only while the fragment is attached, because both the resources and
		// the host activity are needed.
		if (isAdded()) {
			String uriStr = "";
			// MapType chooses the app to hand off to: 2 builds the AMap URI, 3 the Baidu URI and 4
			// the Google URI.
			if (MapType == 2) {
				uriStr = createGaodeUri(destGP);
			} else if (MapType == 3) {
				uriStr = createBaiduUri(destGP);
			}else if (MapType == 4){
				uriStr = createGoogleUri(destGP);
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "uriStr="+uriStr);
			Intent linkIntent = null;
			try {
				linkIntent = Intent.getIntent(uriStr);
			}catch (URISyntaxException e){
				e.printStackTrace();
			}
			if (linkIntent != null){
				mContext.startActivity(linkIntent);
			}
		}
	}

	public String createGaodeUri(LatLng endPoint) {
		String uri = "androidamap://navi?sourceApplication=tencentwatch" + "&lat=" + endPoint.latitude
				+ "&lon=" + endPoint.longitude
				+ "&dev=0" + "&style=2";
		return uri;
	}

	/**
	 * The AMap coordinate is converted before it goes into the URI, because the Baidu intent takes
	 * BD-09 values.
	 */
	public String createBaiduUri(LatLng endPoint) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "更改前："+endPoint.latitude+","+endPoint.longitude);
		GdChangeToBd(endPoint);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "更改后："+endLat+","+endLon);

		String uri = "intent://map/direction?origin=" + "我的位置"
				+ "&destination=" + endLat + "," + endLon
				+ "&mode=driving" + "&src=tornenex#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
		return uri;
	}

	public String createGoogleUri(LatLng endPoint) {
		String uri = "http://maps.google.com/maps?saddr=" + "&daddr=" + endPoint.latitude + "," + endPoint.longitude
				+"&directionsmode=driving";
		return uri;
	}

	// Converts a GCJ-02 (AMap) coordinate to BD-09 (Baidu) into endLat/endLon
	private void GdChangeToBd(LatLng in){
		double x = in.longitude, y = in.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
		endLon = z * Math.cos(theta) + 0.0065;
		endLat = z * Math.sin(theta) + 0.006;
	}

	private void refreshLocal() {

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			// The report interval is in seconds and is turned into milliseconds here. Anything
			// under 30000 ms becomes 60000 ms.
			interval = buddy.getReportInterval() * 1000;
			if (interval < 30000)
				interval = 60000;

			TrackerLog.println(TrackerLog.getFileLineMethod(), "定位计时开始... ,isOnMapView="+ isOnMapView+" ,间隔="+interval);
			timer = new Timer();
			// The first run is after 10 s and later runs come every 60 s. Ticks that arrive while
			// isOnMapView is false are dropped, but the timer keeps running.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer thread only posts to the handler, so the refresh work runs on the
					// handler's thread.
					if (isOnMapView) {
						refreshLocation.sendEmptyMessage(0);
					}
				}
			}, 10000, 60000);
		}
	}

	private void refreshLocationByInterval() {

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {

			if (buddy.lastLocationPoint != null) {
				try {
					Date lastPointDate = Utils.sdf_yMdHms.parse(buddy.lastLocationPoint.TimeStamp);
					long lastPointInterval = lastPointDate.getTime();

					Date currentDate = new Date();
					long currtneInterval = currentDate.getTime();

					// A new waypoint is fetched once more time has passed than the report interval
					// minus 30 seconds. For example, an interval of 300 s triggers after 270000
					// ms. If the timestamp cannot be parsed, nothing is fetched on this pass.
					if ((currtneInterval- lastPointInterval) > ((buddy.getReportInterval()-30) * 1000)) {
						fetchLastWaypoint();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {

				// With no last point known, the fetch happens right away.
				fetchLastWaypoint();
			}
		}
	}

	/**
	 * Animation动画监听
	 */
	AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The grid is recreated once the slide finishes, so the new month replaces the old one
			// after the animation instead of during it.
			CreateGirdView(false);
		}
	};

	private long interval;
}
