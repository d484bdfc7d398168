/*
 * Animates a green progress arc over a grey circle. After a 300 ms delay the arc grows by one
 * degree every 5 ms until it reaches the rate passed to the constructor. The constructor starts
 * the timer, whose task calls nextDraw on a background thread. draw renders the circle and the arc
 * from the current mSweep.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class SportRateCircular extends View {    
	private int r; // 半径
	private float mSweep; // 中心角度
	TimerTask timerTask; // 定时器
	Timer timer;
	private int mRate; // 控制进度
	private float SWEEP_STEP = 0; // 步频
	private long SWEEP_TIME = 5; // 重绘间隔（毫秒）
	public SportRateCircular(Context context, int w,int rate) {
		super(context);
		this.mRate = rate;
		this.r = w / 4;		
		drawArcsOnTime();                     // 启动定时器
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		 
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);		
		
		Paint paint2 = new Paint(); // 画笔1
		paint2.setColor(Color.GRAY); // 画笔颜色
		paint2.setStrokeWidth(3.0f);
		paint2.setAntiAlias(true);
		paint2.setStyle(Paint.Style.STROKE);
		// The circle and the arc's bounds share centre (r, r) and radius r-30, so the arc traces
		// the circle, starting at the top (-90 degrees).
		canvas.drawCircle(r,r, r - 30, paint2); // 以(r, r)为圆心画圆
		
		Paint paint4 = new Paint(); // 画笔2
		RectF rectF = new RectF(30,30, r*2 - 30, r*2-30);
		paint4.setAntiAlias(true);
		paint4.setStrokeWidth(6.0f);
		paint4.setColor(Color.GREEN); // 设置画笔颜色
		paint4.setStyle(Paint.Style.STROKE);
		canvas.drawArc(rectF, -90f, mSweep, false, paint4);
	}
	
	public void drawArcsOnTime(){
		timerTask = new DrawTimerTask();  // 替换timertask
		timer = new Timer();				
		SWEEP_STEP = 1f;
		timer.schedule(timerTask,300, SWEEP_TIME);  
		
	}
	
	/**
	 * 重绘圆弧扇形
	 */
	public void nextDraw(){
		mSweep += SWEEP_STEP;
		
		// mRate is a percentage mapped to degrees. With rate 50, the timer stops once mSweep
		// reaches 181, after the last repaint at 180. postInvalidate is used because this runs on
		// the timer thread.
		if(mSweep > mRate*3.6){
			timer.cancel();
			timerTask.cancel();
		}else {
			postInvalidate();
		}	
	}		
	private class DrawTimerTask extends TimerTask {				
		
		 @Override
		  public void run() {
		  nextDraw();
		  }             
		 }		     

}
