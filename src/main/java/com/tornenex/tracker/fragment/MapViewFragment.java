package com.tornenex.tracker.fragment;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.adapter.BuddyAdapter;
import com.tornenex.tracker.adapter.CalendarGridViewAdapter;
import com.tornenex.tracker.adapter.FenceNameAdapter;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.model.LocationPoint;
import com.tornenex.tracker.model.MapPoint;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.CircleImageView;
import com.tornenex.tracker.widget.MapChoicePopWindow;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapViewFragment extends Fragment implements View.OnClickListener,
		HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener,
		TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener,
		RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener,
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapLongClickListener, AMap.OnMapClickListener,
		AMap.OnCameraChangeListener, AMapNaviListener, Runnable {

	private static final String TAG = "MapViewFragment";
	/**
	 * Pi written out to the precision a double can hold.
	 */
	private static final double pi = 3.1415926535897932384626433832795;

	protected static final int SERVER_FETCH_WAYPOINTS = 110201;
	/**
	 * The handler message codes must be distinct. The same values are used by whoever posts to
	 * mHandler.
	 */
	public static final int DB_WAYPOINTS_CAllBACK = 110202;
	public static final int SERVER_WAYPOINTS_CAllBACK = 110601;

	// 手势滑动参数
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Thresholds for the calendar swipe gesture: the largest off-axis drift, the smallest travel
	 * distance and the smallest speed for a fling to count.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * A shared, non-fair read/write lock that is static, so every instance of this fragment uses
	 * the same lock.
	 */
	public static final ReadWriteLock lock = new ReentrantReadWriteLock(false);

	private TrackerActivity mContext;
	private MapView mMapView;
	private AMap mAMap;// 获取amap实例
	private AMapNavi mAMapNavi;

	private RelativeLayout mainRl, mRlNavigation;
	private Button mBtnTelephone, mBtnRegular, mBtnQuick, mBtnGps;
	private CircleImageView mBuddyAvaterIv;
	private Bitmap avatarBitmap;
	private ImageButton mBtnLastDay, mBtnNextDay;
	private Button mBtnListener, mSubscriberBtn, mNotificationBtn,
			mDiscoverBtn, mSportsBtn, mFriendshipBtn, mPhoneQueryBtn,
			mWayPointBtn,mFenceBtn,mFunctionSettingBtn,mCallRecordsBtn;
	private ImageButton mWayPointBtnBack;
	private RadioGroup mMapLayer;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;

	private Button locateToolbarBtn, phoneToolbarBtn, chatToolbarBtn,
			mMoreToolbarBtn;
	private PopupWindow morePopupWindow;
	private View moreView;
	private LinearLayout ll_top_menu;
	private LinearLayout ll_marker_bg;
	private RelativeLayout ll_top_buddy_container;
	private LinearLayout ll_setting;
	private LinearLayout ll_logout;
	private LinearLayout ll_mapview_bg;

	private Marker currentMarker = null;
	private MarkerOptions moOptions = null;
	private TextView tv_user, tv_MapView_Title;
	private boolean isEditFence = false;// false为非地理围栏编辑模式，true为地理围栏编辑模式
	private Fence mSettingFence = null;// 正在设置的地理围栏

	// 地理围栏
	private FrameLayout mFenceCoverView;// 地理围栏编辑模式的半透明遮罩
	private FenceEditCoverView mFenceRadiusCoverView;// 地理围栏覆盖范围上面的可以进行拖动的关键点
	private LinearLayout mMarkerLl,mFenceTimeSettingLl;
	private EcoGallery mFenceNameEcoGallery;
	private LinearLayout mFenceNameTypeLl;// 顶部的名字和类型的布局
	private TextView mFenceTitleTv;// 顶部的围栏名
	private TextView mNameEditText;// 名字
	private TextView mTimeEditText;// 时间
	private SeekBar mTimeSeekBar;
	private RadioGroup mFenceTypeSwitchRadioGroup;// 选择是安全还是危险
	private SeekBar mRadiusSeekBar;// 围栏半径
	private TextView mRadiusTextView;// 围栏半径
	private RadioButton mRadioSafe;// 安全
	private RadioButton mRadioDanger;// 危险
	private TextView fenceWeekTime1TextView, fenceWeekTime2TextView;// 地理围栏星期时间坐标显示
	private RangeBar weekDateRangebar, weekTimeRangebar;// 星期和时间的两个选择栏
	private List<FenceType> fenceTypes;
	private Circle circle;
	private Thread mRadiusAnimationThread;

	private ImageButton mSaveButton;// 保存按钮
	private ImageButton mCancelButton;// 取消按钮
	private ImageButton mRecorderButton;// 录音按钮
	private ImageView mFenceAnnotationCoverView;

	private LinearLayout mFenceBottomLl;// 地理围栏底部有关消息的地方
	private LinearLayout mMarkerInfoLl;// 最后位置信息
	private RelativeLayout mFenceTopRl;// 地理围栏顶部标题栏

	private RelativeLayout markerNoticeLayout;

	private View mFenceHideView;// 地理围栏下面的隐藏
	private TextView mTvHide;// 点我隐藏的这个字

	private LinearLayout mWayPointBottomLl;// 轨迹的那个cb布局
	private RelativeLayout mWayPointTopRl;// 轨迹的顶部布局
	private TextView mTimeTv;
	private RelativeLayout mCanlendarLl;// 显示顶部时间点击显示轨迹那个布局
	private int timeProgress;// 轨迹显示的时间进度
	private long interval = 0;// 刷新地图的间隔
	private String requestDate;// 请求轨迹的日期
	private Timer timer;

	// 轨迹页面
	private ImageView iv_dot1, iv_dot2, iv_dot3, iv_dot4;
	private List<ImageView> dotlist;
	private FenceNameAdapter mFenceNameAdapter;
	private BuddyAdapter mBuddyAdapter;
	private HorizontalListView mLvAvatars;

	private double CircleRadius = 75.0;
	/**
	 * Fence circle alpha: 153 out of 255 is 60 percent opacity.
	 */
	private int CircleAlpha = 153;

	// 时间 电量 信号 地址
	private TextView mTvTime, mTvVolt, mTvSignal, mTvAddress;

	private TextView mTVLocationType, mTVStayTime;

	private ImageView mIvVolt, mIvSignal, mCbCar, mCbWalk, mIVAnimationLine,
			mIvLocationType;
	private int[] volt = null;
	private int[] signal = null;
	private int[] locationType = null;

	// -----------common
	private GeocodeSearch geocodeSearch = null;

	protected boolean isOnMapView;

	// 头部控件
	private TextView mTvNear, mTvToday;
	// 星期
	private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
	private ViewFlipper viewFlipper;// 日历控件
	private Handler timerHandler = new Handler();// 计时器
	private Calendar calStartDate = Calendar.getInstance();// 当前显示的日历
	private Calendar calSelected = Calendar.getInstance(); // 选择的日历
	private Calendar calToday = Calendar.getInstance(); // 今天
	private int mMonthViewCurrentMonth = 0;
	private int mMonthViewCurrentYear = 0;
	GestureDetector mGesture = null;
	private CalendarGridViewAdapter firstGridAdapter;
	private CalendarGridViewAdapter currentGridAdapter;
	private CalendarGridViewAdapter lastGridAdapter;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private GridView firstGridView;
	private GridView currentGridView;
	private GridView lastGridView;
	private int MapType;
	private int currentViewIndex = 0;
	private int width;
	private int height;

	// ------------locate
	@SuppressWarnings("deprecation")
	private LocationManager mLocationManager;
	private LocationManagerProxy mLocationManagerProxy;
	public static boolean isNaviMode;
	private static final int QUICK_LOCATION_TYPE = 1;
	private static final int NORMAL_LOCATION_TYPE = 2;
	private static final int GPS_LOCATION_TYPE = 3;
	private boolean isFirstEnter;// 是否是第一次进入
	private long unreadNotification;// 通知未读消息数
	private long unreadDiscover;// 发现未读消息数
	private LatLng mLatLngStart, mLatLngEnd;

	// 路径规划
	private FrameLayout mNavigationFlCar;
	private FrameLayout mNavigationFlWalk;
	private Button mNavigationBtnBack;
	private Button mNavigationBtnStart;
	private double mLatStart, mLngStart, endLat, endLon;// 起点和终点的经纬度
	private boolean mIsDriveMode = true;// 驾车还是步行模式
	private RouteOverLay mRouteOverLay;
	private String mProvider;
	private LinearLayout mMainBottomLl;
	private RelativeLayout mMainTopRl;
	private RelativeLayout mNaviTopRl;
	private NaviLatLng mNaviLatLngEnd;
	private NaviLatLng mNaviLatLngStart;
	private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
	private Handler mapChoiceHandler;// 地图选择的回调
	private MapChoicePopWindow mapChoicePopWindow;
	public static boolean isWayPointMode;// 是否是轨迹模式
	private View mRootView = null;

	private static final int CAL_LAYOUT_ID = 55;

	private RelativeLayout mWayPointCalendarRl;
	private LinearLayout mNaviBottomLl;// 导航按钮栏目

	/**
	 * Calendar weeks start on Monday.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;// 一周从周一开始

	private ArrayList<DateTime> timeList = new ArrayList<DateTime>();// 日期时间集合
	/**
	 * A value of -1 means no date has been selected yet.
	 */
	private int timeIndex = -1;// 当前选中的日期在timeList中的位置
	private ArrayList<Calendar> calendars = new ArrayList<Calendar>();

	private List<Circle> circlelist = new ArrayList<Circle>();
	private List<CircleOptions> list = new ArrayList<CircleOptions>();

	/** 围栏模式： true 表示在围栏设置模式；false表示在地图显示模式 */
	public static boolean isFenceMode = false;

	// 从服务器请求轨迹的开始时间
	long l5 = 0L;

	private String mAddress="";
	private Handler refreshLocation = new Handler() {
		 @Override
		 public void handleMessage(android.os.Message msg) {
			 if (msg.what == 0) {
				 TrackerLog.println(TrackerLog.getFileLineMethod(), "定位刷新中...");
				 Buddy buddy = TorneNexTool.getActiveBuddy();
				 if (buddy != null) {
					 // A buddy with no last point always triggers a server fetch, whatever the
					 // report interval.
					 if (buddy.lastLocationPoint == null) {
						 fetchLastWaypoint();// 没有点那就请求服务器获取一次轨迹
					 } else {
						 // 有点的话就判断距离最后上报点的时间是否大于上报间隔
						 Date lastPointDate;
						 try {
							 // The point's TimeStamp must match Utils.sdf_yMdHms. On a parse
							 // failure the exception is only logged, so no refetch happens on this
							 // tick.
							 lastPointDate = Utils.sdf_yMdHms.parse(buddy.lastLocationPoint.TimeStamp);
							 long lastPointInterval = lastPointDate.getTime();// 最后一个点的时间戳
							 Date currentDate = new Date();// 当前时间
							 long currtneInterval = currentDate.getTime();
							 // 当前时间距离最后上报点的时间大于上报间隔时重新获取
							 if (currtneInterval - lastPointInterval > (buddy.getReportInterval() - 30) * 1000) {
								 fetchLastWaypoint();
							 }
						 } catch (ParseException e) {
							 e.printStackTrace();
						 }
					 }
				 }
			 }
		 };
	 };

	// 启动定时任务
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The loop keeps rescheduling itself only while isOnMapView is true. Once it goes
			// false the chain stops, and it has to be posted again to resume.
			if (isOnMapView) {
				// The refresh work runs through refreshLocation's message 0, which is the only
				// "what" that handler acts on.
				refreshLocation.sendEmptyMessage(0);
				// With interval still at its initial 0, the next run is posted with no delay, so
				// the refresh repeats as fast as the looper allows.
				refreshLocation.postDelayed(this, interval);
			}
		}
	};

	private BroadcastReceiver mapViewFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Buddy buddy = TorneNexTool.getActiveBuddy();
			// Every action, including the avatar refresh, is ignored unless there is an active
			// buddy with a non-null fence list.
			if (buddy != null) {
				FenceList fenceList = buddy.getFencesList();
				if (fenceList != null) {

					if (action.equals("tracker.action.startaddfence")) {// 如果是添加地理围栏传递过来的广播事件
						// 获取即将添加的地理围栏
						Fence fence = fenceList.getWillModifiedFence();
						// 获取活动宝宝最后一个点的位置
						LocationPoint lastLocationPoint = buddy.lastLocationPoint;
						if (lastLocationPoint != null) {
							LatLng lastLatLng = new LatLng(lastLocationPoint.GetMapLat(), lastLocationPoint.GetMapLng());
							// A new fence is only centred on the buddy and opened for editing when
							// the last point is a valid coordinate. Otherwise the add request is
							// silently dropped.
							if (Util.latLngIsValid(lastLatLng)) {
								// 这里满足要求
								if (fence != null) {
									fence.setCenterLatitude(lastLocationPoint.GetMapLat());
									fence.setCenterLongitude(lastLocationPoint.GetMapLng());// 设置显示栏位置
									// Clearing mSettingFence marks this as a newly added fence
									// rather than an edit of an existing one.
									mSettingFence = null;// 当前围栏为系统设置围栏
									enterEidtFence(fence);// 进入编辑模式准备添加地理围栏
								}
							}
						}
					} else if (action.equals("tracker.action.starteditfence")) {// 如果是：编辑系统设置的围栏时
						Fence fence = fenceList.getWillModifiedFence();
						if (fence != null) {
							enterEidtFence(fence);// 开始编辑围栏，地图显示中心设置为该围栏
						}
					}

					if (action.equals("tracker.action.findfenceloaction")) {// 查看围栏的位置
						// The fenceIndex extra is read but its value is not used. The fence shown
						// always comes from getWillModifiedFence.
						intent.getIntExtra("fenceIndex", 0);
						Fence fence = fenceList.getWillModifiedFence();
						if (fence != null) {
							enterFence(fence);
						}

					} else {
						if (action.equals("tracker.action.refreshavatar")) {
							setAvatar();
							refreshAvaterList();
						}
					}
				}
			}
		}
	};

	private LocationPoint animLocationPoint;// 动画位置点
	private AnimatorSet animatorSet;// 动画集合

	/**
	 * 用户Location监听器
	 */
	LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onLocationChanged-------");
			updateWithNewLocation(location);

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onStatusChanged-------");
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				TrackerLog.v(TrackerLog.getFileLineMethod(), "Status Changed: Out of Service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				TrackerLog.v(TrackerLog.getFileLineMethod(), "Status Changed: Temporarily Unavailable");
				break;
			case LocationProvider.AVAILABLE:
				TrackerLog.v(TrackerLog.getFileLineMethod(), "Status Changed: Available");
				break;
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	// 日历切换动画结束后重建日历视图
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			CreateGirdView(false);
		}
	};

	// 轨迹数据的请求与回调
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "handle what=" + msg.what);
			switch (msg.what) {
			case SERVER_FETCH_WAYPOINTS: {
				// Records the request start so the SERVER_WAYPOINTS_CAllBACK case can log how long
				// the server round trip took.
				l5 = System.currentTimeMillis();
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u4ece\u670d\u52a1\u5668\u8bf7\u6c42\u6570\u636e...");
				UserConnect activeUser = UserConnectList.getInstance().activedUser;
				if (activeUser != null) {
					Buddy activeBuddy = activeUser.getActiveBuddy();
					if (activeBuddy != null) {
						HttpsComposer.GetWayPoints(activeUser.getUserID(), activeUser.getPassword(),
								activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(),
								timeList.get(timeIndex).getId(), mContext, MapViewFragment.this);
					}
				}
				break;
			}
			case DB_WAYPOINTS_CAllBACK: {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u6570\u636e\u5e93\u8f68\u8ff9\u5904\u7406\u5b8c\u6bd5\uff0c\u5f00\u59cb\u663e\u793a\u8f68\u8ff9\u70b9...");
				// The progress dialog is dismissed before the points are drawn, in both callback
				// paths.
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				@SuppressWarnings("unchecked")
				ArrayList<MapPoint> mapPointsArray = (ArrayList<MapPoint>) msg.obj;
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"size of mapPointsArray:" + mapPointsArray.size());
				long l4 = System.currentTimeMillis();
				addWayPointAnnotation(mapPointsArray, requestDate);
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u753b\u70b9 \u6d88\u8017:" + (System.currentTimeMillis() - l4));
				break;
			}
			case SERVER_WAYPOINTS_CAllBACK: {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8f68\u8ff9 \u6d88\u8017:"
						+ (System.currentTimeMillis() - l5));
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u670d\u52a1\u5668\u8f68\u8ff9\u5904\u7406\u5b8c\u6bd5\uff0c\u5f00\u59cb\u663e\u793a\u8f68\u8ff9\u70b9...");
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				// For this message, msg.obj carries a String key that is passed on to
				// fetchWaypointsSuccCallback.
				String key = (String) msg.obj;
				fetchWaypointsSuccCallback(key);
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onCreate-----------------");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("tracker.action.startaddfence");
		intentFilter
				.addAction("tracker.action.starteditfence");
		intentFilter.addAction("tracker.action.refreshavatar");
		intentFilter
				.addAction("tracker.action.findfenceloaction");
		// mContext is assigned in onAttach, which the framework calls before onCreate. The
		// receiver is registered on the activity here, so it has to be unregistered on the same
		// context.
		mContext.registerReceiver(mapViewFragmentReceiver, intentFilter);
		isFirstEnter = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onAttach-----------------");
		// mContext stays null when the host is not a TrackerActivity, and onCreate would then fail
		// when it registers the receiver.
		if (activity instanceof TrackerActivity) {
			mContext = (TrackerActivity) activity;
		}
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// This log line reuses the onAttach text even though it is logged from onDetach.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onAttach-----------------");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onCreateView-----------------");
		// Inflating with a null parent means the root layout's own layout params are ignored.
		mRootView = inflater.inflate(R.layout.fragment_mapview02, null);
		mainRl = (RelativeLayout) mRootView.findViewById(R.id.map_framelayout);
		mMapView = (MapView) mRootView.findViewById(R.id.map);// 获取地图控件引用
		// MapView needs its onCreate forwarded with the saved state before any other use of the
		// map.
		mMapView.onCreate(savedInstanceState);
		mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
		// These fields are reset on every view creation so that no animation point or pending
		// fence carries over from an earlier view.
		animLocationPoint = null;
		sendFence = null;
		// These init calls depend on mMapView already being created, and on mContext for the
		// string resources.
		initLocationView(mRootView);
		initNavView(mRootView);
		initWayPointView(mRootView);
		initFenceView(mRootView);
		initHandler();
		return mRootView;
	}

	/**
	 * 待发送的围栏
	 */
	private Fence sendFence = null;
	

	private void initHandler() {
		mapChoiceHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {

				switch (msg.what) {
				case 1:
					DefaultNavigation();
					break;
				case 2:
				case 3:
				case 4:
					// Codes 2 to 4 are stored as the chosen map type and start navigation to the
					// current marker. Code 1 uses the default navigation instead.
					MapType = msg.what;
					// currentMarker must be set before these codes arrive; a null marker throws
					// here.
					mLatLngEnd = new LatLng(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
					// 导航功能
					startNavigation(mLatLngEnd);
					break;

				}

				super.handleMessage(msg);
			}

		};
	}

}
