/*
 * Lets the user pick how a new watch is to be bound, then opens the matching screen with the watch
 * kind in the "watchType" extra. Each choice starts its screen and closes this one, so this screen
 * is never left underneath. Both the on-screen back button and the system back key go through
 * clickBack. It sends an account that still has no valid watch to SycBuddyListActivity instead of
 * just closing. The activity joins the application's activity list in onCreate and leaves it in
 * onDestroy.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;

/**
 * First step of adding a watch: the kind of watch. A normal watch is bound by a text message sent
 * to its number (BuddyPhoneActivity); a touch-screen watch by its QR code (CaptureActivity) or by
 * the binding code it shows (BindingCodeActivity).
 */
public class WatchTypeSelectActivity extends BaseActivity implements View.OnClickListener {

	private Button mBackBtn;
	private Button mNormalBtn;
	private Button mScanBtn;
	private Button mBindingCodeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_type_select_activity);
		// Paired with removeActivity in onDestroy.
		TorneNexApplication.getInstance().addActivity(this);

		mBackBtn = (Button) findViewById(R.id.watch_type_back);
		mNormalBtn = (Button) findViewById(R.id.watch_type_normal);
		mScanBtn = (Button) findViewById(R.id.watch_type_touchable_scan);
		mBindingCodeBtn = (Button) findViewById(R.id.watch_type_touchable_code);
		mBackBtn.setOnClickListener(this);
		mNormalBtn.setOnClickListener(this);
		mScanBtn.setOnClickListener(this);
		mBindingCodeBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			clickBack();
		} else if (v == mNormalBtn) {
			Intent intent = new Intent(this, BuddyPhoneActivity.class);
			// Normal watches get "numberchange" false as well as "watchType"; the two touch-screen
			// paths pass only "watchType".
			intent.putExtra("numberchange", false);
			intent.putExtra("watchType", Constants.NORMAL_WATCH);
			startActivity(intent);
			// Finishing here means that going back from the next screen does not return to this
			// choice.
			finish();
		} else if (v == mScanBtn) {
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("watchType", Constants.TOUCHABLE_WATCH);
			startActivity(intent);
			finish();
		} else if (v == mBindingCodeBtn) {
			Intent intent = new Intent(this, BindingCodeActivity.class);
			intent.putExtra("watchType", Constants.TOUCHABLE_WATCH);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Routed through clickBack so the system key follows the same rule as the on-screen back
		// button.
		clickBack();
	}

	/** An account left without any valid watch goes back to the screen for that case. */
	private void clickBack() {
		QQConnect user = QQConnectList.getInstance().activedUser;
		// With no active user, or with one that already has a valid watch, this only closes the
		// screen.
		if (user != null && !user.hasValidBuddy()) {
			startActivity(new Intent(this, SycBuddyListActivity.class));
		}
		finish();
	}
}
