/*
 * Builds a notice dialog from the dialog_notice_login layout and hands out one shared instance per
 * context through getInstance. Callers chain the setters, which return the same dialog, to fill
 * the two text rows and attach click handlers, then show it. Both rows are hidden at construction,
 * so a row the caller never fills takes no space.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

/**
 * Dialog whose two text rows both start hidden; the title row becomes visible only through
 * setTitleText, and the second row only through setText.
 */
public class NoticeDialogLogin extends Dialog{
	private static NoticeDialogLogin instance;
	private TextView mTv1,mTv2;
	private static Context mContext;

	public NoticeDialogLogin(Context context) {
		super(context);
		initView(context);

	}

	public NoticeDialogLogin(Context context, int theme) {
		super(context, theme);
		initView(context);

	}

	protected NoticeDialogLogin(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView(context);
	}

	/**
	 * Reuses the cached dialog while the same context is passed. A different context replaces it
	 * with a new dialog that uses the add_dialog theme. On the first call the null check
	 * short-circuits, so the still unset mContext is never dereferenced. mContext is recorded
	 * after the check so that the next call compares against it.
	 */
	public static NoticeDialogLogin getInstance(Context context) {
		if (instance == null ||!mContext.equals(context)) {
			synchronized (NoticeDialogLogin.class) {
				if (instance == null  || !mContext.equals(context)) {					
					instance = new NoticeDialogLogin(context, R.style.add_dialog);										
				}
			}
		}
		mContext = context;
		return instance;
	}

	private void initView(final Context context) {
		View v = View.inflate(context, R.layout.dialog_notice_login, null);
		mTv1= (TextView) v.findViewById(R.id.dialog_tv1);
		mTv2= (TextView) v.findViewById(R.id.dialog_tv2);

		mTv1.setVisibility(View.GONE);
		mTv2.setVisibility(View.GONE);

		setContentView(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		

	}
   public NoticeDialogLogin setTv1ClickListener (View.OnClickListener click){
	   mTv1.setOnClickListener(click);
	   return this;
   }
   public NoticeDialogLogin setTv2ClickListener (View.OnClickListener click){
	   mTv2.setOnClickListener(click);
	   return this;
   }
   public NoticeDialogLogin setTitleText(CharSequence text){
	   mTv1.setText(text);
	   mTv1.setVisibility(View.VISIBLE);	 

	   return this;
   }
   public NoticeDialogLogin setText(CharSequence text){
	   mTv2.setText(text);
	   mTv2.setVisibility(View.VISIBLE);
	   return this;
   }
	@Override
	public void dismiss() {
		super.dismiss();
	};

}
