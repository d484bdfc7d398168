package com.tornenex.tracker.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.CaptureActivity;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.WatchTypeSelectActivity;
import com.tornenex.tracker.adapter.BuddyAdapter;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.BuddyItem;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.CircleImageView;
import java.util.Timer;

/**
 * Main map screen. It shows the active buddy's location, device status and toolbar, handles
 * switching buddies, and hosts the navigation controls. This fragment is the listener for its
 * clicks, map events and network callbacks.
 */
public class MapViewFragment extends Fragment implements android.view.View.OnClickListener,
		TrackerActivity.MapViewCallback, View.OnTouchListener, IOPackageStatusManagerQueue.PackageStatusManagerCallBack,
		SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener, HttpsComposer.HttpCallback, RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener,
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.OnCameraChangeListener,
		AMapNaviListener, AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.InfoWindowAdapter, Runnable {
    private MapView mMapView;

	private ImageButton mRecorderButton;
	private CircleImageView mBuddyAvaterIv;
	private RelativeLayout mMainTopRl,mNaviTopRl;
	private LinearLayout mMainBottomLl,mNaviBottomLl;
	private RelativeLayout ll_top_buddy_container;
	private LinearLayout ll_marker_bg,ll_logout;

	private LinearLayout ll_top_menu,ll_setting;
	
	private Button locateToolbarBtn, chatToolbarBtn, mMoreToolbarBtn,phoneToolbarBtn;
	private Button mBtnListener,mBtnTelephone,mBtnRegular,mBtnGps,mBtnQuick;

	private FrameLayout mNavigationFlCar,mNavigationFlWalk;
	private ImageView mCbCar,mCbWalk; 
	private View moreView;
	private Button mNavigationBtnBack,mNavigationBtnStart;
	private LinearLayout ll_mapview_bg;
	private TextView tv_MapView_Title;
	private HorizontalListView mLvAvatars;
	private BuddyAdapter mBuddyAdapter;

	private RadioButton mRadioButton1, mRadioButton2;

	private int width,height;
	private TrackerActivity mContext;
	private TextView mTvAddress, mTvTime, mTVStayTime,mTvNear;
	private TextView tv_user;

	private ImageView mIvSignal, mIvVolt, mIvLocationType;
	private TextView mTvSignal, mTvVolt, mTVLocationType;
	public static boolean isFenceMode ;
	public static boolean isWayPointMode;
	public static boolean isNaviMode;
	// 电量
	private int[] volt = null;
	// 信号
	private int[] signal = null;
	// 定位类型
	private int[] locationType = null;

	//下一个底下选择框
	private RelativeLayout mRlNavigation;
	private LinearLayout mMarkerLl;
	private RelativeLayout markerNoticeLayout;
	private LinearLayout mMarkerInfoLl;

	private ImageView mIVAnimationLine;	// 动画白色长条
	private boolean isFirstEnter;
	protected boolean isOnMapView;
	private Timer timer;
	private RadioGroup mMapLayer;
	/**
	 * Navigation mode is switched off and car travel is shown selected by default. The car, walk,
	 * back and start controls all go to this fragment's onClick.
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
	private PopupWindow morePopupWindow;
	private Button mNotificationBtn;
	private Button mSubscriberBtn;
	private Button mDiscoverBtn;
	private Button mFriendshipBtn;

	private Button mSportsBtn;
	private Button mFenceBtn;
	private Button mWayPointBtn;
	private Button mCallRecordsBtn;

	private Button mPhoneQueryBtn;

	private Button mFunctionSettingBtn;
	
	/**
	 * Finds the main map views, wires every clickable one to this fragment, and fills the drawable
	 * lookup tables. mContext must already be set, since the package name and inflater come from
	 * it.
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
		// For one package, the chat toolbar button is reused as a latest waypoint button with its
		// own icon and label. Its click is still dispatched through the same view id.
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

		// The popup is created focusable. Setting a background drawable along with outside touch
		// lets a tap outside the window dismiss it, because PopupWindow needs a background for
		// outside-touch dismissal on older platform versions.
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

		// The avatar strip holds the user's buddies plus an add button entry. Tapping an avatar
		// either adds a device or changes the active buddy.
		mBuddyAdapter = new BuddyAdapter(mContext);
		mLvAvatars.setAdapter(mBuddyAdapter);
		mLvAvatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hideShade();
				hideBuddyListMenu();
				TrackerLog.println(TrackerLog.getFileLineMethod(), "selected position = "+position);
				BuddyItem item = null;
				item = (BuddyItem) mBuddyAdapter.getItem(position);
				// A null item ends the click only after the shade and buddy menu are already
				// hidden.
				if (item == null) {
					return;
				}
				// The add button entry opens a device adding screen that depends on the package
				// name, not a buddy switch.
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
							// watchType 2 is passed to the capture screen for this package only.
							i.putExtra("watchType", 2);
							startActivity(i);
						}else{
							startActivity(new Intent(mContext, Constants.SUBSCRIBE_FIRST_STEP).putExtra("numberchange", false));
						}

					}
					// The bottom-in transition is applied after whichever add screen was started
					// above.
					mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
					
				} else {
					// change watched buddy, set selected badge.
					UserConnect userConnect = UserConnectList.getInstance().activedUser;
					// The active index is reset to 0 first, so if no item matches the tapped
					// position, or the loop returns early on a null item, the user is left on
					// index 0 with none of the refresh calls below run.
					if (userConnect != null) {//这里把当前的手表设置为0
						userConnect.setActiveBuddyIndex(0);
						boolean flag = false;
						int count = mBuddyAdapter.getCount();
						for (int i = 0; i < count; i++) {
							item = (BuddyItem) mBuddyAdapter.getItem(i);
							if (item == null) {
								return;
							}
							// Only the tapped position gets mIsSelected set to true; earlier items
							// are cleared as the loop passes them.
							flag = (i ==position);
							item.mIsSelected = flag;
							// only one can be selected.
							if (flag) {
								// The buddy index comes from the item's own mIndex rather than the
								// list position, so the adapter's order, including the add button
								// entry, may differ from the user's buddy order.
								userConnect.setActiveBuddyIndex(item.mIndex);
								Buddy buddy = userConnect.getActiveBuddy();
								// If the new index resolves to no buddy, this returns before
								// contacts, avatars and the last waypoint are refreshed, so the
								// screen keeps showing the previous buddy's data.
								if (buddy == null) {
									return;
								}
								// update device contract every time after change active buddy
								fetchContracts();
								break;
							}
						}
						
						// The version check runs only for the listed package names.
						if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker")||mContext.getPackageName().equals("com.genius.tracker")||mContext.getPackageName().equals("com.tornenex.defaulttracker")){
							mContext.fectchNewVersion(true);
						}
						mContext.updateUnreadLayout();
						buddyChangedInMoreView();
						refreshAvaterList();
						setAvatar();

						// The newest waypoint of the newly selected buddy is requested after the
						// avatar list and header are refreshed.
						fetchLastWaypoint();
					}
					
				}
				
			}
		});

		mMapLayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				                // Layer changes are ignored while the ll_mapview_bg overlay is
				                // visible. An unknown checked id falls through with index 1, so
				                // the map goes back to the first layer.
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

		// Battery and signal drawables are indexed from 0 to 5, so a level used to pick one must
		// stay within that range.
		volt = new int[] { R.drawable.battery_0, R.drawable.battery_1,
				R.drawable.battery_2, R.drawable.battery_3, R.drawable.battery_4,
				R.drawable.battery_5 };

		signal = new int[] { R.drawable.signal_0, R.drawable.signal_1,
				R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4,
				R.drawable.signal_5 };
		
		// Location type drawables are indexed from 0 to 2.
		locationType =new int[] { R.drawable.station, R.drawable.gps,R.drawable.wifi};
		
		// The header avatar is set once the views exist, and again on each normal resume.
		setAvatar();
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onActivityCreated--------------------");
		// The map is initialised only once the host activity exists.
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
	@Override
	public void onResume() {
		super.onResume();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onResume--------------");
		if(mMapView!=null){
			// The map view has to be resumed and paused along with the fragment, and is skipped
			// when it has not been created.
			mMapView.onResume();
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isFenceMode="+isFenceMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isNaviMode="+isNaviMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isWayPointMode="+isWayPointMode);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "isFirstEnter--------------"+isFirstEnter);
		// These static flags are shared by every instance. While fence, navigation or waypoint
		// mode is on, resuming leaves the map as it was instead of reloading location and avatars.
		if(!isFenceMode&&!isNaviMode&&!isWayPointMode){
			isOnMapView=true;
			// Any running timer is cancelled and dropped on each normal resume, so only one can be
			// live once a new one is started.
			if(timer!=null){
				timer.cancel();
				timer=null;
			}
			refreshLocal();

			refreshAvaterList();
			setAvatar();
			
			// isFirstEnter is cleared in onPause, so from the second resume on, the active buddy's
			// marker is redrawn. The cached lastLocationPoint is used when present; otherwise the
			// last waypoint is fetched.
			if(!isFirstEnter){		
				Buddy activeBuddy = UserConnectList.getInstance().GetActivedBuddy();
				if(activeBuddy != null) {
					if(activeBuddy.lastLocationPoint != null) {
						addPositionAnnotation(activeBuddy.lastLocationPoint);
					} else {
						fetchLastWaypoint();
					}
				}
			}
		}
		
		// Screen size is read again on every resume, so width and height follow rotation or a
		// display change made while the fragment was paused.
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		// The title shows the nickname again on each resume, so a change made elsewhere appears on
		// return.
		tv_MapView_Title.setText(TorneNexTool.getNicName());
	}

	@Override
	public void onPause() {
		super.onPause();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onPause--------------");
		if(mMapView!=null)
			mMapView.onPause();
		// Clearing this here is what lets the next onResume redraw the position marker.
		isFirstEnter=false;
	}

	@Override
	public void onStop() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onStop--------------");
		super.onStop();
		// Marks the map as no longer on screen once the fragment stops.
		isOnMapView=false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "MapViewFragment onDestroyView--------------");
	}


}
