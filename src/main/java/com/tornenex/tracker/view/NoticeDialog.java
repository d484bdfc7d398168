/*
 * A notice dialog with a title, three text lines, an input field, and either one middle button or
 * a left and right pair held in mLL. Each setter reveals the part it fills and returns the dialog,
 * so calls can chain. dismiss hides the parts again, so a reused dialog shows only what the next
 * caller sets. getInstance hands out one shared dialog and rebuilds it when the context changes.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

public class NoticeDialog extends Dialog {
	/**
	 * Context of the cached instance. It is static like instance so that getInstance can compare
	 * it.
	 */
	private static Context mContext;
	private static NoticeDialog instance;
	private TextView mTvTitle;
	private TextView mTv1, mTv2 , mTv3;
	private Button mBtnLeft, mBtnMiddle, mBtnRight;
	private EditText mEt;
	private LinearLayout mLL;

	public NoticeDialog(Context context, int theme) {
		// The theme argument is ignored; add_dialog is used every time.
		super(context, R.style.add_dialog);
		initView(context);
	}

	public NoticeDialog(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_notice_one, null);
		mTvTitle = (TextView) v.findViewById(R.id.dialog_notice_one_title);
		mTv1 = (TextView) v.findViewById(R.id.dialog_notice_one_tv1);
		mTv2 = (TextView) v.findViewById(R.id.dialog_notice_one_tv2);
		mTv3 = (TextView) v.findViewById(R.id.dialog_notice_one_tv3);
		mBtnMiddle = (Button) v.findViewById(R.id.dialog_notice_one_btn);
		mBtnLeft = (Button) v.findViewById(R.id.dialog_notice_one_btn_left);
		mBtnRight = (Button) v.findViewById(R.id.dialog_notice_one_btn_right);
		mLL = (LinearLayout) v.findViewById(R.id.dialog_notice_one_ll);
		mEt = (EditText) v.findViewById(R.id.dialog_notice_one_et);
		setContentView(v);
	}

	public static NoticeDialog getInstance(Context context) {
		// On the first call instance is null, so the check stops before reading the still-null
		// mContext. A different context gets a new dialog, since a Dialog is tied to the context
		// that created it.
		if (instance == null || !mContext.equals(context)) {
			synchronized (NoticeDialog.class) {
				instance = new NoticeDialog(context, R.style.add_dialog);
			}
		}
		mContext = context;
		return instance;
	}
	
	protected NoticeDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shows the middle button but leaves mLL as it is.
	 */
	public NoticeDialog setButtonClickListener(View.OnClickListener click) {
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setOnClickListener(click);
		return this;
	}
	
	/**
	 * The middle button and the left/right pair exclude each other, depending on which text setter
	 * ran last. The listener setters only show their own part and hide nothing.
	 */
	public NoticeDialog setButtonText(CharSequence text) {
		mLL.setVisibility(View.GONE);
		mBtnMiddle.setVisibility(View.VISIBLE);
		mBtnMiddle.setText(text);
		return this;
	}

	public NoticeDialog setButtonLeftText(CharSequence text) {
		mBtnMiddle.setVisibility(View.GONE);
		mLL.setVisibility(View.VISIBLE);
		mBtnLeft.setText(text);
		return this;
	}

	public void goneRightButton(){
		mBtnRight.setVisibility(View.GONE);
	}
	
	public NoticeDialog setButtonRightText(CharSequence text) {
		mBtnMiddle.setVisibility(View.GONE);
		mLL.setVisibility(View.VISIBLE);
		mBtnRight.setText(text);
		return this;
	}

	public NoticeDialog setButtonLeftClickListener(View.OnClickListener click) {
		mLL.setVisibility(View.VISIBLE);
		mBtnLeft.setOnClickListener(click);
		return this;
	}
	
	public NoticeDialog setButtonRightClickListener(View.OnClickListener click) {
		mLL.setVisibility(View.VISIBLE);
		mBtnRight.setOnClickListener(click);
		return this;
	}

	

	public NoticeDialog setTitleText(CharSequence text) {
		mTvTitle.setVisibility(View.VISIBLE);
		mTvTitle.setText(text);
		return this;
	}

	public NoticeDialog setText1(CharSequence text) {
		if (!mTv1.isShown()) {
			mTv1.setVisibility(View.VISIBLE);
		}
		mTv1.setText(text);
		return this;
	}

	public NoticeDialog setText2(CharSequence text) {
		mTv2.setVisibility(View.VISIBLE);
		mTv2.setText(text);
		return this;
	}
	
	public NoticeDialog setText3(CharSequence text) {
		mTv3.setVisibility(View.VISIBLE);
		mTv3.setText(text);
		return this;
	}
	
	public NoticeDialog setEditText(boolean visible) {
		// Showing the field clears any earlier input first.
		if(visible){
			mEt.getText().clear();
			mEt.setVisibility(View.VISIBLE);
		}else{
			mEt.setVisibility(View.GONE);
		}
		return this;
	}
	
	/**
	 * Reading the input also makes the field visible.
	 */
	public String getEtString() {
		mEt.setVisibility(View.VISIBLE);
		return mEt.getText().toString();
	}

	public NoticeDialog setEditTextHint(CharSequence text) {
		mEt.setVisibility(View.VISIBLE);
		mEt.setHint(text);
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Hiding the parts after the window closes means the next round of setters on this reused
		// instance starts from a blank dialog. Hiding mLL also hides both side buttons.
		mBtnMiddle.setVisibility(View.GONE);
		mLL.setVisibility(View.GONE);
		mTvTitle.setVisibility(View.GONE);
		mTv1.setVisibility(View.GONE);
		mTv2.setVisibility(View.GONE);
		mTv3.setVisibility(View.GONE);
		mEt.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		super.show();
	}
}
