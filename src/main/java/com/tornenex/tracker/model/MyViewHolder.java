/*
 * Binds the widgets of a row layout that shows a person's avatar, name, number, phone icon and
 * administrator, telephone and unsubscribe labels. The constructor looks up each view by id once
 * and stores itself in the view's tag, so whoever recycles the row can read the holder back from
 * the tag instead of searching for the views again.
 */
package com.tornenex.tracker.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

class MyViewHolder {
	public LinearLayout layout1;
	public RelativeLayout layout2;
	public RelativeLayout layout3;
	public ImageView iv_phone;
	public CircleImageView civ_avatar;
	public TextView tv_name;
	public TextView tv_number;
	public View lineView;
	public CircleImageView adminIv;
	public TextView adminRole;
	public TextView unsubsribedTv;
	public TextView adminTv;
	public TextView telephoneTv;
	public TextView shortNumTv;


	/**
	 * Not set by the constructor, so it starts at 0 until a caller assigns it.
	 */
	int type;
	public MyViewHolder(View view) {
		layout1 = (LinearLayout) view.findViewById(R.id.layout1);
		layout2 = (RelativeLayout) view.findViewById(R.id.layout2);
		layout3 = (RelativeLayout) view.findViewById(R.id.layout3);

		iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
		civ_avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_number = (TextView) view.findViewById(R.id.tv_number);
		lineView = view.findViewById(R.id.line);
		adminIv = (CircleImageView) view.findViewById(R.id.family_iv_admin);
		adminRole = (TextView) view.findViewById(R.id.family_tv_admin);
		adminTv = (TextView) view.findViewById(R.id.admin_lable_tv);
		telephoneTv = (TextView) view.findViewById(R.id.telephone_tv);
		unsubsribedTv = (TextView)view.findViewById(R.id.family_tv_unsubscribe);
		shortNumTv = (TextView)view.findViewById(R.id.conret_tv);

		// Saving the holder in the tag is the step that lets later calls fetch it with getTag on a
		// recycled view.
		view.setTag(this);
	}
}
