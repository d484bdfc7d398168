/*
 * Runs GPS guidance in a map navigation view. onCreate passes the saved state to the navi view,
 * makes the shared TTSController the AMapNavi listener, switches speech on and starts guidance.
 * The other lifecycle methods forward to the view, and onDestroy stops both guidance and speech.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * Turn-by-turn navigation to the watch, opened from the map once a route has been calculated
 * there. The navi view shows that route; TTSController becomes the navigation listener again and
 * speaks the instructions while the guidance runs.
 */
public class NavigationActivity extends BaseActivity implements View.OnClickListener {

	private AMapNaviView mNaviView;
	private Button mBackBtn;
	private TTSController mTtsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_activity);
		TorneNexApplication.getInstance().addActivity(this);

		mBackBtn = (Button) findViewById(R.id.navigation_back);
		mBackBtn.setOnClickListener(this);
		mNaviView = (AMapNaviView) findViewById(R.id.navigation_navi_view);
		mNaviView.onCreate(savedInstanceState);

		// The map screen made itself the listener while calculating the route, so the speech
		// controller is put back before the guidance starts.
		mTtsManager = TTSController.getInstance(getApplicationContext());
		// Creates the speech engine only on first use. The engine starts asynchronously, so
		// instructions that arrive before it is ready go unspoken.
		mTtsManager.init();
		AMapNavi naviManager = AMapNavi.getInstance(getApplicationContext());
		naviManager.setAMapNaviListener(mTtsManager);
		mTtsManager.startSpeaking();
		// When guidance cannot start, the screen stays open with a toast and shows the view
		// without guidance.
		if (!naviManager.startNavi(AMapNavi.GPSNaviMode)) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "no route to navigate");
			Toast.makeText(this, R.string.navigation_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The navi view must receive each lifecycle call from this activity to draw and release
		// its map.
		mNaviView.onResume();
	}

	@Override
	protected void onPause() {
		mNaviView.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mNaviView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// AMapNavi and TTSController are shared and outlive this screen, so guidance and speech
		// are both stopped here, before the view is destroyed.
		AMapNavi.getInstance(getApplicationContext()).stopNavi();
		mTtsManager.stopSpeaking();
		mNaviView.onDestroy();
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		}
	}
}
