/*
 * Shows the active tracked device on an AMap map, together with the features built around that
 * map. These are the last reported position with an avatar marker, accuracy circle and address
 * panel; a recorded track drawn as markers and a polyline; a geofence viewer and editor; device
 * commands with their status feedback; and drive or walk route planning. Most state is read from
 * and written back to the global QQConnectList active user and buddy, above all the buddy's
 * lastPosition and its will-modified fence. Network replies arrive on two Handlers and broadcasts
 * on a receiver registered in onCreate, while map, seek bar, range bar and radio callbacks all
 * come to this one object. The lifecycle order matters: onAttach stores the activity, onCreateView
 * binds the views, onActivityCreated creates the map, and onMapLoaded requests the first position.
 */
package com.tornenex.tracker.newfragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cache.DecomposeAddressCache;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.ChatsActivity;
import com.tornenex.tracker.DiscoverActivity;
import com.tornenex.tracker.LogoutPswActivity;
import com.tornenex.tracker.NavigationActivity;
import com.tornenex.tracker.TTSController;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.asynchttp.LogoutAynsc;
import com.tornenex.tracker.asynchttp.SendFenceAynsc;
import com.tornenex.tracker.asynchttp.SendWaypointsAynsc;
import com.tornenex.tracker.asynchttp.SendWaypointsTimelistAynsc;
import com.tornenex.tracker.datamanager.DataManageService;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.FocusMarker;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView;
import com.tornenex.tracker.handlewaypoints.CoordinationPoint;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.handlewaypoints.LocationWayPoints;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.FenceNameAdapter;
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.utils.WpTimeListSortCompare;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.MarkerAnimFrameLayout;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.view.rangebar.RangeBar;
import com.tornenex.tracker.widget.popupmenu.PopupMenuItem;
import com.tornenex.tracker.widget.popupmenu.PopupMenuView;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for the map, marker, camera, seek bar, range bar, fence-type radio
 * group, reverse-geocode, navigation and package-status callbacks, so each callback has to check
 * which view or mode it is in. onClick tells views apart by identity. The map-layer radio group
 * has its own anonymous listener, so onCheckedChanged here only sees the fence-type group. The
 * Runnable side is the ripple loop in run, which reads AnimationPoint, currentViewIndex and
 * CircleRadius as the UI-side methods set them.
 */
public class NewMapViewFragment extends Fragment implements TrackerActivity.MapViewDataHandle, View.OnClickListener, AMap.OnMarkerDragListener,
        AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
        AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, SeekBar.OnSeekBarChangeListener,
        RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener, GeocodeSearch.OnGeocodeSearchListener,
        AMapNaviListener, Runnable, IOPackageStatusManagerQueue.PackageStatusManagerCallBack {

    static final double DEG_TO_RAD = 0.017453292519943295;
    /**
     * Equatorial radius in meters that getDistance multiplies the central angle by; it is not the
     * same constant as the a used for the coordinate offset below.
     */
    static final int EARTH_RADIUS = 6378137;
    static final double a = 6378245.0; //地球长半轴
    static final double ee = 0.006693421622965943; //坐标纠正参数
    /**
     * Same value as Math.PI; the transform helpers use this copy.
     */
    static final double pi = 3.141592653589793;

    /**
     * Filled by initFenceTypes in onCreateView before initView hands it to FenceNameAdapter.
     * Gallery position p therefore shows fenceTypes[p], and the gallery listener stores p + 1 as
     * the fence's name index.
     */
    private List<FenceType> fenceTypes;
    private MapView mMapView; // 地图容器
    private AMap mAMap;
    private Button locateToolbarBtn, chatToolbarBtn, discoverToolbarBtn, dialToolbarBtn, mBtnListener, mBtnTelephone;
    /**
     * The host activity, stored in onAttach. onCreate registers the receiver on it, and most
     * string, layout, window and broadcast calls go through it rather than through the fragment.
     */
    private Activity mContext;
    private DataBaseAdapter dataBase;
    private RadioGroup mMapLayer;
    private RadioButton mRadioButton1, mRadioButton2, mRadioSafe, mRadioDanger;
    private ImageButton mRecorderButton;
    private CircleImageView mMoreButton;
    private LinearLayout mBottomLl, mMarkerInfomationLl, markerInfoLl, ll_setting, ll_user_bg, ll_user_top_bg,
            ll_logout, mNavigationLl, mFencePanelFrameLayout, mFenceTypeLl;
    private View mFencePanelFrameLayoutInner;
    private RelativeLayout mRlNavigation, mMapNavigationLinearLayout, mFenceNavigationLinearLayout, markerNoticeLayout,
            mNavigationRl, mFrameLayout;
    private Button mNavigationBtnBack, mNavigationBtnStart;
    private TextView tv_user, mQueryWaypointsTextView, mCancelButton,
            mSaveButton, mNameEditText, mTimeEditText, mRadiusTextView,
            fenceWeekDate1TextView, fenceWeekDate2TextView, fenceWeekTime1TextView, fenceWeekTime2TextView,
            mTVStayTime, mFenceCheckOutTv, mTvHide;
    private FrameLayout mFenceCoverView, mNavigationFlWalk, mNavigationFlCar;
    private MarkerAnimFrameLayout mMarkerAnimFrameLayout, mMarkerAnimFl;
    private DataManageService mDataManageService; //数据管理服务
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * When true, the camera callbacks write the screen-center position into the will-modified
     * fence and getInfoWindow builds the fence callout. The beyond-fence point, track, exit and
     * panel-setup paths set it back to false.
     */
    private boolean mInFenceMode;//是否是围栏模式
    private FenceEditCoverView mFenceRadiusCoverView;
    private ImageView mFenceAnnotationCoverView, mCbWalk, mCbCar, mIvSignal, mIvVolt, mIvLocationType, mIVAnimationLine, iv_dot1, iv_dot2, iv_dot3, iv_dot4;
    private SeekBar mRadiusSeekBar;
    private View mFenceSettingView, mFenceHideView;
    private RangeBar weekDateRangebar, weekTimeRangebar;
    private RadioGroup mFenceTypeSwitchRadioGroup;
    private TextView mTvAddress, mTvTime, mTvNear, mTvSignal, mTvVolt, mTVLocationType, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
    private Bitmap avatarBitmap;
    private AnimatorSet animatorSet;
    private int width, height;
    /**
     * isCheckOutFence marks a fence opened read-only through checkOutFence. saveDetch turns it
     * into an edit, and tapping the time field or cancel clears it.
     */
    private boolean inNeedDarw, isCheckOutFence = false;
    /**
     * The fence opened read-only, kept so the edit button and the time field can still reach it
     * after the broadcast that opened it.
     */
    private Fence mChackOutFence = null;
    /**
     * Position the ripple in run is centered on. It is non-null only after
     * addPositionAnnotation(LocationPoint), and clearMap sets it back to null, which stops new
     * ripple rings.
     */
    private LocationPoint AnimationPoint;
    private GeocodeSearch geocodeSearch = null;
    /**
     * Address text for the info panels: the loading placeholder until a cached or reverse-geocoded
     * address replaces it. The waypoint, fence and push callouts all read it.
     */
    private String mAddress = "";
    /**
     * Replaced by the shown point's located accuracy in addPositionAnnotation(LocationPoint). run
     * grows the ripple up to this radius and derives both its alpha step and its pacing value from
     * it.
     */
    private double CircleRadius = 75; //圆的半径
    /**
     * Starting ripple alpha on the 0–255 scale; run lowers it each step but never below 38.
     */
    private int CircleAlpha = 153; //圆的阴影
    private Circle circle;
    private static boolean drawFlag = true;
    /**
     * Ripple circles already handed to the map. drawCircle removes them from the map before adding
     * the next one, and empties the list once it holds more than 20 entries.
     */
    private List<Circle> circlelist = new ArrayList<>();
    /**
     * Queue of ripple CircleOptions: run appends one per step and drawCircle takes them from the
     * front.
     */
    private List<CircleOptions> list = new ArrayList<>();
    /**
     * 0 while a single position is shown, which is the only state in which run draws the ripple.
     * The fence, read-only fence and track views set it to 1.
     */
    private int currentViewIndex = 0;
    private Handler timerHandler = new Handler(); //延时任务
    /**
     * Created once in initHandler and passed to the logout, fence, waypoint and time-list
     * requests. Its what codes 1 to 6 select the reply handling in handleMessage.
     */
    private Handler handler;
    /**
     * Assigned only in getMyLocation. The car and walk buttons and onCalculateRouteSuccess use it
     * afterwards.
     */
    private AMapNavi mAMapNavi;
    private ScaleAnimation alphaAnimation = null;
    private Animation translateAnimation = null;
    private Marker currentMarker = null;
    /**
     * Each list holds at most one point, because getMyLocation clears it before adding.
     * calculateDriveRoute takes these lists; the walk route takes mNaviLatLngStart and
     * mNaviLatLngEnd instead.
     */
    private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
    private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
    private double mLatStart;
    private double mLngStart;
    private double mLatEnd;
    private double mLngEnd;
    private NaviLatLng mNaviLatLngStart;
    private NaviLatLng mNaviLatLngEnd;
    /**
     * Rebuilt on each getMyLocation call; onCalculateRouteSuccess puts the calculated path on it
     * and adds it to the map.
     */
    private RouteOverLay mRouteOverLay;//路线覆盖物
    /**
     * Set by the car and walk buttons. The location callback in getMyLocation reads it to decide
     * which route to calculate.
     */
    private boolean mIsDriveMode = true; //true为驾车模式，false为步行模式
    /**
     * Recomputed on run's first drawing step as 5000 / (CircleRadius / 0.25). With a 75 m radius
     * that is 5000 / 300 ≈ 16.7.
     */
    double timeIntervel = 20;//绘制阴影圆周期
    /**
     * Page dots in gallery order, filled in initView; changeDotSelect indexes into this list.
     */
    private List<ImageView> dotlist = new ArrayList<>();
    /**
     * Options of the last position marker built by addPositionAnnotation(LocationPoint).
     */
    private MarkerOptions moOptions;
    /**
     * Text colors for the map-layer buttons: the checked button gets white and the other gets
     * blue.
     */
    private int blueColor = Color.rgb(0, 202, 200);
    private int whiteColor = Color.rgb(255, 255, 255);
    /**
     * drawCircle holds the read lock of this static lock while it swaps ripple circles; it is
     * created non-fair.
     */
    public static final ReadWriteLock lock = new ReentrantReadWriteLock(false);
    private Thread mRadiusAnimationThread;
    /**
     * Set to true when a start location for route planning arrives, and back to false in
     * handleNavigation.
     */
    public static boolean isNavigation = false;

    /**
     * Receives replies to HttpsComposer.GetLastPosition calls, which pass this handler. Only what
     * 13 is handled, and the progress dialog is dismissed for every outcome before arg1 is
     * inspected.
     */
    Handler SerivceCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Buddy actBuddy = null;
            JSONObject json = null;
            int httpsType = msg.what;
            switch (httpsType) {
                case 13:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    if (msg.arg1 == 1) {
                        // Code 246 is the same code the other handler matches as text. Here it
                        // clears the map and replaces the position panel with the notice layout.
                        if (msg.arg2 == 246) {
                            clearMap();
                            markerInfoLl.setVisibility(View.GONE);
                            markerNoticeLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.arg1 == 2) {
                        //超时，不操作
                    } else if (msg.arg1 == 0 && (json = (JSONObject) msg.obj) != null &&
                            (actBuddy = QQConnectList.getInstance().GetActivedBuddy()) != null) {
                        // The reply JSON is rebuilt into a LocationPoint tagged with the active
                        // buddy's imei and stored as lastPosition. onResume and later broadcasts
                        // can then redraw it without sending a new request.
                        LocationPoint locationPoint = new LocationPoint(json.toString(), actBuddy.imei);
                        if (locationPoint != null) {
                            actBuddy.lastPosition = locationPoint;
                            // Draws the new position right away.
                            PresentLastPositionByHistory();
                        }
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Inflated in onCreateView and returned to the fragment manager.
     */
    private View mRootView = null;

    /**
     * WGS84到GCJ02坐标转换的辅助计算
     */
    private static double ABSDOUBLE(double v) {
        // Keeps the Math.sqrt argument non-negative in the transform helpers, where x = lng − 105
        // is negative west of 105° E.
        return v > 0 ? v : -v;
    }

    private static double RAD_TO_DEG(double v) {
        // 57.29577951308232 is 180/π.
        return v * 57.29577951308232;
    }

    private static double radians(double v) {
        return v * DEG_TO_RAD;
    }

    private static boolean outOfChina(double lat, double lng) {
        // Rough bounding box in degrees. Points outside it skip the offset in transform_coordinate
        // and are returned unchanged.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Raw latitude offset as a polynomial in x = lng − 105 and y = lat − 35; transform_coordinate
     * later scales it to degrees. At (105°, 35°), x and y are 0, every sine term vanishes, and
     * only the constant −100 remains.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(ABSDOUBLE(x));
        // Periodic sine terms, first in x and then in y, each scaled by 2/3; their sum with the
        // polynomial is the unscaled offset.
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(pi * y) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320.0 * Math.sin(pi * y / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude counterpart of transformLat with the same x and y. At (105°, 35°) every other term
     * is zero, so it returns 300.
     */
    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(ABSDOUBLE(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(pi * x) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * GCJ02坐标反算WGS84坐标（二分逼近）
     */
    private static void Gcj2WGSreverse(CoordinationPoint in, CoordinationPoint out) {
        // Inverts transform_coordinate by bisection. The search box starts ±0.01° around the
        // GCJ-02 input on each axis, and the search stops once the forward-converted midpoint lies
        // within 0.000001° of the input on both axes.
        double initDelta = 0.01;
        double threshold = 0.000001;
        double dLat = initDelta, dLon = initDelta;
        // mLat and mLon are the lower bounds of the box, pLat and pLon the upper bounds.
        double mLat = in.lat - dLat, mLon = in.lng - dLon;
        double pLat = in.lat + dLat, pLon = in.lng + dLon;
        int i = 0;
        CoordinationPoint tmp = new CoordinationPoint();
        do {
            out.lat = (mLat + pLat) / 2;
            out.lng = (mLon + pLon) / 2;
            // Forward-converts the current midpoint guess so it can be compared with the input.
            transform_coordinate(out, tmp);
            dLat = tmp.lat - in.lat;
            dLon = tmp.lng - in.lng;
            if ((Math.abs(dLat) < threshold) && (Math.abs(dLon) < threshold)) {
                return;
            }
            // A forward result above the input means the guess is too high, so the upper bound
            // drops to the midpoint; otherwise the lower bound rises. Each axis is narrowed on its
            // own. This depends on the offset changing little across the box.
            if (dLat > 0) {
                pLat = out.lat;
            } else {
                mLat = out.lat;
            }
            if (dLon > 0) {
                pLon = out.lng;
            } else {
                mLon = out.lng;
            }
        } while (++i <= 10000);
    }

    /**
     * WGS84坐标转GCJ02坐标
     */
    private static void transform_coordinate(CoordinationPoint in, CoordinationPoint out) {
        // Outside the box the point is copied unchanged, so Gcj2WGSreverse converges onto the
        // input itself there.
        if (outOfChina(in.lat, in.lng)) {
            out.lat = in.lat;
            out.lng = in.lng;
            return;
        }
        // Both offsets are computed relative to 105° E, 35° N.
        double dLat = transformLat(in.lng - 105.0, in.lat - 35.0);
        double dLon = transformLon(in.lng - 105.0, in.lat - 35.0);
        double radLat = in.lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        // magic = 1 − e²·sin²φ, with ee taking the role of e².
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // 6335552.717000426 equals a·(1 − ee). Divided by magic^1.5 it is the meridian radius of
        // curvature, which turns the raw latitude offset into degrees.
        dLat = (dLat * 180.0) / ((6335552.717000426 / (magic * sqrtMagic)) * pi);
        // a / √magic is the prime-vertical radius. Multiplied by cos φ it gives the radius of the
        // parallel, which turns the raw longitude offset into degrees.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        out.lat = in.lat + dLat;
        out.lng = in.lng + dLon;
    }

    /**
     * 计算两点间的球面距离，单位：米
     */
    private static float getDistance(CoordinationPoint Pa, CoordinationPoint Pb) {
        // Haversine distance between two WGS-84 points, computed in radians.
        double radLat1 = radians(Pa.lat);
        double radLat2 = radians(Pb.lat);
        double radLatDiff = radLat1 - radLat2;
        double radLngDiff = radians(Pa.lng) - radians(Pb.lng);
        double dst = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(radLatDiff / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(radLngDiff / 2), 2)));
        dst = dst * EARTH_RADIUS;
        // Math.round returns a long, and dividing it by 10000 uses integer arithmetic, so the
        // result is in whole meters. For example, 123.4567 m becomes 1234567 / 10000 = 123.
        return (float) (Math.round(dst * 10000) / 10000);
    }

    /**
     * Read by other classes and by sendFetchSuccCallback to tell whether a fence is being edited.
     */
    public boolean ismInFenceMode() {
        return mInFenceMode;
    }

    // onCreate()中注册的广播接收器
    private BroadcastReceiver MapVIewFragmentReceiver = new BroadcastReceiver() {
        // Dispatches the actions registered in onCreate. The first if-chain handles the two
        // fence-entry actions; a second, separate chain is then checked for every action.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Add mode. The will-modified fence is first moved onto the buddy's last position when
            // that position is valid. Fence mode starts even when the fence is null, in which case
            // enterFenceMode only switches the panels. The active user and buddy must exist here.
            if (action.equals("tracker.action.startaddfence")) {
                Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
                LocationPoint point = QQConnectList.getInstance().activedUser.getActiveBuddy().lastPosition;
                if(point != null && modifyFence != null){
                    LatLng curCenterPoint = new LatLng(point.GetMapLat(),point.GetMapLng());
                    if(Util.latLngIsValid(curCenterPoint)){
                        modifyFence.setCenterLatitude(point.GetMapLat());
                        modifyFence.setCenterLongitude(point.GetMapLng());
                    }
                }
                enterFenceMode(modifyFence);
            } else if (action.equals("tracker.action.starteditfence")) {
                Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
                if (modifyFence != null) {
                    enterFenceMode(modifyFence);
                }
            }
            if (action.equals("tracker.action.findfenceloaction")) {
                intent.getIntExtra("fenceIndex", 0);
                // The fence shown read-only is the active buddy's will-modified fence.
                Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
                if (modifyFence != null) {
                    checkOutFence(modifyFence);
                }
            } else if (action.equals("tracker.action.deletefence")) {
                // Redraws the last position only outside fence mode, so an open fence editor stays
                // on screen.
                if (!mInFenceMode) {
                    PresentLastPositionByHistory();
                }
            } else if (action.equals("getrecorderssucc") || action.equals("getvoicesucc")) {

            } else if (action.equals("tracker.action.changeavatar")) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "set avatar----action---");
                // Refreshes the nickname title and then the avatar for the active buddy; setAvatar
                // runs even when no nickname is found.
                QQConnect queryQQ = QQConnectList.getInstance().activedUser;
                if (queryQQ != null) {
                    Buddy queryBuddy = queryQQ.getActiveBuddy();
                    if (queryBuddy != null) {
                        String nickname = queryBuddy.getNickName();
                        if (nickname != null)
                            mQueryWaypointsTextView.setText(nickname);
                    }
                }
                setAvatar();
            } else if (action.equals("getdresssucc")) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "MapView获取位置成功");
            } else if (action.equals("getlocsuccaction")) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "手表定位完成,开始获取位置");
                // The device reported a location fix, so the latest position is requested from the
                // server.
                fetchLastWaypoint(false);
            } else if (action.equals("tracker.action.refreshavatar")) {
                setAvatar();
            } else if (action.equals("sospositionSuccessfulAction")) {
                // Redraws the cached lastPosition without sending a request.
                PresentLastPositionByHistory();
            }
        }
    };

    /**
     * 查看围栏（只读模式）
     */
    private void checkOutFence(Fence fence) {
        // Read-only fence view. The inputs are disabled, the save button is relabeled as edit and
        // shown only to admins, and the fence is kept in mChackOutFence so saveDetch can reopen it
        // for editing. Unlike enterFenceMode, the cover overlay is not made visible, so the fence
        // appears as a real marker and circle on the map.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "checkOutFence");
        clearMap();
        inNeedDarw = false;
        // Setting currentViewIndex to 1 stops the position ripple.
        currentViewIndex = 1;
        mMapNavigationLinearLayout.setVisibility(View.GONE);
        mFenceNavigationLinearLayout.setVisibility(View.VISIBLE);
        mFencePanelFrameLayout.setVisibility(View.VISIBLE);
        mNameEditText.setEnabled(false);
        mTimeEditText.setEnabled(false);
        mRadiusSeekBar.setEnabled(false);
        mFenceTypeSwitchRadioGroup.setEnabled(false);
        mRadioDanger.setClickable(false);
        mRadioSafe.setClickable(false);
        mMarkerInfomationLl.setVisibility(View.GONE);
        mBottomLl.setVisibility(View.GONE);
        mIVAnimationLine.setVisibility(View.GONE);
        if (isAdded()) {
            mFenceCheckOutTv.setText(mContext.getString(R.string.check_fence));
            mSaveButton.setText(mContext.getString(R.string.edit_string));
        }
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy activeBuddy = qqConnect.getActiveBuddy();
            if (activeBuddy != null) {
                if (activeBuddy.isAdmin()) {
                    mSaveButton.setVisibility(View.VISIBLE);
                } else {
                    mSaveButton.setVisibility(View.GONE);
                }
            }
        }
        mChackOutFence = fence;
        // Both mInFenceMode and isCheckOutFence are true in this view. saveDetch checks
        // isCheckOutFence first to choose between edit and submit.
        mInFenceMode = true;
        isCheckOutFence = true;
        // Only a fence with a period placeholder is filled in and drawn; otherwise the panel keeps
        // its previous values.
        if (fence != null && fence.getPeriodPlaceHolder() != null) {
            mNameEditText.setText(fence.getName());
            mTimeEditText.setText(fence.getPeriodPlaceHolder());
            // Converts the radius in meters to seek-bar progress; see toProgress for how the steps
            // round.
            mRadiusSeekBar.setProgress(toProgress(fence.getRadius()));
            mRadiusTextView.setText(String.valueOf(fence.getRadius()));
            // inOutMode 1 selects the danger button; any other value selects the safe one.
            mFenceTypeSwitchRadioGroup.check(fence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);
            LatLng position = new LatLng(fence.getCenterLatitude(), fence.getCenterLongitude());
            // drawFenceMaskerAndCircle draws the active buddy's will-modified fence at this
            // center; the broadcast path passes that same fence.
            drawFenceMaskerAndCircle(position);
        }
    }

    /**
     * Callbacks from TrackerActivity through MapViewDataHandle; each one hands its data to the
     * matching drawing routine in this fragment.
     */
    @Override
    public void handleDisconnectData(LatLng latLng) {
        getAddressByLatLng(latLng);
    }

    @Override
    public void handleWayPointTimeList(String timeListString) {
        // The raw time-list text is parsed as a JSON array and shown as a popup menu.
        operateWaypointTimeListSuccess(timeListString);
    }

    @Override
    public void handleWayPoints(ArrayList<MapPoint> wayPointsList) {
        addWayPointAnnotation(wayPointsList);
    }

    /**
     * Runs when navigation ends. It restores the map panels, destroys the navigator, clears the
     * route from the map, resets isNavigation and requests a fresh position when a buddy is
     * active.
     */
    @Override
    public void handleNavigation() {
        mNavigationRl.setVisibility(View.GONE);
        mNavigationLl.setVisibility(View.GONE);
        mMarkerInfomationLl.setVisibility(View.VISIBLE);
        mBottomLl.setVisibility(View.VISIBLE);
        mMapNavigationLinearLayout.setVisibility(View.VISIBLE);
        if (mAMapNavi != null) {
            mAMapNavi.destroy();
        }
        clearMap();
        isNavigation = false;
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy activeBuddy = qqConnect.getActiveBuddy();
            if (activeBuddy != null) {
                fetchLastWaypoint(false);
            }
        }
    }

    /**
     * mContext is available from this point on; onCreate relies on it to register the receiver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    /**
     * Registers the receiver on the host activity, not the fragment; onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onCreate-----------------");
        super.onCreate(savedInstanceState);
        // 监听围栏、头像、定位等广播
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("tracker.action.startaddfence");
        intentfilter.addAction("tracker.action.starteditfence");
        intentfilter.addAction("fenceSettingsSuccessAction");
        intentfilter.addAction("tracker.action.findfenceloaction");
        intentfilter.addAction("tracker.action.deletefence");
        intentfilter.addAction("tracker.action.refreshavatar");
        intentfilter.addAction("getlocsuccaction");
        intentfilter.addAction("getdresssucc");
        intentfilter.addAction("getrecorderssucc");
        intentfilter.addAction("getvoicesucc");
        intentfilter.addAction("tracker.action.changeavatar");
        intentfilter.addAction("sospositionSuccessfulAction");
        mContext.registerReceiver(MapVIewFragmentReceiver, intentfilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onCreateView-----------------");
        if (inflater != null || container != null) {
            // Inflated without a parent; the fragment manager attaches the returned view.
            mRootView = inflater.inflate(R.layout.new_view_map, null);
        }
        // The address panel starts with the loading placeholder.
        mAddress = TorneNexTool.getStringFromR(mContext,R.string.loading_address);
        drawFlag = true;
        // Per-view state is reset each time the view is created, which clears the ripple point and
        // the last sent fence.
        AnimationPoint = null;
        inNeedDarw = true;
        sendFence = null;
        dataBase = DataBaseAdapter.GetDBAdapter(mContext);
        animatorSet = new AnimatorSet();
        // initFenceTypes has to run before initView, which builds the gallery adapter from
        // fenceTypes.
        initHandler();
        initFenceTypes();
        initView(savedInstanceState, mRootView);
        return mRootView;
    }

    /*初始化围栏类型列表*/
    private void initFenceTypes() {
        // Four entries in gallery order. Their third values run from 1 to 4, the same as the
        // position + 1 that the gallery listener stores.
        fenceTypes = new ArrayList<FenceType>();
        fenceTypes.add(new FenceType(R.drawable.home, R.string.fence_name_home_string, 1));
        fenceTypes.add(new FenceType(R.drawable.school, R.string.fence_name_school_string, 2));
        fenceTypes.add(new FenceType(R.drawable.park, R.string.fence_name_park_string, 3));
        fenceTypes.add(new FenceType(R.drawable.other, R.string.fence_name_other_string, 4));
    }

    private void initHandler() {
        // The handler is created only once and kept when the view is recreated, so requests still
        // in flight keep reporting to the same object.
        if (handler == null) {
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    String str;
                    switch (msg.what) {
                        // what 1 carries an error string. Only code 246, in raw or localized form,
                        // hides the info panel and shows the notice layout, and only while the
                        // fragment is attached.
                        case 1:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            str = (String) msg.obj;
                            if (isAdded() && (str.equals("ErrorCode: 246") || str.equals(mContext.getString(R.string.error246)))) {
                                markerInfoLl.setVisibility(View.GONE);
                                markerNoticeLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 2:
                            //获取最后位置完成
                            getLastWayPostitionSuccCallback();
                            break;
                        // what 3 and what 4 pass the reply text on to TrackerActivity.
                        case 3:
                            str = (String) msg.obj;
                            getWayPointListSuccCallback(str);
                            break;
                        case 4:
                            str = (String) msg.obj;
                            SendWaypointsSuccCallback(str);
                            break;
                        // what 5 carries the index of the fence that was sent; obj must be an
                        // Integer for the unboxing to succeed.
                        case 5:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            int modifyIndex = (Integer) msg.obj;
                            sendFetchSuccCallback(modifyIndex);
                            break;
                        // what 6 completes a logout.
                        case 6:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            LogoutSucc();
                            break;
                        default:
                            break;

                    }
                    super.handleMessage(msg);
                }
            };

        }

    }

    private void LogoutSucc() {
        // Marks each valid buddy offline. If the user then has no online buddy, the active user is
        // cleared and logoutAction is broadcast.
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            ArrayList<Buddy> buddys_list = qqConnect.getAllValidBuddies();
            if (buddys_list != null && buddys_list.size() > 0) {
                int buddyCount = buddys_list.size();
                for (int i = 0; i < buddyCount; i++) {
                    Buddy buddy = buddys_list.get(i);
                    buddy.setOnlineState(false);
                }
            }
            if (!qqConnect.hasOnlineBuddy()) {
                QQConnectList.getInstance().ClearActivedUser();
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                mContext.sendBroadcast(new Intent("logoutAction"));
            }
        }
    }

    private void sendFetchSuccCallback(int modifyIndex) {
        // Acts only in fence mode. The sent fence is saved into the buddy's list when the
        // will-modified fence has the reply's index, and fence mode is left whether or not the
        // index matched.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "sendFetchSuccCallback");
        if (ismInFenceMode()) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "ismInFenceMode");
            QQConnect curQQ = QQConnectList.getInstance().activedUser;
            if (curQQ != null) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "sendFetchSuccCallback");
                Buddy curBuddy = curQQ.getActiveBuddy();
                if (curBuddy != null) {
                    Fence modifyFence = curBuddy.getFencesList().getWillModifiedFence();
                    if (modifyFence != null) {

                        if (modifyFence.getIndex() == modifyIndex) {
                            curBuddy.getFencesList().saveModifyFence(sendFence);
                        }
                    }
                }
            }
            exitFenceMode();
        }
    }

    /**
     * Dismisses the dialog and forwards the reply to TrackerActivity when that is the host; with
     * any other host only the dialog closes.
     */
    private void SendWaypointsSuccCallback(String str) {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        if (mContext instanceof TrackerActivity) {
            ((TrackerActivity) mContext).SendWayPointSucc(str);
        }
    }

    /**
     * Dismisses the progress dialog and closes the host's left menu when the host is a
     * TrackerActivity.
     */
    private void CloseLeftMenuCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        if (mContext instanceof TrackerActivity) {
            ((TrackerActivity) mContext).CloseLeftMenu();
        }
    }

    /**
     * Dismisses the dialog and passes the waypoint-list reply to TrackerActivity when that is the
     * host.
     */
    private void getWayPointListSuccCallback(String str) {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        if (mContext instanceof TrackerActivity) {
            ((TrackerActivity) mContext).getWaypointListSucc(str);
        }
    }

    /**
     * Clears the map only when the active buddy has no location point; a missing user or buddy
     * only produces a log line.
     */
    public void getLastWayPostitionSuccCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "----getLastWayPostitionSuccCallback----");
        QQConnect curQQ = QQConnectList.getInstance().activedUser;
        if (curQQ != null && curQQ.hasValidBuddy()) {
            Buddy curBuddy = curQQ.getActiveBuddy();
            if (curBuddy != null && curBuddy.isValid()) {
                LocationPoint curPoint = curBuddy.getLocationPoint();
                if (curPoint == null) {
                    clearMap();
                }
            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
            }
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
        }
    }

    public void clearMap() {
        // Clearing the map also sets AnimationPoint to null, which stops run from adding ripple
        // rings.
        if (mAMap != null) {
            mAMap.clear();
            AnimationPoint = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The map is taken from the MapView only after onCreateView has bound the views. Click
        // listeners are attached last because they reference fence-panel views from
        // initFencePanel.
        super.onActivityCreated(savedInstanceState);
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onActivityCreated--------------------");
        initMap();
        initClickListener();
    }

    /**
     * Captures the screen size for InitAnimatorSet, binds views and listeners, forwards the saved
     * state to MapView.onCreate and builds the fence panel last.
     */
    private void initView(Bundle savedInstanceState, View view) {
        WindowManager wm = mContext.getWindowManager();
        height = wm.getDefaultDisplay().getHeight();
        width = wm.getDefaultDisplay().getWidth();
        tv_mon = (TextView) view.findViewById(R.id.tv_mon);
        tv_tue = (TextView) view.findViewById(R.id.tv_tue);
        tv_wed = (TextView) view.findViewById(R.id.tv_wed);
        tv_thu = (TextView) view.findViewById(R.id.tv_thu);
        tv_fri = (TextView) view.findViewById(R.id.tv_fri);
        tv_sat = (TextView) view.findViewById(R.id.tv_sat);
        tv_sun = (TextView) view.findViewById(R.id.tv_sun);
        tv_mon.setOnClickListener(this);
        tv_tue.setOnClickListener(this);
        tv_wed.setOnClickListener(this);
        tv_thu.setOnClickListener(this);
        tv_fri.setOnClickListener(this);
        tv_sat.setOnClickListener(this);
        tv_sun.setOnClickListener(this);
        mFenceTypeLl = (LinearLayout) view.findViewById(R.id.ll_fence_type);
        mFenceNameEcoGallery = (EcoGallery) view.findViewById(R.id.fence_type_gallery);
        mFenceNameAdapter = new FenceNameAdapter(mContext, fenceTypes);
        mFenceNameEcoGallery.setAdapter(mFenceNameAdapter);
        mTvHide = (TextView) view.findViewById(R.id.tv_hide);
        mBottomLl = (LinearLayout) view.findViewById(R.id.bottom_ll);
        markerNoticeLayout = (RelativeLayout) view.findViewById(R.id.marker_notice_rl);
        mMarkerInfomationLl = (LinearLayout) view.findViewById(R.id.marker_infomation_ll);
        mFrameLayout = (RelativeLayout) view.findViewById(R.id.map_framelayout);
        mDataManageService = DataManageService.getInstance();
        markerInfoLl = (LinearLayout) view.findViewById(R.id.marker_info_ll);
        mMapNavigationLinearLayout = (RelativeLayout) view.findViewById(R.id.map_title_view);
        mQueryWaypointsTextView = (TextView) view.findViewById(R.id.query_waypoints_textview);
        mRadioSafe = (RadioButton) view.findViewById(R.id.fence_safe);
        mRadioDanger = (RadioButton) view.findViewById(R.id.fence_danger);
        mMoreButton = (CircleImageView) view.findViewById(R.id.more_button);
        mRecorderButton = (ImageButton) view.findViewById(R.id.map_btn_record);
        mMapView = (MapView) view.findViewById(R.id.map);
        mNavigationRl = (RelativeLayout) view.findViewById(R.id.navigation_title_view);
        mNavigationBtnBack = (Button) view.findViewById(R.id.navigation_back_button);
        mNavigationBtnStart = (Button) view.findViewById(R.id.navigation_btn_start);
        mNavigationLl = (LinearLayout) view.findViewById(R.id.navigation_select);
        ll_user_top_bg = (LinearLayout) view.findViewById(R.id.ll_user_top_bg);
        ll_setting = (LinearLayout) view.findViewById(R.id.ll_setting);
        ll_user_bg = (LinearLayout) view.findViewById(R.id.ll_user_bg);
        ll_logout = (LinearLayout) view.findViewById(R.id.ll_logout);
        mNavigationFlCar = (FrameLayout) view.findViewById(R.id.navigation_fl_car);
        mNavigationFlWalk = (FrameLayout) view.findViewById(R.id.navigation_fl_people);
        mCbCar = (ImageView) view.findViewById(R.id.navigation_car);
        mCbWalk = (ImageView) view.findViewById(R.id.navigation_people);
        mMapLayer = (RadioGroup) view.findViewById(R.id.map_btn_group);
        mRadioButton1 = (RadioButton) view.findViewById(R.id.map_rb_left);
        mRadioButton2 = (RadioButton) view.findViewById(R.id.map_rb_right);
        tv_user = (TextView) view.findViewById(R.id.tv_user);
        locateToolbarBtn = (Button) view.findViewById(R.id.map_locate_btn);
        chatToolbarBtn = (Button) view.findViewById(R.id.map_chat_btn);
        discoverToolbarBtn = (Button) view.findViewById(R.id.map_discover_btn);
        dialToolbarBtn = (Button) view.findViewById(R.id.map_dial_btn);
        // Tag 15 matches the command byte the listen action sends, with this button as its status
        // view.
        dialToolbarBtn.setTag(String.valueOf(15));
        mIVAnimationLine = (ImageView) view.findViewById(R.id.animation_iv);
        mBtnListener = (Button) view.findViewById(R.id.listen_btn);
        mBtnTelephone = (Button) view.findViewById(R.id.telephone_btn);
        iv_dot1 = (ImageView) view.findViewById(R.id.iv_dot1);
        iv_dot2 = (ImageView) view.findViewById(R.id.iv_dot2);
        iv_dot3 = (ImageView) view.findViewById(R.id.iv_dot3);
        iv_dot4 = (ImageView) view.findViewById(R.id.iv_dot4);
        mTvAddress = (TextView) view.findViewById(R.id.new_map_tv_address);
        mTvTime = (TextView) view.findViewById(R.id.new_map_tv_time);
        mTVStayTime = (TextView) view.findViewById(R.id.new_map_tv_staytime);
        mTvNear = (TextView) view.findViewById(R.id.new_map_tv_near);
        mIvSignal = (ImageView) view.findViewById(R.id.signal_iv);
        mIvVolt = (ImageView) view.findViewById(R.id.battery_iv);
        mIvLocationType = (ImageView) view.findViewById(R.id.position_iv);
        mTvSignal = (TextView) view.findViewById(R.id.signal_tv);
        mTvVolt = (TextView) view.findViewById(R.id.battery_tv);
        mTVLocationType = (TextView) view.findViewById(R.id.position_tv);
        mRlNavigation = (RelativeLayout) view.findViewById(R.id.map_rl_navigation);
        // Dot order matches gallery positions 0 to 3.
        dotlist.add(iv_dot1);
        dotlist.add(iv_dot2);
        dotlist.add(iv_dot3);
        dotlist.add(iv_dot4);
        // The initial icons match the default mIsDriveMode = true.
        mCbCar.setBackgroundResource(R.drawable.car_select);
        mCbWalk.setBackgroundResource(R.drawable.walk);
        mNavigationFlCar.setOnClickListener(this);
        mNavigationFlWalk.setOnClickListener(this);
        mNavigationBtnBack.setOnClickListener(this);
        mNavigationBtnStart.setOnClickListener(this);
        ll_logout.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
        locateToolbarBtn.setOnClickListener(this);
        chatToolbarBtn.setOnClickListener(this);
        discoverToolbarBtn.setOnClickListener(this);
        dialToolbarBtn.setOnClickListener(this);
        mBtnListener.setOnClickListener(this);
        mBtnTelephone.setOnClickListener(this);
        mTvHide.setOnClickListener(this);

        tv_user.setText(TorneNexTool.getUserId());
        // 地图部分
        mMapLayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Layer changes are ignored while the bottom user panel is shown. Left selects
                // layer 1 (normal map) and right selects layer 2 (satellite); the checked button's
                // text turns white and the other's blue.
                if (!ll_user_bg.isShown()) {
                    int layerIndex = 1;
                    switch (checkedId) {
                        case R.id.map_rb_left:
                            layerIndex = 1;
                            mRadioButton1.setChecked(true);
                            mRadioButton1.setTextColor(whiteColor);
                            mRadioButton2.setTextColor(blueColor);
                            break;
                        case R.id.map_rb_right:
                            layerIndex = 2;
                            mRadioButton2.setChecked(true);
                            mRadioButton1.setTextColor(blueColor);
                            mRadioButton2.setTextColor(whiteColor);
                            break;
                        default:
                            break;
                    }
                    setLayer(layerIndex);
                }
            }
        });
        mFenceNameEcoGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                // Reads through the active user and buddy without null checks, so both must exist
                // while the gallery is in use; the fence's name index is stored as position + 1.
                Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
                if (modifyFence != null) {
                    modifyFence.setNameIndex(position + 1);
                }
                FenceType mFenceType = (FenceType) mFenceNameAdapter.getItem(position);
                // The name text comes from the FenceType's string resource.
                mNameEditText.setText(mFenceType.getNameid());
                // Only positions 0 to 3 mark the adapter's selection, and the adapter is refreshed
                // on each of the four passes.
                for (int i = 0; i < 4; i++) {
                    if (position == i) {
                        mFenceNameAdapter.setIsSeleted(position);
                    }
                    mFenceNameAdapter.notifyDataSetChanged();
                }
                // Keeps the page dots in step with the gallery.
                changeDotSelect(position);
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

            }
        });
        // MapView needs its own onCreate call before initMap uses getMap.
        mMapView.onCreate(savedInstanceState);
        setAvatar();
        // Fence views are bound last, after the map view.
        initFencePanel(view);
    }

    private void changeDotSelect(int count) {
        // Highlights the dot at count and grays all the others. A count outside 0–3 grays every
        // dot, and an empty list does nothing.
        if (dotlist == null || dotlist.size() < 1) {
            return;
        }
        for (int i = 0; i < dotlist.size(); i++) {
            if (i == count) {
                dotlist.get(i).setImageResource(R.drawable.dot_blue);
            } else {
                dotlist.get(i).setImageResource(R.drawable.dot_gray);
            }
        }
    }

    private void initClickListener() {
        // Called from onActivityCreated after initView, because several of these views are bound
        // in initFencePanel.
        mQueryWaypointsTextView.setOnClickListener(this);
        mMoreButton.setOnClickListener(this);
        mRecorderButton.setOnClickListener(this);
        ll_user_bg.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mNameEditText.setOnClickListener(this);
        mTimeEditText.setOnClickListener(this);
        mRadiusSeekBar.setOnSeekBarChangeListener(this);
        mFenceHideView.setOnClickListener(this);//隐藏围栏视图
        weekDateRangebar.setOnRangeBarChangeListener(this);
        weekTimeRangebar.setOnRangeBarChangeListener(this);
        mFenceTypeSwitchRadioGroup.setOnCheckedChangeListener(this);
    }

    public void setAvatar() {
        // Runs only while attached, since it uses getResources. A non-empty avatar string is
        // decoded; otherwise the default drawable is used. Either way the image is cut to a circle
        // and kept in avatarBitmap, which the position markers reuse.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "set avatar-------");
        if (isAdded()) {
            QQConnect activeQQ = QQConnectList.getInstance().activedUser;
            if (activeQQ != null) {
                Buddy activeUser = activeQQ.getActiveBuddy();
                if (activeUser != null) {
                    if (activeUser.getAvatar() != null && activeUser.getAvatar().length() > 0)
                        avatarBitmap = DrawCircular.drawInerCircular(Util.stringtoBitmap(activeUser.getAvatar()), 0);
                    else
                        avatarBitmap = DrawCircular.drawInerCircular((BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default)), 0);
                    // The previous bitmap is released before the new one is set.
                    mMoreButton.recycleBitmap();
                    mMoreButton.setImageBitmap(avatarBitmap);
                    mMoreButton.setBorderWidth(3);
                    mMoreButton.setBorderColor(Color.rgb(0, 154, 152));
                    mMoreButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
        }
    }

    private void initMap() {
        // Only the first call builds the map; later calls keep the existing instance and its
        // listeners.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            setUpMap();
        }
    }

    /**
     * 添加地图监听事件，如地图加载完成
     */
    private void setUpMap() {
        // Zoom buttons, rotation and tilt are turned off, and all the map listeners point at this
        // fragment.
        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);//设置不需要地图旋转功能
        uiSettings.setTiltGesturesEnabled(false);//设置不需要地图倾斜功能
        mAMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
        mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        mAMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
        mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
        mAMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
        mAMap.setOnMapLongClickListener(this); // 设置长按map事件监听器
        mAMap.setOnMapClickListener(this); // 设置map点击事件监听器
        mAMap.setOnCameraChangeListener(this); // 设置地图可视区域改变事件的监听器
    }

    /**
     * Gallery of fence names and its adapter, bound in initView.
     */
    private EcoGallery mFenceNameEcoGallery;
    private FenceNameAdapter mFenceNameAdapter;

    /**
     * 初始化设置围栏视图
     */
    public void initFencePanel(View view) {
        // The panel starts outside fence mode. The radius seek bar starts at toProgress(100),
        // which is 0.
        mInFenceMode = false;
        mFenceCoverView = (FrameLayout) view.findViewById(R.id.fence_coverview);
        mFenceAnnotationCoverView = (ImageView) view.findViewById(R.id.fence_coverview_center_point);
        mFenceRadiusCoverView = (FenceEditCoverView) view.findViewById(R.id.fence_coverview_reaius_overlay);
        mFenceNavigationLinearLayout = (RelativeLayout) view.findViewById(R.id.fence_title_view);
        mFencePanelFrameLayout = (LinearLayout) view.findViewById(R.id.fence_panel_view);
        mFenceCheckOutTv = (TextView) view.findViewById(R.id.fence_checkout);
        mCancelButton = (TextView) view.findViewById(R.id.cancel_button);
        mSaveButton = (TextView) view.findViewById(R.id.save_button);
        mNameEditText = (TextView) view.findViewById(R.id.name_edittext);
        mTimeEditText = (TextView) view.findViewById(R.id.time_edittext);
        mRadiusSeekBar = (SeekBar) view.findViewById(R.id.radius_seekbar);
        mRadiusSeekBar.setProgress(toProgress(100));
        mRadiusTextView = (TextView) view.findViewById(R.id.radius_textview);
        mFenceSettingView = view.findViewById(R.id.fence_setting);
        mFenceHideView = view.findViewById(R.id.fence_hide_tv);
        fenceWeekDate1TextView = (TextView) view.findViewById(R.id.fence_week_date_1);
        fenceWeekDate2TextView = (TextView) view.findViewById(R.id.fence_week_date_2);
        fenceWeekTime1TextView = (TextView) view.findViewById(R.id.fence_time_date_1);
        fenceWeekTime2TextView = (TextView) view.findViewById(R.id.fence_time_date_2);
        weekDateRangebar = (RangeBar) view.findViewById(R.id.rangebar1_week);
        // Both range bars share the same tick height, line color and thumb images.
        weekDateRangebar.setTickHeight(5.0f);
        weekTimeRangebar = (RangeBar) view.findViewById(R.id.rangebar2_time);
        weekTimeRangebar.setTickHeight(5.0f);
        weekDateRangebar.setMconnectingLineColor(Color.rgb(0, 203, 199));
        weekTimeRangebar.setMconnectingLineColor(Color.rgb(0, 203, 199));
        weekDateRangebar.setThumbImageNormal(R.drawable.seekbar_circle);
        weekDateRangebar.setThumbImagePressed(R.drawable.seekbar_circle);
        weekTimeRangebar.setThumbImageNormal(R.drawable.seekbar_circle);
        weekTimeRangebar.setThumbImagePressed(R.drawable.seekbar_circle);
        mFencePanelFrameLayoutInner = view.findViewById(R.id.fence_panel_view_inner);
        mFenceTypeSwitchRadioGroup = (RadioGroup) view.findViewById(R.id.fence_typeSwitch);
    }

    /**
     * Returns false when there is no active user or buddy.
     */
    private boolean isAdmin() {
        boolean isMaster = false;
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy activeBuddy = qqConnect.getActiveBuddy();
            if (activeBuddy != null && activeBuddy.isAdmin()) {
                isMaster = true;
            }
        }
        return isMaster;
    }

    private void showToast() {
        Toast.makeText(mContext, R.string.not_admin,
                Toast.LENGTH_SHORT).show();
    }

    //onclick事件总控
    @Override
    public void onClick(View v) {
        // Dispatches by view identity; taps on the nickname title fall into the first, empty
        // branch.
        if (v == mQueryWaypointsTextView) {
        } else if (v == tv_mon || v == tv_tue || v == tv_wed || v == tv_thu || v == tv_fri ||
                v == tv_sat || v == tv_sun) {
            // Weekday toggles update the fence's week mask, with Sunday as bit 0 through Saturday
            // as bit 6, so Monday and Wednesday give 2 + 8 = 10. If a tap would leave no day
            // selected, the tapped day is selected again so that at least one day stays set.
            Buddy curBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (curBuddy != null) {
                Fence modifyFence = curBuddy.getFencesList().getWillModifiedFence();
                if (modifyFence != null) {
                    v.setSelected(!v.isSelected());
                    if (tv_mon.isSelected() || tv_tue.isSelected() ||
                            tv_wed.isSelected() || tv_thu.isSelected() ||
                            tv_fri.isSelected() || tv_sat.isSelected() ||
                            tv_sun.isSelected()) {
                        int binnarySum = 0;
                        // The array index is the bit position, starting with Sunday.
                        TextView[] weeksArray = new TextView[] {tv_sun, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat};
                        for (int i = 0; i < weeksArray.length; i++) {
                            TextView weekTv = weeksArray[i];
                            binnarySum |= ((weekTv.isSelected()) ? 1 << i : 0);
                        }
                        // The period placeholder is read back after the mask changes so the time
                        // field shows the new period.
                        modifyFence.setWeekHexValue(binnarySum);
                        if (modifyFence.getPeriodPlaceHolder() != null) {
                            mTimeEditText.setText(modifyFence.getPeriodPlaceHolder());
                        }
                    } else {
                        v.setSelected(true);
                    }
                }
            }
        } else if (v == mCancelButton) {
            // Cancel drops the will-modified fence before leaving fence mode.
            isCheckOutFence = false;
            QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().clearModifyFence();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mCancelButton is clicked");
            exitFenceMode();
        } else if (v == mSaveButton) {
            saveDetch();
        } else if (v == mTvHide) {
            // Hides the fence-name gallery.
            mFenceTypeLl.setVisibility(View.GONE);
        } else if (v == mNameEditText) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mNameEditText is touched");
            // The name field opens the gallery and hides the time settings; the time field does
            // the reverse.
            mFenceTypeLl.setVisibility(View.VISIBLE);
            mFenceSettingView.setVisibility(View.GONE);
        } else if (v == mTimeEditText) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mTimeEditText is touched");
            mFenceSettingView.setVisibility(View.VISIBLE);
            mFenceTypeLl.setVisibility(View.GONE);
            QQConnect activeQQ = QQConnectList.getInstance().activedUser;
            if (activeQQ != null) {
                Buddy curBuddy = activeQQ.getActiveBuddy();
                if (curBuddy != null) {
                    Fence modifyFence;
                    // A read-only fence is used once and the flag is then cleared, so later taps
                    // read the will-modified fence.
                    if (isCheckOutFence) {
                        isCheckOutFence = false;
                        modifyFence = mChackOutFence;
                    } else {
                        modifyFence = curBuddy.getFencesList().getWillModifiedFence();
                    }
                    if (modifyFence != null) {
                        // Decodes the mask into the day buttons; for example, 65 = 1 + 64 selects
                        // Sunday and Saturday.
                        int binnarySum = modifyFence.getWeekHexValue();
                        TextView[] weeksArray = new TextView[] {tv_sun, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat};
                        for (int i = 0; i < weeksArray.length; i++) {
                            TextView weekTv = weeksArray[i];
                            weekTv.setSelected((binnarySum >> i & 1) > 0);
                        }
                        // The time range bar and its two labels are loaded from the fence's from
                        // and to indices into its times array.
                        weekTimeRangebar.setThumbIndices(modifyFence.getTimeFromIndex(), modifyFence.getTimeToIndex());
                        fenceWeekTime1TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeFromIndex()]);
                        fenceWeekTime2TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeToIndex()]);
                    } else {
                        // With no fence to edit, fence mode is left.
                        exitFenceMode();
                    }
                }
            }

        } else if (v == mFenceHideView) {
            if (mFenceSettingView.getVisibility() == View.VISIBLE) {
                mFenceSettingView.setVisibility(View.GONE);
            } else {
                mFenceSettingView.setVisibility(View.VISIBLE);
            }
        } else if (v == mMoreButton) {
            // Opening the left menu also asks for an avatar refresh, and the bottom user panel is
            // hidden with its animation.
            mContext.sendBroadcast(new Intent().setAction("tracker.action.openleftmenu"));
            mContext.sendBroadcast(new Intent().setAction("tracker.action.refreshavatar"));
            inNeedDarw = false;
            if (ll_user_bg.isShown()) {
                //对底部展示出的按钮项添加了隐藏动画
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
                ll_user_top_bg.startAnimation(topoutAnimation);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
                ll_user_top_bg.setVisibility(View.GONE);
            }
            mBtnListener.setVisibility(View.GONE);
            mBtnTelephone.setVisibility(View.GONE);
        } else if (v == mRecorderButton) {
            // Toggles the bottom user panel with slide and fade animations; the listen and call
            // buttons are hidden either way.
            if (ll_user_bg.isShown()) {
                //对底部展示出的按钮项添加了隐藏动画
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
                ll_user_top_bg.startAnimation(topoutAnimation);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
                ll_user_top_bg.setVisibility(View.GONE);
            } else {
                //对底部展示出的按钮项添加了显示动画
                Animation alphainAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
                Animation topinAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_in);
                ll_user_top_bg.startAnimation(topinAnimation);
                ll_user_bg.startAnimation(alphainAnimation);
                ll_user_bg.setVisibility(View.VISIBLE);
                ll_user_top_bg.setVisibility(View.VISIBLE);
            }
            mBtnListener.setVisibility(View.GONE);
            mBtnTelephone.setVisibility(View.GONE);
        } else if (v == ll_user_bg) {
            Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
            Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
            ll_user_top_bg.startAnimation(topoutAnimation);
            ll_user_bg.startAnimation(alphaoutAnimation);
            ll_user_bg.setVisibility(View.GONE);
            ll_user_top_bg.setVisibility(View.GONE);
            mBtnListener.setVisibility(View.GONE);
            mBtnTelephone.setVisibility(View.GONE);
        } else if (v == mNavigationBtnBack) {
            // Back from the route preview restores the panels and redraws the cached last
            // position.
            mNavigationRl.setVisibility(View.GONE);
            mNavigationLl.setVisibility(View.GONE);
            mMarkerInfomationLl.setVisibility(View.VISIBLE);
            mBottomLl.setVisibility(View.VISIBLE);
            mMapNavigationLinearLayout.setVisibility(View.VISIBLE);
            inNeedDarw = false;
            PresentLastPositionByHistory();
        } else if (v == mNavigationBtnStart) {
            // Starting navigation hides the preview, clears the map and opens NavigationActivity.
            mNavigationRl.setVisibility(View.GONE);
            mNavigationLl.setVisibility(View.GONE);
            mMarkerInfomationLl.setVisibility(View.GONE);
            mBottomLl.setVisibility(View.GONE);
            mNavigationBtnStart.setVisibility(View.GONE);
            mMapNavigationLinearLayout.setVisibility(View.VISIBLE);
            mAMap.clear();
            mContext.startActivity(new Intent().setClass(mContext, NavigationActivity.class));
            inNeedDarw = false;
        } else if (v == mCbCar || v == mNavigationFlCar) { // 驾车模式
            // mAMapNavi is assigned only in getMyLocation, so the car and walk buttons expect a
            // route request to have happened first.
            mCbCar.setBackgroundResource(R.drawable.car_select);
            mCbWalk.setBackgroundResource(R.drawable.walk);
            mIsDriveMode = true;
            // Reuses the points collected by getMyLocation for the current route.
            calculateDriveRoute(mStartPoints, mEndPoints);
        } else if (v == mCbWalk || v == mNavigationFlWalk) {
            mCbCar.setBackgroundResource(R.drawable.car);
            mCbWalk.setBackgroundResource(R.drawable.walk_select);
            mIsDriveMode = false;
            calculateFootRoute(mNaviLatLngStart, mNaviLatLngEnd);
        } else if (v == ll_logout) {
            showDialog();
        } else if (v == ll_setting) {
            Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
            Animation topoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out);
            ll_user_top_bg.startAnimation(topoutAnimation);
            ll_user_bg.startAnimation(alphaoutAnimation);
            ll_user_bg.setVisibility(View.GONE);
            ll_user_top_bg.setVisibility(View.GONE);
            mContext.startActivity(new Intent(mContext, LogoutPswActivity.class));
        } else if (v == locateToolbarBtn) {
            // Sends a locate command (byte 0) to the active buddy through IOLoader. The titles are
            // the button's progress labels: three "getting location" states followed by a "done"
            // state. This fragment receives the status callbacks.
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null && isAdded()) {
                String titles[] = {mContext.getString(R.string.getting_location), mContext.getString(R.string.getting_location),
                        mContext.getString(R.string.getting_location), mContext.getString(R.string.finish_get_location)};
                IOLoader.getInstance(mContext).SendGetLocationPackage(buddy.imei, (byte) 0, locateToolbarBtn, titles, this);
            }
        } else if (v == chatToolbarBtn) {
            // Chat and discover first hide the bottom panel, then open their activities.
            if (ll_user_bg.isShown()) {
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
                mBtnListener.setVisibility(View.GONE);
                mBtnTelephone.setVisibility(View.GONE);
            }
            Intent intent = new Intent(mContext, ChatsActivity.class);
            mContext.startActivity(intent);
        } else if (v == discoverToolbarBtn) {
            if (ll_user_bg.isShown()) {
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
                mBtnListener.setVisibility(View.GONE);
                mBtnTelephone.setVisibility(View.GONE);
            }
            mContext.startActivity(new Intent(mContext, DiscoverActivity.class));
        } else if (v == dialToolbarBtn) {
            // A tap first hides an open panel. Otherwise admins get the listen and call buttons
            // flown in by InitAnimatorSet, while other users go straight to the call dialog.
            if (ll_user_bg.isShown()) {
                //对底部展示出的按钮项添加了隐藏动画
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
                mBtnListener.setVisibility(View.GONE);
                mBtnTelephone.setVisibility(View.GONE);
            } else {
                final Buddy curBuddy = TorneNexTool.getActiveBuddy();
                if (curBuddy != null) {
                    if (curBuddy.isAdmin()) {
                        //对底部展示出的按钮项添加了显示动画
                        mBtnListener.setVisibility(View.VISIBLE);
                        mBtnTelephone.setVisibility(View.VISIBLE);
                        InitAnimatorSet();
                        Animation alphainAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
                        ll_user_bg.startAnimation(alphainAnimation);
                        ll_user_bg.setVisibility(View.VISIBLE);
                    } else {
                        showTelephoneDialog();
                    }
                }
            }
        } else if (v == mBtnListener) {
            // Listen hides the panel, rejects non-admins with a toast, and then sends command 15
            // with value 1, using the dial button as the status view.
            if (ll_user_bg.isShown()) {
                //对底部展示出的按钮项添加了隐藏动画
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
            }
            mBtnListener.setVisibility(View.GONE);
            mBtnTelephone.setVisibility(View.GONE);
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null && isAdded()) {
                if (!buddy.isAdmin()) {
                    Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
                    return;
                }
                String titles[] = {getString(R.string.setting_listenning), getString(R.string.start_listenning)};
                IOLoader.getInstance(mContext).SendCommandPackage(buddy.imei, (byte) 15, (byte) 1, dialToolbarBtn, titles, this);
            }
        } else if (v == mBtnTelephone) {
            // Call hides the panel and buttons and asks for confirmation before dialing.
            if (ll_user_bg.isShown()) {
                //对底部展示出的按钮项添加了隐藏动画
                Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
                ll_user_top_bg.setVisibility(View.GONE);
                ll_user_bg.startAnimation(alphaoutAnimation);
                ll_user_bg.setVisibility(View.GONE);
            }
            mBtnListener.setVisibility(View.GONE);
            mBtnTelephone.setVisibility(View.GONE);
            showTelephoneDialog();
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "view is invalid");
        }
    }

    /**
     * 拨打电话
     */
    private void MakeCall(String number) {
        // Dials only a number that passes isValidUserID. android.intent.action.CALL places the
        // call without showing the dialer and needs the call-phone permission.
        if (number != null && Util.isValidUserID(number)) {
            Intent mIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
            mContext.startActivity(mIntent);
        }
    }

    private void PresentLastPositionByHistory() {
        // Redraws the active buddy's cached lastPosition; nothing happens when the buddy or its
        // position is missing.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "");
        Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
        if (activeBuddy != null) {
            if (activeBuddy.lastPosition != null) {
                addPositionAnnotation(activeBuddy.lastPosition);
            } else {/*DO NOTHING*/}
        } else {/*DO NOTHING*/}
    }

    public void BuddyChangedInMoreView() {
        // After the active buddy changes, the scan animation stops. The locate and dial buttons
        // are re-enabled unless the status queue still holds a pending request for the new buddy.
        // The active buddy must not be null here.
        if (isAdded()) {
            Animation animation = mIVAnimationLine.getAnimation();
            if (mIVAnimationLine.isShown() && animation != null) {
                animation.cancel();
                mIVAnimationLine.setVisibility(View.GONE);
            }
            Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
            // -59 is the package type this class pairs with the locate button.
            if (!IOPackageStatusManagerQueue.getInstance(mContext).NeedRefreshController(activeBuddy.imei, -59, locateToolbarBtn)) {
                locateToolbarBtn.setEnabled(true);
                locateToolbarBtn.setText((String) mContext.getString(R.string.position_label));
            }
            if (!IOPackageStatusManagerQueue.getInstance(mContext).NeedRefreshCommandController(activeBuddy.imei, dialToolbarBtn, this)) {
                dialToolbarBtn.setEnabled(true);
                dialToolbarBtn.setText((String) mContext.getString(R.string.telephone_label));
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        if (manager != null) {
            Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (activeBuddy != null && isAdded()) {
                if (manager.imei.equals(activeBuddy.imei)) {
                    if (manager.commandStatus == 0) {
                        //定位显示
                        if (manager.packageType == -59) {
                            mIVAnimationLine.setVisibility(View.VISIBLE);
                            // Stretches the line to 12 times its width around its center once per
                            // second, repeating until PackageStatusManagerFinish or
                            // BuddyChangedInMoreView cancels it.
                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 12.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation.setDuration(1000);
                            scaleAnimation.setRepeatCount(Animation.INFINITE);
                            scaleAnimation.setInterpolator(new DecelerateInterpolator());
                            mIVAnimationLine.startAnimation(scaleAnimation);
                        } else if (manager.packageType == -56) {
                        }
                    } else if (manager.commandStatus == 3) {
                        if (manager.packageType == -59) {
                            ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                                    mContext.getString(R.string.getting_position), 30, new ProgressDialogUtils.OnTimeOutListener() {
                                        @Override
                                        public void onTimeOut(ProgressDialogUtils dialog) {
                                            Toast.makeText(dialog.getmCurContext(), mContext.getString(R.string.function_timeout_formate, mContext.getString(R.string.position_label)), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            // The reply comes back on SerivceCallbackHandler as what 13, which
                            // dismisses this dialog.
                            HttpsComposer.GetLastPosition(mContext, SerivceCallbackHandler);
                        } else if (manager.packageType == -56) {
                            MakeCall(activeBuddy.getPhoneNumber());
                        }
                    } else if (manager.commandStatus == 4) {
                        String promtp = "";
                        if (manager.packageType == -59) {
                            promtp = mContext.getString(R.string.device_locating_prompt, activeBuddy.getNickName());
                        } else if (manager.packageType == -56) {
                            promtp = mContext.getString(R.string.device_monitoring_prompt, activeBuddy.getNickName());
                        }
                        Toast.makeText(mContext, promtp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        // Failure toasts are shown only for the active buddy.
        if (manager != null && isAdded()) {
            Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (activeBuddy != null && manager.imei.equals(activeBuddy.imei)) {
                if (manager.packageType == -59) {
                    Toast.makeText(mContext, mContext.getString(R.string.function_failed_formate, mContext.getString(R.string.position_label)), Toast.LENGTH_SHORT).show();
                } else if (manager.packageType == -56) {
                    Toast.makeText(mContext, mContext.getString(R.string.function_failed_formate, mContext.getString(R.string.listener_label)), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        // Restores the button for the finished type, stops the scan line and removes the manager
        // by its sequence. Finished managers of other buddies are not cleared here.
        if (manager != null && isAdded()) {
            Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (activeBuddy != null && manager.imei.equals(activeBuddy.imei)) {
                if (manager.packageType == -59) {
                    locateToolbarBtn.setEnabled(true);
                    locateToolbarBtn.setText(mContext.getString(R.string.position_label));
                    Animation animation = mIVAnimationLine.getAnimation();
                    if (mIVAnimationLine != null && animation != null) {
                        animation.cancel();
                        mIVAnimationLine.setVisibility(View.GONE);
                    }
                } else if (manager.packageType == -56) {
                    dialToolbarBtn.setEnabled(true);
                    dialToolbarBtn.setText(mContext.getString(R.string.telephone_label));
                }
                IOPackageStatusManagerQueue.getInstance(mContext).ClearManager(manager.sequence);
            }
        }
    }

    @Override
    public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        // Offline notices are shown only for the active buddy.
        if (manager != null) {
            Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (activeBuddy != null && manager.imei.equals(activeBuddy.imei) && isAdded()) {
                Toast.makeText(mContext, mContext.getString(R.string.offline_prompt, activeBuddy.getNickName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager manager) {
        // Timeouts are reported for any buddy of the user, looked up by the manager's imei, with
        // that buddy's nickname in front.
        if (manager != null && isAdded()) {
            QQConnect queryQQ = QQConnectList.getInstance().activedUser;
            if (queryQQ != null) {
                Buddy QueryBuddy = queryQQ.getBuddyWithID(manager.imei);
                if (QueryBuddy != null) {
                    if (manager.packageType == -59) {
                        Toast.makeText(mContext, QueryBuddy.getNickName() + mContext.getString(R.string.function_timeout_formate, mContext.getString(R.string.position_label)), Toast.LENGTH_SHORT).show();
                    } else if (manager.packageType == -56) {
                        Toast.makeText(mContext, QueryBuddy.getNickName() + mContext.getString(R.string.function_timeout_formate, mContext.getString(R.string.listener_label)), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }

    public void RefreshChatUnreadFlag(long unreadCount) {
        // A positive count switches the chat button's top drawable to the unread variant.
        Drawable chatUnreadDrawable = null;
        if (unreadCount > 0) {
            chatUnreadDrawable = getResources().getDrawable(R.drawable.chat_unread_selector);
        } else {
            chatUnreadDrawable = getResources().getDrawable(R.drawable.chatting_fragment_selector);
        }
        chatToolbarBtn.setCompoundDrawablesWithIntrinsicBounds(null, chatUnreadDrawable, null, null);
    }

    public void RefreshDiscoverUnreadFlag(long unreadCount) {
        Drawable discoverUnreadDrawable = null;
        if (unreadCount > 0) {
            discoverUnreadDrawable = getResources().getDrawable(R.drawable.discover_unread_selector);
        } else {
            discoverUnreadDrawable = getResources().getDrawable(R.drawable.discover_selector);
        }
        discoverToolbarBtn.setCompoundDrawablesWithIntrinsicBounds(null, discoverUnreadDrawable, null, null);
    }

    /**
     * A positive count shows the unread flag view on the host activity; zero hides it.
     */
    public void RefreshPushUnreadFlag(long unreadCount) {
        Drawable pushUnreadDrawable = null;
        if (unreadCount > 0) {
            mContext.findViewById(R.id.more_unread_flag).setVisibility(View.VISIBLE);
            pushUnreadDrawable = getResources().getDrawable(R.drawable.unread_push_notification_selector);
        } else {
            mContext.findViewById(R.id.more_unread_flag).setVisibility(View.GONE);
            pushUnreadDrawable = getResources().getDrawable(R.drawable.push_notification_selector);
        }
    }

    private void InitAnimatorSet() {
        // Both buttons start at the screen's bottom-right corner (width, height) and move 150 dp
        // left and 160 dp up over 500 ms. When the set ends, the call button moves on from width −
        // 150 dp to width − 70 dp over 300 ms, so the two buttons end side by side.
        ObjectAnimator listenerBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnListener, "Y", new float[] {height, height - Utils.dip2px(mContext, 160)});
        listenerBtnTranslateYAni.setDuration(500);
        listenerBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator listenerBtnTranslateXAni = ObjectAnimator.ofFloat(mBtnListener, "X", new float[] {width, width - Utils.dip2px(mContext, 150)});
        listenerBtnTranslateXAni.setDuration(500);
        listenerBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator telephoneBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnTelephone, "Y", new float[] {height, height - Utils.dip2px(mContext, 160)});
        telephoneBtnTranslateYAni.setDuration(500);
        telephoneBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator telephoneBtnTranslateXAni = ObjectAnimator.ofFloat(mBtnTelephone, "X", new float[] {width, width - Utils.dip2px(mContext, 150)});
        telephoneBtnTranslateXAni.setDuration(500);
        telephoneBtnTranslateXAni.setInterpolator(new AccelerateDecelerateInterpolator());

        final ObjectAnimator telephoneBtnTranslateAni2 = ObjectAnimator.ofFloat(mBtnTelephone, "X", new float[] {width - Utils.dip2px(mContext, 150), width - Utils.dip2px(mContext, 70)});
        telephoneBtnTranslateAni2.setDuration(300);
        telephoneBtnTranslateAni2.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.playTogether(listenerBtnTranslateYAni, listenerBtnTranslateXAni, telephoneBtnTranslateYAni, telephoneBtnTranslateXAni);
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

    public void backgroundAlpha(float bgAlpha) {
        // Sets the window alpha and a 0.6 dim amount; adding FLAG_DIM_BEHIND makes the dim take
        // effect.
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        lp.dimAmount = 0.6f;
        mContext.getWindow().setAttributes(lp);
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    //退出登录确认对话框
    private void showDialog() {
        // The logout confirmation is sized to three quarters of the screen width and centered;
        // confirming calls logout before the dialog is dismissed.
        if (isAdded()) {
            final String text = TorneNexTool.getStringFromR(mContext, R.string.are_you_sure_exit);
            final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
            dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.notification_string))
                    .setText1(text)
                    .setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
                    .setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
                    .setButtonLeftClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logout();
                            dialog.dismiss();
                        }
                    }).setButtonRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
            dialog.show();
        }
    }

    //拨打电话确认对话框
    private void showTelephoneDialog() {
        if (isAdded()) {
            // The confirm button re-reads the active buddy, so the call goes to whoever is active
            // at that moment.
            final Buddy curBuddy = TorneNexTool.getActiveBuddy();
            if (curBuddy != null) {
                String nickName = curBuddy.getNickName();
                if (nickName != null) {
                    String text = mContext.getString(R.string.make_tel_notice, nickName);
                    final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
                    dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.notification_string))
                            .setText1(text)
                            .setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
                            .setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
                            .setButtonLeftClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Buddy activeBuddy = QQConnectList.getInstance().GetActivedBuddy();
                                    if (activeBuddy != null) {
                                        MakeCall(activeBuddy.getPhoneNumber());
                                    }
                                    dialog.dismiss();
                                }
                            }).setButtonRightClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
                    window.setGravity(Gravity.CENTER);
                    window.setAttributes(lp);
                    dialog.show();
                }
            }
        }
    }

    private void logout() {
        // Only a valid active user is logged out. A 30 s progress dialog covers the request, and
        // handler what 6 completes it in LogoutSucc.
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect == null || !qqConnect.isValid()) {
            qqConnect = null;
        }
        if (qqConnect != null && isAdded()) {
            ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                    mContext.getString(R.string.logout_string), 30, new ProgressDialogUtils.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(ProgressDialogUtils dialog) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
                            Toast.makeText(dialog.getmCurContext(), R.string.error_network_prompt_string,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            new LogoutAynsc(qqConnect.getUserID(), qqConnect.getPassword(), QQConnectList.getInstance().token, 2, handler, mContext).start();
        }
    }

    /**
     * The fence most recently submitted; sendFetchSuccCallback saves it when the reply's index
     * matches.
     */
    private Fence sendFence;

    private void saveDetch() { //保存围栏
        // In read-only mode this button means edit: admins switch to enterFenceMode and others get
        // a toast. Otherwise the will-modified fence is submitted with its center in integer
        // millionths of a degree: 39.9087654 × 10^6 = 39908765.4, which truncates to 39908765.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "isCheckOutFence:" + isCheckOutFence);

        if (isCheckOutFence) {
            if (isAdmin()) {
                if (mChackOutFence != null) {
                    mFenceCheckOutTv.setText(R.string.set_saft_fence);
                    mSaveButton.setText(R.string.save_string);
                    enterFenceMode(mChackOutFence);
                }
            } else {
                showToast();
            }
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mSaveButton is clicked");
            Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
            if (modifyFence != null) {
                sendFence = modifyFence;
                submitFence(modifyFence.getIndex(), modifyFence.getNameIndex(), (int) (modifyFence.getCenterLatitude() * Math.pow(10, 6)),
                        (int) (modifyFence.getCenterLongitude() * Math.pow(10, 6)), modifyFence.getRadius(), modifyFence.getInOutMode(), modifyFence.getPeriod());
            }
        }
    }

    /**
     * 提交围栏设置
     *
     * @param fenceIndex     围栏的序号
     * @param fenceNameIndex 围栏名序号
     * @param latitude       中心点维度
     * @param longitude      中心点经度
     * @param radius         半径 单位：米(m)
     * @param conditions     触发条件(1 表示进入报警 2 表示离开报警)
     * @param time           生效时间
     */
    public void submitFence(int fenceIndex, int fenceNameIndex, int latitude, int longitude, int radius,
                            int conditions, String time) {
        // Shows a 60 s progress dialog and starts SendFenceAynsc with the user, buddy and fence
        // fields; handler what 5 receives the outcome.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "submitFence");
        QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null && isAdded()) {
                ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                        mContext.getString(R.string.set_fence_ing), 60, new ProgressDialogUtils.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(ProgressDialogUtils dialog) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
                                Toast.makeText(dialog.getmCurContext(),
                                        R.string.set_fence_timeout, Toast.LENGTH_SHORT).show();
                            }
                        });
                new SendFenceAynsc(activeQQ.getUserID(), activeQQ.getPassword(),
                        activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), fenceIndex, fenceNameIndex, latitude, longitude, radius,
                        conditions, time, handler, mContext).start();
            }
        }
    }

    /**
     * 获取最新的点位信息
     */
    public void fetchLastWaypoint(boolean isShowDialog) {
        // Asks the server for the latest position; the reply arrives on SerivceCallbackHandler as
        // what 13.
        HttpsComposer.GetLastPosition(mContext, SerivceCallbackHandler);
    }


    /**
     * 设置背景图层
     */
    private void setLayer(int layer) {
        // 1 selects the normal map and 2 the satellite map; any other value leaves the map type as
        // it is.
        switch (layer) {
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
     * 围栏半径与SeekBar进度的换算，用来同步SeekBar的进度和地图上的圆圈
     */
    private int toProgress(int radius) {
        // Maps a radius to progress in 50 m steps above 100 m, with 18 steps spread across 0–100.
        // (radius − 100) / 50 is integer division. So 350 m gives 5 steps, and 5 × 100/18 ≈ 27.8
        // truncates to 27, while 120 m gives 0 steps.
        float totolCount = (18f);
        float per = (radius - 100) / 50;
        float progress = per * (100 / totolCount);
        return (int) progress;
    }

    private int toRadius(int progress) {
        float totolCount = (18f);
        // Inverse step count. Progress 30 gives 30 / 5.56 ≈ 5.4, which truncates to 5 steps, so
        // the radius is 5 × 50 + 100 = 350 m.
        int per = (int) (progress / (100 / totolCount));
        int radius = per * 50 + 100;
        return radius;
    }

    /**
     * 描绘围栏越界点
     */
    public void addPositionAnnotation(MapPoint point, int index) {
        // Draws a single avatar marker for a beyond-fence or push point and tags it with index, so
        // getInfoWindow picks the push callout for indices 0–4. No accuracy circle or ripple is
        // added, and avatarBitmap must already exist.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "addPositionAnnotation-----" + index);
        mInFenceMode = false;
        clearMap();
        if (isAdded()) {
            LatLng mapPoint = new LatLng(point.getGcjLat(), point.getGcjLng());
            Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_safe);
            Bitmap markerBitmap = toConformBitmap(background, avatarBitmap);
            BitmapDescriptor markerOptions = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            Marker mLocMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mapPoint).title("")
                    .icon(markerOptions).draggable(false));
            FocusMarker aFocusMarker = new FocusMarker(mLocMarker, point, index);
            mLocMarker.setObject(aFocusMarker);
            LatLngBounds bounds = new LatLngBounds.Builder().include(mapPoint).build();
            // Centers on the point at zoom 18.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPoint, 18));
        }
    }

    public void addPositionAnnotation(LocationPoint locationPoint) {
        // Main single-position view. It resets the map, sets AnimationPoint so run draws the
        // ripple, builds the avatar marker, adds the accuracy circle and fills the info panel.
        currentViewIndex = 0;
        clearMap();
        markerInfoLl.setVisibility(View.VISIBLE);
        markerNoticeLayout.setVisibility(View.GONE);
        LatLng mapPoint = new LatLng(locationPoint.GetMapLat(), locationPoint.GetMapLng());
        AnimationPoint = locationPoint;
        drawFlag = true;
        // This reads through the active user and buddy, so both must be set.
        QQConnectList.getInstance().activedUser.getActiveBuddy().getSex();
        Bitmap background = null;
        if (isAdded()) {
            background = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_safe);
        }
        Bitmap markerBitmap = null;
        if (background != null) {
            markerBitmap = toConformBitmap(background, avatarBitmap);
        }
        BitmapDescriptor markerOptions = null;
        if (markerBitmap != null) {
            markerOptions = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        }
        if (markerOptions != null) {
            // Points flagged as not fence-safe get the danger background instead.
            if (!locationPoint.getMapPointForShown().isFenceSafe()) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "isfencesafe");
                if (!isAdded()) {
                    return;
                }
                Bitmap dangerbackground = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_danger);
                Bitmap dangerMarkerBitmap = toConformBitmap(dangerbackground, avatarBitmap);
                markerOptions = BitmapDescriptorFactory.fromBitmap(dangerMarkerBitmap);
            }

            moOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(mapPoint).title("")
                    .icon(markerOptions).draggable(false);
            Marker mLocMarker = mAMap.addMarker(moOptions);
            // Index 99 lies outside 0–4, so getInfoWindow uses the waypoint layout for this
            // marker.
            FocusMarker aFocusMarker = new FocusMarker(mLocMarker, locationPoint.getMapPointForShown(), 99);
            mLocMarker.setObject(aFocusMarker);
            // The ripple's maximum radius follows the point's accuracy in meters.
            CircleRadius = locationPoint.getMapPointForShown().getLocatedAccucy();
            LatLngBounds bounds = new LatLngBounds.Builder().include(mapPoint).build();
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPoint, 18));
            // Static accuracy circle with alpha 38, the same floor the ripple fades down to.
            CircleOptions circleOp = new CircleOptions();
            circleOp.center(mapPoint)
                    .radius(locationPoint.getMapPointForShown().getLocatedAccucy()).strokeColor(Color.argb(38, 33, 202, 199))
                    .strokeWidth(1).fillColor(Color.argb(38, 33, 202, 199));
            mAMap.addCircle(circleOp);
            // Looks up the address cache by the marker's position. A hit fills the panel now and
            // again 30 ms later for whatever currentMarker is at that time. A miss shows the
            // placeholder and starts reverse geocoding, which refreshes the panel when the result
            // returns.
            String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(
                    mLocMarker.getPosition().latitude, mLocMarker.getPosition().longitude
            );
            if (addraessData != null && !"".equals(addraessData)) {
                mAddress = addraessData;
                currentMarker = mLocMarker;
                createWayPointCalloutWindow(mLocMarker);
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createWayPointCalloutWindow(currentMarker);
                    }
                }, 30);
            } else {
                mAddress = TorneNexTool.getStringFromR(mContext, R.string.loading_address);
                currentMarker = mLocMarker;
                createWayPointCalloutWindow(mLocMarker);
                //这里获取地址信息
                getLocationAddress(new LatLng(mLocMarker.getPosition().latitude, mLocMarker.getPosition().longitude));
            }
        }


    }


    /**
     * Composes the marker icon: the avatar is scaled to a square of side bgWidth − 11 and drawn at
     * (6, 6) over the background. For an 80 × 100 background the avatar is 69 × 69 and ends at x =
     * 75. A null background returns null.
     */
    private Bitmap toConformBitmap(Bitmap background, Bitmap foreground) {
        if (background == null) {
            return null;
        }
        Bitmap newbmp = null;
        int bgWidth = background.getWidth();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "bgWidth:" + bgWidth);
        int bgHeight = background.getHeight();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "bgHeight:" + bgHeight);
        Bitmap bitmap = zoomImage(foreground, bgWidth - 11, bgWidth - 11);
        newbmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbmp);
        cv.drawBitmap(background, 0, 0, null);
        cv.drawBitmap(bitmap, 6, 6, null);
        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();

        return newbmp;
    }

    /**
     * Scales a bitmap to the requested size with separate x and y factors, so the aspect ratio is
     * not kept; 200 × 100 to 69 × 69 uses factors 0.345 and 0.69.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    public void addWayPointAnnotation(ArrayList<MapPoint> wayPointsList) {
        // Draws a track. Each non-null point becomes a rotated direction marker, the last index
        // gets the end marker, and points that are not fence-safe get the not-safe icons. A
        // polyline then joins the points in list order. A null or empty list leaves the map
        // unchanged.
        mInFenceMode = false;
        if (wayPointsList != null && !wayPointsList.isEmpty()) {//轨迹点显示的地方
            clearMap();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "count = " + wayPointsList.size());
            LatLngBounds.Builder mapBuilder = new LatLngBounds.Builder();
            ArrayList<LatLng> points = new ArrayList<LatLng>(); //创建的点的容器
            int sex = QQConnectList.getInstance().activedUser.getActiveBuddy().getSex(); //性别
            int[] LineColor = {0xFF00CAC8, 0xFFF93493};
            BitmapDescriptor DirectionMarkerIcon = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker_direct_blue);
            // Sex values outside 1–2 become 1, so LineColor[sex − 1] stays in range.
            if (sex <= 0 || sex >= 3) {
                sex = 1;
            }
            if (sex == 1) {
                DirectionMarkerIcon = BitmapDescriptorFactory
                        .fromResource(R.drawable.trace_marker_direct_blue);
            } else if (sex == 2) {
                DirectionMarkerIcon = BitmapDescriptorFactory
                        .fromResource(R.drawable.trace_marker_direct_blue);
            }
            BitmapDescriptor currentIcon;
            BitmapDescriptor EndMarkerIcon = BitmapDescriptorFactory
                    .fromResource(R.drawable.trace_marker_end_blue);
            for (int i = 0; i < wayPointsList.size(); i++) {
                MapPoint wayPoint = wayPointsList.get(i);
                if (wayPoint == null) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "waypoint is null!");
                    continue;
                }
                // Points that are not fence-safe use the not-safe icons; the others use the blue ones.
                if (!wayPoint.isFenceSafe()) {
                    DirectionMarkerIcon = BitmapDescriptorFactory
                            .fromResource(R.drawable.trace_marker_direct_notsafe);
                    EndMarkerIcon = BitmapDescriptorFactory
                            .fromResource(R.drawable.trace_marker_end_notsafe);
                } else {
                    DirectionMarkerIcon = BitmapDescriptorFactory
                            .fromResource(R.drawable.trace_marker_direct_blue);
                    EndMarkerIcon = BitmapDescriptorFactory
                            .fromResource(R.drawable.trace_marker_end_blue);
                }

                // The icon is chosen per point, so a later fence-safe point switches back to the
                // blue icons.
                currentIcon = DirectionMarkerIcon;

                if (i == wayPointsList.size() - 1) {
                    currentIcon = EndMarkerIcon;
                }
                Marker LocMarker;
                LocMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(wayPoint.getGcjLat(), wayPoint.getGcjLng())).title("")
                        .icon(currentIcon).draggable(false));
                // Direction markers are turned to the point's own rotate angle.
                LocMarker.setRotateAngle(wayPoint.getRotateAngle());

                mapBuilder.include(new LatLng(wayPoint.getGcjLat(), wayPoint.getGcjLng()));
                LatLng mapPoint = new LatLng(wayPoint.getGcjLat(), wayPoint.getGcjLng());
                points.add(mapPoint);

                FocusMarker FocusMarkerListItem = new FocusMarker(LocMarker, wayPoint, 99);
                LocMarker.setObject(FocusMarkerListItem);
            }
            // The track view stops the ripple.
            inNeedDarw = false;
            currentViewIndex = 1;
            LatLngBounds bounds = mapBuilder.build();
            // The camera centers on the first point at zoom 18 instead of fitting the bounds.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(wayPointsList.get(0).getGcjLat(), wayPointsList.get(0).getGcjLng()), 18));
            mAMap.addPolyline(new PolylineOptions().addAll(points).color(LineColor[sex - 1]).width(10));
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointsList is null!");
        }
    }

    public void getLocationAddress(LatLng latLon) {
        // The search object is created lazily and rebuilt after onDestroyView. The query asks for
        // a 200 m radius in AMap coordinates, and the result arrives in onRegeocodeSearched.
        if (latLon != null) {
            if (geocodeSearch == null) {
                geocodeSearch = new GeocodeSearch(mContext);
            }
            geocodeSearch.setOnGeocodeSearchListener(this);
            LatLonPoint latLonPoint = new LatLonPoint(latLon.latitude, latLon.longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // rCode 0 with a formatted address counts as success. The shown text is province, city and
        // district run together, then a newline, then the first POI title, with any missing part
        // left empty; parts P, C, D and POI T give PCD, a newline, and T.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onRegeocodeSearched-----");
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                RegeocodeAddress address = result.getRegeocodeAddress();
                String province = "", city = "", countryname = "", poi = "";
                if (address != null) {
                    if (address.getProvince() != null && address.getProvince().length() > 0) {
                        province = address.getProvince();
                    }
                    if (address.getCity() != null && address.getCity().length() > 0) {
                        city = address.getCity();
                    }
                    if (address.getDistrict() != null && address.getDistrict().length() > 0) {
                        countryname = address.getDistrict();
                    }
                    if (address.getPois() != null && address.getPois().size() > 0) {
                        if (address.getPois().get(0) != null && !((PoiItem) address.getPois().get(0)).getTitle().isEmpty()) {
                            poi = ((PoiItem) address.getPois().get(0)).getTitle();
                        }
                    }
                }
                mAddress = province + city + countryname + "\n" + poi;
                TrackerLog.println(TrackerLog.getFileLineMethod(), "decompose address latitude:" + currentMarker.getPosition().latitude +
                        "   longitude:" + currentMarker.getPosition().longitude);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "place = " + address.getFormatAddress());
                TrackerLog.println(TrackerLog.getFileLineMethod(), "showed address = " + mAddress);
                // Cached under the queried point, so a late result is stored for the position it
                // describes.
                DecomposeAddressCache.GetDecomposeAddressCache().AddDecomposeAddress(result.getRegeocodeQuery().getPoint().getLatitude(), result.getRegeocodeQuery().getPoint().getLongitude(), mAddress);
                // Only a marker still at exactly the queried coordinates is refreshed, so a slow
                // reply for an earlier marker only fills the cache.
                if (currentMarker != null && currentMarker.getPosition().latitude == result.getRegeocodeQuery().getPoint().getLatitude()
                        && currentMarker.getPosition().longitude == result.getRegeocodeQuery().getPoint().getLongitude()) {
                    createWayPointCalloutWindow(currentMarker);
                }
            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "find not result");
            }
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "network is err");
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    public void presentTimeListPopoverView(JSONArray timeListArray) { //轨迹查询的时间列表选择
        // Builds the track-date popup. Entries are read from last to first, and only objects with
        // I (id) and T (time) are kept. The list is then sorted with WpTimeListSortCompare and
        // added in the reverse of that order. Bad entries are logged or skipped one at a time.
        ArrayList<DateTime> timeList = new ArrayList<DateTime>();
        if (isAdded()) {
            if (timeListArray != null && timeListArray.length() > 0) {
                PopupMenuView timeListMenu = new PopupMenuView(mContext, null);
                // The menu height is two thirds of the screen.
                timeListMenu.setHeight(mContext.getResources().getDisplayMetrics().heightPixels / 3 * 2);
                timeListMenu.setHeaderTitle(mContext.getString(R.string.role_select_hint_string));
                for (int i = timeListArray.length() - 1; i >= 0; i--) {
                    try {
                        if (timeListArray.get(i).getClass().equals(JSONObject.class)) {
                            JSONObject listObj = timeListArray.getJSONObject(i);
                            if (listObj.has("I") && listObj.has("T")) {
                                int index = listObj.getInt("I");
                                String timeString = listObj.getString("T");
                                DateTime dateTime = new DateTime();
                                dateTime.setDateTime(timeString);
                                dateTime.setId(index);
                                timeList.add(dateTime);
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "timeList:" + timeList.size() + " ,time: " + timeString);
                            }
                        } else {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListObject is not 'JSONObject'!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sorting and then reading backwards puts the menu in the reverse of the
                // comparator's order.
                Collections.sort(timeList, new WpTimeListSortCompare());
                for (int i = timeList.size() - 1; i >= 0; i--) {
                    timeListMenu.add(timeList.get(i).getId(), timeList.get(i).getDateTime());
                }
                timeListMenu.setOnItemSelectedListener(new PopupMenuView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(PopupMenuItem item) {
                        // A selected date is drawn from the local database when it is stored
                        // there. Otherwise a 10 s progress dialog covers a SendWaypointsAynsc
                        // request by item id, and its reply reaches handler what 3.
                        int itemID = item.getItemId();
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "menuItemID=" + itemID);
                        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
                        if (activeQQ != null && activeQQ.hasValidBuddy()) {
                            Buddy activeBuddy = activeQQ.getActiveBuddy();
                            if (activeBuddy != null && activeBuddy.isValid()) {
                                JSONObject waypointsJSON = DataBaseAdapter.GetDBAdapter(mContext).GetWaypointsJSON(activeBuddy.getImei(), item.getTitle());
                                if (waypointsJSON == null) {
                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "Db has not data-------------:" + activeBuddy.getImei());
                                    ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                                            mContext.getString(R.string.querying_string), 10, new ProgressDialogUtils.OnTimeOutListener() {
                                                @Override
                                                public void onTimeOut(ProgressDialogUtils dialog) {
                                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch waypoints timeout!");
                                                    Toast.makeText(dialog.getmCurContext(),
                                                            R.string.getwaypoints_timeout_string,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                    new SendWaypointsAynsc(activeQQ.getUserID(), activeQQ.getPassword(),
                                            activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), itemID, handler, mContext).start();
                                } else {
                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "Db has data---------: " + activeBuddy.getImei() + item.getTitle());
                                    ArrayList<MapPoint> mapPointsArray = new LocationWayPoints(item.getTitle()).LocationWaypoints(waypointsJSON, null);
                                    addWayPointAnnotation(mapPointsArray);
                                }
                            } else {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
                            }
                        } else {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
                        }
                    }
                });
                timeListMenu.show(false);
            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListArray is null!");
            }
        }

    }

    @Override
    public void onMapLongClick(LatLng position) {
        // A long press only writes a log line.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-----onMapLongClick mInFenceMode: "
                + mInFenceMode + " lat: " + position.latitude + " lng: " + position.longitude);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
    }

    //点击地图时收起弹出框
    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the map hides the open callout.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        if (currentMarker != null && currentMarker.isInfoWindowShown()) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "Start hide Info window");
            currentMarker.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click. When no callout is open, the marker becomes
        // currentMarker and mAddress comes from the cache or, on a miss, from the reverse-geocode
        // reply.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        if (!marker.isInfoWindowShown()) {
            mAddress = TorneNexTool.getStringFromR(mContext,R.string.loading_address);
            currentMarker = marker;
            String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(
                    marker.getPosition().latitude, marker.getPosition().longitude);
            if (addraessData != null && !"".equals(addraessData)) {
                mAddress = addraessData;
            } else {
                getLocationAddress(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
            }
        }
        return true;
    }

    @Override
    public void onMapLoaded() {

        fetchLastWaypoint(false); //地图加载完成后的响应事件处理

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // While the camera moves in fence mode, the overlay icon and pixel radius follow the
        // fence's mode and the changing zoom; the active user and buddy must exist.
        if (mInFenceMode) {
            Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
            if (modifyFence != null) {
                if (modifyFence.getInOutMode() == 1) {
                    mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
                } else {
                    mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
                }
                mFenceRadiusCoverView.setCenterAnnotationType(modifyFence.getInOutMode());
                mFenceRadiusCoverView.setCircleRadius(radiusToPixel(modifyFence.getRadius()));
            }
        }

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) { //围栏模式下以屏幕中心作为围栏中心
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        if (mInFenceMode) {
            Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
            if (modifyFence != null) {
                // Projects the center of mFenceCoverView to a LatLng and stores it as the fence
                // center; a 1080 × 1500 view uses screen point (540, 750).
                Projection project = mAMap.getProjection();
                Point point = new Point(mFenceCoverView.getWidth() / 2, mFenceCoverView.getHeight() / 2);
                LatLng latlng = project.fromScreenLocation(point);
                modifyFence.setCenterLatitude(latlng.latitude);
                modifyFence.setCenterLongitude(latlng.longitude);
                if (modifyFence.getInOutMode() == 1) {
                    mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
                } else {
                    mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
                }

                mFenceRadiusCoverView.setCenterAnnotationType(modifyFence.getInOutMode());
                //把m转换成像素
                mFenceRadiusCoverView.setCircleRadius(radiusToPixel(modifyFence.getRadius()));
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Builds a waypoint-layout view at screen width minus 60 dp, renders it as type 1 and then
        // returns null.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        if (isAdded()) {
            View infoWindow = mContext.getLayoutInflater().inflate(R.layout.marker_layout, null);
            LinearLayout mapWindow = (LinearLayout) infoWindow.findViewById(R.id.map_ll);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapWindow.getLayoutParams();
            params.width=mContext.getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
            infoWindow.setLayoutParams(params);
            render(marker, infoWindow, 1);
        }
        return null;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Chooses the callout type. Fence mode renders type 0 with the fence layout. Otherwise a
        // marker index of 0–4 uses the push layout (type 2) and any other index uses the waypoint
        // layout (type 1). The width is the screen width minus 60 dp, and the method returns null
        // after rendering.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        if (isAdded()) {
            int[] infoWindowBg = {R.drawable.map_pp_boy, R.drawable.map_pp_boy};
            int[] is = {R.drawable.marker_window_blue_selector, R.drawable.marker_window_blue_selector};
            // Sex is clamped to 1–2 so the background array index stays in range.
            int sex = QQConnectList.getInstance().activedUser.getActiveBuddy().getSex();
            if (sex <= 0 || sex >= 3) {
                sex = 1;
            }
            int markerIndex;
            View infoWindow;
            LinearLayout fenceView;
            if (mInFenceMode) {
                markerIndex = 0;
                infoWindow = mContext.getLayoutInflater().inflate(R.layout.fence_callout_layout, null);
                fenceView = (LinearLayout) infoWindow.findViewById(R.id.fence_callout_view);
            } else {
                // Outside fence mode, markers carry a FocusMarker; the fence marker carries the
                // Fence itself, which is why only this branch casts.
                FocusMarker focusMarker = (FocusMarker) marker.getObject();
                RelativeLayout navigationRl;
                if (focusMarker.getIndex() >= 0 && focusMarker.getIndex() < 5) {
                    markerIndex = 2;
                    infoWindow = mContext.getLayoutInflater().inflate(R.layout.marker_push_infowindow, null);
                    fenceView = (LinearLayout) infoWindow.findViewById(R.id.map_ll_push);
                    navigationRl = (RelativeLayout) infoWindow.findViewById(R.id.map_rl_navigation_push);
                } else {
                    markerIndex = 1;
                    infoWindow = mContext.getLayoutInflater().inflate(R.layout.marker_layout, null);
                    fenceView = (LinearLayout) infoWindow.findViewById(R.id.map_ll);
                    navigationRl = (RelativeLayout) infoWindow.findViewById(R.id.map_rl_navigation);
                }
                navigationRl.setBackgroundResource(R.drawable.maker_window_blue);
                // Tapping the navigation strip starts text-to-speech and requests the phone's own
                // location for a route to this marker.
                navigationRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //开始导航准备
                        TTSController ttsManager = TTSController.getInstance(mContext);
                        ttsManager.init();
                        AMapNavi.getInstance(mContext).setAMapNaviListener(ttsManager);
                        getMyLocation(marker);
                    }
                });
            }
            infoWindow.setBackgroundResource(infoWindowBg[sex - 1]);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fenceView.getLayoutParams();
            params.width=mContext.getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
            fenceView.setLayoutParams(params);
            render(marker, infoWindow, markerIndex);
        }
        return null;
    }

    private void getMyLocation(final Marker marker) {
        // Prepares a route from the phone's location to the marker. It stores the end point, then
        // asks the lbs provider for updates with a minimum distance of 10. The first fix with
        // error code 0 shows the route panels, stores the start, clears the map, calculates the
        // route for the current mode and stops updates, so only one fix is used. A failed fix
        // shows a toast and listening continues.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation getMyLocation-----");
        mAMapNavi = AMapNavi.getInstance(mContext);
        mAMapNavi.setAMapNaviListener(this);
        mRouteOverLay = new RouteOverLay(mAMap, null);
        mNaviLatLngEnd = new NaviLatLng(((FocusMarker) marker.getObject()).getMapPoint().getGcjLat(),
                ((FocusMarker) marker.getObject()).getMapPoint().getGcjLng());
        // End points are reset on each call, so only the current marker is used.
        mEndPoints.clear();
        mEndPoints.add(mNaviLatLngEnd);
        mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
        mLocationManagerProxy.setGpsEnable(true);
        mLocationManagerProxy.requestLocationData("lbs", -1, 10, new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation onLocationChanged-----");
                if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                    isNavigation = true;
                    mNavigationBtnStart.setVisibility(View.VISIBLE);
                    mMarkerInfomationLl.setVisibility(View.GONE);
                    mBottomLl.setVisibility(View.GONE);
                    mNavigationRl.setVisibility(View.VISIBLE);
                    mNavigationLl.setVisibility(View.VISIBLE);
                    mMapNavigationLinearLayout.setVisibility(View.GONE);
                    mLatStart = aMapLocation.getLatitude();
                    mLngStart = aMapLocation.getLongitude();
                    mNaviLatLngStart = new NaviLatLng(mLatStart, mLngStart);
                    mStartPoints.clear();
                    mStartPoints.add(mNaviLatLngStart);
                    // The map is cleared before the route is calculated, so
                    // onCalculateRouteSuccess draws the path on an empty map.
                    mAMap.clear();
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "mStartPoints=" + String.valueOf(mStartPoints.get(0) + "---->"));
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "mEndPoints=" + String.valueOf(mEndPoints.get(0) + "---->"));
                    if (mIsDriveMode) {
                        calculateDriveRoute(mStartPoints, mEndPoints);
                    } else {
                        calculateFootRoute(mNaviLatLngStart, mNaviLatLngEnd);
                    }
                    // Stops location updates after the first good fix.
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
     * 计算行车路线
     */
    private void calculateDriveRoute(ArrayList<NaviLatLng> aStartPoints, ArrayList<NaviLatLng> aEndPoints) {
        // Uses the default driving strategy with no waypoints; a false return while attached shows
        // the calculation-failed toast.
        boolean isSuccess = mAMapNavi.calculateDriveRoute(aStartPoints, aEndPoints, null,
                AMapNavi.DrivingDefault);
        if (!isSuccess && isAdded()) {
            showToast(TorneNexTool.getStringFromR(mContext,R.string.way_calculate_fail));
        }
    }

    /**
     * 计算步行路线
     */
    private void calculateFootRoute(NaviLatLng naviLatLngStart, NaviLatLng naviLatLngEnd) {
        // Walking route between the single start and end points; a failure is handled the same
        // way.
        boolean isSuccess = mAMapNavi.calculateWalkRoute(naviLatLngStart, naviLatLngEnd);
        if (!isSuccess && isAdded()) {
            showToast(TorneNexTool.getStringFromR(mContext,R.string.way_calculate_fail));
        }
    }

    /**
     * 显示Toast
     */
    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    private void render(Marker marker, View view, int markerIndex) {
        // Type 0 fills the fence callout, 1 the waypoint panel and 2 the push callout; other
        // values draw nothing.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "markerIndex=" + markerIndex);
        if (markerIndex == 0) {
            createFenceCalloutWindow(marker, view);
        } else if (markerIndex == 1) {
            createWayPointCalloutWindow(marker);
        } else if (markerIndex == 2) {
            createPushCalloutWindow(marker, view);
        }
    }

    private void createPushCalloutWindow(Marker marker, View view) {
        // Fills the push layout. Index 0 builds an enter or leave message from the fence found by
        // the point's imei and fence index, where inOutMode 1 means enter. Index 3 builds a
        // low-battery message and 4 an SOS message; other indices leave the text empty. Missing
        // data returns early with only the address set, or the address and time once the map point
        // is known.
        TextView timeTextView = (TextView) view.findViewById(R.id.map_tv_time_push);
        TextView nameTextView = (TextView) view.findViewById(R.id.map_tv_name_push);
        TextView address1TextView = (TextView) view.findViewById(R.id.map_tv_address_push);
        address1TextView.setText(mAddress);
        FocusMarker focusMarker = (FocusMarker) marker.getObject();
        if (focusMarker == null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "focusMarker is null");
            return;
        }
        MapPoint mapPoint = focusMarker.getMapPoint();
        if (mapPoint == null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mapPoint is null");
            return;
        }
        timeTextView.setText(mapPoint.getDateStamp() + " " + mapPoint.getTimeStamp());
        String nickName = mapPoint.getNickName();
        String text = "";
        if (focusMarker.getIndex() == 0) {
            int fenceIndex = mapPoint.getFenceIndex();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "fenceIndex is " + fenceIndex);
            QQConnect qqConnect = QQConnectList.getInstance().activedUser;
            if (qqConnect == null) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
                return;
            }
            String imei = mapPoint.getImei();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "imei is " + imei);
            if (imei.equals("")) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "imei is null");
                return;
            }
            Buddy buddy = qqConnect.getBuddyWithID(imei);
            if (buddy == null) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "buddy is null");
                return;
            }
            Fence fence = buddy.getFencesList().getFenceWithIndex(fenceIndex);
            if (fence == null) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "fence is null");
                return;
            }
            TrackerLog.println(TrackerLog.getFileLineMethod(), "fence is " + fence.getInOutMode());
            if (isAdded()) {
                if (fence.getInOutMode() == 1) {//进入围栏
                    text = nickName + mContext.getString(R.string.enter, fence.getName());
                } else {
                    text = nickName + mContext.getString(R.string.leave, fence.getName());
                }
            }else {
                return;
            }
        } else if (focusMarker.getIndex() == 3) {
            //低电量
            text = nickName + TorneNexTool.getStringFromR(mContext,R.string.low_battery);
        } else if (focusMarker.getIndex() == 4) {
            //sos
            text = getString(R.string.rla_tv_sos, nickName);
        }
        nameTextView.setText(text);
    }

    public void createFenceCalloutWindow(Marker marker, View view) {
        // The marker object is cast to Fence, as drawFenceMaskerAndCircle sets it. While the
        // fence's address still equals the searching text, mAddress is shown instead.
        TextView nameTextview = (TextView) view.findViewById(R.id.fence_name_textview);
        TextView radiusTextview = (TextView) view.findViewById(R.id.fence_radius_textview);
        TextView periodTextview = (TextView) view.findViewById(R.id.fence_peroid_textview);
        TextView mainAddressTextview = (TextView) view.findViewById(R.id.fence_mainaddress_textview);
        Fence fence = (Fence) marker.getObject();
        if (fence != null) {
            nameTextview.setText(fence.getName());
            if (isAdded()) {
                radiusTextview.setText(TorneNexTool.getStringFromR(mContext,R.string.scope) + String.valueOf(fence.getRadius()) + "m");
                periodTextview.setText(TorneNexTool.getStringFromR(mContext,R.string.time_quantum) + fence.getPeriodPlaceHolder());
                if (fence.getLocalAddress().equals(TorneNexTool.getStringFromR(mContext,R.string.searching))) {
                    mainAddressTextview.setText(mAddress);
                } else {
                    mainAddressTextview.setText(fence.getLocalAddress());
                }
            }
        }
    }

    public void createWayPointCalloutWindow(final Marker marker) {
        // Fills the fragment's own bottom info panel from the marker's MapPoint, keeping default
        // values when data is missing, and rebinds the navigation strip to this marker.
        String nickName = "";
        int mSignal = 0, mVolt = 0, mLocationType = 1, stayTime = 0;
        boolean isPush = false;
        String mTime = "";
        int LocationAcc = 10;
        int signal, volt; /*信号强度、电池电量的图标序号*/
        int[] volts = {R.drawable.battery_0, R.drawable.battery_1, R.drawable.battery_2,
                R.drawable.battery_3, R.drawable.battery_4, R.drawable.battery_5};
        int[] signals = {R.drawable.signal_0, R.drawable.signal_1, R.drawable.signal_2,
                R.drawable.signal_3, R.drawable.signal_4, R.drawable.signal_5};
        int[] locationTypes = {R.drawable.station, R.drawable.gps, R.drawable.wifi};

        if (marker != null && ((FocusMarker) marker.getObject()) != null &&
                ((FocusMarker) marker.getObject()).getMapPoint() != null) {
            MapPoint aPoint = ((FocusMarker) marker.getObject()).getMapPoint();
            nickName = aPoint.getNickName();
            isPush = aPoint.getPush();
            mSignal = aPoint.getSignalPersents(); //信号水平
            mVolt = aPoint.getVoltPersents(); //电池电量
            mLocationType = aPoint.getLocationMethod(); //定位方式
            mTime = aPoint.getDateStamp() + "  " + aPoint.getTimeStamp(); //定位时间
            LocationAcc = aPoint.getLocatedAccucy(); //定位精度
            stayTime = aPoint.getStayTimeInSecond();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mSignal=" + mSignal + " ,mVolt=" + mVolt + " ,mLocationType="
                    + mLocationType + " , mTime= " + mTime + " , stayTime=" + stayTime);
        }

        // Location type 1–3 selects the station, GPS or WiFi icon; any other value falls back to
        // 1.
        if (mLocationType < 1 || mLocationType > 3) {
            mLocationType = 1;
        }
        String stayTimeFormat = handleTime(mTime);
        mTvAddress.setText(mAddress);

        // Push points show the nickname where the relative time would otherwise go.
        if (isPush) {
            mTvTime.setText(nickName);
        } else {
            mTvTime.setText(stayTimeFormat);
        }
        mIvLocationType.setImageResource(locationTypes[mLocationType - 1]);

        if (isAdded()) {
            if (mLocationType == 1) {
                mTVLocationType.setText(mContext.getString(R.string.position_type, mContext.getString(R.string.station_tv)));
            } else if (mLocationType == 2) {
                mTVLocationType.setText(mContext.getString(R.string.position_type, "GPS"));
            } else if (mLocationType == 3) {
                mTVLocationType.setText(mContext.getString(R.string.position_type, "WiFi"));
            }
        } else {
            // When detached, the method returns after the address, time and type icon have been
            // set.
            return;
        }

        //求停留时间
        if (stayTime != 0) {
            // Stay time is in seconds and rounds at 30 s. 150 s gives 2 + 1 = 3 minutes; exactly
            // 3600 s gives 1 hour 0; 3725 s gives 1 hour and 2 minutes; anything under 60 s shows
            // 1 minute; 0 hides the line.
            if (stayTime >= 60 && stayTime < 3600) {
                stayTimeFormat = mContext.getString(R.string.map_tv_stay2, String.valueOf(stayTime / 60 + ((stayTime % 60) >= 30 ? 1 : 0)));
            } else if (stayTime == 3600) {
                stayTimeFormat = mContext.getString(R.string.map_tv_stay, String.valueOf(stayTime / 3600), 0);
            } else if (stayTime > 3600) {
                int hours = stayTime / 3600;
                int minute = (stayTime % 3600) / 60 + (((stayTime % 3600) % 60 >= 30) ? 1 : 0);
                stayTimeFormat = mContext.getString(R.string.map_tv_stay, String.valueOf(hours), String.valueOf(minute));
            } else {
                stayTimeFormat = mContext.getString(R.string.map_tv_stay2, "1");
            }
            mTVStayTime.setText(stayTimeFormat);
        } else {
            mTVStayTime.setVisibility(View.GONE);
        }

        // Battery buckets: up to 2 → 0, 3–19 → 1, 20–39 → 2, 40–59 → 3, 60–79 → 4, 80 and above →
        // 5; for example, 45 gives icon 3.
        if (mVolt <= 2) {  //这里是电池电量象限显示
            volt = 0;
        } else if (mVolt > 2 && mVolt < 20) {
            volt = 1;
        } else if (mVolt >= 20 && mVolt < 40) {
            volt = 2;
        } else if (mVolt >= 40 && mVolt < 60) {
            volt = 3;
        } else if (mVolt >= 60 && mVolt < 80) {
            volt = 4;
        } else if (mVolt >= 80) {
            volt = 5;
        } else {
            volt = 0;
        }
        mIvVolt.setImageResource(volts[volt]);
        mTvVolt.setText(mContext.getString(R.string.battery_level, mVolt));
        //这里是等级处理
        if (mSignal == 0) { //详细信号强度
            // Signal uses the same 20-point buckets, but both 0 and negative values get icon 0.
            signal = 0;
        } else if (mSignal > 0 && mSignal < 20) {
            signal = 1;
        } else if (mSignal >= 20 && mSignal < 40) {
            signal = 2;
        } else if (mSignal >= 40 && mSignal < 60) {
            signal = 3;
        } else if (mSignal >= 60 && mSignal < 80) {
            signal = 4;
        } else if (mSignal >= 80) {
            signal = 5;
        } else {
            signal = 0;
        }
        mIvSignal.setImageResource(signals[signal]);
        mTvSignal.setText(mContext.getString(R.string.signal_strength, mSignal));
        //定位范围


        String nearStr = mContext.getString(R.string.m_scope, LocationAcc + "");
        mTvNear.setText(nearStr);
        // The listener is replaced on each call, so the strip always routes to the marker shown
        // last.
        mRlNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), " 准备导航，开始路径规划");
                TTSController ttsManager = TTSController.getInstance(mContext);
                ttsManager.init();
                AMapNavi.getInstance(mContext).setAMapNaviListener(ttsManager);
                getMyLocation(marker);
            }
        });
    }

    /**
     * 根据定位时间生成距今的时间描述
     */
    private String handleTime(String postionTime) {
        // Turns a yyyy-MM-dd HH:mm:ss timestamp into a since-when phrase with the owner's
        // nickname: under 60 s gives now, under 60 min gives minutes, under 24 h gives hours, and
        // anything longer gives days. 150000 ms gives 2 minutes, while 5400000 ms fails the minute
        // test (90) and gives 1 hour. A time less than an hour in the future gives 0 hours. Parse
        // failures are swallowed and null is returned.
        String buddyName = TorneNexTool.getNicName(); //手表所属人的名字
        String interval = null;// 当前时间与定位时间的时间差描述
        try {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
            ParsePosition pos = new ParsePosition(0);
            Date d1 = sd.parse(postionTime, pos);// 定位时间
            TrackerLog.println(TrackerLog.getFileLineMethod(), "D1Time=" + d1.getTime());
            long time = new Date().getTime() - d1.getTime();
            TrackerLog.println(TrackerLog.getFileLineMethod(), "time=" + time);

            if (time / 1000 < 60 && time / 1000 >= 0) {
                interval = mContext.getString(R.string.stay_now_tv) + buddyName + mContext.getString(R.string.stay_at_tv);
            } else if (time / 60000 < 60 && time / 60000 > 0) {
                int m = (int) ((time % (1000 * 60 * 60)) / (1000 * 60));
                interval = mContext.getString(R.string.stay_minute_tv, m) + buddyName + mContext.getString(R.string.stay_at_tv);
            } else if (time / 3600000 < 24 && time / 3600000 >= 0) {
                int h = (int) (time / 3600000);
                interval = mContext.getString(R.string.stay_hour_tv, h) + buddyName + mContext.getString(R.string.stay_at_tv);
            } else if (time / (1000 * 60 * 60 * 24) >= 0) {
                int h = (int) (time / (1000 * 60 * 60 * 24));
                interval = mContext.getString(R.string.stay_day_tv, h) + buddyName + mContext.getString(R.string.stay_at_tv);
            }
        } catch (Exception ex) {
        }
        return interval;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
    }

    /**
     * Requests the track date list for the active buddy while a 10 s progress dialog is shown.
     */
    public void fetchWaypointsTimelist() {
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null && isAdded()) {
                ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string),
                        mContext.getString(R.string.querying_string), 10, new ProgressDialogUtils.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(ProgressDialogUtils dialog) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "query waypoint timelist timeout!");
                                Toast.makeText(dialog.getmCurContext(),
                                        R.string.gettimelist_timeout_string,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                new SendWaypointsTimelistAynsc(activeQQ.getUserID(), activeQQ.getPassword(),
                        activeBuddy.getImei(), activeBuddy.getIndex(), activeBuddy.getRole(), handler, mContext).start();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //修改围栏半径，同步地图上的圆圈
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
        TrackerLog.println(TrackerLog.getFileLineMethod(), "progress = " + progress);
        // Only user drags change the fence, so setProgress calls made while a fence is loaded do
        // not overwrite its radius. The label shows the stepped radius even when no fence is being
        // edited.
        if (seekBar == mRadiusSeekBar && fromUser) {
            int radius = toRadius(progress);
            mRadiusTextView.setText(String.valueOf(radius));
            Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
            if (modifyFence != null) {
                modifyFence.setRadius(radius);
                mFenceRadiusCoverView.setCircleRadius(radiusToPixel(radius));
            }
        }
    }

    private void drawFenceMaskerAndCircle(LatLng position) {
        // Clears the map and lets the will-modified fence build its marker and circle options at
        // position. It adds them and stores the returned map objects back on the fence. The
        // marker's object is the fence itself, for createFenceCalloutWindow.
        clearMap();
        Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
        if (modifyFence != null) {
            LatLng latlng = new LatLng(position.latitude, position.longitude);
            modifyFence.createMakerAndCircle(latlng);
            MarkerOptions markerOptions = modifyFence.getMarkerOption();
            CircleOptions circleOptions = modifyFence.getCircleOption();
            if (circleOptions != null) {
                Circle circle = mAMap.addCircle(circleOptions);
                modifyFence.setCircle(circle);
            }
            if (markerOptions != null) {
                Marker marker = mAMap.addMarker(markerOptions);
                modifyFence.setMarker(marker);
                marker.setObject(modifyFence);
            }
            LatLngBounds bounds = new LatLngBounds.Builder().include(latlng).build();
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18));
        }
    }

    public void enterFenceMode(Fence modifyFence) {
        // Edit mode. The cover view keeps a fixed center marker and a radius ring on screen while
        // the map moves beneath them, and onCameraChangeFinish writes each new center into the
        // fence. With a null fence only the panels change.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFenceMode");
        clearMap();
        inNeedDarw = false;
        mInFenceMode = true; //进入围栏设置模式
        isCheckOutFence = false;
        currentViewIndex = 1;
        markerNoticeLayout.setVisibility(View.GONE);
        mMapNavigationLinearLayout.setVisibility(View.GONE);
        mMarkerInfomationLl.setVisibility(View.GONE);
        mBottomLl.setVisibility(View.GONE);
        mIVAnimationLine.setVisibility(View.GONE);
        mFenceNavigationLinearLayout.setVisibility(View.VISIBLE);
        mFencePanelFrameLayout.setVisibility(View.VISIBLE);
        mFenceCoverView.setVisibility(View.VISIBLE);
        if (isAdded()) {
            mFenceCheckOutTv.setText(mContext.getString(R.string.set_fence_prompt_string));
        }
        mSaveButton.setVisibility(View.VISIBLE);
        if (isAdded()) {
            mSaveButton.setText(mContext.getString(R.string.save_string));
        }
        mNameEditText.setEnabled(true);
        mTimeEditText.setEnabled(true);
        mRadiusSeekBar.setEnabled(true);
        mFenceTypeSwitchRadioGroup.setEnabled(true);
        mRadioSafe.setClickable(true);
        mRadioDanger.setClickable(true);
        if (modifyFence != null) {
            mNameEditText.setText(modifyFence.getName());
            mTimeEditText.setText(modifyFence.getPeriodPlaceHolder());
            mRadiusSeekBar.setProgress(toProgress(modifyFence.getRadius()));
            mRadiusTextView.setText(String.valueOf(modifyFence.getRadius()));
            mFenceTypeSwitchRadioGroup.check(modifyFence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);

            LatLng position = new LatLng(modifyFence.getCenterLatitude(), modifyFence.getCenterLongitude());
            LatLngBounds bounds = new LatLngBounds.Builder().include(position).build();
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
            // A second move fits the bounds of the single center point, with padding equal to the
            // radius value in pixels. The radius label is set just above, so its text parses as an
            // integer.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Integer.valueOf(mRadiusTextView.getText().toString())));

            if (modifyFence.getInOutMode() == 1) {
                mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
            } else {
                mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
            }
            mFenceRadiusCoverView.setCenterAnnotationType(modifyFence.getInOutMode());
            //把m转换成像素
            mFenceRadiusCoverView.setCircleRadius(radiusToPixel(modifyFence.getRadius()));
        }
    }

    public void exitFenceMode() {
        // Restores the position view, re-enables the inputs and requests the latest position so
        // the map is redrawn.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "exitFenceMode");
        clearMap();
        mInFenceMode = false;
        mMarkerInfomationLl.setVisibility(View.VISIBLE);
        mFenceTypeLl.setVisibility(View.GONE);
        mBottomLl.setVisibility(View.VISIBLE);
        mMapNavigationLinearLayout.setVisibility(View.VISIBLE);
        mFenceNavigationLinearLayout.setVisibility(View.GONE);
        mFenceSettingView.setVisibility(View.GONE);
        mFencePanelFrameLayout.setVisibility(View.GONE);
        mFenceCoverView.setVisibility(View.GONE);
        mNameEditText.setEnabled(true);
        mTimeEditText.setEnabled(true);
        mRadiusSeekBar.setEnabled(true);
        mFenceTypeSwitchRadioGroup.setEnabled(true);
        mRadioSafe.setClickable(true);
        mRadioDanger.setClickable(true);
        fetchLastWaypoint(false); //重新获取最新位置
    }

    @Override
    public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
        // Week range changes only refresh the time text. Time range changes are clamped to the
        // fence's times array and store both indices. With no buddy, fence mode is left; with no
        // user, nothing happens.
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                Fence modifyFence = activeBuddy.getFencesList().getWillModifiedFence();
                if (modifyFence != null) {
                    if (modifyFence.getPeriodPlaceHolder() != null) {
                        mTimeEditText.setText(modifyFence.getPeriodPlaceHolder());
                    }
                    if (rangeBar == weekTimeRangebar) {
                        //leftThumbIndex 开始
                        //right是结束
                        //设置期间  开始时间
                        if (rightThumbIndex > modifyFence.getTimesArray().length - 1) {
                            rightThumbIndex = modifyFence.getTimesArray().length - 1;
                        }
                        if (leftThumbIndex < 0) {
                            leftThumbIndex = 0;
                        }
                        modifyFence.setTimeFromIndex(leftThumbIndex);
                        modifyFence.setTimeToIndex(rightThumbIndex);
                        fenceWeekTime1TextView.setText(modifyFence.getTimesArray()[leftThumbIndex]);
                        fenceWeekTime2TextView.setText(modifyFence.getTimesArray()[rightThumbIndex]);
                    }
                }
            } else {
                exitFenceMode();
            }
        } else {
            return;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Danger maps to trigger 1 and safe to 2; any other id gives 0. RadioGroup.check in the
        // fence-opening paths also fires this listener, which writes the same mode back.
        int triggerCondition = 0;
        switch (checkedId) {
            case R.id.fence_danger: //进入电子围栏
                triggerCondition = 1;
                mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
                break;
            case R.id.fence_safe://离开电子围栏
                triggerCondition = 2;
                mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
                break;
            default:
                break;
        }
        mFenceRadiusCoverView.setCenterAnnotationType(triggerCondition);
        if (QQConnectList.getInstance().activedUser != null &&
                QQConnectList.getInstance().activedUser.getActiveBuddy() != null) {
            Fence modifyFence = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getWillModifiedFence();
            if (modifyFence != null) {
                modifyFence.setInOutMode(triggerCondition);
            }
        }
    }

    /**
     * 在地图上标出指定位置
     */
    public void getAddressByLatLng(LatLng latLng) {
        // Draws a plain avatar marker at latLng and zooms to 18; the marker carries no FocusMarker
        // object.
        clearMap();
        if (isAdded()) {
            Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_safe);
            Bitmap markerBitmap = toConformBitmap(background, avatarBitmap);
            BitmapDescriptor markerOptions = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            Marker mLocMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).title("")
                    .icon(markerOptions).draggable(false));
            LatLngBounds bounds = new LatLngBounds.Builder().include(latLng).build();
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
    }

    private void operateWaypointTimeListSuccess(String timeListString) {
        // Parses the list and opens the popup. A null string does nothing, and malformed JSON only
        // prints the stack trace.
        if (timeListString != null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "timelistString is null!");
            JSONArray timeListArray = null;
            try {
                timeListArray = new JSONArray(timeListString);
                presentTimeListPopoverView(timeListArray); //打开轨迹时间列表
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addBeyondFencePoint(MapPoint point, int i) {
        if (point != null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "addBeyondFencePoint-----");
            addPositionAnnotation(point, i);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // MapView keeps its own state and must receive this call.
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onSaveInstanceState------");
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onResume--------------");

        // The bottom panels come back unless the route preview's start button is shown or a fence
        // is open read-only.
        if (mBottomLl.getVisibility() == View.GONE
                && mNavigationBtnStart.getVisibility() == View.GONE
                && (!isCheckOutFence)) {
            mBottomLl.setVisibility(View.VISIBLE);
            mMarkerInfomationLl.setVisibility(View.VISIBLE);
        }

        if (mMapView != null) {
            mMapView.onResume();
        }

        if (dataBase == null) {
            dataBase = DataBaseAdapter.GetDBAdapter(mContext);
        }
        TrackerLog.println(TrackerLog.getFileLineMethod(), "mInFenceMode=" + mInFenceMode);
        // Outside fence mode the cached position is shown first. It is then refreshed if older
        // than the report interval minus 30 s; with a 300 s interval, that means older than 270 s.
        // With no cached position a request is always sent, while an unparsable timestamp skips
        // the refresh.
        if (!mInFenceMode) {
            drawFlag = true;
            inNeedDarw = true;

            Buddy curBuddy = QQConnectList.getInstance().GetActivedBuddy();
            if (curBuddy != null) {
                if (curBuddy.lastPosition != null) {
                    PresentLastPositionByHistory(); //先显示缓存的最近一次定位
                    try {
                        Date lastPointDate = Utils.sdf_yMdHms.parse(curBuddy.lastPosition.TimeStamp); // 直接获得最后点位的时间戳
                        long lastPointInterval = lastPointDate.getTime();
                        long currtneInterval = new Date().getTime();
                        if (currtneInterval - lastPointInterval > (curBuddy.getReportInterval() - 30) * 1000) { // onResume刷新
                            HttpsComposer.GetLastPosition(mContext, SerivceCallbackHandler);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    HttpsComposer.GetLastPosition(mContext, SerivceCallbackHandler);
                }
            }
        }

        mQueryWaypointsTextView.setText(TorneNexTool.getNicName());
    }

    @Override
    public void onPause() {
        // The map is paused along with the fragment.
        super.onPause();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "--------------");
        if (mMapView != null) {
            mMapView.onPause();
        }
        inNeedDarw = false;
    }

    @Override
    public void onStop() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "--------------");
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next reverse geocode builds a fresh search object.
        geocodeSearch = null;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestroyView--------------");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onViewStateRestored--------------");
    }


    @Override
    public void onDestroy() {

        // Destroys the map, releases the range-bar bitmaps, unregisters the receiver while
        // ignoring any error, and interrupts the ripple thread if it is alive.
        super.onDestroy();

        TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestroy--------------");

        if (mMapView != null) {
            mMapView.onDestroy();
        }
        weekDateRangebar.recycleBitmap();
        weekTimeRangebar.recycleBitmap();

        try {
            mContext.unregisterReceiver(MapVIewFragmentReceiver);
        } catch (java.lang.Exception ex) {

        }
        geocodeSearch = null;
        drawFlag = false;

        if (mRadiusAnimationThread != null && mRadiusAnimationThread.isAlive() == true) {
            mRadiusAnimationThread.interrupt();
        }
    }

    private float radiusToPixel(int radius) {

        // Converts meters to pixels at the current zoom. Two screen points 100 px apart on the top
        // row are projected, converted back to WGS-84 and measured. If 100 px span 50 m, a 200 m
        // radius gives 200 × 100 / 50 = 400 px.
        Point Pa = new Point(0, 0);
        Point Pb = new Point(100, 0);
        CoordinationPoint Ca = new CoordinationPoint(),
                Cb = new CoordinationPoint(),
                CaOut = new CoordinationPoint(),
                CbOut = new CoordinationPoint();
        float distance, PixelWidth;
        //将地图上的两个像素点经纬度还原出来
        Projection project = mAMap.getProjection();
        LatLng La = project.fromScreenLocation(Pa);
        Ca.lat = La.latitude;
        Ca.lng = La.longitude;


        Gcj2WGSreverse(Ca, CaOut);


        LatLng Lb = project.fromScreenLocation(Pb);
        Cb.lat = Lb.latitude;
        Cb.lng = Lb.longitude;

        Gcj2WGSreverse(Cb, CbOut);

        distance = getDistance(CaOut, CbOut);

        PixelWidth = (float) ((radius * 100.0) / distance);

        return PixelWidth;
    }

    /**
     * Of the navigation callbacks, only route success and route failure have bodies.
     */
    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteSuccess() {
        //展示路线
        AMapNaviPath naviPath = mAMapNavi.getNaviPath();
        // A null path means there is nothing to draw. Otherwise the path goes onto the overlay
        // made in getMyLocation and voice guidance starts.
        if (naviPath == null) {
            return;
        }
        mRouteOverLay.setRouteInfo(naviPath);
        mRouteOverLay.addToMap();
        TTSController.getInstance(mContext).startSpeaking();
    }

    @Override
    public void onCalculateRouteFailure(int i) {
        // A route failure shows a toast, but only while attached.
        if (isAdded()) {
            showToast(TorneNexTool.getStringFromR(mContext,R.string.way_planning_error));
        }
    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    private synchronized void drawCircle() {
        // Each call removes every circle in circlelist from the map and adds the oldest queued
        // options, so one ripple ring is on screen at a time. The list is emptied once it holds
        // more than 20 entries, and an empty queue returns at once.
        if (list.size() < 1) {
            return;
        }
        lock.readLock().lock();

        int clen = circlelist.size();
        if (clen > 0) {

            for (int ii = 0; ii < clen; ii++) {
                if (circlelist.get(ii) != null) {
                    circlelist.get(ii).remove();
                }
            }
            if (clen > 20) {
                circlelist.clear();
            }
        }
        circlelist.add(mAMap.addCircle(list.get(0)));
        list.remove(0);
        lock.readLock().unlock();
    }

    @Override
    public void run() {
        // Ripple loop: every 20 ms while a single position is shown, it queues a ring 0.25 m wider
        // and draws it. With CircleRadius 75 the alpha falls by 153 / 300 = 0.51 per step and
        // reaches the 38 floor after about 226 steps. The ring restarts after the 75 m ring,
        // giving 301 rings per cycle, roughly 6 s plus drawing time.
        double radius = 0, alpha = CircleAlpha;
        int count = 0;
        while (true) {
            // 有定位点且处于位置视图时绘制扩散圆动画
            if (AnimationPoint != null && currentViewIndex == 0) {
                // The pacing value is computed only once, on the first drawing step.
                if (count == 0) {
                    timeIntervel = (double) (5000 / (CircleRadius / 0.25));
                    count++;
                }

                LatLng mapPoint = new LatLng(AnimationPoint.GetMapLat(), AnimationPoint.GetMapLng());
                CircleOptions tempC = new CircleOptions();
                tempC.center(mapPoint)
                        .radius(radius).strokeColor(Color.argb((int) alpha, 33, 202, 199))
                        .strokeWidth(1).fillColor(Color.argb((int) alpha, 33, 202, 199));
                list.add(tempC);
                drawCircle();
                alpha -= (double) (CircleAlpha / (CircleRadius / 0.25));
                // Alpha never drops below 38, the same alpha as the static accuracy circle.
                if (alpha < 38) {
                    alpha = 38;
                }
                radius += 0.25;
                // Once the radius passes CircleRadius, both radius and alpha start over.
                if (radius > CircleRadius) {
                    alpha = CircleAlpha;
                    radius = 0;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
        }
    }
}
