/*
 * Shows the motion list screen by placing MotionListFragment in the layout's container. The
 * activity itself handles only the back button and its registration with the application.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.fragment.MotionListFragment;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * 运动: hosts MotionListFragment, the active watch's motion data per day (fetched from the server
 * and stored in the database by the fragment).
 */
public class SportsActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sports);
		TorneNexApplication.getInstance().addActivity(this);
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		backBtn.setOnClickListener(this);
		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "add MotionListFragment");
			getSupportFragmentManager().beginTransaction()
					.add(R.id.sports_fragment_fl, new MotionListFragment()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
			// 0 as the enter animation shows the screen beneath at once while this one slides out
			// with activity_bottom_out.
			overridePendingTransition(0, R.anim.activity_bottom_out);
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the addActivity call in onCreate, so the application's record of open screens
		// drops this one.
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
