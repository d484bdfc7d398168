/*
 * Shows a three-page swipeable guide. The layout is set, three step views are inflated into a list
 * and handed to a ViewPagerAdapter, and the activity registers itself as the pager's page-change
 * listener, though those callbacks do nothing. The activity is added to the application's activity
 * registry on creation and removed from it on destroy.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.ViewPagerAdapter;
import com.tornenex.tracker.service.TorneNexApplication;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private ArrayList<View> views;
	private ViewPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		TorneNexApplication.getInstance().addActivity(this);

		InitView();
	}

	private void InitView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		views = new ArrayList<View>();
		// The views are inflated with a null parent, so they are not attached here. The adapter
		// receives them in this order, which sets the page order.
		views.add(inflater.inflate(R.layout.guide_first_step, null));
		views.add(inflater.inflate(R.layout.guide_second_step, null));
		views.add(inflater.inflate(R.layout.guide_third_step, null));
		adapter = new ViewPagerAdapter(views, this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

}
