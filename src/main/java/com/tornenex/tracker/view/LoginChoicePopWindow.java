/*
 * Shows a full-screen popup with two choices: the first opens GetPhoneMsgActivity and the second
 * only closes the popup. A touch above the bottom panel also closes it. showPop must run before
 * close or isShowing, because only showPop creates window.
 */
package com.tornenex.tracker.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.GetPhoneMsgActivity;

public class LoginChoicePopWindow implements View.OnTouchListener {

	private View parent,view;
	private Activity context;
	public PopupWindow window;
	public String path;
	private Button first,cancle;
	public static final String TAG = LoginChoicePopWindow.class.getName();

	public LoginChoicePopWindow(Activity context, View parent) {
		this.parent = parent;
		this.context = context;
	}

	/**
	 * The type argument is not stored, so this behaves like the two-argument constructor.
	 */
	public LoginChoicePopWindow(Activity context, View parent,int type) {
		this.parent = parent;
		this.context = context;
	}

	
	public void showPop() {
		view = LayoutInflater.from(context).inflate(R.layout.choice, null);
		view.setOnTouchListener(this);
		first=(Button) view.findViewById(R.id.choice_first);
		cancle=(Button) view.findViewById(R.id.choice_second);
		first.setOnClickListener(new Listener());
		cancle.setOnClickListener(new Listener());
		cancle.setOnClickListener(new Listener());	
		// -1 for both sizes is MATCH_PARENT, so the popup covers the parent window from its
		// top-start corner.
		window = new PopupWindow(view, -1,-1);
		window.showAtLocation(parent,Gravity.TOP | Gravity.START, 0, 0);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
	}

	public void close() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choice_first:
				Intent intent=new Intent();
				intent.setClass(context, GetPhoneMsgActivity.class);
				context.startActivity(intent);
				close();
				break;
			case R.id.choice_second:
				close();
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int phoneHeight = metric.heightPixels;
		int height = view.findViewById(R.id.choice_ll_height).getHeight();
		// A touch above the panel's top edge closes the popup. For example, with a 1920 px display
		// and a 400 px panel, any y below 1520 counts. Returning false lets the touch continue to
		// the popup's other handlers.
		if (event.getY() < phoneHeight - height) {
			close();
		}
		return false;
	}
}
