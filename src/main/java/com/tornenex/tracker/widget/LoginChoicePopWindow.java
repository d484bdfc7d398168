/*
 * Shows a full-screen popup over the parent view with two buttons: the first opens GetCodeActivity
 * and closes the popup, the second only closes it. Touches on the popup's root close it when they
 * land above the bottom panel. showPop creates window, so close and isShowing need it to have run
 * first.
 */
package com.tornenex.tracker.widget;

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
import com.tornenex.tracker.GetCodeActivity;

public class LoginChoicePopWindow implements View.OnTouchListener {
	public PopupWindow window;
	private View view;
	private View parent;

	private Activity context;

	private Button first, cancle;
	
	public String path;
	
	public LoginChoicePopWindow(Activity context, View parent) {
		this.parent = parent;
		this.context = context;
	}

	public LoginChoicePopWindow(Activity context, View parent, int type) {
		this.parent = parent;
		this.context = context;
	}

	// 显示弹出窗口方法
	public void showPop() {
		view = LayoutInflater.from(context).inflate(R.layout.pop_choice_layout,
				null);
		view.setOnTouchListener(this);

		first = (Button) view.findViewById(R.id.choice_first);
		cancle = (Button) view.findViewById(R.id.choice_second);

		first.setOnClickListener(new Listener());
		cancle.setOnClickListener(new Listener());

		window = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// Placed at the top-left with no offset; with MATCH_PARENT in both directions it covers
		// the whole parent window.
		window.showAtLocation(parent, Gravity.START | Gravity.TOP, 0, 0);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
	}

	// 关闭弹出
	public void close() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}
	
	// 判断弹出窗口是否打开
	public boolean isShowing(){
		return window.isShowing();
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int phoneHeight = metric.heightPixels; // 手机高度
		int height=view.findViewById(R.id.choice_ll_height).getHeight();
		// Closes only for touches above the panel's top edge, e.g. with a 1920 px screen and a 400
		// px panel, any y below 1520. Returning false leaves the event unconsumed.
		if (event.getY() < (phoneHeight-height)) {
			close();
		}
		return false;
	}

	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choice_first:
				Intent intent = new Intent();
				intent.setClass(context, GetCodeActivity.class);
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
}
