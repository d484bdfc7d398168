/*
 * Shows PackageMessage rows in the order of the list it is given and does no sorting itself. The
 * screen hands over its list at construction or through refresh. Each row formats the message time
 * with one formatter that lasts as long as the adapter.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.PackageMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watch's answers to charge, traffic and text queries, oldest first as the screen sorts
 * them: each row shows when the answer arrived and its text.
 */
public class MessageAdapter extends BaseAdapter {
	private List<PackageMessage> mMessages;
	private LayoutInflater mInflater;
	/**
	 * Uses the device locale and time zone at minute precision; getDateTime() is read as
	 * milliseconds since the epoch, which is what Date(long) takes.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	public MessageAdapter(Context context, List<PackageMessage> messages) {
		mMessages = messages;
		mInflater = LayoutInflater.from(context);
	}

	/** Shows the given list (the screen passes its own, changed, list) and redraws. */
	public void refresh(List<PackageMessage> messages) {
		mMessages = messages;
		// Needed even when the same list object is passed again, because the list view redraws
		// only on this notice.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, as when none has been given yet, shows no rows.
		return mMessages == null ? 0 : mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.package_message_item, parent, false);
		}
		PackageMessage message = mMessages.get(position);
		((TextView) view.findViewById(R.id.tv_time)).setText(mFormat.format(new Date(message.getDateTime())));
		((TextView) view.findViewById(R.id.tv_content)).setText(message.getContent());
		return view;
	}
}
