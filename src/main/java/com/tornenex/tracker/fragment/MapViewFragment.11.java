package com.tornenex.tracker.fragment;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.adapter.CalendarGridViewAdapter;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.CalculatePoint;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.NumberHelper;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.MapChoicePopWindow;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class MapViewFragment extends Fragment implements View.OnClickListener, HttpsComposer.HttpCallback,
		IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener, TrackerActivity.MapViewCallback,
		SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
		AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener,
		AMapNaviListener, Runnable {

	private TrackerActivity mContext;
	private AMap mAMap;
	private Circle circle;

	public static boolean isFenceMode = false;
	public static boolean isNaviMode = false;
	public static boolean isWayPointMode = false;

	private boolean isEditFence = false;
    protected boolean isOnMapView;

	private Button mNotificationBtn;
	private Button mDiscoverBtn;
	private Button mMoreToolbarBtn;

	private Timer timer;

	private ImageView mFenceAnnotationCoverView;

	private ImageView mIVAnimationLine;
	private LinearLayout mMarkerLl;
	private LinearLayout mMarkerInfoLl;
	private LinearLayout mMainBottomLl;
	private RelativeLayout  mMainTopRl;

	private RelativeLayout mFenceTopRl;
	private FrameLayout mFenceCoverView;
	private LinearLayout mFenceTimeSettingLl;
	private FenceEditCoverView mFenceRadiusCoverView; // GuardArea 中心点标志
	private LinearLayout mFenceBottomLl;
	private LinearLayout mFenceNameTypeLl;

	private RelativeLayout mNaviTopRl;
	private LinearLayout mNaviBottomLl;

	private RelativeLayout mWayPointTopRl;
	private LinearLayout mWayPointBottomLl;
	
	private MapChoicePopWindow mapChoicePopWindow;
	private TextView tv_MapView_Title;
	
	private Button locateToolbarBtn,phoneToolbarBtn,chatToolbarBtn;
	
	private long unreadNotification,unreadDiscover;

	private SeekBar mRadiusSeekBar;
	private TextView mRadiusTextView;
	private TextView mTimeEditText;
	private RangeBar weekTimeRangebar;
	private TextView fenceWeekTime1TextView;
	private TextView fenceWeekTime2TextView;

	private CalendarGridViewAdapter currentGridAdapter;
	private GridView currentGridView;
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private String requestDate;
	private Calendar calStartDate = Calendar.getInstance();
	private ArrayList<DateTime> timeList = new ArrayList<>();

	/**
	 * Shared exit path for fence editing: hides the fence panels, restores the main map panels,
	 * reloads the last waypoint and stops the timer before refreshing. isSaveFence is not read
	 * here.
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

		// The timer is cancelled and dropped so a later mode can create a fresh one; a cancelled
		// Timer cannot be scheduled again.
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
		    // The fence is attached to its marker so marker callbacks can get back to the fence
		    // from the marker alone.
		    Marker marker = mAMap.addMarker(markerOption);
		    fence.setMarker(marker);

		    marker.setObject(fence);
		}

        new LatLngBounds.Builder().include(point).build(); 
        
        //移动
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 18));
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A drag of more than 250 px vertically is not a horizontal fling, so it is left
				// to other handlers.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				int month = currentGridAdapter.getcalStartDate().get(Calendar.MONTH);
				int year = currentGridAdapter.getcalStartDate().get(Calendar.YEAR);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "month:" + month + ",year:" + year);

				// A left fling of more than 120 px at over 200 px/s goes to the next month, but
				// only while the shown month is before the current month, so the calendar never
				// moves into the future.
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

					// A right fling goes back a month only while the shown month is after the
					// month of the first entry in timeList; with an empty list there is no lower
					// bound, so the fling is refused.
					if (timeList.size() < 1) {
						return false;
					}
					Date first = Utils.dateFromStringWithFormat(timeList.get(0).getDateTime(), Utils.sdf_yMd);
					TrackerLog.println(TrackerLog.getFileLineMethod(), "timelist:" + timeList.get(0).getDateTime());
					Calendar ca1 = Calendar.getInstance();
					ca1.setTime(first);
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"date year:" + ca1.get(Calendar.YEAR) + ",date month:" + ca1.get(Calendar.MONTH));

					// The month from Calendar is zero-based while this comparison adds one to the
					// first entry's month, so the step back is allowed only when the shown month
					// is at least two calendar months past that entry.
					if (year > ca1.get(Calendar.YEAR)
							|| (year == ca1.get(Calendar.YEAR) && month > ca1.get(Calendar.MONTH) + 1)) {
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

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onSingleTapUp click date...");
			int i = currentGridView.pointToPosition((int) e.getX(), (int) e.getY());
			 // Day cells are looked up by grid position plus 5000, so the adapter must assign day
			 // views ids in that range; a cell without a Date tag is not a selectable day.
			 LinearLayout txtDay = (LinearLayout) currentGridView.findViewById(i + 5000);

			if (txtDay == null || txtDay.getTag() == null) {
				return false;
			}

			Date date = (Date) txtDay.getTag();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The year comes from calStartDate but the month and day from the tapped cell, giving
			// a "yyyy-MM-dd" string such as "2015-03-07" for March 7.
			requestDate = (calStartDate.get(Calendar.YEAR) + "-"
					+ NumberHelper.LeftPad_Tow_Zero(cal.get(Calendar.MONTH) + 1) + "-"
					+ NumberHelper.LeftPad_Tow_Zero(cal.get(Calendar.DAY_OF_MONTH)));
			requestWayPointByDate(requestDate);
			return false;
		}
	}

	private int currentViewIndex = 0;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		TrackerLog.println(TrackerLog.getFileLineMethod(), "progress = " + progress);
		// Only user drags are applied, so setting the progress in code does not change the fence
		// radius.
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
			
			// The on-screen circle is sized from the current map scale, so it matches the radius
			// in metres only at the zoom it was computed for.
			mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, radius));
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
		UserConnect qqConnect = UserConnectList.getInstance().activedUser;
		if (qqConnect == null) {
			return;
		}
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null) {
			// With a logged-in user but no active buddy, fence editing cannot go on, so fence mode
			// is left without saving.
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
			// Thumb indexes are clamped to the bounds of the fence's times array before they index
			// it, so out-of-range values from the bar cannot throw.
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

		// The period text is refreshed on every change, including ones from range bars other than
		// the week-time bar.
		mTimeEditText.setText(fence.getPeriodPlaceHolder());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Safe maps to type 2 and danger to type 1; any other checked id leaves type 0 and keeps
		// the current cover image.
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

	public void buddyChangedInMoreView() {

		tv_MapView_Title.setText(TorneNexTool.getNicName());
		Animation animation = mIVAnimationLine.getAnimation();

		// A running line animation is stopped first so the new buddy's locate state starts from
		// the hidden state.
		if (mIVAnimationLine.isShown() && animation != null) {
			animation.cancel();
			mIVAnimationLine.setVisibility(View.GONE);
		}
		Buddy buddy = UserConnectList.getInstance().GetActivedBuddy();
		if (buddy != null) {
			// The queue says whether a locate request is still pending for this IMEI; if none is,
			// the button is enabled again, otherwise the pulsing line is shown while the request
			// runs.
			if (!IOPackageStatusManagerQueue.getInstance(mContext).NeedRefreshController(buddy.imei, -59, locateToolbarBtn)) {
				locateToolbarBtn.setEnabled(true);
				locateToolbarBtn.setText(mContext.getString(R.string.position_label));
			}else {
				if (mIVAnimationLine.getVisibility() == View.GONE) {
					mIVAnimationLine.setVisibility(View.VISIBLE);
					
					// Scales only horizontally, up to 12 times width, around the view centre,
					// repeating without end until cancelled.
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

		// Resources are only reachable while the fragment is attached, so updates arriving when it
		// is detached are dropped.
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

	public void refreshPushUnreadFlag(long unreadCount) {
		if (this.isAdded()) {
			// The count is stored because the "more" button shows unread when either notifications
			// or discover items are unread.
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

			// setCompoundDrawables needs bounds set first, unlike the intrinsic-bounds variant
			// used for the chat button.
			more.setBounds(0, 0, more.getMinimumWidth(), more.getMinimumHeight());
			notification.setBounds(0, 0, notification.getMinimumWidth(), notification.getMinimumHeight());
			mMoreToolbarBtn.setCompoundDrawables(null, more, null, null);
			mNotificationBtn.setCompoundDrawables(null, notification, null, null);
		}
	}

	public void refreshDiscoverUnreadFlag(long unreadCount) {
		if (this.isAdded()) {
			// Stored for the same shared "more" badge as the notification count.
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
	
	private void getMapItem(){
		List<PackageInfo> apps = Utils.getAllApps(mContext);
		// With no installed apps listed, no choice window is shown at all.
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
	
	@Override
	public void cancelWaypoint(){
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "退出轨迹------isWayPointMode="+isWayPointMode);
		
		isWayPointMode = false;
		isOnMapView = true;
		// Clears the marker-click listener, so map markers get no click handling after leaving
		// waypoint mode.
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
	
	@Override
	public void cancelFence(){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "退出围栏------isFenceMode="+isFenceMode+",isEditFence= " + isEditFence);
		
		currentViewIndex = 0;
		UserConnect userConnect = UserConnectList.getInstance().activedUser;
        Buddy tmpActiveBuddy = userConnect.getActiveBuddy();
        // The pending fence changes are dropped before leaving fence mode; this path assumes an
        // active user and buddy with a fence list.
        tmpActiveBuddy.getFencesList().clearModifyFence();
        exitFenceMode(false);
	}

}
