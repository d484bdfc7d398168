/*
 * Holds the views of one member row, looked up once by id from the inflated row so a recycled row
 * can reuse them. The constructor stores the holder as the row's tag, so callers retrieve it with
 * getTag instead of searching the view tree again.
 */
package com.tornenex.tracker.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;
import com.tornenex.tracker.widget.CircleImageViewWithEditFont;

class MyViewHolder {
    public LinearLayout layout1;
    public RelativeLayout layout2;
    public RelativeLayout layout3;
    public ImageView iv_phone;
    public CircleImageView civ_avatar;
    public TextView tv_name;
    public TextView tv_number;
    public View lineView;
   public CircleImageViewWithEditFont adminIv;
    public TextView adminRole;
    public TextView adminTv;
    public TextView telephoneTv;
    public TextView unsubsribedTv;
    public TextView shortNumTv;
    public TextView tv_other;
    public TextView tv_notice;
    /**
     * Package-private and left at 0 by the constructor.
     */
    int type;

    public MyViewHolder(View view) {
        layout1 = (LinearLayout) view.findViewById(R.id.layout1);
        layout2 = (RelativeLayout) view.findViewById(R.id.layout2);
        layout3 = (RelativeLayout) view.findViewById(R.id.layout3);
        iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
        civ_avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
        // The row layout must contain civ_avatar and family_iv_admin, since the bitmap-shader
        // setting is applied to both right after lookup and findViewById returns null when an id
        // is absent.
        civ_avatar.setUseBitmapShader(false);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        lineView = view.findViewById(R.id.line);
        adminIv = (CircleImageViewWithEditFont) view.findViewById(R.id.family_iv_admin);
        adminIv.setUseBitmapShader(false);
        adminRole = (TextView) view.findViewById(R.id.family_tv_admin);
        adminTv = (TextView) view.findViewById(R.id.admin_lable_tv);
        telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
        unsubsribedTv = (TextView) view.findViewById(R.id.family_tv_unsubscribe);
        shortNumTv = (TextView) view.findViewById(R.id.conret_tv);
        tv_other = (TextView) view.findViewById(R.id.tv_other);
        tv_notice = (TextView) view.findViewById(R.id.member_permission_tv);
        view.setTag(this);
    }
}
