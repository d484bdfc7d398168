/*
 * Feeds a gallery of fence types, each drawn as a circular image with a name, and highlights one
 * selected entry with a blue border. Once there are 10 or more types, the count becomes
 * effectively endless and positions wrap around the list by modulo. getView records which image
 * view currently shows each position. addCircle uses that record to move the border directly to
 * another position.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenceNameAdapter extends BaseAdapter {

	private List<FenceType> mFenceNames;

	private LayoutInflater mInflater = null;

	private Context mContext;

	private final Object mLock = new Object();

	/**
	 * A snapshot of the list size taken at construction; later changes to the list do not update
	 * the count.
	 */
	private int mSize;

	private Map<Integer, View> mChildren;

	/**
	 * Maps each adapter position to the image view last bound to it. Access from getView is
	 * guarded by mLock.
	 */
	private Map<Integer, CircleImageView> mChildMap;

	public FenceNameAdapter(Context mContext, List<FenceType> mFenceNames) {
		super();
		this.mContext = mContext;
		this.mFenceNames = mFenceNames;
		mInflater = LayoutInflater.from(mContext);
		mSize = mFenceNames.size();
		mChildren = new HashMap<Integer, View>();
		mChildMap = new HashMap<Integer, CircleImageView>();
	}
	/**
	 * Compared with the raw adapter position, not the wrapped index, and defaults to the first
	 * entry.
	 */
	int isSelected = 0;
	public void setIsSeleted(int isSelected){
		this.isSelected = isSelected;
	}
	public Map<Integer, CircleImageView> getMap() {
		return mChildMap;
	}

	public Map<Integer, View> getViewMap() {
		return mChildren;
	}

	/**
	 * Clears the border of images registered at positions 0 through size-1, then draws a 5 px blue
	 * border on the given position if a view is bound there. A later rebind takes the border from
	 * isSelected again.
	 */
	public void addCircle(int postion) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "addCircle");
		for( int i = 0; i < mFenceNames.size(); i ++){
			CircleImageView iv = mChildMap.get(i);
			if( iv != null){
				iv.setBorderWidth(0);
			}
		}
		if (mChildMap.get(postion) != null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "positon="
					+ postion);
			mChildMap.get(postion).setBorderWidth(5);
			mChildMap.get(postion).setBorderColor(
					mContext.getResources().getColor(R.color.blue_color));
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// For example, 4 types give a count of 4, while 12 types give Integer.MAX_VALUE so the
		// strip scrolls without end.
		return mSize < 10 ? mSize : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Position 13 with 12 types returns the item at index 1.
		return mSize == 0 ? null : mFenceNames.get(position % mSize);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// the count can exceed the list size, so positions wrap around
		FenceType fence = mFenceNames.get(position % mSize);
		int res = fence.getRes();
		ViewHold holder;
		if (convertView == null) {
			holder = new ViewHold();
			convertView = mInflater.inflate(R.layout.recommend_item, null);
			holder.mImageView = (CircleImageView) convertView
					.findViewById(R.id.recommend_img);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			
			convertView.setTag(holder);
		} else {
			holder =  (ViewHold) convertView.getTag();
		}
		holder.mImageView.setImageResource(res);
		// Only the exact selected position gets a border; a wrapped copy of the same type does
		// not.
		if (position == isSelected) {
			holder.mImageView.setBorderWidth(5);
			holder.mImageView.setBorderColor(mContext.getResources().getColor(
					R.color.blue_color));
		} else {
			holder.mImageView.setBorderWidth(0);
		}
		holder.tv_name.setText(fence.getNameid());

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float density = dm.density;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) (130 * density), (int) (130 * density));
		holder.mImageView.setLayoutParams(lp);

		synchronized (mLock) {
			// The latest view bound to a position is kept, and a recycled view is no longer
			// registered under its previous position.
			mChildMap.values().remove(holder.mImageView);
			mChildMap.put(position, holder.mImageView);
		}

		return convertView;
	}
	

	static class ViewHold{
		public CircleImageView mImageView;
		public TextView tv_name;
	}
}
