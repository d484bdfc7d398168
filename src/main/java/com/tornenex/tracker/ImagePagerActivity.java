/*
 * Shows a set of local image files in a swipeable pager, with a "current/total" counter. onCreate
 * reads the paths and the start index from the intent and installs ImagePagerAdapter, which builds
 * one ImageView per page from urls. The page-change listener keeps the counter in step with the
 * pager. urls is shared by the adapter and the counter and is never null after onCreate.
 */
package com.tornenex.tracker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * Full-size chat photos: pages through the image files in extra "image_urls" (String[]), starting
 * at extra "image_index". The pager keeps the start page within the images.
 */
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backBtn;
	private TextView indexTv;
	private ViewPager pager;
	private String[] urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		TorneNexApplication.getInstance().addActivity(this);
		backBtn = (ImageButton) findViewById(R.id.iv_back);
		indexTv = (TextView) findViewById(R.id.image_index_tv);
		pager = (ViewPager) findViewById(R.id.image_pager);
		backBtn.setOnClickListener(this);

		urls = getIntent().getStringArrayExtra("image_urls");
		if (urls == null) {
			// A missing extra becomes an empty array so the adapter and the counter can still read
			// its length.
			urls = new String[0];
		}
		int index = getIntent().getIntExtra("image_index", 0);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "images: " + urls.length + ", index: " + index);

		pager.setAdapter(new ImagePagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		pager.setCurrentItem(index);
		// The counter is set directly for the start page; the listener covers later swipes.
		showIndex(pager.getCurrentItem());
	}

	private void showIndex(int position) {
		// Positions are zero-based, so page 0 of 4 images shows "1/4".
		indexTv.setText((position + 1) + "/" + urls.length);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself, so a view matches only the object
			// that instantiateItem returned.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The file is decoded at full size each time its page is created. The pager keeps only
			// nearby pages, and destroyItem removes the rest.
			imageView.setImageBitmap(BitmapFactory.decodeFile(urls[position]));
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view is enough, because the page object is the view.
			container.removeView((View) object);
		}
	}
}
