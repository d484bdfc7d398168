/*
 * Shows a nickname entry dialog built from the dialog layout, with a confirm button whose handler
 * the caller supplies and a delete button that empties the text field. getInstance creates a fresh
 * dialog on every call and stores it in the static instance, which deftdismiss clears after
 * closing it. Setters return the dialog so calls can be chained, and getNickName reads the field's
 * text with surrounding whitespace trimmed.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

public class NoticeNickNameDialog extends Dialog {
	private static NoticeNickNameDialog instance;
	private TextView  tv_title;
	private EditText et_nickname;
	private RelativeLayout rl_nickname;
	private ImageButton ib_sure,ib_del;
	private static Context mContext;
	
	 public NoticeNickNameDialog(Context context) {
		super(context);
		initView(context);
	}

	public NoticeNickNameDialog(Context context, int theme) {
		super(context,R.style.add_dialog);
		initView(context);
	}

	private void initView(final Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.dialog, null);
		ib_sure= (ImageButton) v.findViewById(R.id.ib_sure);
		ib_del= (ImageButton) v.findViewById(R.id.ib_del);
		tv_title= (TextView) v.findViewById(R.id.tv_title);
		
		et_nickname= (EditText) v.findViewById(R.id.et_nickname);
		rl_nickname= (RelativeLayout) v.findViewById(R.id.rl_nickname);		
		// The delete button is wired here rather than by callers. It only clears the field and
		// leaves the dialog open.
		ib_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_nickname.setText("");
			}
		});

		setContentView(v);
	}
	public void deftdismiss() {
		this.dismiss();
		instance = null;
	}


	public static NoticeNickNameDialog getInstance(Context context) {
		instance = new NoticeNickNameDialog(context, R.style.add_dialog);						
		mContext = context;
		return instance;
	}

	public NoticeNickNameDialog setButtonLeftClickListener(View.OnClickListener click) {
		ib_sure.setOnClickListener(click);
		return this;
	}
	/**
	 * Makes the nickname row visible. No other method in the class changes its visibility.
	 */
	public NoticeNickNameDialog setNickNameDialogShow(){
		rl_nickname.setVisibility(View.VISIBLE);
		return this;
	}

	public NoticeNickNameDialog setTitleText(int resId) {

		tv_title.setText(resId);
		return this;
	}
	public String getNickName(){
		return 	et_nickname.getText().toString().trim();
		
	}
	
	@Override
	public void show() {
		super.show();

	}

}
