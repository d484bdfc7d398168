/*
 * Serves a fixed list of ready-made views as pager pages. Each view is added to the pager when
 * needed and removed when the pager drops it, and the page object is the view itself.
 */
package com.tornenex.tracker.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The guide's pages, in the order given. A tap on the last page closes the guide.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> mViews;
	private Activity mActivity;

	public ViewPagerAdapter(ArrayList<View> views, Activity activity) {
		mViews = views;
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as its key, so identity is the match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		// The listener is set each time the last page is created, and it finishes the activity
		// passed in.
		if (position == mViews.size() - 1) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.finish();
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
