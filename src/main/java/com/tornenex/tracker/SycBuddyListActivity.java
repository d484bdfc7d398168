/*
 * Shows a sync screen that lets the current active user re-run login to fetch buddies, open the
 * telephone screen, or log out. A login started by the sync button reports back through
 * ServiceCallbackHandler. On success it saves the credentials, rebuilds the active user from the
 * server reply, and moves to TrackerActivity only when that user has a valid buddy. Login and
 * logout results from elsewhere arrive as broadcasts and follow the same buddy check. Each login
 * path first dismisses the shared progress dialog that Login opens.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.view.NoticeDialog;

import org.json.JSONObject;

public class SycBuddyListActivity extends AtttacBaseActivity implements
		View.OnClickListener {
	private TextView mTvQuit;// 返回
	private TextView mTvQr;// 扫描
	private Button mBtnRequest;// 同步按钮
	private ImageView iv_syc;// 图片
	/**
	 * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
	 * the exit hint.
	 */
	private long exitTime;
	private boolean isQuit = false;
	private Bitmap sycBitmap = null;
	
	/**
	 * Each of the four handled actions dismisses the progress dialog, so the dialog closes
	 * whichever result arrives. Login success leads on only when an active user exists and has a
	 * valid buddy; otherwise it shows the not-invited hint and the screen stays.
	 */
	private BroadcastReceiver SycDataBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("loginSuccessfulAction")) {
				QQConnect activedUser = null;
				activedUser = QQConnectList.getInstance().activedUser;
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				if (activedUser == null) {
					// 提示“您当前未被邀请！”
					Toast.makeText(SycBuddyListActivity.this, R.string.not_invited, Toast.LENGTH_SHORT).show();

				} else if (activedUser.hasValidBuddy()) {
					Intent intent1 = new Intent();
					startActivity(intent1.setClass(SycBuddyListActivity.this,
							TrackerActivity.class));
					SycBuddyListActivity.this.finish();
				} else {
					Toast.makeText(SycBuddyListActivity.this, R.string.not_invited, Toast.LENGTH_SHORT).show();
				}

			} else if (action.equals("loginFailedAction")) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				Toast.makeText(SycBuddyListActivity.this, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
			} else if (action.equals("logoutFailedAction")) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				Toast.makeText(SycBuddyListActivity.this, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
			} else if (action.equals("logoutSuccessAction")) {
				ProgressDialogUtils.getInstance().dismissProgressDialog();
				Intent intent1 = new Intent();
				startActivity(intent1.setClass(SycBuddyListActivity.this,
						LoginDefaultActivity.class));
				SycBuddyListActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syc);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onCreate---------------");	
		TorneNexApplication.addActivity(this);
		// 初始化广播
		IntentFilter iff = new IntentFilter();
		iff.addAction("loginSuccessfulAction");
		iff.addAction("loginFailedAction");
		iff.addAction("logoutSuccessAction");
		iff.addAction("logoutFailedAction");
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		this.registerReceiver(SycDataBroadcastReceiver, iff);
		
		mTvQuit = (TextView) findViewById(R.id.syc_quit);
		mTvQr = (TextView) findViewById(R.id.syc_qr);
		mBtnRequest = (Button) findViewById(R.id.syc_btn);
		iv_syc = (ImageView) findViewById(R.id.iv_syc);
		// The bitmap is kept in a field so onDestroy can recycle it.
		sycBitmap = TorneNexTool.readBitMap(this,R.drawable.syc);
		iv_syc.setImageBitmap(sycBitmap);
		mBtnRequest.setOnClickListener(this);
		mTvQuit.setOnClickListener(this);
		mTvQr.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		//防止内存溢出
		iv_syc.setImageBitmap(null);
		if(sycBitmap != null){
			sycBitmap.recycle();
			sycBitmap = null;
			System.gc();
		}
		super.onDestroy();
		this.unregisterReceiver(SycDataBroadcastReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: the first press at time t gives t - 0 > 2000, so the hint shows and
			// exitTime becomes t. A press at t+1500 exits, while a press at t+2500 shows the hint
			// again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						R.string.pushdown_again_exit, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// This ends the whole process, not just this activity.
				System.exit(0);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * If the active user already has a valid buddy, this goes to TrackerActivity instead of
	 * logging out. Otherwise it clears the stored active ID and password, keeps the last login ID,
	 * and passes that ID to the login screen as "number". It does nothing when there is no active
	 * user.
	 */
	private void logout() {
		QQConnect activedUser = null;
		activedUser = QQConnectList.getInstance().activedUser;
		if (activedUser != null) {
			if(activedUser.hasValidBuddy()){
				startActivity(new Intent()
						.setClass(this, TrackerActivity.class));
				finish();		
			}else{
				TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
						.SetLastActivedUserID("");
				TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
						.SetLastActivedUserPassword("");
				String lastAccount = TrackerShareData.GetShareInstance(this)
						.GetLastLoginUserID();
				Intent first = new Intent(this,
						LoginDefaultActivity.class);
				first.putExtra("number", lastAccount);
				startActivity(first);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Sync re-runs login with the active user's stored ID and password; nothing happens if
		// there is no active user.
		if (v == mBtnRequest) {
			// 同步按钮
			QQConnect activedUser = QQConnectList.getInstance().activedUser;
			if (activedUser != null) {
				Login(activedUser.getUserID(), activedUser.getPassword());
			}
		} else if (mTvQr == v) {
			// Passes "numberchange" as false to the telephone screen, then closes this one.
			startActivity(new Intent().setClass(SycBuddyListActivity.this,
					TelephoneActivity.class).putExtra("numberchange", false));
			 finish();
		} else if (mTvQuit == v) {
			// 弹出“确定是否退出登录”的对话框
			isQuit = true;
			showLogoutDialog();

		}
	}

	private void showLogoutDialog() {

		// The left (OK) button runs logout before dismissing; the right (cancel) button only
		// dismisses.
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(
				TorneNexTool.getStringFromR(this, R.string.notification_string))
				.setText1(
						TorneNexTool.getStringFromR(this,
								R.string.are_you_sure_exit))
				.setButtonLeftText(
						TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(this, R.string.cancel_string))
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
		dialog.show();

	}

	/**
	 * These hold the credentials given to Login so the handler can store them once the server
	 * accepts them.
	 */
	private String loginAccount = "", loginPassword = "";

	private void Login(String userID, String password) {
		loginAccount = userID;
		loginPassword = password;
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"start to login===userID : " + loginAccount);
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.loading_data_prompt_string),
				getString(R.string.wait_string), 0, null);
		// The result comes back through ServiceCallbackHandler, which dismisses the dialog opened
		// just above.
		HttpsComposer.Login(this, ServiceCallbackHandler, loginAccount,
				loginPassword);
	}

	/**
	 * msg.what 1 means login, and arg1 carries the result: 0 is success, 1 returns to the login
	 * screen, and 2 shows a timeout hint. Any other what value only dismisses the dialog.
	 */
	Handler ServiceCallbackHandler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			int methodnumber = msg.what;
			int result = msg.arg1;
			switch (methodnumber) {
			case 1:
				// login
				if (result == 1) {
					// Whatever the arg2 value, result 1 always leads back to the login screen; the
					// 239 case only adds the password hint first.
					if (msg.arg2 == 239) { // Password was incorrect    
						Toast.makeText(SycBuddyListActivity.this, getString(R.string.login_psw_error),
								Toast.LENGTH_SHORT).show();
					}

					Intent intent = new Intent();
					startActivity(intent.setClass(SycBuddyListActivity.this,
							LoginDefaultActivity.class));
					SycBuddyListActivity.this.finish();
				} else if (result == 2) {
					Toast.makeText(SycBuddyListActivity.this,
							getString(R.string.request_timeout), Toast.LENGTH_SHORT)
							.show();
				}else if (result == 0) {
					// On success the credentials are saved both as the active user and as the last
					// login.
					TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
							.SetLastActivedUserID(loginAccount);
					TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
							.SetLastActivedUserPassword(loginPassword);
					TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
							.SetLastLoginUserID(loginAccount);
					TrackerShareData.GetShareInstance(SycBuddyListActivity.this)
							.SetLastLoginUserPassword(loginPassword);
					
					// The active user is read again after CreateNewUser, and the steps below run
					// only if it is non-null.
					QQConnectList.getInstance().CreateNewUser(
							SycBuddyListActivity.this, loginAccount,
							loginPassword);
					QQConnect activedUser = null;
					activedUser = QQConnectList.getInstance().activedUser;
					if (activedUser != null) {
						// The returned instance is not kept.
						IOLoader.getInstance(getApplicationContext());
						// The action string is built by GlobalAction.ActionCreator from the
						// "AppLoginSuccess" key.
						SycBuddyListActivity.this.sendBroadcast(new Intent(
								GlobalAction.ActionCreator(
										SycBuddyListActivity.this,
										"AppLoginSuccess")));
						Object obj = msg.obj;
						// Buddies are added only when msg.obj is exactly a JSONObject, because the
						// test compares classes for equality.
						if (obj.getClass().equals(JSONObject.class)) {
							JSONObject activjo = (JSONObject) obj;

							activedUser.AddLoginBuddies(activjo);
						}
						// The check runs after the reply's buddies have been added, so a reply
						// that lists a valid buddy leads on to TrackerActivity.
						if (activedUser.hasValidBuddy()) {
							 Intent intent = new Intent();
							 startActivity(intent.setClass(SycBuddyListActivity.this,
							 TrackerActivity.class));
							 SycBuddyListActivity.this.finish();
							
						} else {
							Toast.makeText(SycBuddyListActivity.this, R.string.not_invited, Toast.LENGTH_SHORT).show();

						}
					}
				}
				break;
			default:
				break;
			}
			// The base Handler method is called after every message, whatever its what value.
			super.handleMessage(msg);
		}
	};

}
