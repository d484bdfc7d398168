/*
 * Builds the settings screen, points four clickable views at one onClick that branches on which
 * view was hit, and runs logout in steps. showLogoutDialog asks for confirmation, and logout
 * starts a progress dialog and an HTTPS request with this activity as the callback. response then
 * dismisses that dialog, and on a zero result code logoutSucc marks buddies offline and may
 * broadcast a logout action. Both logout and logoutSucc read the active user from QQConnectList's
 * shared instance rather than keeping their own reference.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings screen: shows the account id and app version, opens password change and the about page,
 * and runs logout. Registers with TorneNexApplication on create and unregisters on destroy.
 */
public class NewSettingActivity extends Activity implements View.OnClickListener,HttpsComposer.HttpCallback{
	/**
	 * Each view is found once in onCreate, and onClick compares by reference, so these fields must
	 * hold the same objects that were given the click listener.
	 */
	private RelativeLayout mRlAbout, mRlModifyLoginPsw;
	private LinearLayout mLlAbout;
	private TextView mAboutTv, mLogoutTv, mUserTv, mTracker;
	private ImageButton mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_activity_setting);
		// Paired with removeActivity in onDestroy, so the application's activity registry gets
		// this instance on create and loses it on destroy.
		TorneNexApplication.getInstance().addActivity(this);
		
		mRlModifyLoginPsw = (RelativeLayout) findViewById(R.id.login_set_rl_modify_loginpsw);
		mRlAbout = (RelativeLayout) findViewById(R.id.about_rl);
		mLlAbout = (LinearLayout) findViewById(R.id.about_ll);
		
		// The about block is hidden only under this exact package name; the click listener on
		// mRlAbout is still set below.
		if (getPackageName().equals("com.erui.tracker")) {
			mLlAbout.setVisibility(View.GONE);
		}

		mBack = (ImageButton) findViewById(R.id.login_set_psw_back);
		mTracker = (TextView) findViewById(R.id.tracker_version);
		mAboutTv = (TextView) findViewById(R.id.about_tv);
		mUserTv = (TextView) findViewById(R.id.tv_user);
		mLogoutTv = (TextView) findViewById(R.id.logout_tv);
		
		mRlModifyLoginPsw.setOnClickListener(this);
		mRlAbout.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mLogoutTv.setOnClickListener(this);

		mUserTv.setText(TorneNexTool.getUserId());
		mAboutTv.setText(getString(R.string.about_app, getString(R.string.app_name)));

		// 获取版本名
		PackageManager pm = getPackageManager();
		try {
			// Only versionName is used from the returned info; if the package lookup fails, the
			// version view keeps whatever text the layout gives it.
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String versionName = pi.versionName;
			mTracker.setText(getString(R.string.app_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back finishes with the slide-out animation, and the key event is then still passed to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		if (v == mBack) {
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		} else if (v == mRlModifyLoginPsw) {
			// The action string is set on the intent, so ChangePswActivity can see which password
			// flow was requested.
			startActivity(new Intent().setClass(this, ChangePswActivity.class).setAction("tracker.action.loginpsw"));
			overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if (v == mRlAbout) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", getString(R.string.about_app, getString(R.string.app_name)));
			// The page address goes through ServerAddress.resolve before WebActivity gets it as
			// the "url" extra, with a title matching the about row text.
			intent.putExtra("url", ServerAddress.resolve("http://appmanual.example"));
			startActivity(intent);
			overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
		} else if (v == mLogoutTv) {
			showLogoutDialog();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TorneNexApplication.getInstance().removeActivity(this);
	}
	
	private void showLogoutDialog() {
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		// The left button confirms and the right button cancels; only the left one calls logout,
		// and both dismiss the dialog.
		dialog.setTitleText(getString(R.string.notification_string))
			.setText1(getString(R.string.are_you_sure_exit))
			.setButtonLeftText(getString(R.string.ok_string))
			.setButtonRightText(getString(R.string.cancel_string))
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
		// Integer math multiplies before dividing, so a 1080 px wide screen gives 1080 * 3 / 4 =
		// 810 px.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		// The changed attributes must be set back on the window before show for the size and
		// centring to take effect.
		window.setAttributes(lp);
		dialog.show();
	}
	
	private void logout() {
		QQConnect user = QQConnectList.getInstance().activedUser;
		// With no active user, or one that is not valid, nothing is sent and no message is shown.
		if(user != null && user.isValid()) {
			// The 30L timeout fires the network-error toast if no result arrives in time; response
			// dismisses the same shared progress dialog.
			ProgressDialogUtils.getInstance()
							.createProgressDialog(this, getString(R.string.wait_string), getString(R.string.logout_string), 30L, new ProgressDialogUtils.OnTimeOutListener() {
								
								@Override
								public void onTimeOut(ProgressDialogUtils util) {
									TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
									Toast.makeText(NewSettingActivity.this, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
								}
							});
			TrackerLog.println(TrackerLog.getFileLineMethod(), "logout request");
			// This activity is passed both as the context and as the callback, so the result comes
			// back through response.
			HttpsComposer.Logout(user.getUserID(), user.getPassword(), this, this);
		}
	}

	@Override
	public void response(int way, int reason, int arg, Object obj) {
		// 2: logout task; reason 1: failed, 2: timeout, 0: success
		if(way == 2) {
			// The progress dialog is dismissed for every result of this task before the reason is
			// checked.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if(reason == 1) {
				Toast.makeText(this, getString(R.string.logout_failed_string), Toast.LENGTH_SHORT).show();
			} else if(reason == 2) {
				Toast.makeText(this, getString(R.string.logout_timeout_string), Toast.LENGTH_SHORT).show();
			} else if(reason == 0) {
				// Success needs obj to be a JSONArray whose first element is the int code 0; any
				// other code, a non-array obj or an unknown reason gives no feedback.
				if(obj instanceof JSONArray) {
					JSONArray result = (JSONArray) obj;
					try {
						int code = result.getInt(0);
						if(code == 0) {
							logoutSucc();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void logoutSucc() {
		QQConnect user = QQConnectList.getInstance().activedUser;
		// The active user is read again here, so logoutSucc acts on whoever is active when the
		// response arrives.
		if(user != null) {
			ArrayList<Buddy> buddyArray = user.getAllValidBuddies();
			if(buddyArray != null && buddyArray.size() > 0) {
				int count = buddyArray.size();
				for(int i =0; i < count; i++) {
					Buddy buddy = buddyArray.get(i);
					buddy.setOnlineState(false);
				}
			}
			
			// The broadcast is sent only if no buddy is still online after the loop, for example
			// one not returned by getAllValidBuddies.
			if(!user.hasOnlineBuddy()) {
				Intent intent = new Intent(GlobalAction.ActionCreator(this, "receiver.logout.action"));
				sendBroadcast(intent);
			}
		}
	}
}
