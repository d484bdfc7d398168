/*
 * Binds a shared list of MyContactItem rows to contact_item views and reuses convert views. The
 * list is held by reference, so callers change mContactList and then notify the adapter. Each bind
 * sets every field and the click listener afresh, so a recycled row never keeps another row's
 * content or action.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;

import java.util.ArrayList;

/**
 * The watch's phonebook slots (family or friends) for ContactActivity: role avatar, name, number
 * with its short number. The phone icon of a filled slot dials it; on an empty slot it is an add
 * icon that sends what=2 with the slot's role index to the screen's handler.
 */
public class ContactListAdapter extends BaseAdapter {
	public ArrayList<MyContactItem> mContactList;
	private Context mContext;
	private LayoutInflater mInflater;
	private Handler handler;

	public ContactListAdapter(Context context, ArrayList<MyContactItem> contactList, Handler handler) {
		mContext = context;
		mContactList = contactList;
		mInflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return mContactList == null ? 0 : mContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.contact_item, parent, false);
		}
		final MyContactItem item = mContactList.get(position);
		((ImageView) view.findViewById(R.id.civ_avatar))
				.setImageResource(BuddyRole.getRole(item.getRoleIndex()).getRoleAvatarId());
		((TextView) view.findViewById(R.id.tv_name)).setText(item.getNickName());
		String number = item.getNumber();
		String cornet = item.getCornetNum();
		// E.g. number 555 with short number 12 shows as "555 (12)"; a null or empty short number
		// shows the number alone.
		if (cornet != null && !cornet.equals("")) {
			number = number + " (" + cornet + ")";
		}
		((TextView) view.findViewById(R.id.tv_number)).setText(number);
		// Hides the divider under the last row only.
		view.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

		// Decided once per bind and captured by the listener, so the click matches the icon shown.
		final boolean empty = item.getNumber() == null || item.getNumber().equals("");
		ImageView phoneIv = (ImageView) view.findViewById(R.id.iv_phone);
		phoneIv.setImageResource(empty ? R.drawable.contact_add_selector : R.drawable.contact_phone_selector);
		phoneIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (empty) {
					Message msg = handler.obtainMessage();
					// The screen's handler tells this request apart by what == 2.
					msg.what = 2;
					msg.obj = item.getRoleIndex();
					handler.sendMessage(msg);
				} else {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getNumber())));
				}
			}
		});
		return view;
	}
}
