package com.tornenex.tracker.fragment;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.NaviLatLng;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.BuddyInfoActivity;
import com.tornenex.tracker.CallRecordsActivity;
import com.tornenex.tracker.CallsInquiryActivity;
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
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.WebActivity;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.manager.IOService;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.CircleImageView;
import java.util.ArrayList;

/**
 * @ClassName: MapViewFragment
 * @Description:地图界面
 */
public class MapViewFragment extends Fragment implements View.OnClickListener, HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener, TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMapNaviListener, Runnable{

	public static boolean isNaviMode = false;

	private View mFenceHideView;
	private RelativeLayout mMainTopRl;
	private LinearLayout mMainBottomLl;
	private ImageButton mCancelButton, mSaveButton;
	private ImageButton mRecorderButton;
	private ImageButton mWayPointBtnBack;
	private Button mBtnListener, mBtnTelephone, mMoreToolbarBtn;
	private Button mNavigationBtnBack, mNavigationBtnStart;
	private LinearLayout mFenceNameTypeLl, mFenceTimeSettingLl;
	private RelativeLayout mNaviTopRl;
	private LinearLayout mNaviBottomLl;
	private LinearLayout mMarkerLl, mMarkerInfoLl;
	private FrameLayout mNavigationFlCar, mNavigationFlWalk;

	private TrackerActivity mContext;
	private AMap mAMap;

	private Button chatToolbarBtn;
	private Button locateToolbarBtn;
	private Button phoneToolbarBtn;

	private TextView mNameEditText;
	private TextView mTimeEditText;
	private TextView mTvHide;
	private RangeBar weekTimeRangebar;
	private TextView fenceWeekTime1TextView;
	private TextView fenceWeekTime2TextView;

	private Button mFenceBtn;	//电子围栏
    private Button mDiscoverBtn;	//发现
    private Button mSportsBtn;	//运动提醒
    private Button mFunctionSettingBtn;		//功能设置
    private Button mNotificationBtn; // 通知中心
    private Button mCallRecordsBtn;    //通话记录
    private Button mPhoneQueryBtn;//话费查询
    private Button mWayPointBtn;    //巡检点
    private Button mFriendshipBtn;    //朋友圈
    private PopupWindow morePopupWindow;

    private Button mSubscriberBtn;
	private Button mBtnGps, mBtnRegular, mBtnQuick;

	private CircleImageView mBuddyAvaterIv;
	private LinearLayout ll_logout, ll_setting, ll_marker_bg;
	private RelativeLayout ll_top_buddy_container;
	private LinearLayout ll_mapview_bg, ll_top_menu;
	private TextView tv_MapView_Title;
	private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;

	private boolean isEditFence = false;
	private Fence mSettingFence = null;
	private NaviLatLng mNaviLatLngStart;
	private NaviLatLng mNaviLatLngEnd;
	private ArrayList<NaviLatLng> mStartPoints = new ArrayList();
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList();
	private boolean mIsDriveMode = true;
	private ImageView mCbCar, mCbWalk;
	@Override
	public void onClick(View v) {
		 // Tapping the avatar closes every open overlay before the buddy info screen opens.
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
			// The settings screen opens 500 ms after the menus and shade are hidden, not at once.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(mContext, NewSettingActivity.class);
					startActivity(intent);
				}
			}, 500);
		} else if(v == tv_MapView_Title) {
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
			// The toolbar locate button sends mode 1, the same mode as the quick button.
			sendLocateCommand(1);
		} else if(v == mBtnGps) {	//定位
			// The tag remembers which locate mode was picked last.
			locateToolbarBtn.setTag(mBtnGps);
			hideLocateButton();
			// The shade is hidden only when it is showing, so the fade-out animation does not run
			// on a hidden view.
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
			// This flag is static, so it is shared by every instance of this fragment.
			isNaviMode = false;
			mNaviTopRl.setVisibility(View.GONE);
			mNaviBottomLl.setVisibility(View.GONE);
			mMarkerLl.setVisibility(View.VISIBLE);
			mMarkerInfoLl.setVisibility(View.VISIBLE);
			mMainBottomLl.setVisibility(View.VISIBLE);
			mMainTopRl.setVisibility(View.VISIBLE);
			// Clearing the map removes every marker and overlay before the navigation screen
			// opens.
			mAMap.clear();
			mContext.startActivity(new Intent().setClass(mContext, NavigationActivity.class));
		} else if(v == mNavigationBtnBack) {
			cancelNavi();
		} else if(v == mCbCar || v == mNavigationFlCar) {
			mCbCar.setBackgroundResource(R.drawable.car_select);
			mCbWalk.setBackgroundResource(R.drawable.walk);
			mIsDriveMode = true;
			// Driving routes use the start and end point lists, while walking uses the single
			// start and end points.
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
			mFenceTimeSettingLl.setVisibility(View.VISIBLE);
			mFenceNameTypeLl.setVisibility(View.GONE);
			UserConnect qqConnect = UserConnectList.getInstance().activedUser;
			// Returning here leaves the time panel shown with whatever it held before.
			if(qqConnect == null) {
				return;
			}
			Buddy buddy = qqConnect.getActiveBuddy();
			if(buddy == null) {
				return;
			}
			Fence modifyFence;
			// In edit mode the fence being set up is used. Otherwise the list's pending fence is
			// used, which may be null and then falls back to the all-days default.
			if(isEditFence) {
				modifyFence = mSettingFence;
			} else {
				FenceList fenceList = buddy.getFencesList();
				if(fenceList == null) {
					return;
				}
				modifyFence = fenceList.getWillModifiedFence();
			}
			// This Sunday-first order must match the array built when a day is toggled below.
			// Otherwise the bits would be read back onto the wrong days.
			TextView[] weeksArray = 
				{tv_sun, tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat};	
			int len = weeksArray.length;
			if(modifyFence != null) {
				int weekHexValue = modifyFence.getWeekHexValue();
				for (int i = 0; i < len; i++) {
					TextView weekTv = weeksArray[i];
					// Bit i of the week mask maps to weeksArray[i], so Sunday is bit 0 and
					// Saturday is bit 6. For example, 0x41 selects only Sunday and Saturday.
					weekTv.setSelected((weekHexValue >> i & 0x01) > 0);
				}
				weekTimeRangebar.setThumbIndices(modifyFence.getTimeFromIndex(), modifyFence.getTimeToIndex());

				// The labels index the fence's time array directly, so that array must have
				// entries at both the from and the to index.
				fenceWeekTime1TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeFromIndex()]);
				fenceWeekTime2TextView.setText(modifyFence.getTimesArray()[modifyFence.getTimeToIndex()]);
			} else {
				for (int i = 0; i < len; i++) {
					TextView weekTv = weeksArray[i];
					weekTv.setSelected(true);
				}
				// With no fence, the range bar spans its full range of indices 0 to 48, labelled
				// 00:00 to 24:00. That makes each index step 30 minutes.
				weekTimeRangebar.setThumbIndices(0, 48);

				fenceWeekTime1TextView.setText("00:00");
				fenceWeekTime2TextView.setText("24:00");
			}
		} else if(v == mFenceHideView) {
			// The hide view toggles the time settings panel.
			if(mFenceTimeSettingLl.isShown()) {
				mFenceTimeSettingLl.setVisibility(View.GONE);
			} else {
				mFenceTimeSettingLl.setVisibility(View.VISIBLE);
			}
		} else if(v == mTvHide) {
			mFenceNameTypeLl.setVisibility(View.GONE);
		} else if(v == mSaveButton) {	//save
			TrackerLog.println(TrackerLog.getFileLineMethod(), "进入围栏------isEditFence:" + isEditFence);
			// The first save enters edit mode for mSettingFence, and a save made while editing
			// stores the fence.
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
			// The top menu and the shade are hidden before the settings screen starts.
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
            // For this package name, the chat button opens waypoint mode instead of the chat
            // screen.
            if (mContext.getPackageName().equals("com.tornenex.ylbb")) {
                dismissWindow();
                enterWayPointMode();
            } else {
                startActivity(new Intent(mContext, ChatsActivity.class));
            }
			// The transition is applied in both branches, including the waypoint branch where no
			// activity is started.
			mContext.overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if(v == phoneToolbarBtn) {	//telephone button
			//电话button
			//显示电话选择界面
			hideLocateButton();
			hideBuddyListMenu();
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
			// Day toggles only take effect while the active buddy's fence list has a fence pending
			// modification. Otherwise the tap does nothing.
			Buddy buddy = UserConnectList.getInstance().GetActivedBuddy();
			if (buddy != null) {
				if (buddy.getFencesList() != null) {
					Fence modifyFence = buddy.getFencesList().getWillModifiedFence();
					if (modifyFence != null) {
						// The tapped day is flipped first. If that leaves no day selected, it is
						// set back on and the fence keeps its old mask.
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
								// This rebuilds the mask from the selected days in Sunday-first
								// order. For example, Monday and Wednesday alone give bits 1 and
								// 3, which is 0x0A.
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
            // The discover page address depends on the package name, with a default for every
            // other package.
            if (mContext.getPackageName().equals("com.xinke.tracker")) {
                intent.putExtra("url", "http://203.0.113.10:7777/discovery/newguest/index.html");
            } else if (mContext.getPackageName().equals("com.genius.tracker")) {
                intent.putExtra("url", "http://203.0.113.10:7777/discovery/genius/index.html");
            } else {
                intent.putExtra("url", "http://203.0.113.10:7777/discovery/tracker/index.html");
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
		hidePhoneButton();
		hideLocateButton();
		if(ll_mapview_bg.isShown()){
			hideShade();
		}
		// Nothing is sent when there is no active buddy.
		Buddy buddy = UserConnectList.getInstance().GetActivedBuddy();
		if (buddy != null) {
			String[] titleArray = {
					getString(R.string.setting_listenning),
					getString(R.string.start_listenning)
			};
			// This sends the listen command for the active buddy's IMEI. The toolbar phone button
			// and the two titles are handed along with this fragment as the callback.
			IOService.getInstance(mContext).sendCommandPackage(
					buddy.imei, (byte) 15,
					(byte) 1, phoneToolbarBtn,
					titleArray, this);
		}
	}

	/**
	 * 通话
	 * */
	private void directlyCall() {
		hidePhoneButton();
		hideLocateButton();
		// Here the top menu is hidden as well as the shade, and the call then goes through
		// switchCallWay.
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
	 * The shade is two layers that fade in together, and hideShade is expected to remove both.
	 */
	private void showShadeBg(){
		Animation alphainAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
		ll_mapview_bg.startAnimation(alphainAnimation);
		ll_marker_bg.startAnimation(alphainAnimation);
		ll_marker_bg.setVisibility(View.VISIBLE);
		ll_mapview_bg.setVisibility(View.VISIBLE);
	}

	private void openMoreWindow(){
		// For these package names the popup is lifted 320 dp above the more button, and for every
		// other package 240 dp.
		if(mContext.getPackageName().equals("com.tornenex.PublicVersionTracker") || mContext.getPackageName().equals("com.tornenex.defaulttracker")|| mContext.getPackageName().equals("com.genius.tracker") || mContext.getPackageName().equals("com.beiens.tracker") || mContext.getPackageName().equals("com.hyundai.tracker")){
			// A negative y offset moves the drop-down up from the anchor, so the popup opens above
			// the toolbar.
			morePopupWindow.showAsDropDown(mMoreToolbarBtn, 0, -Utils.dip2px(mContext, 320.0f));
		}else
			morePopupWindow.showAsDropDown(mMoreToolbarBtn, 0, -Utils.dip2px(mContext, 240.0f));
		// The dismiss listener is set again on every open. Dismissing the popup always hides the
		// shade that was shown along with it.
		morePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				hideShade();
			}
		});

	}
}
