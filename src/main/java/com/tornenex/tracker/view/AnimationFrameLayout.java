/*
 * Plays a repeating radar ripple: an image grows to nine times its size and fades out over 5000
 * ms, and a new ripple starts every 5500 ms. startAnim(true) creates a Timer whose task posts
 * message 1 to a Handler, and the handler runs startAnimation on the thread that called startAnim.
 * startAnim(false) cancels the timer. stopAnimation also frees the bitmap and hides the image. The
 * bitmap is decoded once in init and again by startAnimation whenever it has been cleared.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Timer;
import java.util.TimerTask;

public class AnimationFrameLayout extends FrameLayout{

	private Bitmap mBitmapRipple = null;
	
	private ImageView mImageRadars;

	Timer timer;
	TimerTask timerTask;
	Handler handler;
	
	/**
	 * Period in milliseconds between ripples; it is 500 ms longer than the 5000 ms animation, so
	 * each ripple ends and hides the image before the next one begins.
	 */
	private int SYAY_TIME = 5500;
	
    public AnimationFrameLayout(Context context) {
        super(context);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		loadRadarBitmap();
		// Passing this as the root attaches the inflated layout to this view and returns this, so
		// findViewById searches the new children.
		mImageRadars = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.wt_search_device_anima, this).findViewById(R.id.ble_wave);
		
	}
	
	/**
	 * If decoding fails, the error is logged or the heap is collected and mBitmapRipple stays
	 * null; startAnimation then tries the decode again on its next tick.
	 */
	private void loadRadarBitmap(){
		try {
			mBitmapRipple = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.big_circle);
		} catch (Exception e) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "there is a misstake");
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
		}
	}
	
	public void stopAnimation() {

		// Teardown runs only while a live bitmap is held, so a second call does nothing.
		if (mBitmapRipple != null && !mBitmapRipple.isRecycled()) {
			mBitmapRipple.recycle();
			System.gc();
			mBitmapRipple = null;
			mImageRadars.setImageBitmap(null);
			mImageRadars.setVisibility(View.GONE);
			mImageRadars.clearAnimation();
			
			if(timer != null && timerTask != null ){
				timer.cancel();
				timer = null;
				timerTask.cancel();
				timerTask = null;
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "stopAnimation--------");
		}
	}
    
    public void startAnim(boolean isStart){
    	
    	if(isStart){
    		// The null check stops repeated start calls from creating a second timer.
    		if(timer == null){
    			handler = new myHandler();
    			timer = new Timer();
				timerTask = new AnimationTimerTask();
				// A zero delay makes the first ripple start right away; later ripples follow every
				// SYAY_TIME ms.
				timer.schedule(timerTask, 0,SYAY_TIME);
    		}
    	}else{
    		resumeAnimation();
    	}
    }
    
    private void startAnimation(){
		if(mBitmapRipple == null){
			loadRadarBitmap();
		}
		
		mImageRadars.setImageBitmap(mBitmapRipple);
		mImageRadars.setVisibility(View.VISIBLE);
		if( mImageRadars.getAnimation() != null ){
			mImageRadars.getAnimation().start();
		}
		//动画参数设置
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 9.0f, 1.0f, 9.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

		// With true, the set's linear interpolator drives both the scale and the fade, so they
		// progress together.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		
		animationSet.setDuration(5000);
		animationSet.setFillEnabled(true);
		animationSet.setFillBefore(false);
		// Fill-after keeps the final 9x, fully transparent frame until the listener hides the
		// view.
		animationSet.setFillAfter(true);
		animationSet.setInterpolator(new LinearInterpolator());
		animationSet.setAnimationListener(new MySearchAnimationHandler(this, mImageRadars));
		
		mImageRadars.setAnimation(animationSet);
		mImageRadars.startAnimation(animationSet);
	}
    
    /**
     * Despite its name, this stops the ripples: it cancels the timer and clears both fields so a
     * later startAnim(true) can schedule again.
     */
    private void resumeAnimation(){
    	if(timer != null && timerTask != null){
    		timer.cancel();
    		timer = null;
    		timerTask.cancel();
    		timerTask = null;
    	}
    }
    
	/**
	 * Hides the image when a ripple ends, so nothing shows in the gap before the next tick.
	 */
	public class MySearchAnimationHandler implements Animation.AnimationListener {

		private ImageView m_imageVRadar;

		public MySearchAnimationHandler(AnimationFrameLayout context, ImageView imageVRadar) {
			this.m_imageVRadar = imageVRadar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			m_imageVRadar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			animation.setStartOffset(0);
		}

	};
	
	/**
	 * What 1 draws one ripple and what 2 tears everything down; other codes are ignored.
	 */
	private class myHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startAnimation();
				break;
			case 2:
				stopAnimation();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Runs on the Timer's background thread, so it only posts a message and leaves all view work
	 * to the handler.
	 */
	private class AnimationTimerTask extends TimerTask{

		@Override
		public void run() {
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		}
		
	}
}
