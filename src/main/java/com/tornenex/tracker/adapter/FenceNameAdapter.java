/*
 * Feeds a list of fence types into an adapter view as image-and-name cells, and repeats the list
 * without end once it holds ten or more entries. getView binds each cell and records in mChildMap
 * which circular image currently shows each position. addCircle uses that map to move the blue
 * highlight border without a full rebind, while isSelected decides the border whenever cells are
 * rebound. The notifyDataSetChanged call in addCircle triggers rebinds that reapply borders from
 * isSelected, so callers keep setIsSeleted and addCircle on the same position.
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
import com.tornenex.tracker.model.FenceType;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenceNameAdapter extends BaseAdapter {
	private Context mContext;
	private List<FenceType> mFenceNames;
	private int mSize;
	private LayoutInflater mInflater = null;
	/**
	 * Maps an adapter position to the image last bound for it; it is written only in getView under
	 * mLock and read by addCircle and through getMap.
	 */
	private Map<Integer, View> mChildren;
	private Map<Integer, CircleImageView> mChildMap;
	final private Object mLock = new Object();
	/**
	 * Adapter position drawn with the highlight border; getView compares it with the raw position,
	 * not the position wrapped by the list size.
	 */
	int isSelected = 0;

	public FenceNameAdapter(Context context, List<FenceType> mFenceNames) {
		mContext = context;
		this.mFenceNames = mFenceNames;
		mInflater = LayoutInflater.from(context);
		mSize = mFenceNames.size();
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

	/**
	 * Clears the border on images registered under positions 0 to size-1, then gives the image at
	 * postion a 5-wide blue border; if no image is registered there, nothing is highlighted and no
	 * refresh is requested.
	 */
	public void addCircle(int postion) {
		TrackerLog.e("addCircle", "addCircle");
		for (int i = 0; i < mFenceNames.size(); i++) {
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
		// With fewer than ten items the count is exact; with ten or more it reports
		// Integer.MAX_VALUE so the list appears endless, and getItem and getView wrap positions
		// with modulo, e.g. with 12 fence types position 25 shows item 1.
		return mSize < 10 ? mSize : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if (mSize != 0) {
			int pos = position % mSize;
			obj = mFenceNames.get(pos);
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
		FenceType fenceType = mFenceNames.get(position % mSize);
		int imgResId = fenceType.getRes();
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
		if (position == isSelected) {
			mHold.mImageView.setBorderWidth(5);
			mHold.mImageView.setBorderColor(mContext.getResources().getColor(
					R.color.blue_color));
		} else {
			mHold.mImageView.setBorderWidth(0);
		}

		mHold.tv_name.setText(fenceType.getNameid());
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		final float scale = dm.density;

		// The image is sized to 130 dp by scaling with screen density, e.g. density 2.0 gives 260
		// by 260 pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (130 * scale), (int) (130 * scale));
		mHold.mImageView.setLayoutParams(params);
		// The latest view bound to a position is kept, and a recycled view is no longer
		// registered under its previous position.
		synchronized (mLock) {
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
