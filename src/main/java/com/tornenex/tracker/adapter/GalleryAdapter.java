/*
 * Shows a list of role entries as image-and-name cells, and repeats the list without end once it
 * holds ten or more entries. getView binds each cell, marks the cell at isSelected with a
 * rounded-corner background, and records in mChildMap which circular image currently shows each
 * position. addCircle uses that map to give one image a blue border and then requests a rebind,
 * during which non-selected cells lose their border again, so setIsSeleted and addCircle need to
 * agree on the position.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.RoleResName;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter {
	private Context mContext;
	private List<RoleResName> mRecommends;
	private int mSize;
	private LayoutInflater mInflater = null;
	private Map<Integer, View> mChildren;
	/**
	 * Position-to-image registry kept current by getView and used by addCircle to reach the image
	 * on screen for a position.
	 */
	private Map<Integer, CircleImageView> mChildMap;
	final private Object mLock = new Object();
	int isSelected = 0;

	public GalleryAdapter(Context context, List<RoleResName> recommends) {
		mContext = context;
		mRecommends = recommends;
		mInflater = LayoutInflater.from(context);
		mSize = mRecommends.size();
		mChildren = new HashMap<Integer, View>();
		mChildMap = new HashMap<Integer, CircleImageView>();
	}

	public void setIsSeleted(int possition) {
		this.isSelected = possition;
	}

	public Map<Integer, CircleImageView> getMap() {
		return mChildMap;
	}

	public Map<Integer, View> getViewMap() {
		return mChildren;
	}

	public void addCircle(int postion) {
		TrackerLog.e("addCircle", "addCircle");
		for (int i = 0; i < mRecommends.size(); i++) {
			CircleImageView viewById = mChildMap.get(i);
			if (viewById != null) {
				viewById.setBorderWidth(0);
			}
		}
		if (mChildMap.get(postion) != null) {
			TrackerLog.e("positon", postion + "");
			mChildMap.get(postion).setBorderWidth(5);
			mChildMap.get(postion).setBorderColor(
					mContext.getResources().getColor(R.color.blue_color));

			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// Ten or more items report Integer.MAX_VALUE so scrolling never runs out; positions are
		// then wrapped, e.g. with 10 entries position 23 maps to entry 3.
		return mSize < 10 ? mSize : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if (mSize != 0) {
			int pos = position % mSize;
			obj = mRecommends.get(pos);
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold mHold;
		RoleResName recommend = mRecommends.get(position % mSize);
		int imgResId = recommend.getRes();
		if (convertView == null) {
			mHold = new ViewHold();
			convertView = mInflater.inflate(R.layout.recommend_item, null);
			mHold.mImageView = (CircleImageView) convertView
					.findViewById(R.id.recommend_img);
			mHold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(mHold);
		} else {
			mHold = (ViewHold) convertView.getTag();
		}
		mHold.mImageView.setImageResource(imgResId);
		// The selected cell keeps whatever border its image already has, so a border set by
		// addCircle stays; every other cell gets a transparent background and no border, which
		// also clears state left on a recycled view.
		if (position == isSelected) {

			convertView.setBackgroundResource(R.drawable.family_corner_shape);

		} else {
			convertView.setBackgroundColor(0x00000000);
			mHold.mImageView.setBorderWidth(0);
		}

		mHold.tv_name.setText(recommend.getNameid());
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		final float scale = dm.density;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (130 * scale), (int) (130 * scale));
		mHold.mImageView.setLayoutParams(params);
		synchronized (mLock) {
			// The latest image bound to a position is kept, and a recycled image is no longer
			// registered under its previous position.
			mChildMap.values().remove(mHold.mImageView);
			mChildMap.put(position, mHold.mImageView);
		}
		return convertView;
	}

	static class ViewHold {
		public CircleImageView mImageView;
		public TextView tv_name;
	}

}
