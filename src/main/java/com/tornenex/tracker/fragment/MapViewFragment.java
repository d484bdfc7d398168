/*
 * Drives the main map screen of a device-tracking app. It shows the active buddy's last reported
 * position with an accuracy circle, and switches the same map between a plain position view, fence
 * viewing and editing, day-by-day track playback with a month calendar, and route planning or
 * hand-off to an external map app. The static flags isFenceMode, isWayPointMode and isNaviMode,
 * together with currentViewIndex, record the current mode. Each enter or exit method swaps the
 * visible layouts, clears the map and, on exit, restarts the periodic last-position refresh. HTTP
 * requests go out through HttpsComposer and return to response(), device commands go through
 * IOLoader and report back through the PackageStatusManager callbacks, and track data parsed on
 * worker threads reaches the UI through mHandler.
 */
package com.tornenex.tracker.fragment;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import cache.DecomposeAddressCache;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMapLongClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.BuddyInfoActivity;
import com.tornenex.tracker.CallRecordsActivity;
import com.tornenex.tracker.CallsInquiryActivity;
import com.tornenex.tracker.CaptureActivity;
import com.tornenex.tracker.ChatsActivity;
import com.tornenex.tracker.FenceActivity;
import com.tornenex.tracker.FriendshipActivity;
import com.tornenex.tracker.FunctionSettingActivity;
import com.tornenex.tracker.NavigationActivity;
import com.tornenex.tracker.NewContactActivity;
import com.tornenex.tracker.NewSettingActivity;
import com.tornenex.tracker.NotificationActivity;
import com.tornenex.tracker.SettingActivity;
import com.tornenex.tracker.SportsActivity;
import com.tornenex.tracker.TTSController;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.WatchTypeSelectActivity;
import com.tornenex.tracker.WebActivity;
import com.tornenex.tracker.adapter.BuddyAdapter;
import com.tornenex.tracker.adapter.FenceNameAdapter;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.calendar.CalendarGridView;
import com.tornenex.tracker.calendar.CalendarGridViewAdapter;
import com.tornenex.tracker.calendar.NumberHelper;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.FenceList;
import com.tornenex.tracker.datastorage.FocusMarker;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.handlewaypoints.LocationWayPoints;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.BuddyItem;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.CalculatePoint;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.utils.WpTimeListSortCompare;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.view.rangebar.RangeBar;
import com.tornenex.tracker.widget.MapChoicePopWindow;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every listener it registers, so one object receives map, marker, camera, navigation,
 * seek bar, range bar, radio group, HTTP and command-status callbacks. The shared handlers tell
 * their sources apart by comparing the view or bar argument with the fields below. A new control
 * therefore needs a branch in that comparison as well as a listener registration.
 */
public class MapViewFragment extends Fragment implements View.OnClickListener,
		HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener,
		TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener,
		RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener,
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapLongClickListener, AMap.OnMapClickListener,
		AMap.OnCameraChangeListener, AMapNaviListener, Runnable {

	private static final String TAG = "MapViewFragment";
	private static final double pi = 3.1415926535897932384626433832795;

	/**
	 * These are the what codes for mHandler. SERVER_FETCH_WAYPOINTS starts a server request for
	 * one day. SERVER_WAYPOINTS_CAllBACK reports that a server reply has been parsed and stored on
	 * the buddy. requestWayPointByDate and decomposeWayPointsByJSON send the raw numbers 110201
	 * and 110601, so these constants and those literals have to change together.
	 */
	protected static final int SERVER_FETCH_WAYPOINTS = 110201;
	public static final int DB_WAYPOINTS_CAllBACK = 10;	// the what LocationWayPoints answers with
	public static final int SERVER_WAYPOINTS_CAllBACK = 110601;

	// 手势滑动参数
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * These are the fling thresholds for the calendar. GestureListener.onFling uses the same
	 * values as the literals 250, 120 and 200 and does not read these constants.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * A non-fair lock, public and static, so every instance and any other class share it.
	 * drawCircle holds its read lock while it removes old rings and adds the next one.
	 */
	public static final ReadWriteLock lock = new ReentrantReadWriteLock(false);

	/**
	 * The hosting activity, stored by onAttach only when it is a TrackerActivity. onCreate
	 * registers the receiver through it, and most dialogs, toasts, resources and intents go
	 * through it. Another host type leaves it null.
	 */
	private TrackerActivity mContext;
	private MapView mMapView;
	/**
	 * Map controller taken from mMapView. initMap sets it once, in onActivityCreated, so it is
	 * still null for any code that runs before that point.
	 */
	private AMap mAMap;// 获取amap实例
	/**
	 * Navigation engine. Only enterNaviMode assigns it, so the route calculations triggered by the
	 * car and walk buttons depend on navigation mode having been entered first.
	 */
	private AMapNavi mAMapNavi;

	private RelativeLayout mainRl, mRlNavigation;
	private Button mBtnTelephone, mBtnRegular, mBtnQuick, mBtnGps;
	private CircleImageView mBuddyAvaterIv;
	/**
	 * The round avatar built by setAvatar. addPositionAnnotation and getAddressByLatLng merge it
	 * onto the marker background, so setAvatar has to run before a position is drawn for the
	 * marker to show the current buddy's face.
	 */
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

	/**
	 * The marker whose details are on screen. It is set when a position is drawn, when a marker is
	 * tapped and when the map asks for an info window. mapChoiceHandler, DefaultNavigation and the
	 * reverse-geocode reply all read it.
	 */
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
	/**
	 * The share of the day, 0 to 100, chosen on the track slider. addWayPointAnnotation draws only
	 * points earlier than this share. It starts at 100, so a whole day is shown.
	 */
	private int timeProgress;// 轨迹显示的时间进度
	/**
	 * refreshLocal sets it to the buddy's report interval in milliseconds, raised to 60000 when it
	 * is below 30000. runnable reposts itself with this delay.
	 */
	private long interval = 0;// 刷新地图的间隔
	/**
	 * A day as yyyy-MM-dd, last set by the previous/next buttons or a calendar tap. The database
	 * branch of mHandler draws its points under this date rather than under a date carried in the
	 * message.
	 */
	private String requestDate;// 请求轨迹的日期
	private Timer timer;

	// 轨迹页面
	private ImageView iv_dot1, iv_dot2, iv_dot3, iv_dot4;
	private List<ImageView> dotlist;
	private FenceNameAdapter mFenceNameAdapter;
	private BuddyAdapter mBuddyAdapter;
	private HorizontalListView mLvAvatars;

	private double CircleRadius = 75.0;
	private int CircleAlpha = 153;

	// 时间 电量 信号 地址
	private TextView mTvTime, mTvVolt, mTvSignal, mTvAddress;

	private TextView mTVLocationType, mTVStayTime;

	private ImageView mIvVolt, mIvSignal, mCbCar, mCbWalk, mIVAnimationLine,
			mIvLocationType;
	/**
	 * Drawable tables. volt and signal are indexed by the 0-5 level bucket worked out in
	 * createMarkerWindow. locationType is indexed by the location method 1-3 minus one.
	 */
	private int[] volt = null;
	private int[] signal = null;
	private int[] locationType = null;

	// -----------common
	private GeocodeSearch geocodeSearch = null;

	/**
	 * True only while the plain position view is in front. onResume and the three mode-exit
	 * methods set it; entering track, navigation or read-only fence view clears it, and so does
	 * onStop. While it is false, the timer tick and runnable post nothing.
	 */
	protected boolean isOnMapView;

	// 头部控件
	private TextView mTvNear, mTvToday;
	// 星期
	private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
	private ViewFlipper viewFlipper;// 日历控件
	private Handler timerHandler = new Handler();// 计时器
	/**
	 * calStartDate is the month the calendar grids are built from. calSelected is the day whose
	 * track is shown and which gets the selection mark. calToday is reset to now in
	 * getCalendarStartDate.
	 */
	private Calendar calStartDate = Calendar.getInstance();// 当前显示的日历
	private Calendar calSelected = Calendar.getInstance(); // 选择的日历
	private Calendar calToday = Calendar.getInstance(); // 今天
	/**
	 * The zero-based month and the year of the centre grid. setNextViewItem and setPrevViewItem
	 * step them and write them back into calStartDate before the grids are rebuilt.
	 */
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
	/**
	 * The external map app chosen in the map-choice popup. The values 2, 3 and 4 select the AMap,
	 * Baidu or Google URI builder in startNavigation; any other value leaves the URI empty.
	 */
	private int MapType;
	/**
	 * 0 means the position view, 1 a fence mode and 2 track mode. run() draws its ring only while
	 * this is 0.
	 */
	private int currentViewIndex = 0;
	/**
	 * Screen size in pixels, refreshed in every onResume. The fly-in animations use these as
	 * absolute start coordinates.
	 */
	private int width;
	private int height;

	// ------------locate
	@SuppressWarnings("deprecation")
	private LocationManager mLocationManager;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Static mode flags shared by all instances. onResume reads them to decide whether to restart
	 * the position refresh. isNaviMode becomes true only once enterNaviMode receives a start fix.
	 */
	public static boolean isNaviMode;
	/**
	 * Quick, regular and GPS locate types. onClick passes the same numbers 1, 2 and 3 to
	 * sendLocateCommand as literals.
	 */
	private static final int QUICK_LOCATION_TYPE = 1;
	private static final int NORMAL_LOCATION_TYPE = 2;
	private static final int GPS_LOCATION_TYPE = 3;
	/**
	 * True from onCreate until the first onPause. While it is true, onResume leaves the first
	 * drawing to onMapLoaded. Afterwards onResume redraws the cached last point itself.
	 */
	private boolean isFirstEnter;// 是否是第一次进入
	/**
	 * Both unread counts are kept so that refreshPushUnreadFlag and refreshDiscoverUnreadFlag can
	 * each decide the shared more-button badge from both values.
	 */
	private long unreadNotification;// 通知未读消息数
	private long unreadDiscover;// 发现未读消息数
	private LatLng mLatLngStart, mLatLngEnd;

	// 路径规划
	private FrameLayout mNavigationFlCar;
	private FrameLayout mNavigationFlWalk;
	private Button mNavigationBtnBack;
	private Button mNavigationBtnStart;
	/**
	 * mLatStart and mLngStart hold the phone fix used as the route start. GdChangeToBd writes
	 * endLat and endLon, and createBaiduUri reads them right after.
	 */
	private double mLatStart, mLngStart, endLat, endLon;// 起点和终点的经纬度
	/**
	 * Decides drive or walk routing when the start fix arrives. The car and walk buttons toggle it
	 * and recalculate at once.
	 */
	private boolean mIsDriveMode = true;// 驾车还是步行模式
	private RouteOverLay mRouteOverLay;
	private String mProvider;
	private LinearLayout mMainBottomLl;
	private RelativeLayout mMainTopRl;
	private RelativeLayout mNaviTopRl;
	private NaviLatLng mNaviLatLngEnd;
	private NaviLatLng mNaviLatLngStart;
	/**
	 * Single-element start and end lists for drive routing. enterNaviMode clears and refills both
	 * before each calculation.
	 */
	private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
	private Handler mapChoiceHandler;// 地图选择的回调
	private MapChoicePopWindow mapChoicePopWindow;
	public static boolean isWayPointMode;// 是否是轨迹模式
	private View mRootView = null;

	/**
	 * The id shared by the flipper and all three grids. The divider under the calendar is placed
	 * BELOW this id, although the code writes the literal 55 instead of the constant.
	 */
	private static final int CAL_LAYOUT_ID = 55;

	private RelativeLayout mWayPointCalendarRl;
	private LinearLayout mNaviBottomLl;// 导航按钮栏目

	/**
	 * Applied to calToday and calStartDate in getCalendarStartDate. initDateForMonth uses its own
	 * local Monday value.
	 */
	private int iFirstDayOfWeek = Calendar.MONDAY;// 一周从周一开始

	/**
	 * The days that have track data, parsed from the server time list. hasWayPoint searches it,
	 * and onFling treats its first entry as the month limit for stepping back.
	 */
	private ArrayList<DateTime> timeList = new ArrayList<DateTime>();// 日期时间集合
	/**
	 * hasWayPoint sets it to the matching entry. The SERVER_FETCH_WAYPOINTS branch reads
	 * timeList.get(timeIndex).getId(), so hasWayPoint must find the day first; the start value -1
	 * is not a valid index.
	 */
	private int timeIndex = -1;// 当前选中的日期在timeList中的位置
	/**
	 * The Calendar form of timeList, handed to the grid adapters so that days with data are
	 * marked.
	 */
	private ArrayList<Calendar> calendars = new ArrayList<Calendar>();

	/**
	 * circlelist holds the rings already on the map so that drawCircle can remove them. list
	 * queues the ring options produced by run() until drawCircle adds them.
	 */
	private List<Circle> circlelist = new ArrayList<Circle>();
	private List<CircleOptions> list = new ArrayList<CircleOptions>();

	/** 围栏模式： true 表示在围栏设置模式；false表示在地图显示模式 */
	public static boolean isFenceMode = false;

	// 从服务器请求轨迹的开始时间
	long l5 = 0L;

	/**
	 * The address text for the current marker. It is reset to the searching string before each
	 * lookup, then replaced from the address cache or by the reverse-geocode reply.
	 */
	private String mAddress="";
	/**
	 * On what 0, fetches the last position when the buddy has no cached point, or when the cached
	 * point is older than the report interval minus 30 s. Example: a 300 s interval gives a limit
	 * of 270000 ms, so a point 5 minutes old triggers a fetch and one 4 minutes old does not. A
	 * timestamp that fails to parse skips the refresh.
	 */
	private Handler refreshLocation = new Handler() {
		 @Override
		 public void handleMessage(android.os.Message msg) {
			 if (msg.what == 0) {
				 TrackerLog.println(TrackerLog.getFileLineMethod(), "定位刷新中...");
				 Buddy buddy = TorneNexTool.getActiveBuddy();
				 if (buddy != null) {
					 if (buddy.lastLocationPoint == null) {
						 fetchLastWaypoint();// 没有点那就请求服务器获取一次轨迹
					 } else {
						 // 有点的话就判断距离最后上报点的时间是否大于上报间隔
						 Date lastPointDate;
						 try {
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
			// Posts one refresh check and reschedules itself every interval ms. Once isOnMapView
			// is false it stops rescheduling, so it has to be posted again to restart.
			if (isOnMapView) {
				refreshLocation.sendEmptyMessage(0);
				refreshLocation.postDelayed(this, interval);
			}
		}
	};

	/**
	 * Handles the fence and avatar broadcasts registered in onCreate, and does nothing without an
	 * active buddy that has a fence list. The add action centres the fence to modify on the
	 * buddy's last point and enters edit mode, but only when that point exists and
	 * Util.latLngIsValid accepts it. The edit action enters edit mode on the fence as stored. The
	 * find action opens it read-only. The avatar action rebuilds the strip.
	 */
	private BroadcastReceiver mapViewFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Buddy buddy = TorneNexTool.getActiveBuddy();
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
							if (Util.latLngIsValid(lastLatLng)) {
								// 这里满足要求
								if (fence != null) {
									fence.setCenterLatitude(lastLocationPoint.GetMapLat());
									fence.setCenterLongitude(lastLocationPoint.GetMapLng());// 设置显示栏位置
									// A null mSettingFence makes the time editor and the save path
									// fall back to the list's fence to modify.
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

		// Each platform fix becomes the navigation start and re-opens the external map toward
		// mLatLngEnd through updateWithNewLocation.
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

		// When a month slide ends, the three grids are rebuilt around calStartDate as stepped by
		// setNextViewItem or setPrevViewItem, and the selected day is marked again.
		@Override
		public void onAnimationEnd(Animation animation) {
			CreateGirdView(false);
		}
	};

	// 轨迹数据的请求与回调
	private Handler mHandler = new Handler() {
		// Runs on the UI thread and joins the track flow. SERVER_FETCH_WAYPOINTS starts a server
		// request. DB_WAYPOINTS_CAllBACK receives points parsed from the database on a worker
		// thread. SERVER_WAYPOINTS_CAllBACK receives the date key of points parsed from a server
		// reply and stored on the buddy.
		@Override
		public void handleMessage(android.os.Message msg) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "handle what=" + msg.what);
			switch (msg.what) {
			case SERVER_FETCH_WAYPOINTS: {
				l5 = System.currentTimeMillis();
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"\u4ece\u670d\u52a1\u5668\u8bf7\u6c42\u6570\u636e...");
				QQConnect activeUser = QQConnectList.getInstance().activedUser;
				if (activeUser != null) {
					Buddy activeBuddy = activeUser.getActiveBuddy();
					if (activeBuddy != null) {
						// Asks for the day that hasWayPoint picked, using the id of timeList at
						// timeIndex. The reply comes back through response().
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
				// msg.obj is the date key that decomposeWayPointsByJSON stored the points under.
				// fetchWaypointsSuccCallback reads them back from the buddy.
				String key = (String) msg.obj;
				fetchWaypointsSuccCallback(key);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Registers for the four fence and avatar actions through mContext, which onAttach has already
	 * set because attach comes before create. onDestroy holds the matching unregister call.
	 * isFirstEnter is raised here so that the first onResume leaves drawing to onMapLoaded.
	 */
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
		mContext.registerReceiver(mapViewFragmentReceiver, intentFilter);
		isFirstEnter = true;
	}

	/**
	 * Keeps the activity only when it is a TrackerActivity. Any other host leaves mContext null,
	 * and the rest of the fragment depends on it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onAttach-----------------");
		if (activity instanceof TrackerActivity) {
			mContext = (TrackerActivity) activity;
		}
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onAttach-----------------");
	}

	/**
	 * Inflates the layout without a parent and forwards the saved state to MapView, as its
	 * lifecycle requires. The four init methods only look up and wire views, because the map
	 * object is not obtained until onActivityCreated, so none of them may touch mAMap. mAddress
	 * starts as the searching text, and the animated point and the pending fence are cleared.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onCreateView-----------------");
		mRootView = inflater.inflate(R.layout.fragment_mapview02, null);
		mainRl = (RelativeLayout) mRootView.findViewById(R.id.map_framelayout);
		mMapView = (MapView) mRootView.findViewById(R.id.map);// 获取地图控件引用
		mMapView.onCreate(savedInstanceState);
		mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
		animLocationPoint = null;
		sendFence = null;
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
	

	/**
	 * Builds the handler that the map-choice popup reports to. What 1 starts in-app navigation
	 * toward currentMarker. What 2 to 4 record the chosen external app in MapType and open it
	 * toward currentMarker's position. Both paths read currentMarker, which addPositionAnnotation
	 * sets just before createMarkerWindow wires the navigation button.
	 */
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
					MapType = msg.what;
					mLatLngEnd = new LatLng(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude);
					// 导航功能
					startNavigation(mLatLngEnd);
					break;

				}

				super.handleMessage(msg);
			}

		};
	}

	/**
	 * Looks up the fence panels, styles the two range bars and routes the seek bar, range bars,
	 * radio group and text views to this fragment's shared listeners. The radius bar starts at
	 * toProgress(100), which is 0. The gallery selection writes position + 1 as the name index of
	 * the fence to modify, so gallery order has to follow initFenceTypes.
	 */
	private void initFenceView(View view) {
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
							fence.setNameIndex(position + 1);
						}
						FenceType fenceType = (FenceType) mFenceNameAdapter
								.getItem(position);
						if (fenceType != null) {
							mNameEditText.setText(fenceType.getNameid());
						}
						for (int i = 0; i < 4; i++) {
							if (position == i) {
								mFenceNameAdapter.setIsSeleted(position);
							}
							mFenceNameAdapter.notifyDataSetChanged();
						}
						// Moves the blue page dot to the chosen item. dotlist holds one dot for
						// each of the four fence types.
						changeDotSelect(position);
					}

					@Override
					public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
					}
				});

	}

	/**
	 * Prepares the track screen. The calendar is built first, then the four slide animations, each
	 * with animationListener so that every month slide ends in a rebuild. The time slider starts
	 * at 100, the whole day. A finished drag re-requests the day in the label so that the new
	 * cutoff is applied.
	 */
	private void initWayPointView(View view) {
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

		timeProgress = 100;

		//初始化日历
		initDateForMonth();
		// initDateForMonth must run before this call. It fixes mMonthViewCurrentMonth and
		// mMonthViewCurrentYear and writes the label, and getCalendarStartDate inside
		// initCalendarView then sets calStartDate from calSelected.
		initCalendarView(mCanlendarLl);

		slideLeftIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_left_in);

		slideLeftOut = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_left_out);

		slideRightIn = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_right_in);

		slideRightOut = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_right_out);

		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);

		mGesture = new GestureDetector(mContext, new GestureListener());

		mWayPointBtnBack.setOnClickListener(this);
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
					// Opening the calendar shows a down arrow and closing it an up arrow.
					// addWayPointAnnotation also closes the calendar and resets the arrow when
					// points arrive.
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
						// Re-requests the day shown in the label, not requestDate, so the cutoff
						// applies to whatever day is on screen. The redraw happens when that
						// request completes.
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
						timeProgress = progress;
						mTimeTv.setText(getTime(timeProgress));
					}
				});
	}

	// Maps a 0-100 progress onto a time of day, formatted as HH:mm
	private String getTime(int progress) {
		// Example: progress 37 gives 86400 * 37 / 100 = 31968 s, which is hour 8 and minute (31968
		// - 28800) / 60 = 52, so 08:52. Progress 100 gives 24:00. Leftover seconds are dropped,
		// not rounded.
		int seconds = (int) (86400 * progress / 100.0f);
		int hour = seconds / 3600;
		int minute = (seconds - hour * 3600) / 60;
		String hourStr;
		if (hour > 9) {
			hourStr = String.valueOf(hour);
		} else {
			hourStr = "0" + String.valueOf(hour);
		}
		String timeStr = hourStr + ":"
				+ (minute > 9 ? String.valueOf(minute) : "0" + String.valueOf(minute));
		return timeStr;
	}

	/**
	 * Returns false when no enabled provider satisfies an empty Criteria. Otherwise it requests
	 * updates from the network provider, whichever provider was picked, at most every 5 s or 5 m,
	 * and each fix goes to locationListener.
	 */
	private boolean initLocationProvider() {
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		mProvider = mLocationManager.getBestProvider(criteria, true);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "mProvider  "
				+ mProvider);
		if (mProvider != null) {
			int minTime = 5000;
			int minDist = 5;

			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"requestLocationUpdates-------");
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
					minDist, locationListener);

			return true;
		}
		return false;
	}

	/**
	 * A fix is stored as mLatLngStart and then the external map is opened toward mLatLngEnd. The
	 * URI builders carry only the destination. A null location is only logged.
	 */
	private void updateWithNewLocation(Location location) {

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"updateWithNewLocation-------");
		if (location != null) {

			double lng = location.getLongitude();
			double lat = location.getLatitude();
			mLatLngStart = new LatLng(lat, lng);
			startNavigation(mLatLngEnd);
		} else {

			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"No location found.");
		}
	}

	/**
	 * Builds the URI for the app chosen in MapType and starts it, doing nothing while the fragment
	 * is detached. A malformed string is only logged and no app is started.
	 */
	public void startNavigation(LatLng destGP) {

		if (isAdded()) {
			String uriStr = "";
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

	/**
	 * A destination-only URI for the AMap app. The coordinates go in unconverted, unlike in the
	 * Baidu builder.
	 */
	public String createGaodeUri(LatLng endPoint) {
		String uri = "androidamap://navi?sourceApplication=tencentwatch" + "&lat=" + endPoint.latitude
				+ "&lon=" + endPoint.longitude
				+ "&dev=0" + "&style=2";
		return uri;
	}

	/**
	 * Converts the coordinates first, because GdChangeToBd leaves its result in endLat and endLon
	 * instead of returning it. The origin is a fixed label string, and the package part of the
	 * intent string names the Baidu map app.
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

	/**
	 * Leaves saddr empty and passes only the destination and driving mode. As an http URI, it
	 * opens in whatever app handles that link.
	 */
	public String createGoogleUri(LatLng endPoint) {
		String uri = "http://maps.google.com/maps?saddr=" + "&daddr=" + endPoint.latitude + "," + endPoint.longitude
				+"&directionsmode=driving";
		return uri;
	}

	// Converts a GCJ-02 (AMap) coordinate to BD-09 (Baidu) into endLat/endLon
	private void GdChangeToBd(LatLng in){
		// The net effect is roughly +0.0065 in longitude and +0.006 in latitude. On top of that,
		// the radius changes by up to 0.00002 and the angle by up to 0.000003 rad, depending on
		// position, before the point is rebuilt from the new polar form.
		double x = in.longitude, y = in.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
		endLon = z * Math.cos(theta) + 0.0065;
		endLat = z * Math.sin(theta) + 0.006;
	}

	/**
	 * Each call creates a new Timer, so callers cancel the old one first. interval becomes the
	 * report interval times 1000, raised to 60000 when it is under 30000; a 20 s interval, for
	 * example, gives 60000. The timer itself fires after 10 s and then every 60 s whatever the
	 * interval. Each tick runs off the UI thread and only posts message 0 to refreshLocation,
	 * which does the staleness check on the UI thread.
	 */
	private void refreshLocal() {

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			interval = buddy.getReportInterval() * 1000;
			if (interval < 30000)
				interval = 60000;

			TrackerLog.println(TrackerLog.getFileLineMethod(), "定位计时开始... ,isOnMapView="+ isOnMapView+" ,间隔="+interval);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isOnMapView) {
						refreshLocation.sendEmptyMessage(0);
					}
				}
			}, 10000, 60000);
		}
	}

	/**
	 * Runs the same staleness check as refreshLocation's handler, but on the caller's thread. It
	 * fetches when no point is cached, or when the cached point is older than the report interval
	 * minus 30 s.
	 */
	private void refreshLocationByInterval() {

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {

			if (buddy.lastLocationPoint != null) {
				try {
					Date lastPointDate = Utils.sdf_yMdHms.parse(buddy.lastLocationPoint.TimeStamp);
					long lastPointInterval = lastPointDate.getTime();

					Date currentDate = new Date();
					long currtneInterval = currentDate.getTime();

					if ((currtneInterval- lastPointInterval) > ((buddy.getReportInterval()-30) * 1000)) {
						fetchLastWaypoint();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {

				fetchLastWaypoint();
			}
		}
	}

	/**
	 * Starts in drive mode with the car icon selected. The car and walk frames and both navigation
	 * buttons go through onClick.
	 */
	private void initNavView(View view) {
		isNaviMode=false;
		mNaviTopRl = (RelativeLayout) view.findViewById(R.id.navigation_title_view);
		
		mNavigationBtnBack = (Button) view.findViewById(R.id.navigation_back_button);
		mNavigationBtnStart = (Button) view.findViewById(R.id.navigation_btn_start);
		mNaviBottomLl = (LinearLayout) view.findViewById(R.id.navigation_select);
		
		mNavigationFlCar = (FrameLayout) view.findViewById(R.id.navigation_fl_car);
		mNavigationFlWalk = (FrameLayout) view.findViewById(R.id.navigation_fl_people);
		mCbCar = (ImageView) view.findViewById(R.id.navigation_car);
		mCbWalk = (ImageView) view.findViewById(R.id.navigation_people);
	
		mCbCar.setBackgroundResource(R.drawable.car_select);
		mCbWalk.setBackgroundResource(R.drawable.walk);
		
		mNavigationFlCar.setOnClickListener(this);
		mNavigationFlWalk.setOnClickListener(this);
		mNavigationBtnBack.setOnClickListener(this);
		mNavigationBtnStart.setOnClickListener(this);
	}
	
	/**
	 * Wires the position screen and the more popup. The chat button and the popup layout vary with
	 * the package name, so builds with different packages share this fragment. The phone button is
	 * tagged with the string 15, and the three icon tables map level buckets to drawables for
	 * createMarkerWindow.
	 */
	private void initLocationView(View view) {
		mMapLayer = (RadioGroup) view.findViewById(R.id.map_btn_group);
		mRadioButton1 = (RadioButton) view.findViewById(R.id.map_rb_left);
		mRadioButton2 = (RadioButton) view.findViewById(R.id.map_rb_right);
		
		
		mMainTopRl = (RelativeLayout) view.findViewById(R.id.map_title_view);
		mBuddyAvaterIv = (CircleImageView) view.findViewById(R.id.civ_buddy_avater);
		mRecorderButton = (ImageButton) view.findViewById(R.id.map_btn_record);
		tv_MapView_Title=(TextView) view.findViewById(R.id.tv_mapview_title);
		ll_top_menu=(LinearLayout) view.findViewById(R.id.ll_user_top_bg);
		ll_setting=(LinearLayout) view.findViewById(R.id.ll_setting);
		ll_mapview_bg=(LinearLayout) view.findViewById(R.id.ll_mapview_bg);
		ll_logout=(LinearLayout) view.findViewById(R.id.ll_logout);
		tv_user=(TextView) view.findViewById(R.id.tv_user);
		markerNoticeLayout = (RelativeLayout) view.findViewById(R.id.marker_notice_rl);
		mMarkerInfoLl=(LinearLayout) view.findViewById(R.id.marker_infomation_ll);
		mMarkerLl=(LinearLayout) view.findViewById(R.id.marker_info_ll);
		mIVAnimationLine=(ImageView) view.findViewById(R.id.animation_iv);

		mMainBottomLl=(LinearLayout) view.findViewById(R.id.bottom_ll);
	
		locateToolbarBtn = (Button) view.findViewById(R.id.map_locate_btn);
		chatToolbarBtn = (Button) view.findViewById(R.id.map_chat_btn);
		// For one package name the chat button becomes a track button. onClick checks the same
		// name and opens track mode in place of chat.
		if(mContext.getPackageName().equals("com.tornenex.ylbb")){
			Drawable drawableTop = getResources().getDrawable(R.drawable.btn_waypoint_selector); 
			chatToolbarBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
			chatToolbarBtn.setText(R.string.newest_waypoint_string);
		}else{
			Drawable drawableTop = getResources().getDrawable(R.drawable.chatting_fragment_selector); 
			chatToolbarBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
			chatToolbarBtn.setText(R.string.chatting_label);
		}
		
		mMoreToolbarBtn = (Button) view.findViewById(R.id.map_more_btn);
		phoneToolbarBtn=(Button) view.findViewById(R.id.map_dial_btn);
		//拨号按钮默认的标签值
		phoneToolbarBtn.setTag(String.valueOf(15));
		mBtnListener=(Button) view.findViewById(R.id.listen_btn);
		mBtnTelephone=(Button) view.findViewById(R.id.telephone_btn);
		mBtnRegular=(Button) view.findViewById(R.id.regular_btn);
		mBtnGps=(Button) view.findViewById(R.id.gps_btn);
		mBtnQuick=(Button) view.findViewById(R.id.quick_btn);
		mTvAddress = (TextView) view.findViewById(R.id.new_map_tv_address);
		mTvTime = (TextView) view.findViewById(R.id.new_map_tv_time);
		mTVStayTime = (TextView) view.findViewById(R.id.new_map_tv_staytime);
		mTvNear = (TextView) view.findViewById(R.id.new_map_tv_near);

		mIvSignal = (ImageView) view.findViewById(R.id.signal_iv);
		mIvVolt = (ImageView) view.findViewById(R.id.battery_iv);
		mIvLocationType = (ImageView) view.findViewById(R.id.position_iv);
		mTvSignal = (TextView) view.findViewById((R.id.signal_tv));
		mTvVolt = (TextView) view.findViewById(R.id.battery_tv);
		mTVLocationType = (TextView) view.findViewById(R.id.position_tv);
	
		mRlNavigation = (RelativeLayout) view.findViewById(R.id.map_rl_navigation);
		ll_marker_bg = (LinearLayout) view.findViewById(R.id.ll_marker_bg);

		ll_top_buddy_container=(RelativeLayout) view.findViewById(R.id.ll_buddy_container);
		mLvAvatars = (HorizontalListView) view.findViewById(R.id.avatars_list);
		//动态加载布局
		//默认布局
		if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker")||mContext.getPackageName().equals("com.tornenex.defaulttracker")||mContext.getPackageName().equals("com.genius.tracker")||mContext.getPackageName().equals("com.beiens.tracker")||mContext.getPackageName().equals("com.hyundai.tracker")){				
			moreView = LayoutInflater.from(mContext).inflate(R.layout.more_pop_window, null);
		}else if(mContext.getPackageName().equals("com.tornenex.ylbb")){//贝贝
			moreView = LayoutInflater.from(mContext).inflate(R.layout.more_pop_window_yilianbeibi, null);
		}else{//其他
			moreView = LayoutInflater.from(mContext).inflate(R.layout.more_pop_window02, null);
		}

		// A focusable popup that accepts outside touches and has a background drawable, so a tap
		// outside dismisses it and runs the dismiss listener set in openMoreWindow.
		morePopupWindow = new PopupWindow(moreView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		morePopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.more_bg));
		morePopupWindow.setFocusable(true);
		morePopupWindow.setTouchable(true);
		morePopupWindow.setOutsideTouchable(true);
		mWayPointBtn = (Button) moreView.findViewById(R.id.btn_waypoint);
		mFunctionSettingBtn = (Button) moreView.findViewById(R.id.btn_function_setting);
		mSportsBtn = (Button) moreView.findViewById(R.id.btn_sports);
		mFenceBtn = (Button) moreView.findViewById(R.id.btn_fence);
		mSubscriberBtn = (Button) moreView.findViewById(R.id.btn_subscriber);
		mDiscoverBtn = (Button) moreView.findViewById(R.id.btn_discover);
		mFriendshipBtn = (Button) moreView.findViewById(R.id.btn_friendship);
		mNotificationBtn = (Button) moreView.findViewById(R.id.btn_notification);
		mCallRecordsBtn=(Button) moreView.findViewById(R.id.btn_call_records);
		mPhoneQueryBtn = (Button) moreView.findViewById(R.id.btn_phone_query);
		
		mWayPointBtn.setOnClickListener(this);
		mFunctionSettingBtn.setOnClickListener(this);
		mSportsBtn.setOnClickListener(this);
		mFenceBtn.setOnClickListener(this);
		mSubscriberBtn.setOnClickListener(this);
		mDiscoverBtn.setOnClickListener(this);
		mFriendshipBtn.setOnClickListener(this);
		mNotificationBtn.setOnClickListener(this);
		mCallRecordsBtn.setOnClickListener(this);
		mPhoneQueryBtn.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		locateToolbarBtn.setOnClickListener(this);
		chatToolbarBtn.setOnClickListener(this);
		mMoreToolbarBtn.setOnClickListener(this);
		phoneToolbarBtn.setOnClickListener(this);

		mBtnListener.setOnClickListener(this);
		mBtnTelephone.setOnClickListener(this);
		mBtnRegular.setOnClickListener(this);
		mBtnGps.setOnClickListener(this);
		mBtnQuick.setOnClickListener(this);
		mBuddyAvaterIv.setOnClickListener(this);
		mRecorderButton.setOnClickListener(this);
		ll_mapview_bg.setOnClickListener(this);
		ll_marker_bg.setOnClickListener(this);
		tv_MapView_Title.setOnClickListener(this);

		mBuddyAdapter = new BuddyAdapter(mContext);
		mLvAvatars.setAdapter(mBuddyAdapter);
		mLvAvatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A tap on the buddy strip. The add entry opens an add-device screen chosen by package
			// name. Any other entry becomes the active buddy: the active index is set to 0 first,
			// then to the tapped item's mIndex. Contacts, version, unread flags, command buttons,
			// avatars and last position are then refreshed for the new buddy. A null item or buddy
			// ends the handler before those refreshes.
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hideShade();
				hideBuddyListMenu();
				TrackerLog.println(TrackerLog.getFileLineMethod(), "selected position = "+position);
				BuddyItem item = null;
				item = mBuddyAdapter.getItem(position);
				if (item == null) {
					return;
				}
				// The add entry is the item that refreshAvaterList appends with mIsAddButton set.
				if (item.mIsAddButton) {
					// add a new buddy
					if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker")||mContext.getPackageName().equals("com.tornenex.defaulttracker")||mContext.getPackageName().equals("com.hyundai.tracker")){
						//默认版本的添加设备界面
						Intent i=new Intent(mContext,WatchTypeSelectActivity.class);
						startActivity(i);
					}else{
						//其他版本的添加设备界面
						if(mContext.getPackageName().equals("com.genius.tracker")){
							Intent i = new Intent(mContext, CaptureActivity.class);
							i.putExtra("watchType", 2);
							startActivity(i);
						}else{
							startActivity(new Intent(mContext, Constants.SUBSCRIBE_FIRST_STEP).putExtra("numberchange", false));
						}

					}
					mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
					
				} else {
					// change watched buddy, set selected badge.
					QQConnect userConnect = QQConnectList.getInstance().activedUser;
					if (userConnect != null) {//这里把当前的手表设置为0
						userConnect.setActiveBuddyIndex(0);
						boolean flag = false;
						int count = mBuddyAdapter.getCount();
						for (int i = 0; i < count; i++) {
							item = mBuddyAdapter.getItem(i);
							if (item == null) {
								return;
							}
							flag = (i ==position);
							item.mIsSelected = flag;
							// only one can be selected.
							if (flag) {
								userConnect.setActiveBuddyIndex(item.mIndex);
								Buddy buddy = userConnect.getActiveBuddy();
								if (buddy == null) {
									return;
								}
								// update device contract every time after change active buddy
								fetchContracts();
								break;
							}
						}
						
						// The version check runs only for three package names.
						if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker")||mContext.getPackageName().equals("com.genius.tracker")||mContext.getPackageName().equals("com.tornenex.defaulttracker")){
							mContext.fectchNewVersion(true);
						}
						mContext.updateUnreadLayout();
						buddyChangedInMoreView();
						refreshAvaterList();
						setAvatar();

						fetchLastWaypoint();
					}
					
				}
				
			}
		});

		mMapLayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Changes the map layer only while the dim shade is hidden. The left radio gives the
			// normal map and the right one the satellite map.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				                if(!ll_mapview_bg.isShown()){
			                		Color.rgb(0, 202, 200);
				                	int index=1;
				                	switch(checkedId){
				                	case R.id.map_rb_left:
				            			index=1;
				            			mRadioButton1.setChecked(true);
				            			break;
				                	case R.id.map_rb_right:
			                			index=2;
				            			mRadioButton2.setChecked(true);
				            			break;
				                	
				                	}
				                	setLayer(index);
			                	}
			}
		});

		tv_user.setText(TorneNexTool.getUserId());

		// Indexed by the 0-5 level bucket that createMarkerWindow derives from percent values.
		volt = new int[] { R.drawable.battery_0, R.drawable.battery_1,
				R.drawable.battery_2, R.drawable.battery_3, R.drawable.battery_4,
				R.drawable.battery_5 };

		signal = new int[] { R.drawable.signal_0, R.drawable.signal_1,
				R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4,
				R.drawable.signal_5 };
		
		// Indexed by the location method minus one: 1 base station, 2 GPS, 3 Wi-Fi, matching the
		// labels createMarkerWindow sets.
		locationType =new int[] { R.drawable.station, R.drawable.gps,R.drawable.wifi};
		
		setAvatar();
		
	}

	/**
	 * Gets the map only after the view exists. initMap does its setup only while mAMap is null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onActivityCreated--------------------");
		initMap();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onSaveInstanceState------");
		
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onViewStateRestored------");
		try {
			if(mMapView!=null){
				if(savedInstanceState!=null)
				mMapView.onSaveInstanceState(savedInstanceState);			
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Forwards resume to MapView. Then, only in the plain position view with no mode flag set, it
	 * restarts the refresh timer, rebuilds the avatar strip and, after the first visit, redraws
	 * the cached last point or fetches one. The first visit is left to onMapLoaded. Screen size
	 * and title are refreshed in every case.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onResume--------------");
		if(mMapView!=null){
			mMapView.onResume();
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isFenceMode="+isFenceMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isNaviMode="+isNaviMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isWayPointMode="+isWayPointMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isFirstEnter--------------"+isFirstEnter);
		if(!isFenceMode&&!isNaviMode&&!isWayPointMode){
			isOnMapView=true;
			// refreshLocal makes a new Timer each time, so the old one is cancelled first;
			// otherwise several timers would post refreshes.
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			refreshLocal();

			refreshAvaterList();
			setAvatar();
			
			if(!isFirstEnter){		
				Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
				if(activeBuddy != null) {
					if(activeBuddy.lastLocationPoint != null) {
						addPositionAnnotation(activeBuddy.lastLocationPoint);
					} else {
						fetchLastWaypoint();
					}
				}
			}
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		tv_MapView_Title.setText(TorneNexTool.getNicName());
	}

	/**
	 * Clearing isFirstEnter makes every later onResume redraw the last point itself.
	 */
	@Override
	public void onPause() {
		super.onPause();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onPause--------------");
		if(mMapView!=null)
			mMapView.onPause();
		isFirstEnter=false;
	}

	/**
	 * Stops the timer task and runnable from posting refreshes. The Timer thread keeps running
	 * until it is cancelled.
	 */
	@Override
	public void onStop() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onStop--------------");
		super.onStop();
		isOnMapView=false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onDestroyView--------------");
	}


    private void initMap() {
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            setUpMap();
        }

    }

    /**
     * Turns off the zoom buttons, rotation and tilt, and makes this fragment the listener for
     * drags, load, info windows, clicks and camera moves. Marker clicks are not registered here:
     * enterWayPointMode adds that listener and cancelWaypoint removes it, so marker taps act only
     * in track mode.
     */
    private void setUpMap() {
        UiSettings mUiSettings = mAMap.getUiSettings();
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


    /**
     * Destroys the MapView and cancels the timer first. When the map-choice popup is still
     * showing, only the popup is closed. Otherwise the range-bar bitmaps are recycled, the
     * receiver is unregistered, the radius thread is interrupted if alive, and refreshLocation's
     * queue is emptied and the handler dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onDestroy--------------");
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mapChoicePopWindow != null && mapChoicePopWindow.isShowing()) {
            mapChoicePopWindow.close();
            mapChoicePopWindow = null;
        } else {
            weekDateRangebar.recycleBitmap();
            weekTimeRangebar.recycleBitmap();
            if (mapViewFragmentReceiver != null) {
                mContext.unregisterReceiver(mapViewFragmentReceiver);
                mapViewFragmentReceiver = null;
            }
            geocodeSearch = null;

            if (mRadiusAnimationThread != null && mRadiusAnimationThread.isAlive()) {
                mRadiusAnimationThread.interrupt();
                mRadiusAnimationThread = null;
            }

            if (refreshLocation != null) {
                refreshLocation.removeCallbacksAndMessages(null);
                refreshLocation = null;
            }
        }
    }

    /**
     * Four fence types in gallery order. Their third arguments run 1 to 4, the same as gallery
     * position + 1, which the gallery listener writes as the fence name index.
     */
    private void initFenceTypes() {
        fenceTypes = new ArrayList<>();
        fenceTypes.add(new FenceType(R.drawable.home, R.string.fence_name_home_string, 1));
        fenceTypes.add(new FenceType(R.drawable.school, R.string.fence_name_school_string, 2));
        fenceTypes.add(new FenceType(R.drawable.park, R.string.fence_name_park_string, 3));
        fenceTypes.add(new FenceType(R.drawable.other, R.string.fence_name_other_string, 4));
    }

    /**
     * Switches the map to track playback. It clears the position marker and rings, enables marker
     * taps, hides the position panels and asks the server for the list of days with data.
     * response() then fills the calendar and requests the latest points.
     */
    public void enterWayPointMode(){
        isOnMapView = false;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFenceMode-----------------------");
        MapViewFragment.isWayPointMode = true;
        clearMap();
        mAMap.setOnMarkerClickListener(this);
        currentViewIndex = 2;
        mMainBottomLl.setVisibility(View.GONE);
        mMainTopRl.setVisibility(View.GONE);
        mMarkerLl.setVisibility(View.GONE);
        mMarkerInfoLl.setVisibility(View.GONE);
        mWayPointBottomLl.setVisibility(View.VISIBLE);
        mWayPointTopRl.setVisibility(View.VISIBLE);

        fetchWaypointsTimelist();

    }

    /**
     * Requests the phone book only when a user and an active buddy exist. The reply arrives
     * through response().
     */
    public void fetchContracts(){
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                HttpsComposer.GetPhonebook(mContext, this);
            }
        }
    }

    /**
     * Rebuilds the buddy strip from the user's valid buddies. Old item bitmaps are recycled before
     * the adapter is cleared, so nothing may draw them afterwards. Only buddies whose index
     * differs from the active index are added, so the active buddy is left out and every added
     * item carries isSelect false. With no valid buddy at all, it opens CaptureActivity and
     * returns with the strip empty.
     */
    public void refreshAvaterList() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "refreshMoreView---------");
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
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
                System.gc();
            }
            mBuddyAdapter.clear();
            int currentSelectedBuddyIndex = activeQQ.getActiveBuddyIndex();
            ArrayList<Buddy> buddiesArray = activeQQ.getAllValidBuddies();
            if (buddiesArray == null || buddiesArray.size() <= 0 ) {
                Intent mIntent = new Intent(mContext,CaptureActivity.class);
                mIntent.putExtra("fromLeftMenu",true);
                startActivity(mIntent);
                return;
            }
            for (int i = 0; i < buddiesArray.size(); i++) {
                Buddy buddy = buddiesArray.get(i);
                if (buddy == null) {
                    return;
                }

                boolean isSelect=false;
                if (currentSelectedBuddyIndex == buddy.getIndex()) {
                    isSelect=true;
                }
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

    /**
     * Shows a 10 s progress dialog and asks the server for points with id -1, not for a timeList
     * entry. The reply is handled like any day reply in response().
     */
    private void fetchNewWaypoints(int timeIndex) {
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy == null) {
                return;
            }
            ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), mContext.getString(R.string.getting_timelist_timeout_string),  10L,
                    new ProgressDialogUtils.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(ProgressDialogUtils dialog) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
                            Toast.makeText(MapViewFragment.this.mContext, R.string.get_waypoints_timeout_string, Toast.LENGTH_SHORT).show();
                        }
                    });
            HttpsComposer.GetWayPoints(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), -1, mContext, this);
        }

    }

    /**
     * Marks the received day as selected in all three grids and in the label, then reads the
     * points that the worker thread stored on the buddy under the same key and draws them. A key
     * that does not parse as yyyy-MM-dd only skips the selection step; drawing still runs for any
     * non-null key.
     */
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
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null && activeQQ.hasValidBuddy()) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null && activeBuddy.isValid()) {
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
     * Parses a yyyy-MM-dd day with a new SimpleDateFormat on each call, so no formatter is shared.
     * Text after a valid date is ignored, and a start that does not parse throws ParseException.
     */
    public static Date ConverToDate(String strDate)throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.parse(strDate);
    }

    /**
     * Draws one day's track. It closes the calendar, sets calSelected and the label from the key
     * and marks that day in the three grids, then clears the map. Only points earlier than the
     * slider cutoff get a rotated arrow marker with a FocusMarker of index 99. Points that are not
     * fence-safe get the red icons. After the loop the camera fits the drawn points and a polyline
     * joins them in list order.
     */
    public void addWayPointAnnotation(ArrayList<MapPoint> list,String newWayPointKey) {

        mWayPointCalendarRl.setVisibility(View.GONE);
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




        // The label is rebuilt from calSelected with zero-padded month and day. A key that failed
        // to parse leaves the previous selection in place.
        String datetime = calSelected.get(Calendar.YEAR) + "-"+ NumberHelper.LeftPad_Tow_Zero(calSelected.get(Calendar.MONTH) + 1) + "-" +  NumberHelper.LeftPad_Tow_Zero(calSelected.get(Calendar.DATE));
        mTvToday.setText(datetime);

        currentGridAdapter.setSelectedDate(calSelected);
        currentGridAdapter.notifyDataSetChanged();
        firstGridAdapter.setSelectedDate(calSelected);
        firstGridAdapter.notifyDataSetChanged();
        lastGridAdapter.setSelectedDate(calSelected);
        lastGridAdapter.notifyDataSetChanged();

        TrackerLog.println(TrackerLog.getFileLineMethod(),"addWayPointInMap--------------------------");
        // Clearing here also removes the position marker, its accuracy circle and any rings.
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
            // Timestamps are read as H:m:s; for example, 08:30:15 gives 8*3600 + 30*60 + 15 =
            // 30615 s. A stamp with fewer than three parts ends the whole method, leaving the
            // markers already added without camera fit or line. A non-numeric part throws
            // NumberFormatException.
            String []strings = timeString.split(":");
            if(strings.length<3){
                return;
            }
            final int hour = Integer.parseInt(strings[0]);
            final int minu = Integer.parseInt(strings[1]);
            final int second = Integer.parseInt(strings[2]);
            int timeInsend = hour*60*60+minu*60+second;
            TrackerLog.println(TrackerLog.getFileLineMethod(),"timeInsend="+timeInsend+"");

            // Points outside their fence use the not-safe icons; the others use the blue ones.
            if (!wp.isFenceSafe()) {
                TrackerLog.println(TrackerLog.getFileLineMethod(),"isUnSafeArea!");
                DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_notsafe);
                EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_notsafe);
            }
            else
            {
                DirectionMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_direct_blue);
                EndMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.trace_marker_end_blue);
            }
            // The end icon goes to the list's last entry by position. Every other entry gets the
            // arrow icon.
            BitmapDescriptor currentIcon = DirectionMarkerIcon;
            if (index == list.size() - 1) {
                currentIcon = EndMarkerIcon;
            }

            // Example: timeProgress 50 gives a cutoff of 43200 s, so a point at 11:59:59 (43199 s)
            // is drawn and one at 12:00:00 is not. At 100 the cutoff is 86400 and every point of
            // the day qualifies.
            if(timeInsend<spanSecond) {
                Marker marker = mAMap.addMarker(new MarkerOptions().anchor(0.5f,0.5f).position(new LatLng(wp.getGcjLat(), wp.getGcjLng()))
                        .title("").icon(currentIcon).draggable(false));
                if (marker == null) {
                    return;
                }
                // Rotates the arrow marker to the heading angle stored on the MapPoint.
                marker.setRotateAngle(wp.getRotateAngle());

                b.include(new LatLng(wp.getGcjLat(), wp.getGcjLng()));
                isAddWayPoint = true;

                final LatLng ll =new LatLng(wp.getGcjLat(), wp.getGcjLng());

                pointLatlngList.add(ll);

                // Index 99 sends the marker to getInfoWindow's track-layout branch, not to the 0-4
                // push branch.
                FocusMarker FocusMarkerListItem = new FocusMarker(marker, wp, 99);
                marker.setObject(FocusMarkerListItem);
            }
        }

        // The camera moves and the line is drawn only when at least one point passed the cutoff.
        if (isAddWayPoint ) {
            LatLngBounds bounds = b.build();
            if (list.size() != 0 && list != null) {
                // First jumps to zoom 18 on the list's first point, then fits all drawn points
                // with 10 px padding.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(list.get(0).getGcjLat(), list
                        .get(0).getGcjLng()), 18));
                mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

                final int[] colors = { 0xFF00CAC8, 0xFFFE3232 };
                for (int index = 0; index < list.size(); index++) {
                    MapPoint point = list.get(index);

                    mAMap.addPolyline((new PolylineOptions()).addAll(pointLatlngList).color(getResources().getColor(R.color.blue_color)).width(10));
                }
            }
        }
    }

    /**
     * Requests the active buddy's list of days with track data. response() turns the reply into
     * timeList and the calendar marks.
     */
    public void fetchWaypointsTimelist() {
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy == null) {
                return;
            }
            HttpsComposer.GetWayPointTimelist(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), mContext, this);
        }
    }


    /**
     * Builds three month grids from calStartDate: current, next (+1 month) and previous (-1
     * month), added to the flipper in that order, so showNext brings the next month and
     * showPrevious wraps round to the previous one. Every grid sends touches to this fragment and
     * so to the gesture detector. The first build writes calStartDate into the label; rebuilds
     * mark the selected day instead. Data marks go only on the current grid here.
     */
    private void CreateGirdView(boolean isCurrentTime) {

        Calendar firstCalendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        Calendar lastCalendar = Calendar.getInstance();

        firstCalendar.setTime(calStartDate.getTime());
        currentCalendar.setTime(calStartDate.getTime());
        lastCalendar.setTime(calStartDate.getTime());

        firstGridView = new CalendarGridView(mContext);
        firstCalendar.add(Calendar.MONTH, -1);
        firstGridAdapter = new CalendarGridViewAdapter(mContext, firstCalendar);
        firstGridView.setAdapter(firstGridAdapter);
        // Uses the same id 55 as the flipper; the divider under the calendar is laid out BELOW id
        // 55.
        firstGridView.setId(55);

        currentGridView = new CalendarGridView(mContext);
        // A transparent selector, so a tap does not highlight the grid cell.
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

	/**
	 * Creates the flipper, sets calStartDate from calSelected and builds the grids. It then adds
	 * the flipper and a 1 px divider, placed below id 55, to the given container.
	 */
	private void initCalendarView(RelativeLayout view) {

		viewFlipper = new ViewFlipper(mContext);
		viewFlipper.setId(55);
		// 初始化日期、周的名字对象
		calStartDate = getCalendarStartDate();
		CreateGirdView(true);

		// 设置布局大小
		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 把日历添加到布局
		view.addView(viewFlipper, params_cal);
		LinearLayout br = new LinearLayout(mContext);
		RelativeLayout.LayoutParams params_br = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		params_br.addRule(RelativeLayout.BELOW, 55);
		br.setBackgroundColor(getResources().getColor(R.color.calendar_background));

		view.addView(br, params_br);
	}

	/**
	 * 获取日历的开始日期
	 * 
	 */
	private Calendar getCalendarStartDate() {
		// 获取当前时间戳
		calToday.setTimeInMillis(System.currentTimeMillis());
		// 设置第一天的星期
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		// 未选择日期时使用当前时间
		if (calSelected.getTimeInMillis() == 0) {
			// calSelected is created holding the current time, so the zero branch is taken only if
			// it has been set to epoch zero. Otherwise calStartDate copies the selected day. The
			// same calStartDate object is returned, so the caller's assignment only re-stores it.
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		// 给开始日历对应日期赋值
		else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}

	/**
	 * 初始化月份显示，日期
	 */
	private void initDateForMonth() {
		// Moves calStartDate to the first of its month, records that month and year and writes the
		// label, then steps back to the Monday on or before the first. Example: a first falling on
		// a Wednesday has DAY_OF_WEEK 4, and 4 - 2 = 2 gives two days back. A first on a Sunday
		// gives -1, which is replaced by 6, so six days back. The local start day is fixed to
		// Monday.
		calStartDate.set(Calendar.DATE, 1);
		// 取当前月值
		mMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		// 带入取当前年值
		mMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
		String s = calStartDate.get(Calendar.YEAR) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.DATE));
		mTvToday.setText(s);

		int iDay = 0;
		int iFirstDayOfWeek = Calendar.MONDAY;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0)
				iDay = 6;
		}
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0)
				iDay = 6;
		}
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}

	/**
	 * 上一天，下一天
	 */
	private void showNearlyDayItem(int y) {
		// Steps from calSelected, not from the label, by y days. Calendar carries month and year
		// over, so one day after the last of a month is the first of the next. calSelected itself
		// changes only when the day's points are drawn, and a day without data shows the no-record
		// toast.
		Calendar curDate = Calendar.getInstance();
		curDate.setTime(calSelected.getTime());
		/* 日期加减y天,如果跨月,会将月变动 */
		curDate.add(Calendar.DAY_OF_MONTH, y);
		/* 更新日期 */
		requestDate = curDate.get(Calendar.YEAR)
				+ "-"
				+ NumberHelper.LeftPad_Tow_Zero(curDate.get(Calendar.MONTH) + 1)
				+ "-"
				+ NumberHelper.LeftPad_Tow_Zero(curDate.get(Calendar.DATE));
		requestWayPointByDate(requestDate);
	}

	/***
	 * 
	 * 请求轨迹为前台用户
	 * 
	 */

	private void requestWayPointByDate(final String clickDate) {
		// Requests a day only if it is listed in timeList; hasWayPoint also sets timeIndex, which
		// the server path needs. A 30 s dialog covers the request. When the database has JSON for
		// this buddy and day, it is parsed on a new thread and LocationWayPoints answers mHandler.
		// Otherwise the server is asked through SERVER_FETCH_WAYPOINTS. The mHandler branches
		// dismiss the dialog.
		long time = System.currentTimeMillis();
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				System.currentTimeMillis() + "");
		if (hasWayPoint(clickDate)) {
			TrackerLog.println(
					TrackerLog.getFileLineMethod(),
					"判断轨迹 消耗:"
							+ (System.currentTimeMillis() - time));
			ProgressDialogUtils.getInstance().createProgressDialog(mContext,
					mContext.getString(R.string.wait_string),
					mContext.getString(R.string.getting_waypoints_failed_string),
					30L, new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialogUtils dialogInstance) {
							TrackerLog.println(TrackerLog.getFileLineMethod(),
									"query waypoint timelist timeout!");
							Toast.makeText(dialogInstance.getmCurContext(),
									R.string.get_waypoints_timeout_string,
									Toast.LENGTH_SHORT).show();
						}
					});

			QQConnect activeQQ = QQConnectList.getInstance().activedUser;
			Buddy buddy = activeQQ.getActiveBuddy();
			if (buddy != null && buddy.isValid()) {
				time = System.currentTimeMillis();
				final JSONObject waypointsJSON = DataBaseAdapter.getInstance()
						.GetWaypointsJSON(buddy.getImei(), clickDate);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "从数据库获取轨迹 消耗:"
						+ (System.currentTimeMillis() - time));
				if (waypointsJSON != null) {
					new Thread() {
						public void run() {
							LocationWayPoints wayPoints = new LocationWayPoints(
									clickDate);
							wayPoints.LocationWaypoints(waypointsJSON, mHandler);
						};
					}.start();
				} else {
					// 110201 is SERVER_FETCH_WAYPOINTS.
					mHandler.sendEmptyMessage(110201);
				}

			}

		} else {
			Toast.makeText(mContext, getString(R.string.no_history_record),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 重置图形上一个月的日历数据
	 */
	private void setPrevViewItem() {
		// Steps the centre month back, wrapping January (0) to December (11) of the previous year.
		// The day is set to 1 before month and year so that, for example, a 31st cannot spill into
		// the month after a shorter one.
		mMonthViewCurrentMonth--;// 当前选择月--
		if (mMonthViewCurrentMonth == -1) {
			mMonthViewCurrentMonth = 11;
			mMonthViewCurrentYear--;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/**
	 * 重置图形下一个月的日历数据
	 */
	private void setNextViewItem() {
		// The forward counterpart: December (11) wraps to January (0) of the next year, with the
		// same day-1 step first.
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
	 * Registered on the three calendar grids. Returning the detector's result lets a recognised
	 * fling or tap consume the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	/**
	 * Compares the string exactly against each entry's date, and the first match wins. timeIndex
	 * keeps its previous value when nothing matches.
	 */
	private boolean hasWayPoint(String timeStr) {
		if (timeList != null && timeList.size() > 0) {
			int len = timeList.size();
			for (int i = 0; i < len; i++) {
				if (timeStr.equals(timeList.get(i).getDateTime())) {
					timeIndex = i;
					return true;
				}
			}
		}
		return false;

	}

	// 半径转换为进度值
	private int toProgress(int radius) {
		// The inverse of toRadius. (radius - 100) / 50 is integer division done before the value
		// becomes float, and it is then scaled by 100/18. Example: 550 gives 9 * 5.555... = 50;
		// 175 gives 1 step, 5.55, truncated to 5; 100 gives 0.
		float max = 18;
		float per = (radius - 100) / 50;
		float progress = per * (100 / max);
		return (int) progress;
	}

	// 进度值转换为半径
	private int toRadius(int progress) {
		// The 0-100 bar is cut into steps of 100/18 = 5.555..., and the step count times 50 plus
		// 100 is the radius. Example: progress 50 gives (int) 9.0 = 9 and 9*50 + 100 = 550;
		// progress 100 gives 18 and 1000; progress 5 gives 0 and 100. Radii therefore run from 100
		// to 1000 in steps of 50.
		float max = 18;
		int per = (int) (progress / ((float) 100 / max));
		return per * 50 + 100;

	}

	/**
	 * Builds a round bitmap from the active buddy's avatar string, or from the default drawable
	 * when the string is empty, and shows it with a border. The view's previous bitmap is recycled
	 * first through recycleBitmap. Position markers are also composed from avatarBitmap.
	 */
	public void setAvatar() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "set avatar-------");
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				if (buddy.getAvatar() != null && buddy.getAvatar().length() > 0) {
					avatarBitmap = DrawCircular.drawInerCircular(
							Util.stringtoBitmap(buddy.getAvatar()), 0.0F);
				} else {
					avatarBitmap = DrawCircular.drawInerCircular(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.avatar_default), 0.0F);
				}
				mBuddyAvaterIv.recycleBitmap();
				mBuddyAvaterIv.setImageBitmap(avatarBitmap);
				mBuddyAvaterIv.setBorderWidth(2);
				mBuddyAvaterIv.setBorderColor(getResources().getColor(R.color.avatar_circle_color));
				mBuddyAvaterIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
	}

	/**
	 * 
	 * 设置图层
	 * 
	 * @param index 1、标准图 2、卫星图
	 */

	private void setLayer(int index) {
		// 1、普通图 2、卫星图
		switch (index) {
		case 1:
			mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
			break;
		case 2:
			mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows a blue dot at dotIndex and grey elsewhere. An index outside 0-3 greys all four.
	 */
	private void changeDotSelect(int dotIndex) {
		if (dotlist != null && dotlist.size() >= 1) {

			int len = dotlist.size();
			for (int i = 0; i < len; i++) {
				if (i == dotIndex) {
					dotlist.get(i).setImageResource(R.drawable.dot_blue);
				} else {
					dotlist.get(i).setImageResource(R.drawable.dot_gray);
				}
			}
		}
	}

	/**
	 * The central click dispatcher. Each branch compares v with a field, so any view given this
	 * listener needs a branch here. Most branches first close the buddy list, the phone and locate
	 * buttons and the shade, so only one overlay is open at a time.
	 */
	@Override
	public void onClick(View v) {
		 if(v == mBuddyAvaterIv) {	//设置头像
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onclick!!!----------------");
			hideShade();
			hideBuddyListMenu();
			hidePhoneButton();
			hideLocateButton();
			Intent intent = new Intent(mContext, BuddyInfoActivity.class);
			startActivity(intent);
			mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if(v == mRecorderButton) {	//设置中心
			hideShade();
			hidePhoneButton();
			hideLocateButton();
			hideBuddyListMenu();
			// Opens settings after 500 ms, which lets the hide animations started above play
			// first.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(mContext, NewSettingActivity.class);
					startActivity(intent);
				}
			}, 500);
		} else if(v == tv_MapView_Title) {
			// A tap on the title toggles the buddy strip together with the two shade layers, and
			// the title arrow is switched to match.
			hidePhoneButton();
			hideLocateButton();
			//选择用户
			if(ll_top_buddy_container.isShown()) {
				//隐藏buddy list
				Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
		        Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
				ll_mapview_bg.startAnimation(alphaoutAnimation);
				ll_marker_bg.startAnimation(alphaoutAnimation);
				ll_top_buddy_container.startAnimation(topoutAnimation);
				ll_mapview_bg.setVisibility(View.GONE);
				ll_marker_bg.setVisibility(View.GONE);
				ll_top_buddy_container.setVisibility(View.GONE);
				arrowDown();
			} else {
				//显示buddy list
				Animation alphainAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
				Animation topinAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_in);
				ll_top_buddy_container.startAnimation(topinAnimation);
				ll_mapview_bg.startAnimation(alphainAnimation);
				ll_marker_bg.startAnimation(alphainAnimation);
				ll_mapview_bg.setVisibility(View.VISIBLE);
				ll_top_buddy_container.setVisibility(View.VISIBLE);
				ll_marker_bg.setVisibility(View.VISIBLE);
				arrowUp();
			}
		} else if(v == locateToolbarBtn) {	//定位
			// A plain locate tap sends type 1, the same as the quick button. The three mode
			// buttons store themselves as the locate button's tag, and PackageStatusManagerTimeout
			// compares that tag with mBtnGps.
			sendLocateCommand(1);
		} else if(v == mBtnGps) {	//定位
			locateToolbarBtn.setTag(mBtnGps);
			hideLocateButton();
			if(ll_mapview_bg.isShown()){
				hideShade();
			}
			sendLocateCommand(3);
		} else if(v == mBtnRegular) {
			locateToolbarBtn.setTag(mBtnRegular);
			hideLocateButton();
			if(ll_mapview_bg.isShown()){
				hideShade();
			}
			sendLocateCommand(2);
		} else if(v == mBtnQuick) {
			locateToolbarBtn.setTag(mBtnQuick);
			hideLocateButton();
			if(ll_mapview_bg.isShown()){
				hideShade();
			}
			sendLocateCommand(1);
		} else if(v == mNavigationBtnStart) {
			// Leaves navigation mode on this screen, restores the position panels and clears the
			// planned route before opening the navigation activity. isOnMapView stays false here;
			// onResume turns the refresh back on when the user returns, since isNaviMode is now
			// false.
			isNaviMode = false;
			mNaviTopRl.setVisibility(View.GONE);
			mNaviBottomLl.setVisibility(View.GONE);
			mMarkerLl.setVisibility(View.VISIBLE);
			mMarkerInfoLl.setVisibility(View.VISIBLE);
			mMainBottomLl.setVisibility(View.VISIBLE);
			mMainTopRl.setVisibility(View.VISIBLE);
			mAMap.clear();
			mContext.startActivity(new Intent().setClass(mContext, NavigationActivity.class));
		} else if(v == mNavigationBtnBack) {
			cancelNavi();
		} else if(v == mCbCar || v == mNavigationFlCar) {
			// Switching to drive mode recalculates at once with the stored start and end lists.
			mCbCar.setBackgroundResource(R.drawable.car_select);
			mCbWalk.setBackgroundResource(R.drawable.walk);
			mIsDriveMode = true;
			calculateDriveRoute(mStartPoints, mEndPoints);
		} else if(v == mCbWalk || v == mNavigationFlWalk) {
			mCbCar.setBackgroundResource(R.drawable.car);
			mCbWalk.setBackgroundResource(R.drawable.walk_select);
			mIsDriveMode = false;
			calculateFootRoute(mNaviLatLngStart, mNaviLatLngEnd);
		} else if(v == mNameEditText) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mNameEditText is touched");
			mFenceNameTypeLl.setVisibility(View.VISIBLE);
			mFenceTimeSettingLl.setVisibility(View.GONE);
		} else if(v == mTimeEditText) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mTimeEditText is touched");
			// Opens the time panel and loads it from the fence being edited: mSettingFence while
			// isEditFence is true, otherwise the list's fence to modify. Bit i of the week value
			// selects weeksArray[i] in Sunday-first order, so 0x3E (bits 1-5) selects Monday to
			// Friday. With no fence, every day is selected and the range is 0-48, labelled 00:00
			// to 24:00.
			mFenceTimeSettingLl.setVisibility(View.VISIBLE);
			mFenceNameTypeLl.setVisibility(View.GONE);
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if(qqConnect == null) {
				return;
			}
			Buddy buddy = qqConnect.getActiveBuddy();
			if(buddy == null) {
				return;
			}
			Fence modifyFence;
			if(isEditFence) {
				modifyFence = mSettingFence;
			} else {
				FenceList fenceList = buddy.getFencesList();
				if(fenceList == null) {
					return;
				}
				modifyFence = fenceList.getWillModifiedFence();
			}
			TextView[] weeksArray = 
				{tv_sun, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat};	
			int len = weeksArray.length;
			if(modifyFence != null) {
				int weekHexValue = modifyFence.getWeekHexValue();
				for (int i = 0; i < len; i++) {
					TextView weekTv = weeksArray[i];
					weekTv.setSelected((weekHexValue >> i & 0x01) > 0);
				}
				weekTimeRangebar.setThumbIndices(modifyFence.getTimeFromIndex(), modifyFence.getTimeToIndex());

				// The labels are read from the fence's time table at the stored indices, so those
				// indices must lie inside it; onIndexChangeListener clamps them when they come
				// from the bar.
				fenceWeekTime1TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeFromIndex()]);
				fenceWeekTime2TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeToIndex()]);
			} else {
				for (int i = 0; i < len; i++) {
					TextView weekTv = weeksArray[i];
					weekTv.setSelected(true);
				}
				weekTimeRangebar.setThumbIndices(0, 48);

				fenceWeekTime1TextView.setText("00:00");
				fenceWeekTime2TextView.setText("24:00");
			}
		} else if(v == mFenceHideView) {
			if(mFenceTimeSettingLl.isShown()) {
				mFenceTimeSettingLl.setVisibility(View.GONE);
			} else {
				mFenceTimeSettingLl.setVisibility(View.VISIBLE);
			}
		} else if(v == mTvHide) {
			mFenceNameTypeLl.setVisibility(View.GONE);
		} else if(v == mSaveButton) {	//save
			TrackerLog.println(TrackerLog.getFileLineMethod(), "进入围栏------isEditFence:" + isEditFence);
			// In the read-only view, the button switches the shown fence to editing. In edit mode
			// it submits the fence.
			if(isEditFence) {
				saveFence();
			} else {
				enterEidtFence(mSettingFence);
			}
		} else if(v == mCancelButton) {
			cancelFence();
		} else if(v == mWayPointBtnBack) {
			cancelWaypoint();
		} else if(v == ll_logout) {
			showLogoutDialog();
		} else if(v == ll_setting) {
			Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
	        Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
	        ll_top_menu.startAnimation(topoutAnimation);
			ll_mapview_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.setVisibility(View.GONE);
			ll_mapview_bg.setVisibility(View.GONE);
			ll_top_menu.setVisibility(View.GONE);
			Intent intent = new Intent(mContext, SettingActivity.class);
			startActivity(intent);
			mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if (v == chatToolbarBtn) { //chat button
			hideBuddyListMenu();
			hidePhoneButton();
			hideLocateButton();
			hideShade();
            // For one package name, this button opens track mode in place of chat.
            if (mContext.getPackageName().equals("com.tornenex.ylbb")) {
                dismissWindow();
                enterWayPointMode();
            } else {
                startActivity(new Intent(mContext, ChatsActivity.class));
            }
			mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if(v == phoneToolbarBtn) {	//telephone button
			//电话button
			//显示电话选择界面
			hideLocateButton();
			hideBuddyListMenu();
			// Admins toggle the listen and call buttons with their fly-in animation. Other roles
			// go straight to the call confirmation.
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if(buddy != null) {
				//管理员
				if(buddy.isAdmin()) {
					//展开聆听和电话button
					if(mBtnListener.isShown() || mBtnTelephone.isShown()) {
						hideShade();
						mBtnListener.setVisibility(View.GONE);
						mBtnTelephone.setVisibility(View.GONE);
					} else {
						initAnimatorSet();
						showShadeBg();
						mBtnListener.setVisibility(View.VISIBLE);
						mBtnTelephone.setVisibility(View.VISIBLE);
					}
				} else {	//副管理员
					//弹出显示电话号码的窗口
					showTelephoneDialog(true);
				}
			}
		} else if (v == mBtnListener) {
			showTelephoneDialog(false);
		} else if (v == mBtnTelephone) {
			showTelephoneDialog(true);
		} else if (v == mMoreToolbarBtn) {
			hidePhoneButton();
			hideLocateButton();
			hideBuddyListMenu();
			openMoreWindow();
			showShadeBg();
		} else if(v == tv_mon || v == tv_tue || v == tv_wed || v == tv_thu || v == tv_fri || v == tv_sat || v == tv_sun) {
			// Toggles one day on the fence to modify and rebuilds the week value in Sunday-first
			// order: Sunday is bit 0, Monday bit 1, up to Saturday at bit 6. Example: Monday,
			// Wednesday and Friday give 2 + 8 + 32 = 42.
			Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
			if (buddy != null) {
				if (buddy.getFencesList() != null) {
					Fence modifyFence = buddy.getFencesList().getWillModifiedFence();
					if (modifyFence != null) {
						v.setSelected(!v.isSelected());
						// at least one day has to stay selected
						if(!tv_mon.isSelected() && !tv_tue.isSelected() && !tv_wed.isSelected()
										&& !tv_thu.isSelected() && !tv_fri.isSelected() && !tv_sat.isSelected() && !tv_sun.isSelected()) {
							v.setSelected(true);
						} else {
							int weekHexValue = 0;
							TextView[] weeksArray = 
								{tv_sun, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat};
							for (int i = 0; i < weeksArray.length; i++) {
								TextView weekTv = weeksArray[i];
								weekHexValue |= (weekTv.isSelected() ? 1 << i : 0);
							}
							modifyFence.setWeekHexValue(weekHexValue);
							if (modifyFence.getPeriodPlaceHolder() != null)
								mTimeEditText.setText(modifyFence.getPeriodPlaceHolder());
						}
					}
				}
			}
		} else if(v == ll_mapview_bg || v == ll_marker_bg) {
			// A tap on either shade layer closes every overlay.
			hidePhoneButton();
			hideLocateButton();
			hideBuddyListMenu();
			hideShade();
		} else if (v == mWayPointBtn) {
            dismissWindow();
            enterWayPointMode();
        } else if (v == mFunctionSettingBtn) {
            dismissWindow();
            Intent intent = new Intent(mContext, FunctionSettingActivity.class);
            startActivity(intent);
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mSportsBtn) {   //运动
            dismissWindow();
            startActivity(new Intent(mContext, SportsActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mFenceBtn) {    //电子围栏
            dismissWindow();
            startActivity(new Intent(mContext, FenceActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mSubscriberBtn) {
            dismissWindow();
            startActivity(new Intent(mContext, NewContactActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mDiscoverBtn) { //发现
            dismissWindow();
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("title", getString(R.string.discover_label));
            // The discovery page path depends on the package name and is resolved through
            // ServerAddress.
            if (mContext.getPackageName().equals("com.xinke.tracker")) {
                intent.putExtra("url", ServerAddress.resolve("http://203.0.113.10:7777/discovery/newguest/index.html"));
            } else if (mContext.getPackageName().equals("com.genius.tracker")) {
                intent.putExtra("url", ServerAddress.resolve("http://203.0.113.10:7777/discovery/genius/index.html"));
            } else {
                intent.putExtra("url", ServerAddress.resolve("http://203.0.113.10:7777/discovery/tracker/index.html"));
            }
            startActivity(intent);
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mFriendshipBtn) {
            dismissWindow();
            startActivity(new Intent(mContext, FriendshipActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mNotificationBtn) { //通知中心
            dismissWindow();
            startActivity(new Intent(mContext, NotificationActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mCallRecordsBtn) {  //通话记录
            dismissWindow();
            startActivity(new Intent(mContext, CallRecordsActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        } else if (v == mPhoneQueryBtn) {  //话费查询
            dismissWindow();
            startActivity(new Intent(mContext, CallsInquiryActivity.class));
            mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
        }
	}

	/**
	 * 聆听
	 * */
	private void listeningCall() {
		// Sends command byte 15 with argument 1 for the active buddy. It passes the phone button,
		// two titles and this fragment to IOLoader, and the PackageStatusManager callbacks report
		// the outcome.
		hidePhoneButton();
		hideLocateButton();
		if(ll_mapview_bg.isShown()){
			hideShade();
		}
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if (buddy != null) {
			String[] titleArray = {
					getString(R.string.setting_listenning),
					getString(R.string.start_listenning)
			};
			IOLoader.getInstance(mContext).SendCommandPackage(
					buddy.imei, (byte) 15,
					(byte) 1, phoneToolbarBtn,
					titleArray, this);
		}
	}

	/**
	 * 通话
	 * */
	private void directlyCall() {
		// Closes the overlays and the shade, then dials through switchCallWay.
		hidePhoneButton();
		hideLocateButton();
		if(ll_mapview_bg.isShown()){
			Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
			ll_top_menu.setVisibility(View.GONE);
			ll_mapview_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.setVisibility(View.GONE);
			ll_mapview_bg.setVisibility(View.GONE);
		}
		switchCallWay();
	}

	/**
	 * Fades both shade layers in and leaves them visible.
	 */
	private void showShadeBg(){
		Animation alphainAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
		ll_mapview_bg.startAnimation(alphainAnimation);
		ll_marker_bg.startAnimation(alphainAnimation);
		ll_marker_bg.setVisibility(View.VISIBLE);
		ll_mapview_bg.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the popup as a drop-down shifted up by 320 dp for the packages that use the taller
	 * layout, and by 240 dp otherwise, so it opens above the toolbar button. Any dismissal hides
	 * the shade.
	 */
	private void openMoreWindow(){
		if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker") || mContext.getPackageName().equals("com.tornenex.defaulttracker")|| mContext.getPackageName().equals("com.genius.tracker") || mContext.getPackageName().equals("com.beiens.tracker") || mContext.getPackageName().equals("com.hyundai.tracker")){
			morePopupWindow.showAsDropDown(mMoreToolbarBtn, 0, -Utils.dip2px(mContext, 320.0f));
		}else
			morePopupWindow.showAsDropDown(mMoreToolbarBtn, 0, -Utils.dip2px(mContext, 240.0f));
		morePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				hideShade();
			}
		});

	}

    
	/**
	 * Fades the shade out only when a layer is visible, so a repeated call does not replay the
	 * animation.
	 */
	private void hideShade(){
		if(ll_mapview_bg.isShown() || ll_marker_bg.isShown()){
			Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
			ll_mapview_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.setVisibility(View.GONE);
			ll_mapview_bg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Slides the buddy strip away and resets the title arrow, only while the strip is showing.
	 */
	private void hideBuddyListMenu(){
		if(ll_top_buddy_container.isShown()){
			Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
			ll_top_buddy_container.startAnimation(topoutAnimation);
			ll_top_buddy_container.setVisibility(View.GONE);
			arrowDown();
		}
	}
	
	private void hidePhoneButton(){
		if(mBtnListener.isShown() || mBtnTelephone.isShown()){
			mBtnListener.setVisibility(View.GONE);
			mBtnTelephone.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the three locate-mode buttons without animation.
	 */
	private void hideLocateButton(){
		if(mBtnRegular.isShown() || mBtnGps.isShown() || mBtnQuick.isShown()){
			mBtnRegular.setVisibility(View.GONE);
			mBtnGps.setVisibility(View.GONE);
			mBtnQuick.setVisibility(View.GONE);
		}
	}
	
	private void hideSettingMenu(){
		if(ll_top_menu.isShown()){
			Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
			ll_top_menu.startAnimation(topoutAnimation);
			ll_top_menu.setVisibility(View.GONE);
		}
	}
	
	private void dismissWindow(){
		if(morePopupWindow != null && morePopupWindow.isShowing()){
			morePopupWindow.dismiss();
		}
	}
	
	private void arrowUp(){
		Drawable nav_up=getResources().getDrawable(R.drawable.btn_title_fold_selector);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tv_MapView_Title.setCompoundDrawables(null, null, nav_up, null);
	}
	
	private void arrowDown(){
		Drawable nav_up=getResources().getDrawable(R.drawable.btn_title_unfold_selector);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tv_MapView_Title.setCompoundDrawables(null, null, nav_up, null);
	}
	
	/**
	 * Toggles the three locate-mode buttons: they fly in with the shade when all are hidden,
	 * otherwise they and the shade are hidden.
	 */
	private void showMultipleLocationButton(){
		hideBuddyListMenu();
		hidePhoneButton();
		if(!mBtnGps.isShown() && !mBtnRegular.isShown() && !mBtnQuick.isShown()){
			initLocateAnimatorSet();
			showShadeBg();
			mBtnGps.setVisibility(View.VISIBLE);
			mBtnRegular.setVisibility(View.VISIBLE);
			mBtnQuick.setVisibility(View.VISIBLE);
		}else{
			hideShade();
			mBtnGps.setVisibility(View.GONE);
			mBtnRegular.setVisibility(View.GONE);
			mBtnQuick.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps types 1, 2 and 3 to mode bytes 0x0, 0x22 and 0x33 and sends the locate package for the
	 * active buddy, with the locate button and four titles; any other type sends nothing. The -59
	 * branches of the status callbacks update the locate button.
	 */
	private void sendLocateCommand(int commandType) {
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if(buddy != null){
			String titles[] = new String[]{getString(R.string.getting_location),
                    getString(R.string.getting_location),
                    getString(R.string.getting_location),
                    getString(R.string.get_finish)};
			if(commandType == 1){
				IOLoader.getInstance(mContext).SendGetLocationPackage(buddy.imei, (byte)0x0, locateToolbarBtn, titles, this);
			}else if(commandType == 2){
				IOLoader.getInstance(mContext).SendGetLocationPackage(buddy.imei, (byte)0x22, locateToolbarBtn, titles, this);
			}else if(commandType == 3){
				IOLoader.getInstance(mContext).SendGetLocationPackage(buddy.imei, (byte)0x33, locateToolbarBtn, titles, this);
			}
		}
	}
	
	/**
	 * Asks for confirmation naming the buddy, then dials directly or starts a listening call. The
	 * dialog is 3/4 of the screen width and wraps its content. Nothing shows while detached or
	 * when the buddy has no nickname.
	 */
	private void showTelephoneDialog(final boolean isDirectlyCall){
		if(isAdded()){
			Buddy actBuddy = TorneNexTool.getActiveBuddy();
			if(null != actBuddy){
				String buddyName = actBuddy.getNickName();
				if(null != buddyName){
					final String r=mContext.getString(R.string.make_tel_notice, buddyName);
					
					final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
					dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.notification_string))
						.setText1(r)
						.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
						.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
						.setButtonLeftClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(isDirectlyCall){
									directlyCall();
								}else{
									listeningCall();
								}
								dialog.dismiss();
							}
						})
						.setButtonRightClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					Window window = dialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					
					int width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;  
					
					// set the dialog's width to the 3/4 width of the mContext,and the height of the dialog is auto fit according to the content
					lp.width = width;  
					lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
					
				    TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + width + "  height: "+lp.height);
				    
					window.setGravity(Gravity.CENTER);//make the dialog show in the center of the mContext
					window.setAttributes(lp);

					dialog.show();
				}
			}
		}
	}
	
	/**
	 * Uses the buddy's quick number when it is set, and otherwise falls back to makeCall with the
	 * phone number. ACTION_CALL dials without the dialer screen and needs the CALL_PHONE
	 * permission.
	 */
	private void switchCallWay(){
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(null != buddy){
			if(null != buddy.getQuickNumber() && !buddy.getQuickNumber().equals("")){
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + buddy.getQuickNumber()));
				mContext.startActivity(phoneIntent);
			}else{
				makeCall(buddy.getPhoneNumber());
			}
		}
	}
	
	/**
	 * Dials only a number that Util.isValidUserID accepts. Otherwise it asks, by name, for the
	 * watch number to be set.
	 */
	private void makeCall(String phoneNumber){
		if(null != phoneNumber && Util.isValidUserID(phoneNumber)){
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
			mContext.startActivity(phoneIntent);
		}else{
			String nickname = TorneNexTool.getNicName();
			if(null != nickname){
				Toast.makeText(mContext, getString(R.string.please_set_watch_number, nickname), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Flies the listen and call buttons from the bottom-right corner (width, height) to 150 dp
	 * left of the right edge and 160 dp above the bottom, over 500 ms. When that ends, the call
	 * button slides on to 70 dp from the edge over 300 ms, so the two end side by side. X and Y
	 * are absolute view positions, which is why onResume keeps width and height current.
	 */
	private void initAnimatorSet() {
		animatorSet = new AnimatorSet();
		ObjectAnimator listenerBtnTranslateYAni =ObjectAnimator.ofFloat(mBtnListener, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		listenerBtnTranslateYAni.setDuration(500);
		listenerBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator listenerBtnTranslateXAni =ObjectAnimator.ofFloat(mBtnListener, "X", new float[] {
				width,
				width - Utils.dip2px(mContext, 150) });
		listenerBtnTranslateXAni.setDuration(500);
		listenerBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator telephoneBtnTranslateYAni =ObjectAnimator.ofFloat(mBtnTelephone, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		telephoneBtnTranslateYAni.setDuration(500);
		telephoneBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator telephoneBtnTranslateXAni =ObjectAnimator.ofFloat(mBtnTelephone, "X", new float[] {
				width,
				width - Utils.dip2px(mContext, 150) });
		telephoneBtnTranslateXAni.setDuration(500);
		telephoneBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator telephoneBtnTranslateAni2 =ObjectAnimator.ofFloat(mBtnTelephone, "X", new float[] {
				width - Utils.dip2px(mContext, 150),
				width - Utils.dip2px(mContext, 70) });
		telephoneBtnTranslateAni2.setDuration(300);
		telephoneBtnTranslateAni2.setInterpolator(new AccelerateDecelerateInterpolator());
		
		animatorSet.playTogether(listenerBtnTranslateYAni,listenerBtnTranslateXAni,telephoneBtnTranslateYAni,telephoneBtnTranslateXAni);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				telephoneBtnTranslateAni2.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.start();
	}
	
	/**
	 * The three mode buttons rise from the bottom-left (x 0, y height) to x 150 dp, 160 dp above
	 * the bottom, over 500 ms. Then the regular button slides to 80 dp over 300 ms and the quick
	 * button to 10 dp over 400 ms, while GPS stays at 150 dp, so they fan out in a row.
	 */
	private void initLocateAnimatorSet(){
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator gpsBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnGps, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		gpsBtnTranslateYAni.setDuration(500);
		gpsBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator gpsBtnTranslateXAni = ObjectAnimator.ofFloat(mBtnGps, "X", new float[] {
				0,
				Utils.dip2px(mContext, 150) });
		gpsBtnTranslateXAni.setDuration(500);
		gpsBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator regularBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnRegular, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		regularBtnTranslateYAni.setDuration(500);
		regularBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator regularBtnTranslateXAni = ObjectAnimator.ofFloat(mBtnRegular, "X", new float[] {
				0,
				Utils.dip2px(mContext, 150) });
		regularBtnTranslateXAni.setDuration(500);
		regularBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator quickBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnQuick, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		quickBtnTranslateYAni.setDuration(500);
		quickBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator quickBtnTranslateXAni = ObjectAnimator.ofFloat(mBtnQuick, "X", new float[] {
				0,
				Utils.dip2px(mContext, 150) });
		quickBtnTranslateXAni.setDuration(500);
		quickBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator regularBtnTranslateAni2 =ObjectAnimator.ofFloat(mBtnRegular, "X", new float[] {
				Utils.dip2px(mContext, 150),
				Utils.dip2px(mContext, 80)});
		regularBtnTranslateAni2.setDuration(300);
		regularBtnTranslateAni2.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator quickBtnTranslateAni2 =ObjectAnimator.ofFloat(mBtnQuick, "X", new float[] {
				Utils.dip2px(mContext, 150),
				Utils.dip2px(mContext, 10) });
		quickBtnTranslateAni2.setDuration(400);
		quickBtnTranslateAni2.setInterpolator(new AccelerateDecelerateInterpolator());
		
		animatorSet.playTogether(gpsBtnTranslateYAni,gpsBtnTranslateXAni,regularBtnTranslateYAni,regularBtnTranslateXAni
				,quickBtnTranslateYAni,quickBtnTranslateXAni);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				regularBtnTranslateAni2.start();
				quickBtnTranslateAni2.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.start();
	}

	/**
	 * Confirms logging out in a dialog 3/4 of the screen wide. Only the OK button calls logout.
	 */
	private void showLogoutDialog(){
		final String r = TorneNexTool.getStringFromR(mContext, R.string.are_you_sure_exit);
		
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.notification_string))
			.setText1(r)
			.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
			.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
			.setButtonLeftClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logout();
					dialog.dismiss();
				}
			})
			.setButtonRightClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		// set the dialog's width to the 3/4 width of the mContext,and the height of the dialog is auto fit according to the content
		int width = getResources().getDisplayMetrics().widthPixels * 3 / 4;  
	    lp.width = width;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		
	    TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + width + "  height: "+lp.height);
	    
		window.setGravity(Gravity.CENTER);//make the dialog show in the center of the mContext
		window.setAttributes(lp);

		dialog.show();
	}
	
	/**
	 * Logs out only a user that reports itself valid, behind a 30 s dialog. The reply goes to the
	 * logout case of response(), which dismisses the dialog and, on success, marks the buddies
	 * offline.
	 */
	private void logout() {
		// 注销
		QQConnect userConnect = QQConnectList.getInstance().activedUser;
		
		if(userConnect != null && userConnect.isValid()){
			String newPswStr = userConnect.getPassword();
	        
    		ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), getString(R.string.logout_string),
                    30L, new ProgressDialogUtils.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(ProgressDialogUtils paramProgressDialogUtils) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
                            Toast.makeText(mContext, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
                        }
                    });
	        TrackerLog.println(TrackerLog.getFileLineMethod(), "logout");
			HttpsComposer.Logout(userConnect.getUserID(), newPswStr, mContext, MapViewFragment.this);
		}
	}
	
	/**
	 * Submits the list's fence to modify and keeps it in sendFence so the success reply can write
	 * it back. The coordinates are scaled to millionths and truncated to int; for example, 22.5
	 * becomes 22500000 and 113.25 becomes 113250000.
	 */
	private void saveFence() {
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if(currentBuddy != null){
			FenceList fenceList = currentBuddy.getFencesList();
			if (fenceList != null) {
				Fence saveFence = fenceList.getWillModifiedFence();
				if (saveFence != null) {
					sendFence = saveFence;

					TrackerLog.println(TrackerLog.getFileLineMethod()," Testsave Latitude="+ saveFence.getCenterLatitude()	* Math.pow(10, 6));
					TrackerLog.println(TrackerLog.getFileLineMethod()," Testsave Longitude=" + saveFence.getCenterLongitude() * Math.pow(10, 6));

					submitFence(saveFence.getIndex(),
							   saveFence.getNameIndex(),
							   (int) (saveFence.getCenterLatitude()	* Math.pow(10, 6)),
							   (int) (saveFence.getCenterLongitude() * Math.pow(10, 6)),
							   saveFence.getRadius(), 
							   saveFence.getInOutMode(),
							   saveFence.getPeriod());
				}
			}
		}
	}
	
	/**
	 * Opens a 60 s dialog and posts the fence for the active buddy. The create-fence case of
	 * response() handles the reply and passes the returned index to sendFenceFetchSuccCallback.
	 */
	public void submitFence(int fenceIndex, int fenceNameIndex, int latitude, int longitude,
            int radius, int conditions, String time) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "submitFence");

        final QQConnect userConnect = TorneNexTool.fetchActiveQQ();
        if (null != userConnect) {
            Buddy actBuddy = userConnect.getActiveBuddy();
            if(null != actBuddy){
            	ProgressDialogUtils.getInstance().createProgressDialog(mContext, getString(R.string.wait_string), getString(R.string.set_fence_ing),
                        60L, new ProgressDialogUtils.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(ProgressDialogUtils paramProgressDialogUtils) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
                                Toast.makeText(mContext, R.string.set_fence_timeout, Toast.LENGTH_SHORT).show();
                            }
                        });
                HttpsComposer.saveFences(mContext, this,
                        userConnect.getUserID(), userConnect.getPassword(),
                        actBuddy.getImei(), actBuddy.getIndex(), actBuddy.getRole(),
                        fenceIndex, fenceNameIndex, latitude, longitude, radius, conditions, time);
            }
        }
    }

	/**
	 * While a fence is shown, keeps the fixed centre icon and the radius overlay in step with the
	 * camera. The icon is red for inOutMode 1 and safe otherwise. The overlay radius is converted
	 * from the fence radius to pixels at the current zoom, so zooming resizes it.
	 */
	@Override
	public void onCameraChange(CameraPosition arg0) {
		if (isFenceMode) {// 电子围栏显示时，需重新调整
			Buddy activeBuddy = TorneNexTool.getActiveBuddy();
			if(activeBuddy != null){
				FenceList fenceList = activeBuddy.getFencesList();
				if (null != fenceList) {
					Fence willModifiedFence = fenceList.getWillModifiedFence();
					if (null != willModifiedFence) {
						
						if(willModifiedFence.getInOutMode() == 1){
							mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
						}else{
							mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
						}
						mFenceRadiusCoverView.setCenterAnnotationType(willModifiedFence.getInOutMode());
						// 调整圆半径
						mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, willModifiedFence.getRadius()));
					}
				}
			}
			
		}
	}

	/**
	 * The fence centre is whatever sits under the screen centre: when a camera move ends, its
	 * target is written into the fence to modify. Panning therefore moves the fence, in the
	 * read-only view too, since isFenceMode is set there as well.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		if (isFenceMode) {
			Buddy activeBuddy = TorneNexTool.getActiveBuddy();
			if(activeBuddy != null){
				FenceList fenceList = activeBuddy.getFencesList();
				if (null != fenceList) {
					Fence willModifiedFence = fenceList.getWillModifiedFence();
					if (null != willModifiedFence) {
						
						mAMap.getProjection();
						LatLng latLng2 = cameraPosition.target;//圆心点
						
						willModifiedFence.setCenterLatitude(latLng2.latitude);
						willModifiedFence.setCenterLongitude(latLng2.longitude);
						
						if(willModifiedFence.getInOutMode() == 1){
							
							mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
						}else{
							mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
						}
						mFenceRadiusCoverView.setCenterAnnotationType(willModifiedFence.getInOutMode());
						mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, willModifiedFence.getRadius()));
						
					}
				}
			}
			
		}
	}

	/**
	 * A tap on the map closes the open info window of currentMarker.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");	
		if((currentMarker != null)&&(currentMarker.isInfoWindowShown())){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "Start hide Info window");
			currentMarker.hideInfoWindow();
		}
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
	}

	/**
	 * Fills the track layout for the marker and widens it to the screen width minus 60 dp.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		currentMarker = marker;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getInfoContents-------------------");	
		View infoWindow = null;
		infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_layout, null);
		LinearLayout mapWindow = (LinearLayout)infoWindow.findViewById(R.id.map_ll);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapWindow.getLayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
		infoWindow.setLayoutParams(params);
		createWayPointsCalloutWindow(marker,infoWindow);
		return infoWindow;
	}

	/**
	 * Picks a layout from the marker's FocusMarker index. Indices 0 to 4 use the push window; any
	 * other index uses the track layout, but only in track mode, and otherwise null is returned.
	 * Sex values outside 1 and 2 are treated as 1 before the background array is indexed. render
	 * fills in only the track layout.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		currentMarker = marker;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getInfoWindow-------------------");	
			View infoWindow = null;
			LinearLayout fenceView = null;
			int markerIndex = 0;
			int[] infoWindowBg = new int[]{R.drawable.map_pp_boy,R.drawable.map_pp_boy};
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if(buddy != null){
				int sex = buddy.getSex();
				if(sex <= 0 || sex >= 3){
					sex = 1;
				}
				{
					FocusMarker focusMarker = (FocusMarker)marker.getObject();
					if((focusMarker.getIndex() >= 0)&&(focusMarker.getIndex() < 5)){
						markerIndex = 2;
						infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_window, null);
						fenceView  = (LinearLayout)infoWindow.findViewById(R.id.map_ll_push);
					}else{
						if(isWayPointMode){
							markerIndex = 1;
							infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_layout, null);
							fenceView  = (LinearLayout)infoWindow.findViewById(R.id.map_ll);
						}
					}

					if(infoWindow != null&&fenceView != null){
						infoWindow.setBackgroundResource(infoWindowBg[sex-1]);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fenceView.getLayoutParams();
						params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
						fenceView.setLayoutParams(params);
						render(marker,infoWindow,markerIndex);
					}
				}
			}	

		return infoWindow;
	}

	private void render(Marker marker, View view, int markerIndex) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "markerIndex="+markerIndex);	
		if(markerIndex == 1){
			createWayPointsCalloutWindow(marker,view);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	/**
	 * Active only in track mode. When the marker's window is closed, it shows the searching text,
	 * takes the cached address for that position if there is one, otherwise starts a reverse
	 * lookup whose reply re-shows the window, and then opens the window. It returns true either
	 * way.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		if(!marker.isInfoWindowShown()) {
				mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
				currentMarker = marker;
				String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(marker.getPosition().latitude, marker.getPosition().longitude);
				if((addraessData != null)&&(!"".equals(addraessData))){
					mAddress = addraessData;
				}else{
					getLocationAddress(marker.getPosition().latitude,marker.getPosition().longitude);
				}
			    marker.showInfoWindow();
			}
		return true;
	}

	/**
	 * The first position is fetched once the map has loaded, because onResume skips drawing on the
	 * first visit.
	 */
	@Override
	public void onMapLoaded() {
		this.fetchLastWaypoint();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	
	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onArrivedWayPoint(int wayPointIndex) {
	}

	/**
	 * Both route results close the calculating dialog. On success the map is cleared and the
	 * planned path drawn through RouteOverLay, unless the engine returns no path.
	 */
	@Override
	public void onCalculateRouteFailure(int errorCode) {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		Toast.makeText(mContext, TorneNexTool.getStringFromR(mContext, R.string.way_planning_error), Toast.LENGTH_SHORT)
		.show();
	}

	@Override
	public void onCalculateRouteSuccess() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		mAMap.clear();
		AMapNaviPath naviPath = mAMapNavi.getNaviPath();
		if (naviPath == null) {
			return;
		}
		mRouteOverLay.setRouteInfo(naviPath);	
		mRouteOverLay.addToMap();
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onGetNavigationText(int type, String text) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onInitNaviSuccess() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {

	}


	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onReCalculateRouteForYaw() {

	}
	

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	//移除多个覆盖物并且绘制
	private synchronized void drawCircle(){
		// Draws the next queued ring. Every ring drawn before is removed from the map, the
		// tracking list is emptied only once it holds more than 20 rings, and the first queued
		// option is added and dequeued. Nothing happens while the queue is empty.
		if(list.size()>=1){
			lock.readLock().lock();
			int clen=circlelist.size();
			if(clen>0)
			{
				for (int i = 0; i <clen; i++)
				{
					if(circlelist.get(i)!=null)
						circlelist.get(i).remove();
				}
				if(clen>20)
					circlelist.clear();
			}
			circlelist.add(mAMap.addCircle(list.get(0)));
			list.remove(0);
			lock.readLock().unlock();
		}
	}

	/**
	 * The ring loop, one step every 20 ms for as long as its thread runs. In the position view
	 * with a point set, each step queues a ring 0.25 larger and fainter than the last and draws
	 * it. Alpha falls by CircleAlpha / (CircleRadius / 0.25) per step, with a floor of 0x26, and
	 * both reset after passing CircleRadius. Example: radius 75 and alpha 153 give 300 steps of
	 * 0.51, reaching the floor near step 225, about 6 s per cycle.
	 */
	@Override
	public void run() {
		int count=0;
		double r=0;
		double alpha=CircleAlpha;
		while(true)
		{
			if(animLocationPoint != null&&currentViewIndex == 0) {
				if(count==0)count++;
				LatLng center=new LatLng(animLocationPoint.GetMapLat(),animLocationPoint.GetMapLng());
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(center)
			
			.radius(r)
			.strokeColor(Color.argb((int)alpha,0x21, 0xCA, 0xC7))
			.strokeWidth(1)
			.fillColor(Color.argb((int)alpha,0x21, 0xCA, 0xC7));
				list.add(circleOptions);
				drawCircle();
				alpha-=(CircleAlpha/(CircleRadius/0.25));
				if(alpha<0x26){
					alpha=0x26;
				}
				r+=0.25;
				if(r>CircleRadius){
					alpha=CircleAlpha;
					r=0;
				}
			}
			 try {
				 Thread.sleep(20);
			} 
			 catch (InterruptedException e) {
			 }
		}
	}
	


	/**
	 * Requests the active buddy's last position. The reply is handled in response().
	 */
	public void fetchLastWaypoint(){
		HttpsComposer.GetLastPosition(mContext, this);
	}

	/**
	 * Also nulls animLocationPoint, which stops the ring loop from drawing around the old point.
	 */
	public void clearMap(){
		if(mAMap != null){
			mAMap.clear();
			animLocationPoint = null;
		}
	}
	/**
	 * Draws the position view for one point. It sets currentViewIndex to 0, clears the map,
	 * composes the marker from a safe or danger background plus the avatar, centres at zoom 18 and
	 * adds a circle of the reported accuracy. The address comes from the cache or a reverse
	 * lookup, and createMarkerWindow fills the bottom panel. Everything after the clear needs an
	 * active buddy and a shown map point.
	 */
	public void addPositionAnnotation(LocationPoint locationPoint){
		if(locationPoint != null){
			currentViewIndex = 0;
			clearMap();
			mMarkerLl.setVisibility(View.VISIBLE);
			markerNoticeLayout.setVisibility(View.GONE);
			LatLng  latLng = new LatLng(locationPoint.GetMapLat(),locationPoint.GetMapLng());
			animLocationPoint = locationPoint;	
			Buddy buddy = TorneNexTool.getActiveBuddy();
				if(buddy != null){
				    buddy.getSex();
						Bitmap markerBitmap = null,markerBg = null;
						if(locationPoint.getMapPointForShown() != null){
								if(locationPoint.getMapPointForShown().isFenceSafe()){
								TrackerLog.println(TrackerLog.getFileLineMethod(), "isfence..."+"Safe");
								 if(isAdded()){
									 markerBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_waypoint_safe);
								 }
							}else{
								TrackerLog.println(TrackerLog.getFileLineMethod(), "isfence..."+"Danger");
								 if(isAdded()){
									markerBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_waypoint_danger);
								}
							}
						   markerBitmap = Utils.toConformBitmap(markerBg, avatarBitmap);

						BitmapDescriptor markerIcon = null;		
						markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
						moOptions = new MarkerOptions().
								anchor(0.5f, 0.5f).
								position(latLng).
								title("").
								icon(markerIcon).draggable(false);
						Marker marker = mAMap.addMarker(moOptions);
						if(marker != null){
						    FocusMarker focusMarker = new FocusMarker(marker,locationPoint.getMapPointForShown(),99);//最后一个只做标识用
							marker.setObject(focusMarker);																					
							//标记圈的半径(米)
						    CircleRadius = locationPoint.getMapPointForShown().getLocatedAccucy();
							new LatLngBounds.Builder()
									.include(latLng).build();
							mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
							CircleOptions circleOp = new CircleOptions()
							.center(latLng)
							.radius(locationPoint.getMapPointForShown().getLocatedAccucy()).
							strokeColor(mContext.getResources().getColor(R.color.marker_circle_color)).
							strokeWidth(1).
							fillColor(mContext.getResources().getColor(R.color.marker_circle_color));
							mAMap.addCircle(circleOp);
								String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(marker.getPosition().latitude, marker.getPosition().longitude);
								if((addraessData != null)&&(!"".equals(addraessData))){
									mAddress = addraessData;
								}else{
									mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
									getLocationAddress(marker.getPosition().latitude,marker.getPosition().longitude);
								}
								currentMarker = marker;
								createMarkerWindow(marker);
						}
					
				}
				}
		}
		
	}
	/**
	 * 地址解析
	 * @param lat
	 * @param lng
	 */
	public void getLocationAddress(double lat, double lng)
	{
		// Reverse-geocodes through the Tencent search library with points of interest requested.
		// The request narrows latitude and longitude to float, but the cache entry is stored under
		// the original doubles, so a later lookup for the same marker position finds it. A failure
		// is only logged, and the searching text stays.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation lat="+lat+" ,lng="+lng );	
		Geo2AddressParam param = new Geo2AddressParam().location(new com.tencent.lbssearch.object.Location().lat((float)lat).lng((float)lng));
		param.get_poi(true);
		
		TencentSearch tencentSearch = new TencentSearch(mContext);
		tencentSearch.geo2address(param, new HttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation onSuccess " );	
				
				// The result is stored against the queried point; the marker current when the reply
				// arrives shows it.
				if(currentMarker!=null)
				{
					Geo2AddressResultObject oj = (Geo2AddressResultObject)object;
					if(oj.result != null)
					{
						// The recommended formatted address becomes the text. In track mode,
						// re-showing the window redraws it through getInfoWindow; the position
						// view writes it straight into the panel.
						mAddress =oj.result.formatted_addresses.recommend;//格式化后的推荐地址
						if(mAddress != null){
							DecomposeAddressCache.GetDecomposeAddressCache().AddDecomposeAddress(lat, lng, mAddress);
							if(isWayPointMode){
								currentMarker.showInfoWindow();
							}else{
								mTvAddress.setText(mAddress);
							}
						}else{
							mAddress=TorneNexTool.getStringFromR(mContext, R.string.searching);
							
						}
					}

				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation onFailure " );
				
			}


		});
		
	}
	/**
	 * 历史路径点信息布局
	 * @param marker
	 * @param view
	 */
	public void createWayPointsCalloutWindow(Marker marker,View view){
		// Fills a track info window from the marker's MapPoint, using the white icon set. A
		// location method outside 1-3 is treated as 1, and a push point shows the nickname in
		// place of the time. Stay time rounds to the nearest minute: 90 s shows 2 minutes, 3700 s
		// shows 1 hour and 2 minutes (100 s left over, with 40 s rounding up), and under 60 s
		// shows 1 minute. Zero hides the row.
		int 	mVolt         = 0;
		int	    mSignal		  = 0; 
		String  mTime         = ""; 
		String  nickName      = ""; 
		boolean isPush		  = false;
		int     LocationAcc   = 10;
		int     mLocationType = 1; //0定位方式不明,1基站，2是GPS，3是WIFI
		int     stayTime      = 0;
		String  stayTimeFormat = "";
	 
		TextView mTvAddress = (TextView) view.findViewById(R.id.map_tv_address);//地址
		TextView mTvTime = (TextView) view.findViewById(R.id.map_tv_time);		//时间戳
		TextView mTVStayTime= (TextView) view.findViewById(R.id.map_tv_staytime);
		TextView mTvNear = (TextView) view.findViewById(R.id.map_tv_near);
		ImageView mIvSignal = (ImageView) view.findViewById(R.id.map_iv_signal);
		ImageView mIvVolt = (ImageView) view.findViewById(R.id.map_iv_battery);
		ImageView mIvLocationType = (ImageView) view.findViewById(R.id.map_iv_station);
		int volt [] = {R.drawable.white_battery_0,R.drawable.white_battery_1,R.drawable.white_battery_2,
				R.drawable.white_battery_3,R.drawable.white_battery_4,R.drawable.white_battery_5};
		int signal [] = {R.drawable.white_signal_0,R.drawable.white_signal_1,R.drawable.white_signal_2,
				R.drawable.white_signal_3,R.drawable.white_signal_4,R.drawable.white_signal_5};
		int LocationType [] = {R.drawable.white_station,R.drawable.white_gps,R.drawable.white_wifi};
		
	    if(marker != null){
	      FocusMarker focusMarker = (FocusMarker)marker.getObject();
	      MapPoint mapPoint = focusMarker.getMapPoint();
	      if(mapPoint != null){
	    	     nickName      = mapPoint.getNickName();
	    	     isPush		   = mapPoint.getPush();
			     mSignal       = mapPoint.getSignalPersents();
			     mVolt		   = mapPoint.getVoltPersents();
			     mLocationType = mapPoint.getLocationMethod();
			     mTime         = mapPoint.getDateStamp()+"  "+mapPoint.getTimeStamp();
			     LocationAcc   = mapPoint.getLocatedAccucy();
			     stayTime      = mapPoint.getStayTimeInSecond(); //停留时长
			     TrackerLog.println(TrackerLog.getFileLineMethod(), "mSignal="+mSignal+" ,mVolt="+mVolt+" ,mLocationType="+mLocationType +" , mTime= " + mTime + " , stayTime=" +stayTime);
			}
	      /*过滤异常定位方式的值 */
			 if((mLocationType < 1) || (mLocationType > 3)){
				 mLocationType = 1;
			 }
			 
			mTvAddress.setText(mAddress);
			if(isPush){	
				mTvTime.setText(nickName);
			}else{
				mTvTime.setText(mTime);
			}
			mIvLocationType.setImageResource(LocationType[mLocationType-1]);
			
			if (stayTime != 0) //如果停留时间不为空，则显示
			{
				int hour2 = 0;
				int hour3 = 0;

				if (stayTime >= 60 && stayTime < 3600) {
					hour2 = stayTime / 60;
					hour3 = stayTime % 60;
					if (hour3 >= 30) {
						hour2 += 1;
					}
					stayTimeFormat = mContext.getString(R.string.map_tv_stay2,String.valueOf(hour2));
				} else if (stayTime == 3600) {
					hour2 = stayTime / 3600;

					stayTimeFormat = mContext.getString(R.string.map_tv_stay,String.valueOf(hour2),0);
				} else if (stayTime > 3600) {
					hour2 = stayTime / 3600;
					hour3 = (stayTime % 3600) / 60;
					int minutes = (stayTime % 3600) % 60;
					if (minutes >= 30) {
						hour3 += 1;
					}
					stayTimeFormat = mContext.getString(R.string.map_tv_stay,String.valueOf(hour2),String.valueOf(hour3));
				} else {
					stayTimeFormat = mContext.getString(R.string.map_tv_stay2,"1");
				}

				mTVStayTime.setText(stayTimeFormat);
			}
			else
			{
				mTVStayTime.setVisibility(View.GONE);
			}

			 // Battery percent to icon level: up to 2 is level 0, 3-19 is 1, then one level per 20
			 // points, and 80 or more is 5. For example, 45 gives level 3.
			 int voltId = 0;
			 if(mVolt<=2){
				 voltId=0;
			 }else if(mVolt>2&&mVolt<20){
				 voltId=1;
			 }else if(mVolt>=20&&mVolt<40){
				 voltId=2;
			 }else if(mVolt>=40&&mVolt<60){
				 voltId=3;
			 }else if(mVolt>=60&&mVolt<80){
				 voltId=4;
			 }else if(mVolt>=80){
				 voltId=5;
			 }
			mIvVolt.setImageResource(volt[voltId]);
			
			 // Signal 0 gives level 0, 1-19 gives level 1, and so on up to 5 at 80 and above. A
			 // negative value matches no branch and keeps level 0.
			 int signalId = 0;
			 if(mSignal==0){
				 signalId=0;
			 }else if(mSignal>0&&mSignal<20){
				 signalId=1;
			 }else if(mSignal>=20&&mSignal<40){
				 signalId=2;
			 }else if(mSignal>=40&&mSignal<60){
				 signalId=3;
			 }else if(mSignal>=60&&mSignal<80){
				 signalId=4;
			 }else if(mSignal>=80){
				 signalId=5;
			 }
			mIvSignal.setImageResource(signal[signalId]);//获取手表信号级别
			
			// For GPS fixes, the speed field is multiplied by 3.6/100 for km/h; for example, 1000
			// gives 36.0.
			String nearStr = mContext.getString(R.string.m_scope,LocationAcc+"");//单位米
			if((mLocationType == MapPoint.getGPSLocated())&&(mapPoint != null)){
				float speed = (float) (mapPoint.getGPSMeterSpeedPerSec()*3.6/100.0);
				nearStr = nearStr +"  "+Utils.m1(speed)+"km/h";
			}
			mTvNear.setText(nearStr);
	    }
	}

    /**
     * 创建Marker window
     *
     */
    public void createMarkerWindow(Marker marker) {
        // Extracts the same fields as the track window but writes them into the fragment's own
        // bottom panel, with the colour icon sets, battery and signal text and a method label. The
        // time becomes a relative phrase through handleTime. The navigation button is rewired on
        // every call: for the listed package names it offers a choice of installed map apps,
        // otherwise it starts in-app navigation.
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

            if (mLocationType < 1 || mLocationType > 3) {
                mLocationType = 1;
            }
            timeStr = handleTime(mTime);
            mTvAddress.setText(mAddress);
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
                if (stayTime >= 60 && stayTime < 3600) {
                    // The same rounding as the track window in one expression: 150 s is 2 min 30 s
                    // and shows 3 minutes.
                    timeStr = mContext.getString(R.string.map_tv_stay2,
                            String.valueOf(stayTime / 60 + ((stayTime % 60) >= 30 ? 1 : 0)));
                } else if (stayTime == 3600) {
                    timeStr = mContext.getString(R.string.map_tv_stay, String.valueOf(stayTime / 3600), 0);
                } else if (stayTime > 3600) {
                    timeStr = mContext.getString(R.string.map_tv_stay, String.valueOf(stayTime / 3600),
                            String.valueOf(stayTime % 3600 / 60 + (((stayTime % 3600 % 60) >= 30 ? 1 : 0))));
                } else {
                    timeStr = mContext.getString(R.string.map_tv_stay2, "1");
                }
                mTVStayTime.setText(timeStr);
            } else {
                mTVStayTime.setVisibility(View.GONE);
            }
            int mIndex = 0;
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
            mRlNavigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), " 准备导航，开始路径规划");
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
        // Initialises speech and hands it to the navigation engine as listener, after which
        // enterNaviMode registers this fragment on the same engine and plans toward currentMarker.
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
        // Stops the position refresh, takes the destination from the marker's MapPoint in GCJ
        // coordinates and requests a phone fix with GPS enabled. Only a fix without error switches
        // the screen to the navigation panels, stores the start, clears the map and requests a
        // drive or walk route. The request is then removed, so this happens once per entry. A
        // failed fix only shows a toast and leaves the request active.
        isOnMapView = false;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation getMyLocation-----");

        mAMapNavi = AMapNavi.getInstance(mContext.getApplicationContext());
        mAMapNavi.setAMapNaviListener(this);

        mRouteOverLay = new RouteOverLay(mAMap, null);
        mNaviLatLngEnd = new NaviLatLng(((FocusMarker) marker.getObject()).getMapPoint().getGcjLat(), ((FocusMarker) marker.getObject()).getMapPoint().getGcjLng());
        // Each navigation starts from the current points only.
        mEndPoints.clear();
        mEndPoints.add(mNaviLatLngEnd);
        // 初始化定位
        mLocationManagerProxy = LocationManagerProxy
                .getInstance(mContext.getApplicationContext());
        mLocationManagerProxy.setGpsEnable(true);
        mLocationManagerProxy.requestLocationData(
                "lbs", -1L, 10.0F, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation onLocationChanged-----");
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
                            mStartPoints.clear();
                            mStartPoints.add(mNaviLatLngStart);
                            // Removes the position marker so that only the route is drawn.
                            mAMap.clear();
                            TrackerLog.println(TrackerLog.getFileLineMethod(),
                                    "mStartPoints="+ String.valueOf(mStartPoints.get(0))+ "---->");
                            TrackerLog.println(TrackerLog.getFileLineMethod(),
                                    "mEndPoints="+String.valueOf(mEndPoints.get(0))+"---->");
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

    /**
     * Shows the calculating dialog and asks for a default driving route. A false return shows a
     * toast. Otherwise onCalculateRouteSuccess or onCalculateRouteFailure follows and closes the
     * dialog.
     */
    private void calculateDriveRoute(ArrayList<NaviLatLng> startPoints, ArrayList<NaviLatLng> endPoints) {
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
    /**
     * The walking counterpart of calculateDriveRoute, taking single start and end points instead
     * of lists.
     */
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
     * Turns a yyyy-MM-dd HH:mm:ss stamp into a phrase about how long ago it was, with the buddy's
     * nickname. Under 60 s gives the now text, then whole minutes up to 59, whole hours up to 23,
     * and whole days beyond that. Example: 2 h 50 min ago gives the hour phrase with 2. A stamp in
     * the future, or one that fails to parse, returns null.
     */
    private String handleTime(String postionTime) {
        String buddyName = TorneNexTool.getNicName();
        String crt = null;
        try {
            SimpleDateFormat sd = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            ParsePosition pos = new ParsePosition(0);
            Date d1 = sd.parse(postionTime, pos);
            TrackerLog.println(TrackerLog.getFileLineMethod(),
                    "D1Time=" + d1.getTime());
            Date currentTime = new Date();
            // 两个日期相减
            long time = currentTime.getTime() - d1.getTime();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "time="+time);
            if (time / 1000 < 60 && time / 1000 >= 0) {
                crt = mContext.getString(R.string.stay_now_tv) + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (60 * 1000) < 60) && (time / (60 * 1000) > 0)) {
                int minute = (int) ((time % (60 * 60 * 1000)) / (60 * 1000));
                crt = mContext.getString(R.string.stay_minute_tv, minute)
                        + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (60 * 60 * 1000) < 24)
                    && (time / (60 * 60 * 1000) > 0)) {
                int hour = (int) (time / (60 * 60 * 1000));
                crt = mContext.getString(R.string.stay_hour_tv, hour)
                        + buddyName + getString(R.string.stay_at_tv);
            } else if ((time / (24 * 60 * 60 * 1000)) > 0) {
                int day = (int) (time / (24 * 60 * 60 * 1000));
                crt = mContext.getString(R.string.stay_day_tv, day)
                        + buddyName + getString(R.string.stay_at_tv);
            }
        } catch (Exception e) {

        }
        return crt;
    }

    /**
     * The single entry point for HTTP replies, keyed by httpType. Each case that had a dialog
     * dismisses it here, except case 15, where mHandler closes the dialog after parsing.
     */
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
                    // Error 246 clears the map and swaps the position panel for the notice layout.
                    // Other errors and timeouts change nothing here.
                    if (errorCode == 246) {
                        clearMap();
                mMarkerLl.setVisibility(View.GONE);
                        markerNoticeLayout.setVisibility(View.VISIBLE);
                    }
                } else if (result == 2) {

                } else if (result == 0) {
                    JSONObject json = (JSONObject) responseBody;
                    if (json != null) {
                        Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
                        if (buddy != null) {
                            // Parses the reply into a LocationPoint for the active buddy, caches
                            // it as lastLocationPoint for the staleness checks and draws it.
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
                            // A non-empty day list first fetches the latest points (id -1) and
                            // then fills the calendar marks.
                            fetchNewWaypoints(-1);
                            displayTimeListPopoverView(timelist);
                        } else {
                            showToast(TorneNexTool.getStringFromR(mContext, R.string.no_history_record));
                        }
                    }
                }
                break;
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
                    if (responseBody.getClass().equals(JSONObject.class)) {
                        JSONObject jsonObject = (JSONObject) responseBody;
                        try {
                            // IN names the buddy the contacts belong to, so the reply updates that
                            // buddy even when another one has become active since.
                            int buddyIndex = jsonObject.getInt("IN");
                            QQConnect qqUserConnect = QQConnectList.getInstance().activedUser;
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
                                // Only a positive returned index counts as a saved fence.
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

	/**
	 * Marks every valid buddy offline, then broadcasts the logout action when the user has no
	 * online buddy left.
	 */
	private void logoutSucc() {
		QQConnect connect = QQConnectList.getInstance().activedUser;
		if (connect != null) {
			ArrayList<Buddy> buddyArray = connect.getAllValidBuddies();
			if (buddyArray != null && buddyArray.size() > 0) {
				int size = buddyArray.size();
				for (int i = 0; i < size; i++) {
					Buddy buddy = buddyArray.get(i);
					if (buddy != null) {
						buddy.setOnlineState(false);
					}
				}
			}
			if (!connect.hasOnlineBuddy()) {
				Intent intent = new Intent(GlobalAction.ActionCreator(mContext, "receiver.logout.action"));
				mContext.sendBroadcast(intent);
			}

		}
	}

	// 处理返回的JSON()结点,并将其封装成LocationWayPoint对象
	private void decomposeWayPointsByJSON(JSONObject json) {

		// Handles one day's server reply. Only the first key is read, and its text after the first
		// two characters is the date. SN must equal the active buddy's IMEI and P must hold
		// points. A new thread parses the points, stores them on the buddy under the date and
		// posts SERVER_WAYPOINTS_CAllBACK with the date. Days before yesterday are also written to
		// the database, so later requests find them there.
		QQConnect activeUse = QQConnectList.getInstance().activedUser;
		if (activeUse == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "activeUse is null!");
			return;
		}
		Buddy activeBuddy = activeUse.getActiveBuddy();
		if (activeBuddy == null || !activeBuddy.isValid()) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
			return;
		}

		Iterator<?> iterator = json.keys();
		if (iterator == null || !iterator.hasNext()) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "receive json has no 'wp....'.");
			return;
		}
		String key = (String) iterator.next();
		if (key == null || key.length() <= 2) {
			return;
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "key: " + key);
		}

		try {
			JSONObject waypointObject = json.getJSONObject(key);
			if (waypointObject == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointObject is null!");
				return;
			}

			TrackerLog.println(TrackerLog.getFileLineMethod(), "---" + waypointObject.getString("SN") + " -- JSONObject: "
					+ waypointObject.toString());
			final String imei = waypointObject.getString("SN");
			final JSONArray waypointArray = waypointObject.getJSONArray("P");

			if (waypointArray == null || waypointArray.length() <= 0) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointArray is null!");
				return;
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointArray length=" + waypointArray.length());

			//当前轨迹具体日期
			final String date = key.substring(2);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "key time=" + key + " currentTime="
					+ Utils.getCurrentDate() + " key length: " + key.length() + " tiem length: "
					+ Utils.getCurrentDate().length());
			//轨迹不属于当前显示的设备
			if (!imei.equals(activeBuddy.getImei())) {
				return;
			}
			new Thread() {

				@Override
				public void run() {
					LocationWayPoints locationWaypoints = new LocationWayPoints(date);
					// 一个waypoint点的封装对象
					ArrayList<MapPoint> wayPointList = locationWaypoints.LocationWaypoints(waypointArray,
							imei, mContext);
					// The buddy is captured when the reply arrived, so the points are filed under
					// that buddy even if another one becomes active meanwhile.
					Buddy buddy = activeBuddy;
					buddy.insertWaypoints(date, wayPointList);

					Message message = mHandler.obtainMessage();
					message.what = 110601;
					message.obj = date;
					mHandler.sendMessage(message);

					boolean isFinished = Utils.dateIsYesterdayAgoFromCurrentDate(date);

					// 如果是前天的任务和历史,存储DB
					if (isFinished) {
						DataBaseAdapter.getInstance().AddWaypoints(json);
					}
				}

			}.start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds timeList from the server array, reading it from the end, and keeps only objects
	 * that have both I (the id sent when that day is requested) and T (the date text). It then
	 * sorts with WpTimeListSortCompare and turns each date into a Calendar. A null object stops
	 * the scan and keeps what was read. A date that fails to parse is left out of the marks but
	 * stays in timeList.
	 */
	public void displayTimeListPopoverView(JSONArray timeListObject) {
		timeList.clear();
		if (timeListObject == null || timeListObject.length() <= 0) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListArray is null!");
			return;
		}

		JSONObject listObj = null;
		DateTime dateTime = null;
		int index = 0;
		String timeString = null;
		int timeLen = timeListObject.length();
		for (int i = timeLen - 1; i >= 0; i--) {
			try {
				if (!timeListObject.get(i).getClass().equals(JSONObject.class)) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListObject is not 'JSONObject'!");
					continue;
				}
				listObj = timeListObject.getJSONObject(i);
				if (listObj == null) {
					return;
				}
				if (!listObj.has("I") || !listObj.has("T")) {
					continue;
				}
				index = listObj.getInt("I");
				timeString = listObj.getString("T");
				dateTime = new DateTime();
				dateTime.setDateTime(timeString);
				dateTime.setId(index);
				timeList.add(dateTime);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "timeList:" + timeList.size() + " ,time: "
						+ timeString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(timeList, new WpTimeListSortCompare());

		if (calendars != null && calendars.size() > 0) {
			calendars.clear();
		}
		timeLen = timeList.size();
		Calendar c;
		for (int i = 0; i < timeLen; i++) {
			try {
				Date d = ConverToDate(timeList.get(i).getDateTime());
				c = Calendar.getInstance();
				c.setTime(d);
				calendars.add(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unlike CreateGirdView, this pushes the marks to all three grids, so the neighbouring
		// months show them too.
		currentGridAdapter.setPointDates(calendars);
		currentGridAdapter.notifyDataSetChanged();
		firstGridAdapter.setPointDates(calendars);
		firstGridAdapter.notifyDataSetChanged();
		lastGridAdapter.setPointDates(calendars);
		lastGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Applies a confirmed save only while still in fence mode. When the fence to modify has the
	 * returned index, sendFence is saved into the list; either way, fence mode is left and the
	 * position view restored.
	 */
	private void sendFenceFetchSuccCallback(int modifyIndex) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sendFenceFetchSuccCallback...");

		if (isFenceMode) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "int FenceMode");

			QQConnect activeUser = QQConnectList.getInstance().activedUser;
			if (activeUser != null) {
				Buddy activeBuddy = activeUser.getActiveBuddy();
				if (activeBuddy != null) {
					FenceList fenceList = activeBuddy.getFencesList();
					if (fenceList != null) {
						// 更新本地的Fence
						Fence modifyFence = fenceList.getWillModifiedFence();
						if (modifyFence != null && modifyFence.getIndex() == modifyIndex) {
							fenceList.saveModifyFence(sendFence);
						}
					}
				}
			}
			exitFenceMode(true);
		}
	}

	/*
	 * 下发指令状态变化回调
	 */

	@Override
	public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// Progress updates for commands; ignored while detached or when they concern another
		// device. Status 0 with type -59 starts the sweeping line. Status 3 with -59 opens a 30 s
		// dialog and fetches the new position, and with -56 places the call. Status 4 shows the
		// locating or monitoring prompt string for the type, with the buddy's name.
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null ||
				!manager.imei.equals(currentBuddy.imei)) {
			return;
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "receive manager.commandStatus: "
				+ manager.commandStatus);
		if (manager.commandStatus == 0) {

			if (manager.packageType == -59) {
				mIVAnimationLine.setVisibility(View.VISIBLE);
				// Stretches the line up to 12 times wide about its centre over 1 s, repeating
				// until PackageStatusManagerFinish or a buddy switch cancels it.
				ScaleAnimation sac = new ScaleAnimation(1.0f, 12.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sac.setDuration(1000l);
				sac.setRepeatCount(Animation.INFINITE);
				sac.setInterpolator(new DecelerateInterpolator());
				mIVAnimationLine.startAnimation(sac);
			} else if (manager.packageType == -56) {
			}

		} else if (manager.commandStatus == 3) {
			if (manager.packageType == -59) {

				ProgressDialogUtils.getInstance().createProgressDialog(
						mContext, mContext
								.getString(R.string.wait_string),
						getString(R.string.getting_lastway_positon),
						30L,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(mContext, mContext.getString(R.string.get_lastway_positon_timeout),
										Toast.LENGTH_SHORT).show();
							}
						});
				fetchLastWaypoint();
			} else if (manager.packageType == -56) {
				switchCallWay();
			}

		} else if (manager.commandStatus == 4) {
			String promtp = "";
			if (manager.packageType == -59) {
				promtp = mContext.getString(R.string.device_locating_prompt, currentBuddy.getNickName());
			} else if (manager.packageType == -56) {
				promtp = mContext.getString(R.string.device_monitoring_prompt, currentBuddy.getNickName());
			}
			Toast.makeText(mContext, promtp, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Failure toasts for the locate (-59) and listen (-56) types, only for the active device.
	 */
	@SuppressWarnings("static-access")
	@Override
	public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null || !manager.imei.equals(currentBuddy.imei)) {
			return;
		}
		if (manager.packageType == -59) {
			Toast.makeText(mContext, mContext.getString(R.string.get_lastway_positon_failed),
					Toast.LENGTH_SHORT).show();
		} else if (manager.packageType == -56) {
			Toast.makeText(mContext, mContext.getString(R.string.function_failed_formate,
					mContext.getString(R.string.listener_label)),
					Toast.LENGTH_SHORT).show();
		}

	}

	//---------- PK Status ------------//
	@Override
	public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// Re-enables the matching toolbar button and stops the sweep when the command belonged to
		// the active buddy. The manager is then always removed from the queue by sequence, even
		// for another buddy.
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null) {
			return;
		}
		if (manager.imei.equals(currentBuddy.imei)) {
			if (manager.packageType == -59) {
				locateToolbarBtn.setEnabled(true);
				locateToolbarBtn.setText(mContext.getString(R.string.position_label));
				Animation mAnimation = mIVAnimationLine.getAnimation();
				if (mIVAnimationLine != null && mAnimation != null) {
					mAnimation.cancel();
					mIVAnimationLine.setVisibility(View.GONE);
				}

			} else if (manager.packageType == -56) {
				phoneToolbarBtn.setEnabled(true);
				phoneToolbarBtn.setText(mContext.getString(R.string.telephone_label));
			}
		}
		IOPackageStatusManagerQueue.getInstance(mContext).clearManager(manager.sequence);
	}

	/**
	 * Tells the user the active buddy's device is offline; reports for other devices are ignored.
	 */
	@Override
	public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null) {
			return;
		}
		if (manager.imei.equals(currentBuddy.imei)) {
			Toast.makeText(this.mContext, mContext.getString(R.string.offline_prompt, currentBuddy.getNickName()),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Looks the device up by IMEI among all buddies, not only the active one. For -59, most
	 * packages show a timeout toast. For one package name, a timeout whose button tag is the GPS
	 * mode button fetches the last position instead, and any other timeout does nothing.
	 */
	@Override
	public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user != null) {
			Buddy buddy = user.getBuddyWithID(manager.imei);
			if (buddy != null) {
				if (manager.packageType == -59) {
					if (!mContext.getPackageName().equals("com.xinke.tracker")) {

						String tip = buddy.getNickName() + mContext.getString(R.string.get_lastway_positon_timeout);
						Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
					} else {
						// The tag holds the last mode button pressed, stored by onClick before the
						// command was sent.
						if (manager.btnParentController.getTag() != null) {
							Button button = (Button) manager.btnParentController.getTag();
							if (button == mBtnGps) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "GPS定位超时！");
								fetchLastWaypoint();
							}
						}
					}

				} else if (manager.packageType == -56) {
					Toast.makeText(mContext, buddy.getNickName()
							+ mContext.getString(R.string.function_timeout_formate,
									mContext.getString(R.string.listener_label)),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	//---------- end PK Status ------------//

	// 在地图上标出指定位置并移动到该位置
	public void getAddressByLatLng(LatLng latLng) {
		// Shows a plain safe-style marker with the avatar at the given point, at zoom 18. No
		// FocusMarker is attached, unlike in addPositionAnnotation.
		if (!isAdded()) {
			return;
		}
		clearMap();
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_safe);
		Bitmap markerBitmap = Utils.toConformBitmap(background, avatarBitmap);
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
		mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).title("").icon(bitmapDescriptor)
				.draggable(false));
		new LatLngBounds.Builder().include(latLng).build();
		mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
	}

	// 进入围栏编辑状态
	public void enterEidtFence(Fence fence) {
		// Switches to fence editing. The translucent cover with the fixed centre icon and radius
		// overlay is shown, the controls are enabled and, for a non-null fence, filled from it.
		// The camera is centred at zoom 18 and then fitted to the centre point, with the radius
		// number used as pixel padding. From here on the screen centre is the fence centre, and
		// the seek bar and radios write into the list's fence to modify.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFenceMode-----------------------");
		clearMap();
		isFenceMode = true;
		isEditFence = true;
		currentViewIndex = 1;
		mMainTopRl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mMainBottomLl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mIVAnimationLine.setVisibility(View.GONE);
		mFenceTopRl.setVisibility(View.VISIBLE);
		mFenceBottomLl.setVisibility(View.VISIBLE);
		mFenceCoverView.setVisibility(View.VISIBLE);
		mFenceTitleTv.setText(getString(R.string.set_fence_prompt_string));
		mSaveButton.setVisibility(View.VISIBLE);
		mSaveButton.setBackgroundResource(R.drawable.complete_selector);
		mNameEditText.setEnabled(true);
		mTimeEditText.setEnabled(true);
		mRadiusSeekBar.setEnabled(true);
		mFenceTypeSwitchRadioGroup.setEnabled(true);
		mRadioSafe.setClickable(true);
		mRadioDanger.setClickable(true);
		if (fence != null) {
			mNameEditText.setText(fence.getName());
			mTimeEditText.setText(fence.getPeriodPlaceHolder());
			mRadiusSeekBar.setProgress(toProgress(fence.getRadius()));
			mRadiusTextView.setText(String.valueOf(fence.getRadius()));
			mFenceTypeSwitchRadioGroup.check(fence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);
			TrackerLog.println(TrackerLog.getFileLineMethod(), " Testedit Latitude=" + fence.getCenterLatitude());
			TrackerLog.println(TrackerLog.getFileLineMethod(), " Testedit Longitude=" + fence.getCenterLongitude());
			LatLng center = new LatLng(fence.getCenterLatitude(), fence.getCenterLongitude());
			LatLngBounds bounds = new LatLngBounds.Builder().include(center).build();
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18.0f));
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					Integer.valueOf(mRadiusTextView.getText().toString())));
			if (fence.getInOutMode() == 1) {
				mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
			} else {
				mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
			}
			mFenceRadiusCoverView.setCenterAnnotationType(fence.getInOutMode());
			mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, fence.getRadius()));
		}
	}

	// 查看围栏，仅管理员可进入编辑
	private void enterFence(Fence fence) {
		// Shows a fence read-only. The controls are disabled, the cover is hidden, and the save
		// button shows an edit icon and is visible only to admins. The fence is kept in
		// mSettingFence so the save button can switch to editing, and its marker and circle are
		// drawn.
		isOnMapView = false;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFence---------------------");
		clearMap();
		currentViewIndex = 1;
		mMainTopRl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mMainBottomLl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mIVAnimationLine.setVisibility(View.GONE);
		mFenceTopRl.setVisibility(View.VISIBLE);
		mFenceBottomLl.setVisibility(View.VISIBLE);
		mFenceCoverView.setVisibility(View.GONE);
		mNameEditText.setEnabled(false);
		mTimeEditText.setEnabled(false);
		mRadiusSeekBar.setEnabled(false);
		mFenceTypeSwitchRadioGroup.setEnabled(false);
		mRadioDanger.setClickable(false);
		mRadioSafe.setClickable(false);
		mFenceTitleTv.setText(R.string.check_fence);
		mSaveButton.setBackgroundResource(R.drawable.edit_fence_title_selector);
		QQConnect activeUser = QQConnectList.getInstance().activedUser;
		if (activeUser != null) {
			Buddy buddy = activeUser.getActiveBuddy();
			if (buddy != null) {
				if (!buddy.isAdmin()) {
					mSaveButton.setVisibility(View.GONE);
				} else {
					mSaveButton.setVisibility(View.VISIBLE);
				}
			}
		}
		mSettingFence = fence;
		isFenceMode = true;
		if (fence != null) {
			mNameEditText.setText(fence.getName());
			mTimeEditText.setText(fence.getPeriodPlaceHolder());
			mRadiusSeekBar.setProgress(toProgress(fence.getRadius()));
			mRadiusTextView.setText(String.valueOf(fence.getRadius()));
			mFenceTypeSwitchRadioGroup.check(fence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);
			LatLng latlng = new LatLng(fence.getCenterLatitude(), fence.getCenterLongitude());
			drawFenceMaskerAndCircle(latlng);
		}
	}

	/**
	 * Leaves either fence mode, restores the position panels, fetches the last position and
	 * restarts the refresh timer after cancelling the old one.
	 */
	public void exitFenceMode(boolean isSaveFence) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "exitFenceMode--------------------------");
		isFenceMode = false;
		isEditFence = false;
		isOnMapView = true;
		
		mFenceNameTypeLl.setVisibility(View.GONE);
		mFenceTopRl.setVisibility(View.GONE);
		mFenceTimeSettingLl.setVisibility(View.GONE);
		mFenceBottomLl.setVisibility(View.GONE);
		mFenceCoverView.setVisibility(View.GONE);

        mMarkerInfoLl.setVisibility(View.VISIBLE);
		mMainBottomLl.setVisibility(View.VISIBLE);
		mMainTopRl.setVisibility(View.VISIBLE);
        mMarkerLl.setVisibility(View.VISIBLE);
       
        
		fetchLastWaypoint();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		refreshLocal();

	}

	/**
	 * 绘制中心点图标和半径圆
	 */
	private void drawFenceMaskerAndCircle(LatLng latLng) {

		// Has the fence to modify build its marker and circle options around the point, adds them
		// and stores the resulting map objects back on the fence, with the marker tagged with the
		// fence itself. Then it centres at zoom 18.
		clearMap();

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy == null) {
			return;
		}

		FenceList fenceList = buddy.getFencesList();
		if(fenceList == null ){
			return;
		}
		Fence fence = fenceList.getWillModifiedFence();
		if(fence == null){
			return;
		}
		LatLng point = new LatLng(latLng.latitude, latLng.longitude);

		fence.createMakerAndCircle(point);

		MarkerOptions markerOption = fence.getMarkerOption();
		CircleOptions circleOption = fence.getCircleOption();

		if (circleOption != null) {
		    Circle circle = mAMap.addCircle(circleOption);
		    fence.setCircle(circle);
		}
		if (markerOption != null) {
		    Marker marker = mAMap.addMarker(markerOption);
		    fence.setMarker(marker);

		    marker.setObject(fence);
		}

        new LatLngBounds.Builder().include(point).build(); 
        
        //移动
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 18));
	}

	/**
	 * Turns flings on a calendar grid into month changes and a single tap into a day request.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Ignores flings with more than 250 px of vertical travel. A leftward fling of over 120 px
		 * at more than 200 px/s moves to the next month while the shown year is before this year,
		 * or is this year with a month index no later than this month's. A rightward fling needs
		 * at least one day in timeList and moves back under the condition commented below. Any
		 * exception makes it return false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				int month = currentGridAdapter.getcalStartDate().get(Calendar.MONTH);
				int year = currentGridAdapter.getcalStartDate().get(Calendar.YEAR);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "month:" + month + ",year:" + year);

				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {

					Calendar ca = Calendar.getInstance();
					if (year < ca.get(Calendar.YEAR)
							|| (year == ca.get(Calendar.YEAR) && month < ca.get(Calendar.MONTH) + 1)) {

						viewFlipper.setInAnimation(slideLeftIn);
						viewFlipper.setOutAnimation(slideLeftOut);
						viewFlipper.showNext();
						setNextViewItem();
						return true;
					} else {

						return false;
					}

				} else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {

					if (timeList.size() < 1) {
						return false;
					}
					Date first = Utils.dateFromStringWithFormat(timeList.get(0).getDateTime(), Utils.sdf_yMd);
					TrackerLog.println(TrackerLog.getFileLineMethod(), "timelist:" + timeList.get(0).getDateTime());
					Calendar ca1 = Calendar.getInstance();
					ca1.setTime(first);
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"date year:" + ca1.get(Calendar.YEAR) + ",date month:" + ca1.get(Calendar.MONTH));

					// The step back is allowed while the shown month is after the month of that
					// entry.
					if (year > ca1.get(Calendar.YEAR)
							|| (year == ca1.get(Calendar.YEAR) && month > ca1.get(Calendar.MONTH))) {
						viewFlipper.setInAnimation(slideRightIn);
						viewFlipper.setOutAnimation(slideRightOut);
						viewFlipper.showPrevious();
						setPrevViewItem();
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {

			}
			return false;
		}

		/**
		 * Finds the tapped grid position, looks up the cell view with id position + 5000 and reads
		 * the Date in its tag; cells without a tag are ignored. The year comes from calStartDate,
		 * and the month and day from the tagged date.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onSingleTapUp click date...");
			int i = currentGridView.pointToPosition((int) e.getX(), (int) e.getY());
			 LinearLayout txtDay = (LinearLayout) currentGridView.findViewById(i + 5000);

			if (txtDay == null || txtDay.getTag() == null) {
				return false;
			}

			Date date = (Date) txtDay.getTag();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			requestDate = (calStartDate.get(Calendar.YEAR) + "-"
					+ NumberHelper.LeftPad_Tow_Zero(cal.get(Calendar.MONTH) + 1) + "-"
					+ NumberHelper.LeftPad_Tow_Zero(cal.get(Calendar.DAY_OF_MONTH)));
			requestWayPointByDate(requestDate);
			return false;
		}
	}
	/**
	 * Only user drags on the radius bar count. The radius from toRadius goes to the label, to the
	 * fence to modify and, converted to pixels at the current zoom, to the overlay.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		TrackerLog.println(TrackerLog.getFileLineMethod(), "progress = " + progress);
		if (seekBar == mRadiusSeekBar && fromUser) {
			
			int radius = toRadius(progress);
			mRadiusTextView.setText(String.valueOf(radius));

			Buddy buddy = TorneNexTool.getActiveBuddy();
			if (buddy == null) {
				return;
			}
			FenceList fenceList = buddy.getFencesList();
			if(fenceList == null ){
				return;
			}
			Fence fence = fenceList.getWillModifiedFence();
			if(fence == null){
				return;
			}
			fence.setRadius(radius);
			
			mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, radius));
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Only the time bar changes the fence: its indices are clamped to the fence's time table,
	 * stored as from and to, and used to pick the labels. Either bar refreshes the period text.
	 * With no active buddy, fence mode is left.
	 */
	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null) {
			return;
		}
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null) {
			exitFenceMode(false);
			return;
		}
		FenceList fenceList = buddy.getFencesList();
		if(fenceList == null ){
			return;
		}
		Fence fence = fenceList.getWillModifiedFence();
		if(fence == null){
			return;
		}
		

		if (rangeBar == weekTimeRangebar) {
			if (leftThumbIndex < 0) {
				leftThumbIndex = 0;
			}
			if (rightThumbIndex > fence.getTimesArray().length - 1) {
				rightThumbIndex = fence.getTimesArray().length - 1;
			}
			fence.setTimeFromIndex(leftThumbIndex);
			fence.setTimeToIndex(rightThumbIndex);

			fenceWeekTime1TextView.setText(fence.getTimesArray()[leftThumbIndex]);
			fenceWeekTime2TextView.setText(fence.getTimesArray()[rightThumbIndex]);

		}

		mTimeEditText.setText(fence.getPeriodPlaceHolder());
	}

	/**
	 * Safe maps to mode 2 and danger to 1, matching the tests for 1 elsewhere; any other id gives
	 * 0. The icon changes before the buddy checks, so it follows the radio even when there is no
	 * fence to write to.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		int type = 0;
		switch (checkedId) {
		case R.id.fence_safe:
			type = 2;
			mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
			break;
		case R.id.fence_danger:
			type = 1;
			mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
			break;
		}
		mFenceRadiusCoverView.setCenterAnnotationType(type);
		
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy == null) {
			return;
		}
		FenceList fenceList = buddy.getFencesList();
		if(fenceList == null){
			return;
		}
		Fence fence = fenceList.getWillModifiedFence();
		if(fence == null){
			return;
		}
		fence.setInOutMode(type);
	}

	/**
	 * After a buddy switch, brings the command buttons into line with the new buddy. The sweep
	 * stops; unless the command queue reports a pending locate (-59) for this device, the locate
	 * button is re-enabled, and if one is pending the sweep restarts. The phone button is
	 * re-enabled unless a command is pending for it.
	 */
	public void buddyChangedInMoreView() {

		tv_MapView_Title.setText(TorneNexTool.getNicName());
		Animation animation = mIVAnimationLine.getAnimation();

		if (mIVAnimationLine.isShown() && animation != null) {
			animation.cancel();
			mIVAnimationLine.setVisibility(View.GONE);
		}
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if (buddy != null) {
			if (!IOPackageStatusManagerQueue.getInstance(mContext).NeedRefreshController(buddy.imei, -59, locateToolbarBtn)) {
				locateToolbarBtn.setEnabled(true);
				locateToolbarBtn.setText(mContext.getString(R.string.position_label));
			}else {
				if (mIVAnimationLine.getVisibility() == View.GONE) {
					mIVAnimationLine.setVisibility(View.VISIBLE);
					
					ScaleAnimation scaleAnim = new ScaleAnimation(1,12,1,1,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setDuration(1000);
					scaleAnim.setRepeatCount(-1);
					
					scaleAnim.setInterpolator(new DecelerateInterpolator());
					mIVAnimationLine.startAnimation(scaleAnim);
				}

			}

			if (!IOPackageStatusManagerQueue.getInstance(mContext).NeedRefreshCommandController(buddy.imei,
					phoneToolbarBtn, MapViewFragment.this)) {
				phoneToolbarBtn.setEnabled(true);
				phoneToolbarBtn.setText(mContext.getString(R.string.telephone_label));
			}
		}

	}

	/**
	 * 未读消息
	 */
	public void refreshChatUnreadFlag(long unreadCount) {

		// Swaps the chat button icon for the unread variant while there are unread chats, only
		// while attached.
		if (this.isAdded()) {
			Drawable drawable;
			if (unreadCount > 0) {
				drawable = getResources().getDrawable(R.drawable.chat_unread_selector);
			} else {
				drawable = getResources().getDrawable(R.drawable.chatting_fragment_selector);
			}
			chatToolbarBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		}
	}

	/**
	 * The more button shows the unread badge while notifications or discover items are unread;
	 * unreadDiscover is the last value refreshDiscoverUnreadFlag stored. Counts are stored only
	 * while attached.
	 */
	public void refreshPushUnreadFlag(long unreadCount) {
		if (this.isAdded()) {
			unreadNotification = unreadCount;
			Drawable notification;
			if (unreadCount > 0) {
				notification = getResources().getDrawable(R.drawable.btn_notification_unread_selector);
			} else {
				notification = getResources().getDrawable(R.drawable.btn_notification_selector);
			}
			
			Drawable more;
			if(unreadCount>0||unreadDiscover>0){
				more = getResources().getDrawable(R.drawable.btn_more_unread_selector);
			}else {
				more = getResources().getDrawable(R.drawable.btn_more_selector);
			}

			more.setBounds(0, 0, more.getMinimumWidth(), more.getMinimumHeight());
			notification.setBounds(0, 0, notification.getMinimumWidth(), notification.getMinimumHeight());
			mMoreToolbarBtn.setCompoundDrawables(null, more, null, null);
			mNotificationBtn.setCompoundDrawables(null, notification, null, null);
		}
	}

	/**
	 * The mirror of refreshPushUnreadFlag: it stores the discover count and decides the more badge
	 * from both counts.
	 */
	public void refreshDiscoverUnreadFlag(long unreadCount) {
		if (this.isAdded()) {
			unreadDiscover = unreadCount;
			Drawable discover;
			if (unreadCount > 0) {
				discover = getResources().getDrawable(R.drawable.btn_discover_unread_selector);
			} else {
				discover = getResources().getDrawable(R.drawable.btn_discover_selector);
			}
			
			Drawable more;
			if(unreadCount>0||unreadNotification>0){
				more = getResources().getDrawable(R.drawable.btn_more_unread_selector);
			}else {
				more = getResources().getDrawable(R.drawable.btn_more_selector);
			}

			more.setBounds(0, 0, more.getMinimumWidth(), more.getMinimumHeight());
			
			discover.setBounds(0, 0, discover.getMinimumWidth(), discover.getMinimumHeight());
			mMoreToolbarBtn.setCompoundDrawables(null, more, null, null);
			mDiscoverBtn.setCompoundDrawables(null, discover, null, null);
		}
	}
	
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Scans the installed packages for the Baidu, AMap and Google map apps and passes the three
	 * flags to the choice popup. A fourth map package is only logged. With no package list, the
	 * popup is not shown.
	 */
	private void getMapItem(){
		List<PackageInfo> apps = Utils.getAllApps(mContext);
		if (apps==null||apps.size()==0) {
			return;
		}
		boolean isGaodeExist = false,isGoogleExist=false,isBaiduExist=false;
		for (int i = 0; i < apps.size(); i++) {
			String packName = apps.get(i).packageName;
		
			if (packName.equals("com.baidu.BaiduMap")) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"手机装有百度地图！");
				isBaiduExist = true;
				} else if (packName.equals("com.autonavi.minimap")) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"手机装有高德地图！");
			
						isGaodeExist = true;
				} else if (packName.equals("com.tencent.map")) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"手机装有腾讯地图！");
				} else if (packName.equals("com.google.android.apps.maps")) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"手机装有谷歌地图！");
					isGoogleExist = true;
			}
		}
		mapChoicePopWindow.showPop( isGaodeExist,  isBaiduExist,  isGoogleExist);
	}
	
	/**
	 * Returns from the navigation screens to the position view, re-fetches the position and
	 * restarts the timer after cancelling the old one.
	 */
	@Override
	public void cancelNavi(){
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "退出导航------isNaviMode="+isNaviMode);
		
		isNaviMode = false;
		isOnMapView = true;
		currentViewIndex = 0;
		mNaviTopRl.setVisibility(View.GONE);
		mNaviBottomLl.setVisibility(View.GONE);
		mMarkerLl.setVisibility(View.VISIBLE);
		mMarkerInfoLl.setVisibility(View.VISIBLE);
		mMainBottomLl.setVisibility(View.VISIBLE);
		mMainTopRl.setVisibility(View.VISIBLE);
		
		fetchLastWaypoint();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		refreshLocal();
		
	}
	
	/**
	 * Does the same return as cancelNavi and also removes the marker click listener, so taps no
	 * longer trigger address lookups.
	 */
	@Override
	public void cancelWaypoint(){
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "退出轨迹------isWayPointMode="+isWayPointMode);
		
		isWayPointMode = false;
		isOnMapView = true;
		mAMap.setOnMarkerClickListener(null);
		currentViewIndex = 0;
		mWayPointBottomLl.setVisibility(View.GONE);
		mWayPointTopRl.setVisibility(View.GONE);
		
		mMainBottomLl.setVisibility(View.VISIBLE);
		mMainTopRl.setVisibility(View.VISIBLE);
		mMarkerLl.setVisibility(View.VISIBLE);
		mMarkerInfoLl.setVisibility(View.VISIBLE);
		
		fetchLastWaypoint();
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		refreshLocal();
		
	}
	
	/**
	 * Drops unsaved changes by clearing the fence to modify, then leaves fence mode. It needs an
	 * active user whose active buddy has a fence list.
	 */
	@Override
	public void cancelFence(){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "退出围栏------isFenceMode="+isFenceMode+",isEditFence= " + isEditFence);
		
		currentViewIndex = 0;
		QQConnect userConnect = QQConnectList.getInstance().activedUser;
        Buddy tmpActiveBuddy = userConnect.getActiveBuddy();
        tmpActiveBuddy.getFencesList().clearModifyFence();
        exitFenceMode(false);
	}

}
