/*
 * Settings screen with three tappable rows. One opens the password-change screen, one opens an
 * in-app web page titled with the about text, and one goes back with a slide-down animation. When
 * it is created it fills in the about text and the app's version name from the package manager,
 * and for one specific package name it replaces the rights text.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.service.TorneNexApplication;

/**
 * Extends Activity rather than BaseActivity, but still registers with and unregisters from
 * TorneNexApplication like the other screens.
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	private RelativeLayout mRlModifyLoginPsw;
	private RelativeLayout mRlLogout;
	private ImageButton mBack;
	private TextView mTracker;
	private TextView mAboutTv;
	private TextView mTvTitle;
	private TextView mTvAppRight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		 TorneNexApplication.getInstance().addActivity(this);
		mRlModifyLoginPsw = (RelativeLayout) findViewById(R.id.login_set_rl_modify_loginpsw);
		mRlLogout = (RelativeLayout) findViewById(R.id.login_set_rl_logout);
		mBack = (ImageButton) findViewById(R.id.login_set_psw_back);
		mTracker = (TextView) findViewById(R.id.tracker_version);
		mAboutTv = (TextView) findViewById(R.id.about_tv);
		mTvTitle = (TextView) findViewById(R.id.psw_title);
		mTvAppRight = (TextView) findViewById(R.id.tracker_right);
		
		mRlModifyLoginPsw.setOnClickListener(this);
		mRlLogout.setOnClickListener(this);
		mBack.setOnClickListener(this);

		mAboutTv.setText(getString(R.string.about_app,
				getString(R.string.app_name)));
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			String versionCode = info.versionName;
			mTracker.setText(getString(R.string.app_version,versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The rights text is replaced for this one package name only; every other package keeps
		// the layout's text.
		if (getPackageName().equals("com.hyundai.tracker")) {
			mTvAppRight.setText(getString(R.string.hyundai_app_right));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** 监听back按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen with a slide-down exit animation, and the key event is still
		// passed on to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) { // 返回
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
		} else if (v == mRlModifyLoginPsw) {
			// The action string marks the request as a login-password change; the intent also
			// names ChangePswActivity explicitly.
			startActivity(new Intent()
					.setClass(this, ChangePswActivity.class).setAction(
							"tracker.action.loginpsw"));
			overridePendingTransition(R.anim.activity_bottom_in,
					R.anim.parent_activity_anim);
		} else if (v == mRlLogout) {
			// Despite its name, the mRlLogout row opens WebActivity, passing the about title and a
			// URL built by ServerAddress.resolve.
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title",getString(R.string.about_app,getString(R.string.app_name)));
			intent.putExtra("url",
					ServerAddress.resolve("http://manual.example"));
			startActivity(intent);
			overridePendingTransition(R.anim.activity_bottom_in,
					R.anim.parent_activity_anim);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 TorneNexApplication.getInstance().removeActivity(this);
	}
}
