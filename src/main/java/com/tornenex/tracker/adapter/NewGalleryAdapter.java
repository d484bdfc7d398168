/*
 * Shows an array of avatar resources as a gallery of square images and marks a chosen avatar in
 * two separate ways. setIsSeleted sets the position whose row gets a highlighted background on the
 * next bind. addCircle draws a blue border on the image view currently bound at a position.
 * getView records each bound image view in a position map under mLock so addCircle can reach it,
 * and getMap hands that live map to callers.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class NewGalleryAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater = null;  
	private int mSize; //图片数组的长度  
	private int[] avatars ;
	private final Object mLock = new Object();
	private Map<Integer, View> mChildren;
	private Map<Integer, CircleImageView> mChildMap;
	
	/**
	 * The position given a highlighted background in getView starts at 0, so the first avatar is
	 * highlighted until setIsSeleted is called.
	 */
	int isSelected = 0 ;

	/**
	 * 根据头像资源数组构造适配器
	 * 
	 * @param context
	 * @param avatar
	 */
	public NewGalleryAdapter(Context context, int[] avatar) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSize = avatar.length;
		avatars = avatar ;
		mChildren =  new HashMap<Integer, View>();
		mChildMap = new HashMap<Integer, CircleImageView>();
	}
	
	public void setIsSeleted(int position){
		isSelected = position ;
	}
	
	public Map<Integer, CircleImageView> getMap() {
		return mChildMap;
	}

	public Map<Integer, View> getViewMap() {
		return mChildren;
	}

	static class ViewHold {  
		 public CircleImageView mImageView ;
	        public TextView tv_name;  
	    }  
	
	public void addCircle(int postion){
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "addCircle");
		// Every mapped view has its border cleared first, so at most one view keeps the blue
		// border.
		for(int i = 0;i < avatars.length ;i++){
		CircleImageView iv = mChildMap.get(i);
		if(iv!= null )
		iv.setBorderWidth(0);
		}

		// If no view is bound at the given position, borders are still cleared but no redraw is
		// requested.
		if(mChildMap.get(postion) != null){
			
		TrackerLog.println(TrackerLog.getFileLineMethod(), "positon="+postion);
		     mChildMap.get(postion).setBorderWidth(5);
		     mChildMap.get(postion).setBorderColor(mContext.getResources().getColor(R.color.blue_color));
		     notifyDataSetChanged() ;
		}
		 
	}
	

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		 Integer avatar = null;
		if (mSize == 0) {
			avatar = null;
		} else {
			// Positions wrap around the array; with 20 avatars, position 23 returns avatars[3],
			// and an empty array returns null.
			int realPosition = position % mSize;
			avatar = avatars[realPosition] ;
		}
		return avatar;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		// Positions past the end of the array return a null view.
		if(position < avatars.length){
			final int resId = avatars[position];
			 
	        ViewHold hold=null;  
	        if(view == null){  
	            hold = new ViewHold();  
	            view = mInflater.inflate(R.layout.recommend_item, null);  
	            hold.mImageView = (CircleImageView) view.findViewById(R.id.recommend_img);
	            hold.tv_name = (TextView)view.findViewById(R.id.tv_name);
	            // The name label is hidden, so each cell shows only the image.
	            hold.tv_name.setVisibility(View.GONE);
	            view.setTag(hold);  
	        }else{  
	            hold = (ViewHold) view.getTag();  
	        }  

			hold.mImageView.setImageResource(resId);
			if (position == isSelected) {

				view.setBackgroundResource(R.drawable.family_similar_corner_shape);

			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			// The image is 130 dp on each side converted to pixels; at density 2.0 that is 260 by
			// 260 pixels.
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			float density = dm.density;
			hold.mImageView.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(130 * density), (int)(130 * density)));
			synchronized (this.mLock) {
				// The latest image view bound at a position is kept, and a recycled view is
				// removed from the position it showed before.
				mChildMap.values().remove(hold.mImageView);
				mChildMap.put(position, hold.mImageView);
			}
			return view;
		}
		
		return null;
	}

}
