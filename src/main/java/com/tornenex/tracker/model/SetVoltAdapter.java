/*
 * Supplies the items of a Gallery picker that shows each list value divided by 60 in a fixed-size
 * square. With ten or more values the count is reported as Integer.MAX_VALUE, and every position
 * is folded back with modulo, so the strip can scroll as if it had no end. One TextView per value
 * index is built once, kept in a lock-guarded map and returned again on later calls. Callers can
 * reach those cached views through getMap or getChildAt.
 */
package com.tornenex.tracker.model;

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

	private Context mContext;
	private LayoutInflater mInflater = null;
	private List<Integer> list;
	private int mSize;
	private final Object mLock = new Object();
	private Map<Integer, TextView> mChildren;

    public SetVoltAdapter(Context context, List<Integer> list) {
    	mContext = context;
    	this.list = list;
		mInflater = LayoutInflater.from(context);
		// The size is fixed here, so later changes to the list are not reflected in the count or
		// the wrapping.
		mSize = list.size();
		mChildren = new HashMap<Integer, TextView>();
    }
    
    public Map<Integer, TextView> getMap() {
    	return mChildren;
    }
    
    @Override
    public int getCount() {
        // Below 10 values the real size is used. At 10 or more, positions wrap, e.g. with 12
        // values position 25 maps to 25 % 12 = 1.
        return mSize < 10 ? mSize : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
    	return mSize == 0 ? null : list.get(position % mSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	position %= mSize;
        TextView imageView = getChildAt(position);
        // convertView is ignored, and the cached view for this index is returned unchanged.
        if(null == imageView) {
	        imageView = (TextView) mInflater.inflate(R.layout.set_volt_item, null);
	        // Integer division, e.g. a value of 150 shows as 2.
	        imageView.setText("" + list.get(position) / 60);
	        
	        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();  
	        float densityDpi = dm.density;
	        // A 70 dp square converted to pixels, e.g. density 2.0 gives 140 by 140.
	        imageView.setLayoutParams(new Gallery.LayoutParams(Math.round(70 * densityDpi), Math.round(70 * densityDpi)));
	        
	        synchronized (mLock) {				
				// The first view stored for an index is kept and never replaced.
				if(!mChildren.containsKey(position)) {
					mChildren.put(position, imageView);
				}
			}
        }

        return imageView;
    }
    
    public TextView getChildAt(int position) {
		synchronized (mLock) {
			return mChildren.get(position);
		}
	}

}
