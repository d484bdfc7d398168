/*
 * Counts down on a TextView: each tick disables the view and shows the remaining time after a
 * prefix chosen by time, and the finish restores a resource string and re-enables it.
 */
package com.tornenex.tracker.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

public class MyCountTimer extends CountDownTimer
{
	/**
	 * One minute in ms; public and not final, so a change affects every timer built afterwards by
	 * the constructors that read it.
	 */
	public static int TIME_COUNT = 60 * 1000;
	private TextView btn;
	private int endStrRid;
	private int normalColor;
	private int timingColor;
	private int time = 1;

	public MyCountTimer(long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
	}

	public MyCountTimer(long millisInFuture, long countDownInterval, TextView btn, int endStrRid)
	{
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		this.endStrRid = endStrRid;
	}

	public MyCountTimer(TextView btn)
	{
		super(TIME_COUNT, 1000);
		this.btn = btn;
		this.endStrRid = R.string.lgoin_tv_register;
	}

	public MyCountTimer(TextView btn, int untilTime)
	{
		super(untilTime,  1000);
		this.btn = btn;
		this.endStrRid = R.string.lgoin_tv_register;
	}


	/**
	 * @param tv_verify
	 * @param normalColor
	 * @param timingColor
	 * @param time 1-------register--------> one minute
	 * 			10-----reqtime  ---------> ten minute
	 */
	public MyCountTimer(TextView tv_verify, int normalColor, int timingColor, int time) {
		// time scales the one-minute base: 10 gives 600000 ms, ticking every 1000 ms.
		this(tv_verify, TIME_COUNT * time);
		this.normalColor = normalColor;
		this.timingColor = timingColor;
		this.time = time;
	}

	@Override
	public void onFinish()
	{
		// Colors are applied only when positive; 0, left by the other constructors, keeps the
		// current text color.
		if (normalColor > 0) {

			btn.setTextColor(normalColor);
		}

		btn.setText(endStrRid);
		btn.setEnabled(true);
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		if (timingColor > 0) {
			btn.setTextColor(timingColor);
		}

		TextView v = btn;
		btn.setEnabled(false);
		// Only 1 and 10 set a text; any other time leaves the text unchanged while still disabling
		// the view.
		if (time == 1) {

			v.setText("重新注册"+Utils.formatTimeByLength(millisUntilFinished));
		}else if(time == 10){

			v.setText("邀请码有效时间"+Utils.formatTimeByLength(millisUntilFinished));
		}
	}

}
