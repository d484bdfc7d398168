/*
 * Supplies square TextViews for a Gallery, each showing one list value divided by 60, and makes
 * the list wrap around endlessly once it has ten or more items. getCount reports Integer.MAX_VALUE
 * for such lists, so getItem and getView fold each position back into range with modulo mSize.
 * getView builds a view once per folded position and caches it in mChildren under mLock, so later
 * getView, getChildAt and getMap callers all see the same TextView.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetVoltAdapter extends BaseAdapter {

	/** Context */
	private Context mContext;
	/** Inflater */
	private LayoutInflater mInflater = null;
	/** List */
	private List<Integer> list;
	/** Number of items in the list */
	private int mSize;
	private final Object mLock = new Object();
	private Map<Integer, TextView> mChildren;

	public SetVoltAdapter(Context c, List<Integer> list) {
		this.mContext = c;
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
		// The size is captured once, so later changes to the list do not change the count or the
		// wrap-around.
		mSize = list.size();
		this.mChildren = new HashMap<Integer, TextView>();
	}
	
	public Map<Integer, TextView> getMap() {
		return mChildren;
	}

	public int getCount() {
		if(mSize < 10){
			return mSize;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	public Object getItem(int position) {
		if (0 == mSize) {
			return null;
		} else {
			position = position % mSize;
			return list.get(position);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		position = position % mSize;
		TextView tv = getChildAt(position);
		if(tv == null){
			tv = (TextView) mInflater.inflate(R.layout.set_volt_item, null);
			if(position >= list.size()){
				return null;
			}
			int voltage = list.get(position);
			// 150 shows "2" (integer division); 30 shows "0.5".
			if((voltage / 60) > 0){
				tv.setText(voltage / 60 + "");
			} else {
				float f = voltage / 60.0F;
				tv.setText(String.format("%.1f", f));
			}
			DisplayMetrics dm;
			dm = mContext.getResources().getDisplayMetrics();
			float density = dm.density;
			
			// At density 2.0, 70 becomes a 140 by 140 pixel square.
			android.widget.Gallery.LayoutParams lp = new Gallery.LayoutParams(
					Math.round(70 * density), Math.round(70 * density));
			tv.setLayoutParams(lp);
			synchronized (mLock) {
				// If a view is already stored for this position, the first one stays.
				if (!mChildren.containsKey(position)) {
					mChildren.put(position, tv);
				}
			}
		}
		return tv;
	}

	public TextView getChildAt(int num) {
		synchronized (mLock) {
			return mChildren.get(num);
		}
	}
}
