/*
 * Package-private holder keeping an avatar, two text views, an icon and a divider for one row so
 * they are looked up only once.
 */
package com.tornenex.tracker.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.tracker.widget.roundedimage.CircleImageView;

class ViewHolder{
    
    public CircleImageView civ_avatar;
    public TextView tv_name;
    public TextView tv_number;
    public ImageView iv_phone;
    public View lineView;
}
