/*
 * Shows and edits the profile of the active buddy held by QQConnectList's active user: avatar,
 * nickname, birthday, sex, height, weight, role and IMEI. onCreate starts a device-info fetch
 * thread. That reply, errors, and the results of nickname, avatar and child-data updates all come
 * back as Message codes to one Handler, which dismisses the shared progress dialog and then
 * updates the screen, mostly by redrawing from the in-memory Buddy in loadData. Avatar, nickname,
 * sex, height and weight edits are open only to admins. A new avatar goes camera or gallery, then
 * an optional rotation fix, then a 100x100 crop whose returned bitmap is Base64-encoded and sent.
 */
package com.tornenex.tracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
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
import com.tornenex.tracker.asynchttp.SendFetchDeviceAynsc;
import com.tornenex.tracker.asynchttp.SendModifyAvatarAynsc;
import com.tornenex.tracker.asynchttp.SendModifyNicknameAynsc;
import com.tornenex.tracker.asynchttp.SendSetChildDataAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.ImageHelper;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.widget.BabyInfoDialog;
import com.tornenex.tracker.view.MyDatePickerDialog;
import com.tornenex.tracker.view.NoticeNickNameDialog;
import com.tornenex.tracker.widget.popupmenu.PopupMenuItem;
import com.tornenex.tracker.widget.popupmenu.PopupMenuView;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class BabyInfoActivity extends AtttacBaseActivity implements View.OnClickListener, PopupMenuView.setOnDismissListener {

	/**
	 * Request codes for the three startActivityForResult steps; REQUEST_HEAD_FINAL is the crop
	 * step, whose result carries the finished bitmap.
	 */
	private static final int REQUEST_HEAD_PHOTO = 0X01;
	private static final int REQUEST_HEAD_CAMERA = 0X02;
	private static final int REQUEST_HEAD_FINAL = 0X03;
	/**
	 * Static, so it holds the plain nickname between the dialog click and the success or failure
	 * Message; the request itself carries only the Base64 form.
	 */
	private static String modifyNickname = null; // 存储修改昵称
	/**
	 * File name given to Utils.getFile, both as the camera's output target and when reading the
	 * photo back in onActivityResult; both steps must see the same value, and it is reassigned to
	 * a timestamped name before each camera or album request.
	 */
	public static String CACHE_PIC_NAME = "head_cache";

	private Context mContext;
	private ImageButton mBtnBack;
	private Button mBtnSure;
	private CircleImageView mIVAvatar;
	private RelativeLayout mRlBabyInfoNickName;
	private RelativeLayout mRlBabyInfoBirthDay;
	private RelativeLayout mRlBabyInfoSex;
	private RelativeLayout mRlBabyInfoHeight;
	private RelativeLayout mRlBabyInfoWeight;
	private TextView mTvBabyInfoNickName;
	/**
	 * Static so SelectDateFragment, a static nested class, can write the picked date into it.
	 */
	private static TextView mTvBabyInfoBirthDay;
	private TextView mTvBabyInfoSex;
	private TextView mTvBabyInfoHeight;
	private TextView mTvBabyInfoWeight;
	private TextView mTvTitile;
	private TextView mTvImei;
	private TextView mTvRole;
	private String role;
	
	/**
	 * Fallbacks shown while the buddy's height or weight is 0; loadData replaces them only with
	 * nonzero values, so an earlier value stays when the buddy later reads 0.
	 */
	private int height = 60;
	private int weight = 10;
	/**
	 * A value of 1 hides Back and shows Sure in initView; any value above 0 makes finishSure open
	 * TrackerActivity.
	 */
	private int PresentFromSubscribeActivity = 0; // 是否是从订阅界面进入


	/**
	 * Created once and passed to every request thread and to BabyInfoDialog, so all results arrive
	 * through handleMessage.
	 */
	private Handler handler;	
	private BabyInfoDialog mBabyInfoDialog;

	/**
	 * Kept so changeAvatarSuccCallBack can show and store the same bitmap that was sent.
	 */
	private Bitmap newAvatar = null; // 存储修改头像

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.baby_info);
		TorneNexApplication.addActivity(this);

		mContext = this;

		// The Handler must exist before initView, which hands it to the fetch thread.
		initHandler();

		// 是否是从订阅界面进入
		PresentFromSubscribeActivity = getIntent().getIntExtra("subscribe", 0);

		initView(PresentFromSubscribeActivity);

	}
	
	
	
	/**
	 * 初始化消息处理Handler
	 */
	private void initHandler(){
		if (handler == null) {
			// A Handler built with no Looper binds to the creating thread, here the main thread,
			// so messages posted by worker threads are handled on the UI thread.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					
					// Every message code dismisses the progress dialog first, including codes that
					// have no case below.
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					
					switch (msg.what) {
					case 1:
						// The error text arrives as the message payload.
						String erroString = (String) msg.obj;
						// Empty strings and the TorneNexTool.TOKEN_ERROR text are not shown to the
						// user.
						if (!"".equals(erroString)
								&& !TorneNexTool.TOKEN_ERROR.equals(erroString)) {
							Toast.makeText(BabyInfoActivity.this, erroString, Toast.LENGTH_SHORT).show();
						}
						
						break;		
					case 5: // 修改设备信息返回成功
						// Payload is "height,weight,sex,stepLength"; for example "60,20,1,24"
						// becomes setChildDataInfo(60, 20, 1, 24). A non-numeric field throws
						// NumberFormatException.
						String[] msgs = ((String) msg.obj).split(",");
						if(msgs.length > 3 ) {	// 修改完成,更新bady信息
							setChildDataInfo(Integer.valueOf(msgs[0]), Integer.valueOf(msgs[1]),Integer.valueOf(msgs[2]),Integer.valueOf(msgs[3]));
						}	
						break;

					case 7: // 选择定位方式
						int getPositionType = (Integer)msg.obj;
						// The Sure button is visible only in the subscribe flow, so there the
						// screen finishes; otherwise it redraws from the Buddy.
						if (mBtnSure.isShown()) {
							finishSure();
						} else {
							loadData();
						}
						break;

					case 3:	// 修改昵称成功
						ChangeNicknameSucc();
						break;
					case 4:	// 修改昵称失败
						ChangeNicknameFialure();
						break;
					case 8: // 修改头像成功
						changeAvatarSuccCallBack();	
						break;

					case 9:
						getDeviceInfoSucc();
						break;
					default:
						break;
					}

					super.handleMessage(msg);
				}
			};
		}
	}

	
	
	
	/**
	 * @Description: 修改头像成功时回调方法
	 * @param: 
	 * @return: void
	 */
	private void changeAvatarSuccCallBack(){
		// Shows newAvatar as it is, without the circular drawing that loadData applies.
		mIVAvatar.setImageBitmap(newAvatar);

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null)
			return;
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy != null) {
			// 更新头像到内存中
			buddy.setAvatar(Util.bitmaptoString(newAvatar));
			// 刷新TrackerActivity界面
			Intent intent = new Intent().setAction("tracker.action.refreshavatar"); // 修改头像后则发送广播
			sendBroadcast(intent); // 发送刷新头像广播
		}
	}


	/**
	 * @Description: 完成设置，发送刷新广播后关闭界面
	 * @param: 
	 * @return: void
	 */
	private void finishSure(){
		// Both branches send the refresh broadcast and finish; only the subscribe path also starts
		// TrackerActivity.
		if(PresentFromSubscribeActivity > 0) {	// 从订阅界面进来，则完成后跳转到TrackerActivity
			Intent intent = new Intent().setAction("tracker.action.refreshavatar"); // 发送刷新头像广播
			sendBroadcast(intent); // 发送刷新头像广播
			
			Intent intent2 = new Intent(BabyInfoActivity.this, TrackerActivity.class);  
            startActivity(intent2);  
		} else {
			Intent intent = new Intent("tracker.action.refreshavatar");
			sendBroadcast(intent);
		}
		finish();
	}
	
	

	/**
	 * Sends height, weight, sex and step length for the active buddy on a worker thread. If there
	 * is no active user or buddy it returns before any progress dialog is created. The reply comes
	 * back through handler.
	 */
	public void setChildDataInfo(int heigth, int weight, int sex, int stepLength) {
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect == null)
			return;
		final Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null)
			return;
		
		ProgressDialogUtils.getInstance().createProgressDialog(BabyInfoActivity.this,
				getString(R.string.wait_string),
				getString(R.string.changeing_babby_params), 60,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"change_babby_params_timeout!");
						Toast.makeText(dialog.getmCurContext(),
								R.string.change_babby_params_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});

		// Account credentials come from the QQConnect, and device identity (IMEI, index, role)
		// from the Buddy; the Buddy object itself is also passed along.
		SendSetChildDataAynsc sendSetChildDataAynsc = new SendSetChildDataAynsc(qqConnect.getUserID(), qqConnect.getPassword(), buddy.getImei(), buddy.getIndex(), buddy.getRole(),
				heigth, weight, sex, stepLength, handler, BabyInfoActivity.this, buddy);
		sendSetChildDataAynsc.start();
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for Back lets the key fall through to the default handling, which calls
		// onBackPressed. Every other key is passed on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * @Description: 修改昵称失败，提示
	 * @param: 
	 * @return: void
	 */
	private void ChangeNicknameFialure() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		Toast.makeText(mContext, R.string.change_nickname_fail,
				Toast.LENGTH_SHORT).show();
		modifyNickname = null;	// 将之前保存的昵称清空
		loadData();
	}

	/**
	 * @Description: 修改昵称成功，更新内存数据和界面
	 * @param: 
	 * @return: void
	 */
	private void ChangeNicknameSucc() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null)
			return;
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy != null) {
			// 设置好数据后，更新到内存中
			buddy.setNickName(modifyNickname);
			// 设置界面
			mTvBabyInfoNickName.setText(modifyNickname);
			// role was set by the last loadData; before any loadData it is still null.
			mTvRole.setText(getString(R.string.fragment_left_tv_me, modifyNickname, role) );
			mTvTitile.setText(modifyNickname);
		}
	}

	

	
	/**
	 * @Description: 初始化控件
	 * @param: 
	 * @return: void
	 */
	private void initView(int isFromSubscribe) {
		mBtnSure = (Button)findViewById(R.id.baby_info_btn_sure);
		mBtnBack = (ImageButton)findViewById(R.id.baby_info_btn_back);
		mIVAvatar = (CircleImageView)findViewById(R.id.baby_info_iv_avatar);
		mRlBabyInfoNickName = (RelativeLayout)findViewById(R.id.baby_info_rl_nickname);
		mRlBabyInfoBirthDay = (RelativeLayout)findViewById(R.id.baby_info_rl_birthday);
		mRlBabyInfoSex = (RelativeLayout)findViewById(R.id.baby_info_rl_sex);
		mRlBabyInfoHeight = (RelativeLayout)findViewById(R.id.baby_info_rl_height);
		mRlBabyInfoWeight = (RelativeLayout)findViewById(R.id.baby_info_rl_weight);
		mTvBabyInfoNickName = (TextView)findViewById(R.id.baby_info_tv_nickname);
		mTvBabyInfoBirthDay = (TextView)findViewById(R.id.baby_info_tv_birthday);
		mTvBabyInfoSex = (TextView)findViewById(R.id.baby_info_tv_sex);
		mTvBabyInfoHeight = (TextView)findViewById(R.id.baby_info_tv_height);
		mTvBabyInfoWeight = (TextView)findViewById(R.id.baby_info_tv_weight);
		mTvTitile = (TextView)findViewById(R.id.baby_info_title);
		mTvImei = (TextView)findViewById(R.id.baby_info_iv_imei);
		mTvRole = (TextView)findViewById(R.id.baby_info_tv_role);
		
		mIVAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		if(isFromSubscribe == 1) {
			mBtnBack.setVisibility(View.GONE);
			mBtnSure.setVisibility(View.VISIBLE);
		} else {
			mTvTitile.setText(TorneNexTool.getNicName());
		}
		
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		// These early returns also skip initOnclickListener, so with no active user or buddy no
		// control reacts to clicks.
		if (qqConnect == null)
			return;
		final Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null)
			return;

		ProgressDialogUtils.getInstance().createProgressDialog(BabyInfoActivity.this,
				TorneNexTool.getStringFromR(this,
						R.string.getting_deviceinfo_timeout), getString(R.string.wait_string), 60,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(),
								R.string.get_deviceinfo_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The reply arrives as message 9 and leads to loadData.
		SendFetchDeviceAynsc fetchDeviceAynsc = new SendFetchDeviceAynsc(
				qqConnect.getUserID(), qqConnect.getPassword(),
				buddy.getImei(), buddy.getIndex(), buddy.getRole(), handler, mContext, "https://api.tracker.example/php/appif/getdevinfo.php");
		fetchDeviceAynsc.start();
		
		// Listeners are attached after the fetch starts; clicks before the reply act on the Buddy
		// as it is held at that moment.
		initOnclickListener();
	}
	
	
	/**
	 * @Description: 修改昵称
	 * @param: 
	 * @return: void
	 */
	public void setNickname(final String newNickname) {

		// newNickname is expected already Base64-encoded; showNickNameDialog encodes it before
		// calling here.
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect == null)
			return;
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null)
			return;

		ProgressDialogUtils.getInstance().createProgressDialog(BabyInfoActivity.this,
				TorneNexTool.getStringFromR(this, R.string.setting_string),
				getString(R.string.wait_string), 60,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"change_nickname_timeout!");
						Toast.makeText(dialog.getmCurContext(),
								R.string.change_nickname_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});

		SendModifyNicknameAynsc sendModifyNicknameAynsc = new SendModifyNicknameAynsc(
				qqConnect.getUserID(), qqConnect.getPassword(),
				buddy.getImei(), buddy.getIndex(), buddy.getRole(),
				newNickname, handler, this);
		sendModifyNicknameAynsc.start();
	}
	
	
	/**
	 * @Description: 修改头像
	 * @param: 
	 * @return: void
	 */
	public void setAvatar(Bitmap newAvatar) {

		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect == null) {
			return;
		}
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null) {
			return;
		}

		// bitmapToBase64 returns null for a null bitmap, so nothing is sent and no dialog appears.
		String avatarStr = bitmapToBase64(newAvatar);
		if (avatarStr == null) {
			return;
		}

		ProgressDialogUtils.getInstance().createProgressDialog(BabyInfoActivity.this,
				TorneNexTool.getStringFromR(this, R.string.setting_string),
				getString(R.string.wait_string), 60,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(),
								R.string.change_avatar_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});

		// Success comes back as message 8, which shows and stores the field newAvatar; callers set
		// that field before calling.
		SendModifyAvatarAynsc sendModifyAvatarAynsc = new SendModifyAvatarAynsc(
				qqConnect.getUserID(), qqConnect.getPassword(),
				buddy.getImei(), buddy.getIndex(), buddy.getRole(),
				avatarStr, handler, this);
		sendModifyAvatarAynsc.start();
	}



	/**
	 * @Description: 界面显示设置数据
	 * @param:
	 * @return: void
	 */
	public void loadData() {
		// Fallbacks apply: birthday "2014-02-28" when empty, role index 0 when outside 1..6, and
		// sex text "girl" only for 2.
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null)
			return;
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy == null)
			return;

		if (buddy.getAvatar() != null) {
			// The stored string is turned back into a bitmap and drawn circular before display.
			mIVAvatar.setImageBitmap(DrawCircular.drawInerCircular(
					Util.stringtoBitmap(buddy.getAvatar()), 0));
		}

		mTvBabyInfoNickName.setText(buddy.getNickName());
		mTvTitile.setText(buddy.getNickName());
		
		String birthday = "2014-02-28";
		if (buddy.getBirthDay()!=null && !buddy.getBirthDay().equals("")) {
			birthday = buddy.getBirthDay();
		}
		
		mTvBabyInfoBirthDay.setText(birthday);
		if (buddy.getHeight() != 0) {
			height = buddy.getHeight();
		}
		
		if (buddy.getWeight() != 0) {
			weight = buddy.getWeight();
		}
		
		if (buddy.getImei() !=null && !buddy.getImei().equals("")) {
			mTvImei.setText(buddy.getImei());
		}
		
		int roleIndex = 0;
		// For example, a role index of 7 or 0 becomes 0 before BuddyRole.getName.
		if(buddy.getRoleIndex() >= 1 && buddy.getRoleIndex() <= 6) {	// 正常
			roleIndex = buddy.getRoleIndex();
		}
		
		role = BuddyRole.getName(roleIndex, this);
		
		mTvRole.setText(getString(R.string.fragment_left_tv_me, buddy.getNickName(), role));
		String boy = TorneNexTool.getStringFromR(this, R.string.buddy_sex_boy);
		String stringFromR = TorneNexTool.getStringFromR(this, R.string.buddy_sex_girl);
		// Any value other than 2, including 0 for unset, shows the boy text.
		mTvBabyInfoSex.setText(buddy.getSex() != 2 ? boy
				: stringFromR);
		mTvBabyInfoHeight.setText(String.valueOf(height) + " cm");
		mTvBabyInfoWeight.setText(String.valueOf(weight) + " kg");	// 显示给用户以kg为单位

	}
	
	
	/**
	 * @Description: 设置点击监听
	 * @param: 
	 * @return: void
	 */
	private void initOnclickListener(){
		// Every row and button uses the same listener; onClick tells them apart by identity.
		mBtnSure.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mIVAvatar.setOnClickListener(this);
		mRlBabyInfoNickName.setOnClickListener(this);
		mRlBabyInfoBirthDay.setOnClickListener(this);
		mRlBabyInfoHeight.setOnClickListener(this);
		mRlBabyInfoSex.setOnClickListener(this);
		mRlBabyInfoWeight.setOnClickListener(this);
	}



	/**
	 * @Description: 判断是否有未设置项
	 * @param: 
	 * @return: true 是，false 否
	 */
	private boolean isNoSetData() {

		// Returns true when sex, weight or height is 0; returns false when there is no active user
		// or buddy.
		QQConnect qqConnect = TorneNexTool.fetchActiveQQ();
		if (qqConnect == null)
			return false;
		Buddy buddy = qqConnect.getActiveBuddy();
		if (buddy != null) {
			if (buddy.getSex() == 0 || buddy.getWeight() == 0
					|| buddy.getHeight() == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSure) {
			if (isAdmin()) {
				if (isNoSetData()) {
					// Defaults sent are height 60, weight 20, sex 1 and step length 24; the screen
					// does not finish here but waits for a handler message.
					setChildDataInfo(60, 20, 1, 24);	// 当没有设置数据时就用默认设置
				} else {
					finishSure();
				}
				
			} else {
				finishSure();
			}
		} else 	if (v == mBtnBack) {
			finish();
		} else if (v == mIVAvatar) {
			if (isAdmin()) {
				showOperationDialog();	// 弹出对话框
			} else {
				showToast();
			}
		} else if (v == mRlBabyInfoBirthDay) {
			// The birthday picker has no admin check, unlike the other rows.
			SelectDateFragment fragment = new SelectDateFragment();
			fragment.show(getSupportFragmentManager(), "DatePicker");

		} else if (v == mRlBabyInfoSex || v == mRlBabyInfoHeight
				|| v == mRlBabyInfoWeight) {
			if (isAdmin()) {
				showDialog();	// 弹出对话框
			} else {
				showToast();
			}
		} else if (v == mRlBabyInfoNickName) {
			if (isAdmin()) {
				showNickNameDialog();	// 设置昵称
			} else {
				showToast();
			}
		}
	}

	
	/**
	 * @Description: 显示选择头像类型对话框
	 * @param: 
	 * @return: void
	 */
	private void showOperationDialog() {
		// Menu item ids 1, 2 and 3 map to camera, album and default avatar in onItemSelected.
		PopupMenuView recordMenu=new PopupMenuView(mContext,this);
		recordMenu.setHeaderTitle(TorneNexTool.getStringFromR(this, R.string.custom_avatar));
		recordMenu.add(1, TorneNexTool.getStringFromR(this, R.string.camera));
		recordMenu.add(2, TorneNexTool.getStringFromR(this, R.string.album));
		recordMenu.add(3, TorneNexTool.getStringFromR(this, R.string.avatar_default));
		recordMenu.setOnItemSelectedListener(new PopupMenuView.OnItemSelectedListener(){
			

			@Override
			public void onItemSelected(PopupMenuItem item) {
				int itemID = item.getItemId();
				switch (itemID) {
				case 1:
                    // 调用系统的拍照功能
				    CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
	                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                intentCamera.putExtra("android.intent.extras.CAMERA_FACING", 1);
	                intentCamera.putExtra("camerasensortype", 2);// 调用前置摄像头
	                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
	                        Uri.fromFile(Utils.getFile(mContext, CACHE_PIC_NAME)));
	                startActivityForResult(intentCamera, REQUEST_HEAD_CAMERA);
					break;
				case 2:	
				    CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
					Intent intentAlbum = new Intent(Intent.ACTION_PICK);
		            intentAlbum.setType("image/*");		            
		            startActivityForResult(intentAlbum, REQUEST_HEAD_PHOTO); 
                    break;
				case 3: // 设置成默认的头像
					// The default avatar skips cropping and goes straight to the server.
					newAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
					setAvatar(newAvatar); // 修改此时的头像
					break;
				default:
					break;
				}
			}
			
		});
		recordMenu.show(false);
		// Dims the window while the menu is open; OnDismiss sets it back to 1.
		backgroundAlpha(0.4f);
	}
	

	/**
	 * Sets the whole activity window's alpha, from 0 for transparent to 1 for opaque.
	 */
	public void backgroundAlpha(float bgAlpha)
	{
	    WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.alpha = bgAlpha;
	    getWindow().setAttributes(lp);
	}
	
	/**
	 * @Description: 是否是管理员
	 * @param: 
	 * @return: true:是， false：否
	 */
	private boolean isAdmin(){
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if(qqConnect == null)
			return false;
		Buddy buddy = qqConnect.getActiveBuddy();
		if(buddy == null)
			return false;
		
		if(buddy.isAdmin()) {
			return true;
		} else{
			return false;
		}
	}
	
	
	/**
	 * @Description: 显示对不起，你不是管理员
	 * @param: 
	 * @return: void
	 */
	private void showToast() {
		Toast.makeText(mContext, TorneNexTool.getStringFromR(this, R.string.not_admin), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置昵称对话框
	 */
	private void showNickNameDialog(){
		final NoticeNickNameDialog dialog = NoticeNickNameDialog.getInstance(this);
		
		dialog.setTitleText(R.string.nickname_set).setNickNameDialogShow().setButtonLeftClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Assigned before validation, so an empty or too-long entry still overwrites the
				// field; the dialog stays open in both error cases.
				modifyNickname = dialog.getNickName();
				if(modifyNickname.equals("")) {
					Toast.makeText(mContext, TorneNexTool.getStringFromR(BabyInfoActivity.this, R.string.error_enter_nickname_is_null_prompt_string), Toast.LENGTH_SHORT).show();
				} else {
					String nicknameBase64 = TorneNexTool.getBase64(modifyNickname);
					// The limit is on the length of the Base64 text, not on the number of
					// characters typed.
					if(nicknameBase64.length() > 12) {
						Toast.makeText(mContext, TorneNexTool.getStringFromR(BabyInfoActivity.this, R.string.error_enter_nickname_length_prompt_string), Toast.LENGTH_SHORT).show();
					} else {		
						setNickname(nicknameBase64);	// 设置昵称
						dialog.dismiss();
					}					
				}
			}
		});
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Three quarters of the screen width, e.g. 810 px on a 1080 px wide screen.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();

	}
	
	
	/**
	 * 设置对话框设置身高/体重/性别
	 */
	private void showDialog(){
		// Gets the same handler the request threads use.
		mBabyInfoDialog = new BabyInfoDialog(mContext, R.style.add_dialog,handler);
		mBabyInfoDialog.setContentView(R.layout.dialog_getlastposition_layout);
		 Window dialogWindow = mBabyInfoDialog.getWindow();  
	        WindowManager.LayoutParams lp = dialogWindow.getAttributes();  
	        // Screen width minus 40 dp, converted to pixels by Utils.dip2px.
	        lp.width = getResources().getDisplayMetrics().widthPixels-Utils.dip2px(mContext, 40); // 宽度  
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度  
	        dialogWindow.setGravity(Gravity.CENTER);  
	        dialogWindow.setAttributes(lp);  
	    mBabyInfoDialog.show();
	}
	
	

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
	}
	
	

	

	/**
	 * @title onActivityResult
	 * @describe 系统之后返回调用方法
	 * @param requestCode-请求码. resultCode-结果码
	 * @returnType void
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Album and camera results both feed startPhotoZoom, which starts the crop; the crop
		// result returns here as REQUEST_HEAD_FINAL.
		switch (requestCode) {
		case REQUEST_HEAD_PHOTO:

			// data is null when the picker returns nothing, and then no crop is started.
			if (data !=null) {
				try {
					startPhotoZoom(data.getData(),0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			break;
		case REQUEST_HEAD_CAMERA:
			try {
				// Reads back the file that the camera intent was told to write, using the same
				// CACHE_PIC_NAME.
				startPhotoZoom(
						Uri.fromFile(Utils.getFile(mContext, CACHE_PIC_NAME)),1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case REQUEST_HEAD_FINAL:
			TrackerLog.println(TrackerLog.getFileLineMethod(), "in REQUEST_HEAD_FINAL....");
			if(data != null){
				Bundle extras = data.getExtras();
				if (extras != null) {
					 // The crop intent asked for return-data, so the cropped bitmap arrives under
					 // the "data" extra.
					 newAvatar = extras.getParcelable("data");					 
					if (newAvatar != null) { // 修改头像
						setAvatar(newAvatar);
					}
				}
			}
			
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * @Description: 获取设备信息成功回调方法
	 * @param: 
	 * @return: void
	 */
	private void getDeviceInfoSucc(){
		loadData();
	}

	/**
	 * @Description: 对图片进行剪切
	 * @param: 来源:where	0：表示从相册中选择;     1:  表示从相机中选择
	 * @return: void
	 * @throws IOException 
	 */
	public void startPhotoZoom(final Uri uri, final int where) throws IOException {
		int width = 100;
		int height = 100;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width = " + width + ", height = " + height);
		if(uri == null || uri.getPath() == null){
			return;
		}
		
		int degree = ImageHelper.readPictureDegree(uri.getPath());	// 获取旋转的角度
		if(degree != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap bitmap = BitmapFactory.decodeStream(
					new FileInputStream(uri.getPath()), null, options);
			// Each dimension is divided by this factor; for example, a factor of 8 turns 4000x3000
			// into 500x375.
			int scaler_fac = ImageHelper.calculateInSampleSize(options, width,
					height);
			Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/scaler_fac,bitmap.getHeight()/scaler_fac,
					true);

			// Each source bitmap is recycled only after the next one has been made from it.
			if (bitmap != null) {
				bitmap.recycle();
				System.gc();
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "resizeBitmap = " + resizeBitmap.getWidth()  + ", resizeBitmap = " + resizeBitmap.getHeight());			
			
			
			Bitmap rotatedBitmap = ImageHelper.rotaingImageView(degree, resizeBitmap); // 旋转
			if (resizeBitmap != null) {
				resizeBitmap.recycle();
				System.gc();
			}

			byte[] newBytes = ImageHelper.bitmap2bytes(rotatedBitmap); // 字节流形式
			File file = new File(uri.getPath());
			// The rotated bytes replace the original at the same path, so the crop step reads the
			// corrected image.
			file.delete(); // 删除原来的，然后保存新的
			FileOutputStream fos = new FileOutputStream(uri.getPath());
			fos.write(newBytes);
			fos.flush();
			fos.close();

			if (rotatedBitmap != null) {
				rotatedBitmap.recycle();
				System.gc();
			}
		}
		
		// Asks for a 1:1 crop scaled to width by height, returned inline as a bitmap rather than
		// saved to a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_HEAD_FINAL);
	}



	

	/**
	 * @Description: Bitmap转化成string类型
	 * @param: 
	 * @return: string类型
	 */
	public String bitmapToBase64(Bitmap bitmap) {
		// Compresses to JPEG at quality 50 and encodes with Base64.DEFAULT, which breaks the
		// output into lines; a null bitmap gives null.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);			
				TrackerLog.println(TrackerLog.getFileLineMethod(), "bitmapBytes="+bitmapBytes.length);
				
				baos.flush();
				baos.close();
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
	

	@Override
	public void OnDismiss() {
		// Called when the popup menu closes; restores full window opacity after the 0.4 dimming.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "activity OnDismiss" );
		backgroundAlpha(1f);

	}

	/**
	 * @Description: 日期选择控件
	 * @param: 
	 * @return: 
	 */
	public static class SelectDateFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens on today's date.
			final Calendar c = Calendar.getInstance();
			int yy = c.get(Calendar.YEAR);
			int mm = c.get(Calendar.MONTH);
			int dd = c.get(Calendar.DAY_OF_MONTH);
			// Falls back to 10 if the SDK string cannot be parsed, which selects the four-argument
			// constructor.
			int sysVersion = 10;
			try {
				sysVersion = Integer.parseInt(Build.VERSION.SDK);
			} catch (Exception e) {

			}

			MyDatePickerDialog datePickerDialog ;
			if (sysVersion >= 14) {
				 datePickerDialog = new MyDatePickerDialog(
						getActivity(), 5, this, yy, mm, dd);
			} else {
				 datePickerDialog = new MyDatePickerDialog(
						getActivity(), this, yy, mm, dd);
			}
			TrackerLog
					.println(TrackerLog.getFileLineMethod(), "version: " + sysVersion	);

			// Create a new instance of DatePickerDialog and return it

			return datePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int yy, int mm, int dd) {
			// DatePicker months are zero-based, so March arrives as 2 and is shown as 3.
			populateSetDate(yy, mm + 1, dd);
		}

		public void populateSetDate(int year, int month, int day) {
			// No zero padding, so the 5th of March appears as "2014-3-5". Only the text view and
			// the in-memory Buddy change here; no request is sent.
			BabyInfoActivity.mTvBabyInfoBirthDay.setText(year + "-" + month
					+ "-" + day);
			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			if (qqConnect == null)
				return;
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				buddy.setBirthDay(year + "-" + month + "-" + day);
			}
		}
	}
}
