/*
 * A ProgressDialog with its own layout. Its panel is sized to four fifths of the screen width, and
 * its title and message come from the four-argument constructor.
 */
package com.tornenex.tracker.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

public class MyProgressDialog extends ProgressDialog {

	private Context mContext;
	private LinearLayout mLl;
	private TextView mTitleTV,mMessageTv;
	private String mTiltle,mMessage;

	public MyProgressDialog(Context context) {
		super(context);
		mContext=context;
	}

	public MyProgressDialog(Context context, int theme, String title,String message) {
		super(context, theme);
		mContext=context;
		mTiltle=title;
		mMessage=message;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progressdialog_layout);
		mLl=(LinearLayout) findViewById(R.id.progress_dialog);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLl.getLayoutParams();
		// For example, a 1080 px wide display gives an 864 px panel. The cast above assumes the
		// panel's parent supplies FrameLayout params.
		params.width= mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5;
		mLl.setLayoutParams(params);
		mTitleTV=(TextView) findViewById(R.id.title);
		mMessageTv=(TextView) findViewById(R.id.message);
		// Both strings are needed; if either is null, the layout's own texts stay.
		if(mTiltle!=null&&mMessage!=null)
		{
			mTitleTV.setText(mTiltle);
			mMessageTv.setText(mMessage);
		}
		
	}
}
