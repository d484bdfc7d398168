/*
 * Shows an array of strings as a list in a dialog. Only the four-argument constructor supplies the
 * list and the mode id that onCreate and onItemClick need; the other constructors leave both
 * unset. Any tap dismisses the dialog, and in mode 0 the first row also opens password retrieval.
 */
package com.tornenex.tracker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.RetrievePasswordActivity;

public class ListViewDialog extends Dialog implements AdapterView.OnItemClickListener {

	private Context mContext;
	private String[] mList;
	private ListView mListView;
	private ArrayAdapter<String> mListAdapter;
	private int mId;

	public ListViewDialog(Context context) {
		super(context);
	}

	public ListViewDialog(Context context, int theme,String[] list,int id) {
		super(context, theme);
		mContext=context;
		mList=list;
		mId=id;
	}

	protected ListViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_listview);

		mListView = (ListView) findViewById(R.id.dialog_lv);
		mListAdapter=new ArrayAdapter<String>(mContext, android.R.layout.simple_expandable_list_item_1);
		for(int i=0;i<mList.length;i++)
		{
			mListAdapter.add(mList[i]);
		}
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only mode 0 has an action: row 0 starts RetrievePasswordActivity and finishes the host,
		// so mContext must be an Activity for the cast to succeed.
		if(mId==0)
		{
			switch (position) {
			case 0:
				Intent intent=new Intent(mContext, RetrievePasswordActivity.class);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
				break;
			default:
				break;
			}
		}
		// Runs on every tap, including rows and modes that have no action.
		dismiss();
	}
}
