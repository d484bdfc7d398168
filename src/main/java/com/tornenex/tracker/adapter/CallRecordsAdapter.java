/*
 * Turns a list of CallRecord into rows, reusing recycled rows. The list is held by reference, so
 * the caller changes it and then calls notifyDataSetChanged to redraw. A null list shows no rows.
 * typeText builds the type label and splits the call length into minutes and seconds for the
 * string resource.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.CallRecord;

import java.util.ArrayList;

/**
 * The watch's call log, one row per call: number, time, and the kind of call (1 incoming,
 * 2 outgoing, 3 missed) with its length for answered calls.
 */
public class CallRecordsAdapter extends BaseAdapter {
	private ArrayList<CallRecord> mRecords;
	private LayoutInflater mInflater;
	private Context mContext;

	/** The rows have no actions, so the handler is not used. */
	public CallRecordsAdapter(Context context, ArrayList<CallRecord> records, Handler handler) {
		mContext = context;
		mRecords = records;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never asked for a position.
		return mRecords == null ? 0 : mRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.call_records_item, parent, false);
		}
		CallRecord record = mRecords.get(position);
		((TextView) view.findViewById(R.id.tv_number)).setText(record.getNumber());
		((TextView) view.findViewById(R.id.tv_time)).setText(record.getTime());
		((TextView) view.findViewById(R.id.tv_type)).setText(typeText(record));
		return view;
	}

	private String typeText(CallRecord record) {
		// getDuration() is split into whole minutes and remaining seconds: 125 gives the arguments
		// 2 and 5.
		switch (record.getType()) {
		case 1:
			return mContext.getString(R.string.call_type_incoming, record.getDuration() / 60, record.getDuration() % 60);
		case 2:
			return mContext.getString(R.string.call_type_outgoing, record.getDuration() / 60, record.getDuration() % 60);
		case 3:
			// Missed calls have no length, so the string takes no arguments.
			return mContext.getString(R.string.call_type_missed);
		default:
			// Any other type shows an empty label rather than failing.
			return "";
		}
	}
}
