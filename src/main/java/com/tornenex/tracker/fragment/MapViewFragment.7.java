package com.tornenex.tracker.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.manager.IOService;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.CalculatePoint;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.NoticeDialog;

public class MapViewFragment extends Fragment implements View.OnClickListener, 
		HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener,
		TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, 
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, 
		AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMapNaviListener, Runnable{

	private TrackerActivity mContext;
	
	private AMap mAMap;
	
	private LinearLayout ll_top_menu;
	private TextView tv_MapView_Title;
	private LinearLayout ll_mapview_bg;
	private LinearLayout ll_marker_bg;
	
	private Button mBtnRegular;
	private Button mBtnGps;
	private Button mBtnQuick;
	private Button mBtnListener;
	private Button mBtnTelephone;
	
	private AnimatorSet animatorSet;
	
	private int width;
	private int height;
	
	private Button locateToolbarBtn;

	private RelativeLayout ll_top_buddy_container;

	/**
	 * This is static, so the fence-mode flag is shared by every instance of the fragment and
	 * outlives any single one. The camera callbacks read it to decide whether the fence overlay
	 * follows the map.
	 */
	public static boolean isFenceMode = false;
	private FenceEditCoverView mFenceRadiusCoverView;
	private ImageView mFenceAnnotationCoverView;
	private PopupWindow morePopupWindow;
	private Fence sendFence;
    
	private void hideShade(){
		// A single Animation instance is shared by both views. Visibility is set to GONE straight
		// after the animation starts, and the fade still plays on the detached view.
		if(ll_mapview_bg.isShown() || ll_marker_bg.isShown()){
			Animation alphaoutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
			ll_mapview_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.startAnimation(alphaoutAnimation);
			ll_marker_bg.setVisibility(View.GONE);
			ll_mapview_bg.setVisibility(View.GONE);
		}
	}
	
	private void hideBuddyListMenu(){
		// Folding the buddy list also changes the title arrow back to the "unfold" state, so the
		// arrow stays in step with the menu.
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
		// setCompoundDrawables needs the bounds to be set explicitly, or the drawable would not be
		// drawn.
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tv_MapView_Title.setCompoundDrawables(null, null, nav_up, null);
	}
	
	private void arrowDown(){
		Drawable nav_up=getResources().getDrawable(R.drawable.btn_title_unfold_selector);
		nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
		tv_MapView_Title.setCompoundDrawables(null, null, nav_up, null);
	}
	
	private void showMultipleLocationButton(){
		// The buddy list and phone buttons are closed first so that only one overlay is open at a
		// time.
		hideBuddyListMenu();
		hidePhoneButton();
		// This is a toggle. If none of the three locate buttons is showing, they are animated in
		// with the shade. Otherwise the shade and buttons are hidden.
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
	
	private void sendLocateCommand(int commandType) {
		// With no active buddy there is no IMEI to address, so the request is skipped without any
		// message.
		Buddy buddy = UserConnectList.getInstance().GetActivedBuddy();
		if(buddy != null){
			// There are four status titles, and the first three are the same "getting location"
			// text. The list of titles is handed to the IO service together with the toolbar
			// button.
			String titles[] = new String[]{getString(R.string.getting_location),
                    getString(R.string.getting_location),
                    getString(R.string.getting_location),
                    getString(R.string.get_finish)};
			if(commandType == 1){
				// The command type chooses the location mode byte. Type 1 sends 0x0, type 2 sends
				// 0x22 and type 3 sends 0x33. Any other type sends nothing.
				IOService.getInstance(mContext).sendGetLocationPackage(buddy.imei, (byte)0x0, locateToolbarBtn, titles, this);
			}else if(commandType == 2){
				IOService.getInstance(mContext).sendGetLocationPackage(buddy.imei, (byte)0x22, locateToolbarBtn, titles, this);
			}else if(commandType == 3){
				IOService.getInstance(mContext).sendGetLocationPackage(buddy.imei, (byte)0x33, locateToolbarBtn, titles, this);
			}
		}
	}
	
	private void showTelephoneDialog(final boolean isDirectlyCall){
		// Guarded by isAdded so that getString and the resources are only used while the fragment
		// is attached to an activity.
		if(isAdded()){
			Buddy actBuddy = TorneNexTool.getActiveBuddy();
			if(null != actBuddy){
				String buddyName = actBuddy.getNickName();
				// If the buddy has no nickname, no dialog is shown at all, because the prompt text
				// needs the name.
				if(null != buddyName){
					final String r=mContext.getString(R.string.make_tel_notice, buddyName);
					
					// NoticeDialog comes from getInstance and may be a shared instance. The title,
					// text, buttons and listeners are set again before every show so that earlier
					// settings do not carry over.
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
					
					// This local width hides the screen-width field of the same name. On a 1080 px
					// wide screen the dialog is 810 px wide.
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
	
	private void switchCallWay(){
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(null != buddy){
			// A non-empty quick number takes priority and is dialled without validation. Only the
			// fallback phone number is checked with isValidUserID.
			if(null != buddy.getQuickNumber() && !buddy.getQuickNumber().equals("")){
				// ACTION_CALL dials straight away with no dialer confirmation, so the app needs
				// the CALL_PHONE permission.
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + buddy.getQuickNumber()));
				mContext.startActivity(phoneIntent);
			}else{
				makeCall(buddy.getPhoneNumber());
			}
		}
	}
	
	private void makeCall(String phoneNumber){
		if(null != phoneNumber && Util.isValidUserID(phoneNumber)){
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
			mContext.startActivity(phoneIntent);
		}else{
			// If the number is invalid and there is no nickname, the call is dropped without any
			// message to the user.
			String nickname = TorneNexTool.getNicName();
			if(null != nickname){
				Toast.makeText(mContext, getString(R.string.please_set_watch_number, nickname), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void initAnimatorSet() {
		// A new set is built every time this is called and stored in the field, replacing the
		// previous one. The field is not used for cancelling here.
		animatorSet = new AnimatorSet();
		// The listener and telephone buttons both slide up from the bottom-right corner (width,
		// height) to 160 dp above the bottom and 150 dp in from the right edge. Both fields must
		// already hold the screen size, or the buttons start from 0.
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
		// This second step runs after the set ends and moves the telephone button from 150 dp to
		// 70 dp from the right edge, so the two buttons end up side by side.
		ObjectAnimator telephoneBtnTranslateAni2 =ObjectAnimator.ofFloat(mBtnTelephone, "X", new float[] {
				width - Utils.dip2px(mContext, 150),
				width - Utils.dip2px(mContext, 70) });
		telephoneBtnTranslateAni2.setDuration(300);
		telephoneBtnTranslateAni2.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// The 300 ms second step is left out of the set on purpose. It starts from the end
		// listener, so it only runs after the 500 ms slide has finished.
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
	
	private void initLocateAnimatorSet(){
		// This local set hides the field of the same name, so the field never refers to the locate
		// animation.
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator gpsBtnTranslateYAni = ObjectAnimator.ofFloat(mBtnGps, "Y", new float[] {
				height,
				height - Utils.dip2px(mContext, 160) });
		gpsBtnTranslateYAni.setDuration(500);
		gpsBtnTranslateYAni.setInterpolator(new AccelerateDecelerateInterpolator());
		// The locate buttons rise from the bottom-left corner instead of the right. All three move
		// from x=0 to 150 dp and then spread out.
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
		// After the shared slide the buttons fan out. GPS stays at 150 dp, regular moves back to
		// 80 dp over 300 ms, and quick moves to 10 dp over 400 ms.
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
	
	private void logout() {
		// 注销
		UserConnect userConnect = UserConnectList.getInstance().activedUser;
		
		// Logout is only attempted for an active user that passes isValid. Otherwise nothing
		// happens and no progress dialog is shown.
		if(userConnect != null && userConnect.isValid()){
			String newPswStr = userConnect.getPassword();
	        
    		// The progress dialog times out after 30 seconds and shows a network error. Closing it
    		// on a reply is left to the HTTP callback.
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
	
	private void saveFence() {
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if(currentBuddy != null){
			FenceList fenceList = currentBuddy.getFencesList();
			if (fenceList != null) {
				Fence saveFence = fenceList.getWillModifiedFence();
				if (saveFence != null) {
					// Kept in a field so that the fence being submitted can still be reached after
					// the asynchronous save call returns.
					sendFence = saveFence;

					TrackerLog.println(TrackerLog.getFileLineMethod()," Testsave Latitude="+ saveFence.getCenterLatitude()	* Math.pow(10, 6));
					TrackerLog.println(TrackerLog.getFileLineMethod()," Testsave Longitude=" + saveFence.getCenterLongitude() * Math.pow(10, 6));

					// Coordinates go out as integer microdegrees: 22.543096 becomes 22543096. The
					// cast truncates toward zero, so any digits past the sixth decimal place are
					// dropped.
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
	
	public void submitFence(int fenceIndex, int fenceNameIndex, int latitude, int longitude,
            int radius, int conditions, String time) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "submitFence");

        // Nothing is sent, and no dialog is shown, unless there is both an active user and an
        // active buddy. The fence is saved under that buddy's IMEI, index and role.
        final UserConnect userConnect = TorneNexTool.fetchActiveQQ();
        if (null != userConnect) {
            Buddy actBuddy = userConnect.getActiveBuddy();
            if(null != actBuddy){
            	// Saving a fence allows 60 seconds before the timeout toast, which is twice the
            	// logout timeout.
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

	@Override
	public void onCameraChange(CameraPosition arg0) {
		// While the camera is still moving, only the marker icon and the on-screen circle size are
		// refreshed. The fence centre itself is only updated in onCameraChangeFinish.
		if (isFenceMode) {// 电子围栏显示时，需重新调整
			Buddy activeBuddy = TorneNexTool.getActiveBuddy();
			if(activeBuddy != null){
				FenceList fenceList = activeBuddy.getFencesList();
				if (null != fenceList) {
					Fence willModifiedFence = fenceList.getWillModifiedFence();
					if (null != willModifiedFence) {
						
						// An in/out mode of 1 gets the danger marker. Every other value, including
						// unexpected ones, falls back to the safe marker.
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
						
						// The returned projection is not used here.
						mAMap.getProjection();
						// In fence mode the circle stays fixed at the screen centre while the map
						// moves under it, so the camera target at the end of a move becomes the
						// new fence centre.
						LatLng latLng2 = cameraPosition.target;//圆心点
						
						// This writes straight into the fence held by the buddy's list. The new
						// centre is only sent to the server when saveFence runs.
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

}
