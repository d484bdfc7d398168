/*
 * Rows are built in onCreate, which a Dialog runs on its first show(). So setList must be called
 * before then, and later calls do not change rows already built. The listener is read at tap time
 * and may be set at any point.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Untitled dialog listing one row per string resource id given to setList. A tap reports the row
 * position to the listener; closing the dialog is left to the caller.
 */
public class CustomDialog extends Dialog implements AdapterView.OnItemClickListener {

	public interface MyItemOnClickListener {
		void itemOnClick(int position);
	}

	private List<Integer> mList = new ArrayList<Integer>();
	private MyItemOnClickListener mListener;

	public CustomDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView below for the title to be dropped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1);
		// Each id is resolved to text here; an id that is not a string resource fails at this
		// point.
		for (Integer resId : mList) {
			adapter.add(getContext().getString(resId));
		}
		ListView listView = new ListView(getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	/** Rows are string resource ids, shown in the given order; set before show(). */
	public void setList(List<Integer> list) {
		mList = list;
	}

	public void setItemOnClickListener(MyItemOnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			// With no header rows, position is the index into the list given to setList.
			mListener.itemOnClick(position);
		}
	}
}
