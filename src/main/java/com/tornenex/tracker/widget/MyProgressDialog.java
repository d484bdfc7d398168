/*
 * A ProgressDialog that swaps in a custom layout, sizes its panel to three quarters of the screen
 * width and shows an optional message.
 */
package com.tornenex.tracker.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

public class MyProgressDialog extends ProgressDialog {
	
	private Context mContext;
	private RelativeLayout mLl;
	private String mMessage;
	private TextView mMessageTv;

	public MyProgressDialog(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * This constructor also sets the theme and the message that onCreate shows.
	 */
	public MyProgressDialog(Context context, int theme, String message) {
		super(context, theme);
		mContext = context;
		mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.progressdialog_layout);
		
		mLl = (RelativeLayout)this.findViewById(R.id.ll_progress_dialog);
		
		// The cast expects the panel's layout params to be FrameLayout ones. The new width is,
		// e.g., 810 px on a 1080 px wide screen.
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) mLl.getLayoutParams();
		
		linearParams.width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		
		mLl.setLayoutParams(linearParams);
		
		mMessageTv = (TextView)this.findViewById(R.id.message);
		
		// A null message, as left by the one-argument constructor, keeps the layout's own text.
		if (mMessage != null) {
			mMessageTv.setText(mMessage);
		}
	}
}
