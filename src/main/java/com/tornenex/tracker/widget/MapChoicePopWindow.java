/*
 * Shows a full-screen popup that offers a default map and up to three map apps. Each app button is
 * hidden when its showPop flag is false. A map choice sends an empty message with its code (1 for
 * default, 2 to 4 for the apps) to the handler and closes the popup, and cancel only closes it.
 * Only the first constructor stores a handler, and window exists only after showPop. A touch above
 * the bottom panel dismisses the popup.
 */
package com.tornenex.tracker.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tornenex.PublicVersionTracker.R;

public class MapChoicePopWindow implements View.OnTouchListener {
	public PopupWindow window;
	private View view;
	private View parent;

	private Activity context;

	private Button defaultBtn,gaodeBtn,baiduBtn,googleBtn,cancleBtn;
	
	private Handler handler;
	
	public MapChoicePopWindow(Activity context, View parent, Handler handler) {
		this.parent = parent;
		this.context = context;
		this.handler = handler;
	}

	public MapChoicePopWindow(Activity context, View parent, int type) {
		this.parent = parent;
		this.context = context;
	}

	// 显示弹出窗口方法
	public void showPop(boolean gaode, boolean baidu, boolean google) {
		view = LayoutInflater.from(context).inflate(R.layout.map_pop_choice_layout, null);
		view.setOnTouchListener(this);

		defaultBtn = (Button) view.findViewById(R.id.default_choice);
		gaodeBtn = (Button) view.findViewById(R.id.gaode_choice);
		baiduBtn = (Button) view.findViewById(R.id.baidu_choice);
		googleBtn = (Button) view.findViewById(R.id.google_choice);
		cancleBtn = (Button) view.findViewById(R.id.cancle_choice);

		// true exist
		if(!gaode){
			// GONE rather than INVISIBLE, so hidden buttons take no space and the remaining ones
			// close up.
			gaodeBtn.setVisibility(View.GONE);
		}
		if(!baidu){
			baiduBtn.setVisibility(View.GONE);
		}
		if(!google){
			googleBtn.setVisibility(View.GONE);
		}		
		
		defaultBtn.setOnClickListener(new Listener());
		gaodeBtn.setOnClickListener(new Listener());
		baiduBtn.setOnClickListener(new Listener());
		googleBtn.setOnClickListener(new Listener());
		cancleBtn.setOnClickListener(new Listener());

		// Filling the parent lets the root view receive touches anywhere, which onTouch uses to
		// close on taps outside the panel.
		window = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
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
		// Tests against the panel's top edge: with a 1920 px screen and a 400 px panel, y below
		// 1520 closes. False is returned so the touch is not consumed.
		if (event.getY() < (phoneHeight-height)) {
			close();
		}
		return false;
	}

	class Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each map button sends its code before closing, so the handler's owner learns the
			// choice even though the popup is gone.
			switch (v.getId()) {
			case R.id.default_choice:
				handler.sendEmptyMessage(1);//默认地图
				close();
				break;
			case R.id.gaode_choice:
				handler.sendEmptyMessage(2);//高德地图
				close();
				break;
			case R.id.baidu_choice:
				handler.sendEmptyMessage(3);//百度地图
				close();
				break;
			case R.id.google_choice:
				handler.sendEmptyMessage(4);//谷歌地图
				close();
				break;
			case R.id.cancle_choice:
				close();
				break;
			default:
				break;
			}
		}

	}
}
