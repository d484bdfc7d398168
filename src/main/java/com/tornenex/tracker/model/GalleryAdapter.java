/*
 * Feeds a gallery with role images and names. When there are ten or more roles, getCount reports
 * Integer.MAX_VALUE and each position maps back to a role with a modulo, so the gallery appears to
 * loop. getView registers every bound image view in mChildMap by position, and addCircle uses that
 * map to give one image a blue border of width 5 after clearing the others. The position stored by
 * setIsSeleted gets a rounded background shape.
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

public class GalleryAdapter extends BaseAdapter {
    private Context mContext;

    private List<RoleResName> mRecommends;
    private LayoutInflater mInflater = null;
    /**
     * Read once in the constructor, so later changes to the list's size are not reflected in the
     * count or the modulo.
     */
    private int mSize;
    /**
     * Guards the remove-then-put update of mChildMap in getView.
     */
    private final Object mLock = new Object();
    /**
     * Compared with the raw, unwrapped position passed to getView.
     */
    int isSelected = 0;
    private Map<Integer, View> mChildren;
    private Map<Integer, CircleImageView> mChildMap;

    public GalleryAdapter(Context context, List<RoleResName> froms) {
        mContext = context;
        mRecommends = froms;
        mInflater = LayoutInflater.from(context);
        mSize = mRecommends.size();
        mChildren = new HashMap<Integer, View>();
        mChildMap = new HashMap<Integer, CircleImageView>();
    }
    public void setIsSeleted(int selected){
        isSelected=selected;
    }

    public Map<Integer, CircleImageView> getMap() {

        return mChildMap;
    }

    public Map<Integer, View> getViewMap() {
        return mChildren;
    }

    /**
     * Sets border width 0 on the images under keys 0 to list size minus one, then gives the image
     * registered at postion a width-5 blue border and redraws. If no image is registered there,
     * the borders are only cleared and no redraw is requested.
     */
    public void addCircle(int postion) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "addCircle");
        for (int i = 0; i < mRecommends.size(); i++) {
            CircleImageView childs = mChildMap
                    .get(i);
            if (childs != null) {
                childs.setBorderWidth(0);
            }
        }
        if (mChildMap.get(postion)!= null) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "positon=" + postion);
            mChildMap.get(postion).setBorderWidth(5);
            mChildMap.get(postion).setBorderColor(mContext.getResources().getColor(R.color.blue_color));
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Example: 3 roles give a count of 3, while 12 roles give Integer.MAX_VALUE, which makes
        // the gallery scroll as if it never ends.
        return mSize < 10 ? mSize : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Example: with 12 roles, position 14 maps to role 2.
        return mSize == 0 ? null : mRecommends.get(position % mSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHold holder = null;
        // Uses the same modulo as getItem, so every looped position maps to a real role.
        RoleResName recommend = mRecommends.get(position % mSize);
        int imgRes = recommend.getRes();
        if (convertView == null) {
            holder = new ViewHold();
            convertView = mInflater.inflate(R.layout.recommend_item, null);
            holder.mImageView = (CircleImageView) convertView.findViewById(R.id.recommend_img);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHold) convertView.getTag();
        }
        holder.mImageView.setImageResource(imgRes);
        // Rows that are not selected have their background and border cleared, so a recycled view
        // does not keep an old highlight.
        if(position==isSelected){
            convertView.setBackgroundResource(R.drawable.family_corner_shape);
        }else{
            convertView.setBackgroundColor(0);
            holder.mImageView.setBorderWidth(0);
        }
        holder.tv_name.setText(recommend.getNameid());
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Fixes the image at 130 dp square. For example, a density of 2.0 gives 260 by 260 pixels.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams((int) (130 * dm.density), (int) (130 * dm.density));
        holder.mImageView.setLayoutParams(linearParams);
        synchronized (mLock) {
            // The latest image bound to a position is kept, and a recycled image is no longer
            // registered under its previous position.
            mChildMap.values().remove(holder.mImageView);
            mChildMap.put(position, holder.mImageView);
        }
        return convertView;
    }

    static class ViewHold {
        public CircleImageView mImageView;
        public TextView tv_name;
    }
}
