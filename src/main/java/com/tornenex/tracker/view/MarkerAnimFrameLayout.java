/*
 * Plays a repeating ripple on a marker: an ImageView inflated into this frame shows a coloured
 * circle that grows thirtyfold and fades over 1200 ms. startAnim(true) starts a Timer whose task
 * posts message 1 to a Handler, which then runs startAnimation on its own thread every 2000 ms.
 * startAnim(false) cancels the timer. stopAnimation also frees the bitmap, which startAnimation
 * reloads when it next finds it null.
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

public class MarkerAnimFrameLayout extends FrameLayout {

	private int mIndex;
	private ImageView mImageRadars;
	private Bitmap mBitmapRipple = null;
	/**
	 * Period in ms between ripple starts. Each ripple lasts 1200 ms, leaving about 800 ms with the
	 * image hidden.
	 */
	private int SYAY_TIME = 2000;
	Timer timer;
	TimerTask timerTask;
	Handler handler;

	public MarkerAnimFrameLayout(Context context, int index) {
		super(context);
		mIndex = index;
		init(index);
	}

	public MarkerAnimFrameLayout(Context context, AttributeSet attrs, int index) {
		super(context, attrs);
		mIndex = index;
		init(index);
	}

	public MarkerAnimFrameLayout(Context context, AttributeSet attrs,
			int defStyle, int index) {
		super(context, attrs, defStyle);
		mIndex = index;
		init(index);
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	private void init(int index) {
		loadRadarBitmap(index);
		mImageRadars = (ImageView) LayoutInflater.from(getContext()).inflate(
				R.layout.wt_search_device_anima, this)
				.findViewById(R.id.marker_anim);
	}

	private void loadRadarBitmap(int index) {
		try {
			// Only indexes 1 and 2 pick a bitmap; any other index leaves it null, so the ripple
			// runs with no image.
			if (index == 1) {
				mBitmapRipple = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.cycle__danger_b);
			} else if (index == 2) {
				mBitmapRipple = BitmapFactory.decodeResource(getContext()
						.getResources(), R.drawable.cycle__danger_g);
			}

		} catch (Exception ex) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "there is a misstake");
		} catch (OutOfMemoryError oom) {
			System.gc();
		}
	}

	/**
	 * Frees the bitmap and stops the timer, clearing it so a later startAnim(true) can schedule
	 * afresh.
	 */
	public void stopAnimation() {
		// Everything here, including cancelling the timer, runs only while an unrecycled bitmap is
		// held, so a second call does nothing.
		if (mBitmapRipple != null && !mBitmapRipple.isRecycled()) {
			mBitmapRipple.recycle();
			System.gc();
			mBitmapRipple = null;
			mImageRadars.setImageBitmap(null);
			mImageRadars.setVisibility(View.GONE);
			mImageRadars.clearAnimation();
			if(timer!=null&&timerTask!=null)
			{
				timer.cancel();
				timer=null;
				timerTask.cancel();
				timerTask=null;
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "stopAnimation--------");
		}
	}

	public void startAnim(boolean open) {
		if (open) { // 打开雷达效果 每2秒一次雷达效果
			if (timer == null) {
				// The handler binds to the calling thread's Looper, so startAnim must be called on
				// a thread that has one, normally the main thread. The timer thread only sends
				// messages to it.
				handler = new myHandler();
				timer = new Timer();
				timerTask = new AnimationTimerTask();
				// A zero delay runs the first ripple at once, then repeats every SYAY_TIME ms.
				timer.schedule(timerTask, 0, SYAY_TIME);
			}
		} else {// 关闭动画
			resumeAnimation();
		}
	}
	/**
	 * rader动画
	 */
	private void startAnimation() {
		if (mBitmapRipple == null) {
			loadRadarBitmap(mIndex);
		}
		mImageRadars.setImageBitmap(mBitmapRipple);
		mImageRadars.setVisibility(View.VISIBLE);
		if (mImageRadars.getAnimation() != null) {
			mImageRadars.getAnimation().start();
		}
		// Scales from 1x to 30x about the view's centre; pivot type 1 is
		// Animation.RELATIVE_TO_SELF with pivot 0.5.
		ScaleAnimation localScaleAnimation = new ScaleAnimation(1.0F, 30.0F,
				1.0F, 30.0F, 1, 0.5F, 1, 0.5F);
		AlphaAnimation localAlphaAnimation = new AlphaAnimation(1.0F, 0.2F);
		AnimationSet localAnimationSet = new AnimationSet(true);
		localAnimationSet.addAnimation(localScaleAnimation);
		localAnimationSet.addAnimation(localAlphaAnimation);
		localAnimationSet.setDuration(1200);
		localAnimationSet.setFillEnabled(true);
		localAnimationSet.setFillBefore(true);
		localAnimationSet.setInterpolator(new LinearInterpolator());
		localAnimationSet.setAnimationListener(new MySearchAnimationHandler(
				this, mImageRadars));
		mImageRadars.setAnimation(localAnimationSet);
		mImageRadars.startAnimation(localAnimationSet);
	}

	private void resumeAnimation() {
		if(timer!=null&&timerTask!=null)
		{
			timer.cancel();
			timer=null;
			timerTask.cancel();
			timerTask=null;
		}
	}

	/**
	 * 雷达外扩，渐变透明效果
	 */
	public class MySearchAnimationHandler implements Animation.AnimationListener {

		private ImageView m_imageVRadar;
		public MySearchAnimationHandler(MarkerAnimFrameLayout localSearchRadar,
				ImageView imageView) {
			m_imageVRadar = imageView;
		}

		/**
		 * Hides the image when a ripple finishes, until the next timer tick shows it again.
		 */
		public void onAnimationEnd(Animation animation) {
			m_imageVRadar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
			animation.setStartOffset(0);
		}

		public void onAnimationStart(Animation animation) {
			return;
		}
	}
	/**
	 * 定时器，用来周期启动雷达动画
	 */
	private class AnimationTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's background thread, so it only posts message 1 and leaves all view
		 * work to the handler.
		 */
		public void run() {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private class myHandler extends Handler {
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

}
