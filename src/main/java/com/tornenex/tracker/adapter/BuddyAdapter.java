/*
 * Binds BuddyItem entries, held in ArrayAdapter's own list, to avatar cells and reuses recycled
 * cells. Each bind sets every part of the cell: image, ring, nickname and crown. This matters
 * because a recycled cell still shows whatever the previous item left on it.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.BuddyItem;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

/**
 * The map screen's avatar strip: one round avatar with the nickname per watch, a crown on the
 * watches the user administers, and the add button (drawn without the grey ring).
 */
public class BuddyAdapter extends ArrayAdapter<BuddyItem> {
	private final LayoutInflater mInflater;

	public BuddyAdapter(Context context) {
		// getView inflates its own row, so no resource is given to ArrayAdapter.
		super(context, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.avatar_list_item, parent, false);
		}
		BuddyItem item = getItem(position);
		CircleImageView imageView = (CircleImageView) view.findViewById(R.id.rounded_image_view);
		imageView.setImageBitmap(item.mBitmap);
		imageView.setScaleType(item.mScaleType);
		// Both branches set the border, so a recycled cell never keeps the ring setting of the
		// item shown in it before.
		if (item.mIsAddButton) {
			imageView.setBorderWidth(0);
		} else {
			// Every watch avatar gets a width-2 ring in light grey (193, 193, 193).
			imageView.setBorderWidth(2);
			imageView.setBorderColor(Color.rgb(193, 193, 193));
		}
		((TextView) view.findViewById(R.id.menu_left_imei)).setText(item.mNickName);
		ImageView isAdminIv = (ImageView) view.findViewById(R.id.offline_buddy_iv);
		if (item.mIsAdmin) {
			isAdminIv.setImageResource(R.drawable.offline_crown);
		} else {
			// Cleared rather than left alone; otherwise a recycled cell would keep the crown of an
			// earlier admin watch.
			isAdminIv.setImageDrawable(null);
		}
		return view;
	}
}
