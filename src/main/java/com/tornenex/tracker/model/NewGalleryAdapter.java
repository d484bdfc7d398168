/*
 * Supplies circular avatar images from an array of drawable ids, one per position, and gives the
 * selected position a rounded background. getView records in a map which image view shows each
 * position. addCircle uses that map to clear the border on every mapped view and draw a blue
 * border of width 5 on the chosen one. The selection background and the border are set separately,
 * by setIsSeleted and addCircle.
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
import java.util.Map;

public class NewGalleryAdapter extends BaseAdapter {
	private int mSize;
	private int[] avatars;
	private LayoutInflater mInflater = null;
	/**
	 * Guards the two-step map update in getView.
	 */
	private final Object mLock = new Object();
	
	private Map<Integer, View> mChildren; 
	private Context mContext;
	/**
	 * Maps each position to the image view last bound for it. A recycled view is moved to the
	 * position it now shows.
	 */
	private Map<Integer, CircleImageView> mChildMap; 
	int isSelected = 0;

	public NewGalleryAdapter(Context context, int[] avatar) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The count is fixed at the array's length when the adapter is built.
		mSize = avatar.length;
		avatars = avatar;
		mChildren = new HashMap<Integer, View>();
		mChildMap = new HashMap<Integer, CircleImageView>();
	}
	
    public void setIsSeleted(int position) {
        isSelected = position;
    }
    
    public Map<Integer,CircleImageView> getMap(){
    	return mChildMap;
    }
    
    public Map<Integer,View> getViewMap(){
    	return mChildren;
    }
    
    /**
     * The loop covers keys 0 to length minus one, the positions getView can bind; if the chosen
     * position has no bound view, every border stays cleared and no refresh runs.
     */
    public void addCircle(int postion) {
    	TrackerLog.println(TrackerLog.getFileLineMethod(), "addCircle");
    	for (int i = 0; i < avatars.length; i++) {
			CircleImageView circleImageView = mChildMap.get(i);
			if (circleImageView != null) {
				circleImageView.setBorderWidth(0);
			}
		}
    	
    	if (mChildMap.get(postion) != null) {
    		TrackerLog.println(TrackerLog.getFileLineMethod(), "positon=" + postion);
    		mChildMap.get(postion).setBorderWidth(5);
        	mChildMap.get(postion).setBorderColor(mContext.getResources().getColor(R.color.blue_color));
        	// The refresh rebinds the rows, and getView never touches border width, so the border
        	// set here stays.
        	notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		if (mSize == 0) {
			return null;
		}
		// Wraps the position, e.g. with 6 avatars position 8 returns avatars[2].
		int pos = position % mSize;
		return avatars[pos];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold = null;
		// Indexes without wrapping, so the position must stay below the array length.
		final int imgRes = avatars[position];
		if (convertView == null) {
			viewHold = new ViewHold();
			convertView = mInflater.inflate(R.layout.recommend_item, null);
			viewHold.mImageView = (CircleImageView) convertView.findViewById(R.id.recommend_img);
			viewHold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHold.tv_name.setVisibility(View.GONE);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		viewHold.mImageView.setImageResource(imgRes);
		// Only the position set by setIsSeleted gets the rounded background; other rows have it
		// cleared, since a recycled view may still carry it.
		if (position == isSelected) {

			convertView.setBackgroundResource(R.drawable.family_similar_corner_shape);

		} else {
			convertView.setBackgroundColor(0);
		}
		// 设定布局大小
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		float density = dm.density;
		// Sets 130 dp in pixels on each side, e.g. a density of 2.0 gives 260 by 260 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(130*density),(int) (130*density));
		viewHold.mImageView.setLayoutParams(params);
		// Each view is mapped only to the position it was last bound to.
		synchronized (mLock) {
			mChildMap.values().remove(viewHold.mImageView);
			mChildMap.put(position, viewHold.mImageView);
		}
		return convertView;
	}

	static class ViewHold {
		public CircleImageView mImageView;
		public TextView tv_name;
	}
}
