/*
 * Shows and edits the profile of the active buddy of the active QQConnect: its avatar, nickname,
 * sex, height, weight, IMEI and role. On creation it asks the server for the buddy's info, and
 * outside the subscribe flow also for the phonebook; every server reply comes back through
 * response(), which dismisses the shared progress dialog, updates the Buddy objects and redraws
 * the views through loadData(). Edits are offered only when the active buddy reports admin rights,
 * and each one opens a progress dialog and sends one HttpsComposer request. The avatar path runs
 * from picker or camera through an optional rotation fix and a system crop to a Base64 upload,
 * with newAvatar holding the picture until the server confirms it. babyData carries the values
 * sent with a height/weight/sex request so that the reply handler can apply them locally.
 */
package com.tornenex.tracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.ImageHelper;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.widget.BabyInfoDialog;
import com.tornenex.tracker.widget.CircleImageViewWithEditFont;
import com.tornenex.tracker.view.MyDatePickerDialog;
import com.tornenex.tracker.view.NoticeNickNameDialog;
import com.tornenex.tracker.widget.popupmenu.PopupMenuItem;
import com.tornenex.tracker.widget.popupmenu.PopupMenuView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BuddyInfoActivity extends BaseActivity implements View.OnClickListener, PopupMenuView.setOnDismissListener, HttpsComposer.HttpCallback {

	private static final String TAG = "BabyInfoActivity";// log打印TAG
	
	private Button mBtnSure;// 确定
	private ImageButton mBtnBack;// 返回
	
	private CircleImageViewWithEditFont mIVAvatar;// 头像
	private RelativeLayout mRlBabyInfoNickName;// 昵称布局
	private RelativeLayout mRlBabyInfoSex;// 性别布局
	private RelativeLayout mRlBabyInfoHeight;// 身高布局
	private RelativeLayout mRlBabyInfoWeight;// 体重布局
	
	private TextView mTvBabyInfoNickName;// 昵称
	private TextView mTvBabyInfoSex;// 性别
	private TextView mTvBabyInfoHeight; // 身高
	private TextView mTvBabyInfoWeight; // 体重

	/**
	 * Static and mutable, so it is shared by every instance; the avatar menu gives it a new
	 * timestamped value before each capture, and the camera result branch builds the same file
	 * from it, so the two must not be changed apart.
	 */
	public static String CACHE_PIC_NAME = "head_cache";
	private BabyInfoDialog mBabyInfoDialog;
	private TextView mTvTitile;
	/**
	 * Fallback values shown by loadData() while the buddy's own height or weight is 0.
	 */
	private int height = 60;// 身高
	private int weight = 10;// 体重
	private TextView mTvImei;// 宝贝IMEI
	private TextView mTvRole;// 宝贝角色
	
	/**
	 * Read from the launching intent; when true the back key and back button are disabled, the
	 * sure button is shown, and finishSure() also opens TrackerActivity.
	 */
	private boolean isFromSubscribe = false;// 是否是订阅
	/**
	 * Holds the nickname as typed, not its Base64 form, so that changeNicknameSucc() can store and
	 * show readable text; failure paths reset it to null.
	 */
	private static String modifyNickname = null;//修改后的Nickname
	/**
	 * Computed by loadData() and reused by changeNicknameSucc() to rebuild the role line without
	 * looking up the contact list again.
	 */
	private String role ;//用户角色
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_babyinfo);
		TorneNexApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// The phonebook is fetched only outside the subscribe flow, which matches loadData()
		// taking the role name from the buddy's contact items there and from BuddyRole otherwise.
		isFromSubscribe = intent.getBooleanExtra("isFromSubscribe", false);// 是否是订阅
		if (!isFromSubscribe) {
			fetchContracts();
		}
		// Must come after setContentView(), since it looks up the views and starts the buddy info
		// request whose reply calls loadData() on those views.
		initView();
	}

	/**
	 * 确认并关闭当前界面
	 */
	private void finishSure() {
		// Both branches broadcast the avatar refresh action; the subscribe flow additionally moves
		// on to TrackerActivity, because it has no earlier screen to go back to.
		if (isFromSubscribe) {
			sendBroadcast(new Intent().setAction("tracker.action.refreshavatar"));
			Intent intent = new Intent(this, TrackerActivity.class);
			startActivity(intent);
		}else{
			sendBroadcast(new Intent("tracker.action.refreshavatar"));
		}
		finish();
	}

	/**
	 * Sends the four values together with the account credentials and the buddy's IMEI, index and
	 * role. Callers set babyData first, because the reply handler applies babyData, not these
	 * arguments, to the local Buddy; nothing is sent when there is no active account or buddy.
	 */
	public void setChildDataInfo(int childHeight, int childWeight, int childSex, int childStepLength) {
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect != null) {
			final Buddy babby = qqConnect.getActiveBuddy();
			if (babby != null) {

				// The listener fires only if no reply has arrived within the given timeout; a
				// reply dismisses the dialog in response() first.
				ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.changeing_babby_params), 60, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils Dialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
						Toast.makeText(BuddyInfoActivity.this, R.string.change_babby_params_timeout, Toast.LENGTH_SHORT).show();
					}
				});

				HttpsComposer.SetBuddyInfo(this, this, qqConnect.getUserID(), qqConnect.getPassword(), babby.getImei(), babby.getIndex(), babby.getRole(), childHeight, childWeight, childSex, childStepLength, babby);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does nothing in the subscribe flow, where the sure button is the only way out.
			// Other keys are passed on to the default handling.
			if (!isFromSubscribe) {//从订阅界面进入不让跳转
				this.finish();
				overridePendingTransition(0, R.anim.activity_bottom_out);
			}			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fills every view from the active buddy. Zero height or weight keeps the field defaults, so a
	 * new buddy shows 60 cm and 10 kg. Sex value 2 shows the girl label and any other value the
	 * boy label.
	 */
	public void loadData() {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy baby = qqConnect.getActiveBuddy();
			if (baby != null) {
				// The avatar is kept on the Buddy as a string, turned back into a bitmap here and
				// drawn as an inner circle.
				if ( baby.getAvatar() != null) {
					TrackerLog.e("buddyavatar",  baby.getAvatar());
					/**
					 * 用于显示内圆
					 */
					mIVAvatar.setImageBitmap(DrawCircular.drawInerCircular(Util.stringtoBitmap(baby.getAvatar()), 0));
				}

				mTvBabyInfoNickName.setText(baby.getNickName());
				mTvTitile.setText(baby.getNickName());
				if (baby.getBirthDay() != null && !(baby.getBirthDay().equals(""))) {
					@SuppressWarnings("unused")
					String bd = baby.getBirthDay();
				}
				if (baby.getHeight() != 0) {
					height = baby.getHeight();
				}
				if (baby.getWeight() != 0) {
					weight = baby.getWeight();
				}
				TrackerLog.e("IMEI", baby.getImei());
				if (baby.getImei() != null && !"".equals(baby.getImei())) {
					mTvImei.setText(baby.getImei());
				}
				int roleIndex = 0;
				if (baby.getRoleIndex() >= 1 || baby.getRoleIndex() <= 6) {
					roleIndex = baby.getRoleIndex();
				}
				ArrayList<MyContactItem> roleNames = new ArrayList<MyContactItem>();
				roleNames = baby.getContactItems();
				if (isFromSubscribe) {
					role = BuddyRole.getName(roleIndex, this);
				}else{
					// Role indices are 1-based into the contact list: role index 3 reads item 2.
					// When the index is out of range or the item is null, role keeps its previous
					// value, which is null on the first load.
					if (roleNames != null 
							&& roleIndex-1 >= 0 
							&& roleIndex-1 < roleNames.size()
							&& roleNames.get(roleIndex-1) != null) {
						role = roleNames.get(roleIndex-1).getNickName();
					}
				}
				mTvRole.setText(getString(R.string.fragment_left_tv_me,baby.getNickName(),role));
				String boy = TorneNexTool.getStringFromR(this, R.string.buddy_sex_boy);
				String girl = TorneNexTool.getStringFromR(this, R.string.buddy_sex_girl);
				// One specific package name swaps in its own pair of sex labels in place of the
				// default strings.
				if (getPackageName().equals("com.erui.tracker")) {
					boy = getString(R.string.erui_sex_male);
					girl = getString(R.string.erui_sex_female);
				}
				mTvBabyInfoSex.setText(baby.getSex() == 2 ? girl : boy);// 性别
				mTvBabyInfoHeight.setText(String.valueOf(height) + " cm"); // 身高
				mTvBabyInfoWeight.setText(String.valueOf(weight) + " kg"); // 体重
																							
			}

		}

	}

	/**
	 * True when any of sex, weight or height is still 0, meaning the profile has not been filled
	 * in; the sure button then pushes default values before leaving.
	 */
	private boolean isNoSetData() {
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect != null) {
			Buddy baby = qqConnect.getActiveBuddy();
			if (baby != null) {
				if (baby.getSex() == 0 || baby.getWeight() == 0 || baby.getHeight() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	private void initView() {
		mBtnSure = (Button) this.findViewById(R.id.baby_info_btn_sure);
		mBtnBack = (ImageButton) this.findViewById(R.id.baby_info_btn_back);
		
		mIVAvatar = (CircleImageViewWithEditFont) this.findViewById(R.id.baby_info_iv_avatar);
		mRlBabyInfoNickName = (RelativeLayout) this.findViewById(R.id.baby_info_rl_nickname);
		mRlBabyInfoSex = (RelativeLayout) this.findViewById(R.id.baby_info_rl_sex);
		mRlBabyInfoHeight = (RelativeLayout) this.findViewById(R.id.baby_info_rl_height);
		mRlBabyInfoWeight = (RelativeLayout) this.findViewById(R.id.baby_info_rl_weight);// 体重布局
		
		mTvBabyInfoNickName = (TextView) this.findViewById(R.id.baby_info_tv_nickname);// 昵称
		mTvBabyInfoSex = (TextView) this.findViewById(R.id.baby_info_tv_sex);// 性别
		mTvBabyInfoHeight = (TextView) this.findViewById(R.id.baby_info_tv_height);// 身高
		mTvBabyInfoWeight = (TextView) this.findViewById(R.id.baby_info_tv_weight);// 体重
		
		mTvTitile = (TextView) this.findViewById(R.id.baby_info_title);
		mTvImei = (TextView) this.findViewById(R.id.baby_info_iv_imei);
		mTvRole = (TextView) findViewById(R.id.baby_info_tv_role);

		mBtnSure.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);

		mIVAvatar.setOnClickListener(this);
		mRlBabyInfoNickName.setOnClickListener(this);
		mRlBabyInfoHeight.setOnClickListener(this);
		mRlBabyInfoSex.setOnClickListener(this);
		mRlBabyInfoWeight.setOnClickListener(this);
		mIVAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// In the subscribe flow the back button is hidden and the sure button shown; the reply
		// handler for parameter changes later uses the sure button's visibility to decide between
		// finishing and reloading.
		if (isFromSubscribe) {
			mBtnBack.setVisibility(View.GONE);
			mBtnSure.setVisibility(View.VISIBLE);
		}else{
			mTvTitile.setText(TorneNexTool.getNicName());
		}

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			final Buddy baby = qqConnect.getActiveBuddy();
			if (baby != null) {
				
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.getting_deviceinfo_timeout), getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils Dialog) {
						Toast.makeText(BuddyInfoActivity.this, R.string.get_deviceinfo_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				
				// The reply reaches response() in the branch that reports get_deviceinfo failures,
				// which stores the fields on the Buddy and calls loadData().
				HttpsComposer.GetBuddyInfo(this, this, qqConnect.getUserID(), qqConnect.getPassword(), baby.getImei(), baby.getIndex(), baby.getRole());
			}
		}
	}
	
	/**
	 * Expects the nickname already Base64-encoded by the nickname dialog; the reply branch that
	 * reports change_nickname results then calls changeNicknameSucc() or reloads.
	 */
	public void setNickname(final String newNickname) {
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect != null) {
			final Buddy babby = qqConnect.getActiveBuddy();
			if (babby != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.wait_string), getString(R.string.changing_nickname), 60, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils Dialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
						Toast.makeText(BuddyInfoActivity.this, R.string.change_nickname_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				HttpsComposer.SetBuddyNickname(this, BuddyInfoActivity.this, qqConnect.getUserID(), qqConnect.getPassword(), babby.getImei(), babby.getIndex(), babby.getRole(), newNickname);
			}
		}
	}
	
	/**
	 * Set by the default-avatar menu choice or by the crop result, and read by changeAvatarSucc()
	 * after the server accepts the upload, so it must still hold the uploaded picture at that
	 * point.
	 */
	private Bitmap newAvatar = null;
	/**
	 * The parameter shadows the field of the same name. When Base64 encoding yields null, no
	 * dialog is opened and nothing is sent.
	 */
	public void setAvatar(final Bitmap newAvatar) {
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect != null) {
			final Buddy babby = qqConnect.getActiveBuddy();
			if (babby != null) {
				String base64Avatar = bitmapToBase64(newAvatar);
				if (base64Avatar != null) {
					ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.wait_string), getString(R.string.changing_avatar), 60, new ProgressDialogUtils.OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils Dialog) {
							Toast.makeText(BuddyInfoActivity.this, R.string.change_avatar_timeout, Toast.LENGTH_SHORT).show();
						}
					});
					HttpsComposer.SetBuddyAvatar(this, BuddyInfoActivity.this, qqConnect.getUserID(), qqConnect.getPassword(), babby.getImei(), babby.getIndex(), babby.getRole(), base64Avatar);
				}
			}
		}
	}
	
	/**
	 * Shows the new picture, stores it on the Buddy in string form and broadcasts the refresh
	 * action so that other screens redraw the avatar.
	 */
	private void changeAvatarSucc() {
		if (newAvatar != null) {
			mIVAvatar.setImageBitmap(newAvatar);
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if (qqConnect != null) {
				Buddy activeBaby = qqConnect.getActiveBuddy();
				if (activeBaby != null) {
					activeBaby.setAvatar(Util.bitmaptoString(newAvatar));
					sendBroadcast(new Intent().setAction("tracker.action.refreshavatar"));
				}
			}
		}
	}
	
	/**
	 * Applies the nickname held in modifyNickname to the Buddy, the nickname row, the role line
	 * and the title.
	 */
	private void changeNicknameSucc() {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy activeBaby = qqConnect.getActiveBuddy();
			if (activeBaby != null) {
				activeBaby.setNickName(modifyNickname);
				mTvBabyInfoNickName.setText(modifyNickname);
				mTvRole.setText(getString(R.string.fragment_left_tv_me,modifyNickname,role));
				mTvTitile.setText(modifyNickname);
		   	}
		}
	}

	/**
	 * Non-admin users get a toast for every edit target, but the sure button still lets them
	 * leave.
	 */
	@Override
	public void onClick(View view) {

		if (view == mBtnSure) {
			if (isAdmin()) {
				if (isNoSetData()) {
					// babyData must hold the same values as the call below, in the order height,
					// weight, sex, step length, because the reply applies babyData locally and
					// then, since the sure button is visible, finishes the screen.
					babyData = new String[] {"60", "20", "1", "24"};
					setChildDataInfo(60, 20, 1, 24);
				} else {
					finishSure();
				}
			}else{
				finishSure();
			}			
		} else if (view == mBtnBack) {
			this.finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		} else if (view == mIVAvatar) {
			if (isAdmin()) {
				showOperationDialog();
			}else{
				showToast();
			}
		} else if (view == mRlBabyInfoSex||view == mRlBabyInfoHeight||view == mRlBabyInfoWeight ) {
			if (isAdmin()) {
				showDialog();
			}else{
				showToast();
			}
		} else if (view == mRlBabyInfoNickName) {
			if (isAdmin()) {
				showNickNameDialog();
			}else{
				showToast();
			}
		}
	}
	
	private void showToast(){
		Toast.makeText(this, TorneNexTool.getStringFromR(this, R.string.not_admin), Toast.LENGTH_SHORT).show();
	}

	/**
	 * False when there is no active account or buddy, so edits are refused in those states too.
	 */
	private boolean isAdmin(){
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		boolean isMaster = false;
		if (qqConnect != null) {
			Buddy activeBuddy = qqConnect.getActiveBuddy();
			if (activeBuddy != null &&  activeBuddy.isAdmin()) {//宝贝是主管理
				isMaster = true;
			}		
		}
		return isMaster;
	}
	/**
	 * [添加头像]
	 */
	private void showOperationDialog() {
		// Passing this as the dismiss listener makes OnDismiss() restore the window alpha that is
		// lowered after show(). The item ids added here are the ones matched in the switch below.
		PopupMenuView recordMenu = new PopupMenuView(this, this);
		recordMenu.setHeaderTitle(TorneNexTool.getStringFromR(this, R.string.custom_avatar));
		recordMenu.add(1, TorneNexTool.getStringFromR(this, R.string.camera));
		recordMenu.add(2, TorneNexTool.getStringFromR(this, R.string.album));
		recordMenu.add(3, TorneNexTool.getStringFromR(this, R.string.avatar_default));
		recordMenu.setOnItemSelectedListener(new PopupMenuView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(PopupMenuItem item) {
				int itemID = item.getItemId();
				switch (itemID) {
				case 1:// Camera
					// A fresh timestamped name gives each capture its own file; onActivityResult()
					// rebuilds the same path from this field.
					BuddyInfoActivity.CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
					Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
					intent2.putExtra("android.intent.extras.CAMERA_FACING", 1);
					intent2.putExtra("camerasensortype", 2);
					// With an output file given, the camera writes the full image there, which is
					// why the camera result branch reads the file and ignores the returned intent.
					intent2.putExtra("output",
							Uri.fromFile(Utils.getFile(BuddyInfoActivity.this, CACHE_PIC_NAME)));
					startActivityForResult(intent2, REQUEST_HEAD_CAMERA);
					break;
				case 2:// Gallery
					BuddyInfoActivity.CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
					Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
					intentAlbum.setType("image/*");
					startActivityForResult(intentAlbum, REQUEST_HEAD_PHOTO);
					break;

				case 3:// Default Avatar
					// Kept in the field, not a local, so changeAvatarSucc() can show this picture
					// once the upload succeeds.
					BuddyInfoActivity.this.newAvatar = BitmapFactory.decodeResource(BuddyInfoActivity.this.getResources(), R.drawable.avatar_default);
					setAvatar(newAvatar);
					break;
					
				default:
					break;
				}
			}
		});
		recordMenu.show(false);
		// Dims the whole activity window while the menu is open; OnDismiss() sets it back to 1.
		backgroundAlpha(0.4f);
	}
		/**
		 * 控制popupwindow背景是否更改
		 */
		public void backgroundAlpha(float bgAlpha) {
			if (getWindow() != null) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = bgAlpha;
				getWindow().setAttributes(lp);
			}
		}

		/**
		 * [昵称设置]
		 */
		private void showNickNameDialog() {
			
			// The dialog comes from getInstance(), so this method reconfigures one dialog object
			// on every call.
			final NoticeNickNameDialog dialog = NoticeNickNameDialog.getInstance(this);
			dialog.setTitleText(R.string.nickname_set);
			dialog.setNickNameDialogShow();
			// 确定
			dialog.setButtonLeftClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modifyNickname = dialog.getNickName();
					// An empty entry only shows a toast and keeps the dialog open so the user can
					// correct it.
					if (modifyNickname.equals("")) {
						Toast.makeText(BuddyInfoActivity.this, TorneNexTool.getStringFromR(BuddyInfoActivity.this,
								R.string.error_enter_nickname_is_null_prompt_string), Toast.LENGTH_SHORT).show();
					} else {

						String nicknameBase64 = TorneNexTool.getBase64(modifyNickname);
						// The length limit is checked on the encoded string, not on the typed
						// text, so the number of characters allowed depends on how many bytes the
						// nickname encodes to.
						if (nicknameBase64.length() > 12) {
							Toast.makeText(BuddyInfoActivity.this, TorneNexTool.getStringFromR(BuddyInfoActivity.this, R.string.error_enter_nickname_length_prompt_string),
									Toast.LENGTH_SHORT).show();
						} else {	
							setNickname(nicknameBase64);
							dialog.dismiss();
						}
					}
				}
			});
			
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// 获取屏幕宽度
			int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

			// Dialog width is three quarters of the screen: a 1080-pixel screen gives 810 pixels.
			lp.width = screenWidth * 3 / 4;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(lp);
			dialog.show();
		}


		/**
		 * A new BabyInfoDialog is made on every call, with this activity as its callback;
		 * comma-separated values arriving in response() as type 10601 are sent to the server from
		 * there.
		 */
		private void showDialog() {
			mBabyInfoDialog = new BabyInfoDialog(this, R.style.add_dialog, this);
			mBabyInfoDialog.setContentView(R.layout.dialog_getlastposition_layout);
			Window dialogWindow = mBabyInfoDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// 获取屏幕宽度
			int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
			// Width is the screen minus 40 dp: at a density of 3 on a 1080-pixel screen this is
			// 1080 - 120 = 960 pixels.
			lp.width = screenWidth - Utils.dip2px(this, 40);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setAttributes(lp);
			mBabyInfoDialog.show();
		}
	
	/**
	 * Date picker that opens on today's date and writes the chosen date only to the local Buddy as
	 * a birthday string; nothing is sent to the server here.
	 */
	public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{		
		@Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the current date as the default date in the picker
	    final Calendar calendar = Calendar.getInstance();
	    int yy = calendar.get(Calendar.YEAR);
	    int mm = calendar.get(Calendar.MONTH);
	    int dd = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    DatePickerDialog datePickerDialog;
		// Build.VERSION.SDK is a string; if it cannot be parsed the value stays 10, which selects
		// the constructor without a theme.
		int sysVersion = 10;
		try{
			sysVersion=Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
		}
		// The device-default light theme constant needs API level 14, so older levels use the
		// constructor without a theme.
		if(sysVersion >= 14)
			datePickerDialog = new MyDatePickerDialog(getActivity(),DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, this, yy, mm, dd);
		else
			datePickerDialog = new MyDatePickerDialog(getActivity(), this, yy, mm, dd);

		TrackerLog.println(TrackerLog.getFileLineMethod(),"version: "+sysVersion);

	    return datePickerDialog;
	  }

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// month is zero-based
			populateSetDate(year, month + 1, day);
		}

		/**
		 * Expects a 1-based month; the parts are not zero-padded, so the 2nd of March gives a
		 * string ending in "-3-2".
		 */
		public void populateSetDate(int year, int month, int day) {
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if (qqConnect != null) {
				Buddy mybaby = qqConnect.getActiveBuddy();
				if (mybaby != null) {
					mybaby.setBirthDay(year + "-" + month + "-" + day);

				}

			}
		}		
	}

	/**
	 * The three request codes chain the avatar flow: gallery or camera results go to
	 * startPhotoZoom(), whose crop result comes back as REQUEST_HEAD_FINAL.
	 */
	private static final int REQUEST_HEAD_PHOTO = 1;// Activity跳转,处理图库
	private static final int REQUEST_HEAD_CAMERA = 2;// Activity跳转,处理相机
	private static final int REQUEST_HEAD_FINAL = 3;// Activity跳转,最后处理的图片结果,得到这个返回值后再进行保存处理

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so each branch decides from the data alone whether there is
		// anything to process.
		switch (requestCode) {
		case REQUEST_HEAD_PHOTO: {
			if (data != null) {
				if (data.getData() != null) {
					try {
						startPhotoZoom(data.getData(), 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
			break;
		case REQUEST_HEAD_CAMERA: {
			try {
				// The camera result is read from the file named by CACHE_PIC_NAME, not from the
				// returned intent.
				startPhotoZoom(Uri.fromFile(Utils.getFile(this, CACHE_PIC_NAME)), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
			break;

		case REQUEST_HEAD_FINAL: {
			Log.v("test", "in REQUEST_HEAD_FINAL....");
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The crop activity returns the cropped bitmap in the "data" extra because the
					// crop intent asked for return-data.
					newAvatar = extras.getParcelable("data");
					if (newAvatar != null) {
						setAvatar(newAvatar);
					}
				}
			}
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Takes a picture URI from the gallery or camera and launches the system crop for a 1:1
	 * picture of 100 by 100 pixels. Before cropping, a picture with a nonzero rotation is decoded,
	 * scaled down, rotated and written back over the same file, so the crop works on upright
	 * pixels. Nothing happens when the URI has no path.
	 */
	public void startPhotoZoom(Uri uri, int where) throws IOException {

		int width = 100;
		int height = 100;// 裁剪框的比例是1：1，裁剪出来的图片为100*100（像素）

		TrackerLog.println(TrackerLog.getFileLineMethod(), "width = " + width + ", height = " + height);

		if (uri.getPath() != null) {
			// A degree of 0 skips the whole rewrite and goes straight to cropping.
			int degree = ImageHelper.readPictureDegree(uri.getPath());
			if (degree != 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(uri.getPath()), null, options);
				// The options were filled by the full decode above, so the factor comes from the
				// real picture size: a factor of 8 turns a 4000 by 3000 picture into 500 by 375.
				int scaler_fac = ImageHelper.calculateInSampleSize(options, width, height);
				Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaler_fac, bitmap.getHeight() / scaler_fac, true);
				if (bitmap != null) {
					// Each intermediate bitmap is recycled as soon as the next one exists, so at
					// most two full-size bitmaps are held at once.
					bitmap.recycle();
					bitmap = null;
					System.gc();
				}
				TrackerLog.println(TrackerLog.getFileLineMethod(), "resizeBitmap = " + resizeBitmap.getWidth() + ", resizeBitmap = " + resizeBitmap.getHeight());
				Bitmap rotatedBitmap = ImageHelper.rotaingImageView(degree, resizeBitmap);
				if (resizeBitmap != null) {
					resizeBitmap.recycle();
					resizeBitmap = null;
					System.gc();
				}
				byte[] newBytes = ImageHelper.bitmap2bytes(rotatedBitmap);
				File file = new File(uri.getPath());
				// The old file is deleted and rewritten under the same path, so the crop intent
				// below reads the rotated picture from the URI it already has.
				file.delete();
				FileOutputStream fos = new FileOutputStream(uri.getPath());
				fos.write(newBytes);
				fos.flush();
				fos.close();
				if (rotatedBitmap != null) {
					rotatedBitmap.recycle();
					rotatedBitmap = null;
					System.gc();
				}

			}

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			// return-data makes the crop hand back the bitmap itself, which the REQUEST_HEAD_FINAL
			// branch reads from the extras.
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			startActivityForResult(intent, REQUEST_HEAD_FINAL);
		}
	}
	
	/**
	 * Compresses the bitmap as JPEG at quality 50 and encodes the bytes with Base64.DEFAULT, which
	 * inserts line breaks into the output. Returns null for a null bitmap or when an IOException
	 * is caught, and setAvatar() then sends nothing.
	 */
	public String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	

	/**
	 * Called when the avatar menu closes, whichever way it was closed, and undoes the dimming
	 * applied in showOperationDialog().
	 */
	@Override
	public void OnDismiss() {
		TrackerLog.e("POPMENU", "activity OnDismiss");
		backgroundAlpha(1f);
	}

	@Override
	protected void onDestroy() {
		// Removes the activity from the application's list that onCreate() added it to.
		super.onDestroy();
		TorneNexApplication.getInstance().removeActivity(this);
	}
	
	/**
	 * Requests the phonebook only when an active account and an active buddy exist.
	 */
	public void fetchContracts(){
		QQConnect connect = QQConnectList.getInstance().activedUser;
		if (connect != null) {
			Buddy activeBuddy = connect.getActiveBuddy();
			if (activeBuddy != null) {
				HttpsComposer.GetPhonebook(this, this);
			}	
		}
	}

	/**
	 * Values as strings in the order height, weight, sex, step length; filled by the sure button
	 * or a type 10601 reply, and read by the parameter-change reply.
	 */
	private String[] babyData;
	@Override
	public void response(int httpsType, int returnType, int errorCode, Object res) {
		
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		
		
		TrackerLog.i("BabyInfoActivity", "httpType=" + httpsType + "   ,errorCode=" + errorCode + "  ,httpsState=" + returnType + "  ,object=" + res);
		// returnType: 0 成功, 1 失败, 2 超时
		switch (httpsType) {
		case 16:
			if (returnType == 1) {
				Toast.makeText(this, R.string.get_deviceinfo_failed, Toast.LENGTH_SHORT).show();
			} else if (returnType == 2) {
				Toast.makeText(this, R.string.get_deviceinfo_timeout, Toast.LENGTH_SHORT).show();
			} else if (returnType == 0) {
				if (res.getClass().equals(JSONObject.class)) {
					JSONObject jsonObj = (JSONObject) res;
					if (jsonObj != null) {
						QQConnect activeUser = QQConnectList.getInstance().activedUser;
						if (activeUser != null) {
							int index = Util.getIntegerFromJson(jsonObj, "IN");
							// The buddy is found by the index in the reply, not taken as the
							// active buddy, but loadData() below still shows the active buddy.
							final Buddy buddy = activeUser.getBuddyWithIndex(index);
							if (buddy != null) {
								String nickName = Util.getStringFromJson(jsonObj, "N");
								nickName = TorneNexTool.getdecodeBase64(nickName); // 解码
								int sex = Util.getIntegerFromJson(jsonObj, "SS");
								// These locals shadow the height and weight fields, so the field
								// defaults are only replaced later, inside loadData().
								int height = Util.getIntegerFromJson(jsonObj, "SH");
								int weight = Util.getIntegerFromJson(jsonObj, "SW");
								int stepLength = Util.getIntegerFromJson(jsonObj, "SL");
								String imagePath = Util.getStringFromJson(jsonObj, "AV");

								String avatar = "https://app.tracker-host.example/" + imagePath;
								String secondImagePath = imagePath;
								Log.i(TAG, "nickname="+nickName+",sex="+sex+",height="+height+",weight="+weight);
								buddy.setNickName(nickName);
								buddy.setSex(sex);
								buddy.setHeight(height);
								buddy.setWeight(weight);

								// The server path is used only when it ends in "jpg"; otherwise
								// the built-in default avatar is stored as a string instead.
								if (secondImagePath != null && !"".equals(secondImagePath) && secondImagePath.endsWith("jpg")) {
									buddy.setAvatarImage(avatar);
								} else {
									buddy.setAvatar(Util.bitmaptoString(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default)));
								}
							}
							// Runs even when no buddy matched the index, redrawing from the active
							// buddy as it is.
							loadData();
						}
					}
				}
			}
			break;
		case 18:
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if (returnType == 1) {

			} else if (returnType == 2) {

			} else if (returnType == 0) {
				if (res != null && res.getClass().equals(JSONObject.class)) {
					JSONObject jsonObj = (JSONObject) res;
					try {
						// getInt throws JSONException when "IN" is missing; the exception is
						// caught below and the reply is ignored.
						int idx = jsonObj.getInt("IN");

						QQConnect qqConnect = QQConnectList.getInstance().activedUser;
						if (qqConnect != null) {
							Buddy babby = qqConnect.getBuddyWithIndex(idx);
							if (babby != null) {
								babby.decomposeJson(this, jsonObj);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case 28:
			if (returnType == 1) {

				Toast.makeText(this, R.string.change_babby_params_fail, Toast.LENGTH_SHORT).show();
			} else if (returnType == 2) {
				Toast.makeText(this, R.string.change_babby_params_timeout, Toast.LENGTH_SHORT).show();
			} else if (returnType == 0) {
				if (res.getClass().equals(JSONObject.class)) {
					JSONObject jsonObj = (JSONObject) res;
					if (jsonObj != null) {
						// A value of 0 in "ss" marks success; any other value shows the failure
						// toast and leaves the local Buddy unchanged.
						int ss = Util.getIntegerFromJson(jsonObj, "ss");
						if (ss == 0) {
							QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
							if (qqConnect != null) {
								Buddy activeBaby = qqConnect.getActiveBuddy();
								// Only the first three entries are applied locally, so more than
								// two are required; the step length is sent but not stored here.
								if (activeBaby != null && babyData != null && babyData.length > 2) {
									activeBaby.setHeight(Integer.valueOf(babyData[0]));
									activeBaby.setWeight(Integer.valueOf(babyData[1]));
									activeBaby.setSex(Integer.valueOf(babyData[2]));

									// The sure button is visible only in the subscribe flow, so
									// that flow leaves the screen and the normal flow redraws.
									if (mBtnSure.isShown()) {
										finishSure();
									} else {
										loadData();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.change_babby_params_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
			
		case 10601:// 设置身高体重
			// Expects "height,weight,sex,step length": "120,25,2,40" sends setChildDataInfo(120,
			// 25, 2, 40) and keeps the array for the reply. A string with fewer than four parts is
			// ignored.
			String str = (String) res;
			String[] data = str.split(",");
			if (data.length > 3) {
				babyData = data;
				setChildDataInfo(Integer.valueOf(data[0]), Integer.valueOf(data[1]), Integer.valueOf(data[2]),
						Integer.valueOf(data[3]));
			}
			break;
		case 27:
			if (returnType == 1) {
				Toast.makeText(this, R.string.change_nickname_fail, Toast.LENGTH_SHORT).show();
				// On failure the typed nickname is dropped and the views are rebuilt from the
				// unchanged Buddy.
				modifyNickname = null;
				loadData();
			} else if (returnType == 2) {
				Toast.makeText(this, R.string.change_nickname_timeout, Toast.LENGTH_SHORT).show();
			} else if (returnType == 0) {
				if (res.getClass().equals(JSONObject.class)) {
					JSONObject jsonObj = (JSONObject) res;
					if (jsonObj != null) {
						String sn = Util.getStringFromJson(jsonObj, "sn");
						// For a nickname change, only the value "0" in "sn" counts as success.
						if (sn.equals("0")) {
							changeNicknameSucc();
						} else {
							modifyNickname = null;
							loadData();
						}
					}
				}
			}
			break;
		case 26:
			if (returnType == 1) {
				Toast.makeText(this, R.string.change_avatar_fail, Toast.LENGTH_SHORT).show();
			} else if (returnType == 2) {
				Toast.makeText(this, R.string.change_avatar_timeout, Toast.LENGTH_SHORT).show();
			} else if (returnType == 0) {
				if (res.getClass().equals(JSONObject.class)) {
					JSONObject jsonObj = (JSONObject) res;
					if (jsonObj != null) {
						String sn = Util.getStringFromJson(jsonObj, "sn");
						// For an avatar upload, an empty "sn" means failure and any non-empty
						// value is taken as success, a different rule from the nickname reply
						// above.
						if ("".equals(sn)) {
							Toast.makeText(this, R.string.change_avatar_fail, Toast.LENGTH_SHORT).show();
						} else {
							changeAvatarSucc();
						}
					}

				}
			}
			break;
		
		}

	}
	
	

}
