/*
 * Ties app-wide foreground/background detection to the lifecycle of every activity that extends
 * this class, and logs analytics resume/pause events. When an activity resumes with the app in the
 * foreground, it cancels any pending background timer, calls IOLoader.getInstance and broadcasts
 * an "AppLoginSuccess" action. When an activity stops and the app is no longer in the foreground,
 * a timer is armed. If the app is still in the background when it fires, an "AppLogoutSuccess"
 * action is broadcast. The timer field is shared between both paths, so stopping always precedes a
 * new start.
 */
package com.tornenex.tracker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.utils.TrackerLog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends FragmentActivity {
	
	 /**
	  * Pending background timer, or null when none is armed. It is created only by
	  * startBackgroundTimer and cleared only by stopBackgroundTimer.
	  */
	 private Timer backgroundDelayExcuteTimer;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT); 
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only a resume that leaves the app's process in the foreground counts as returning to the
		// app. Other resumes only record the analytics event.
		if(isAppOnForeground()){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "应用在前台,如果IO断开，启动IO连接...");
			// Cancelling here discards a logout that was scheduled by an earlier onStop, so
			// briefly leaving and returning within the delay sends no logout broadcast.
			stopBackgroundTimer();
			IOLoader.getInstance(getApplicationContext());
			sendBroadcast(new Intent(GlobalAction.ActionCreator(BaseActivity.this,
					"AppLoginSuccess")));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Switching between two activities of this app keeps the process in the foreground, so no
		// timer is started. Only leaving the app as a whole arms it.
		if(!isAppOnForeground()){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "应用在后台，如果IO连接中，断开IO连接...");
			startBackgroundTimer();
		}
	}

	/**
	 * Any existing timer is cancelled first, so repeated onStop calls leave at most one pending
	 * task.
	 */
	private void startBackgroundTimer(){
		TrackerLog.println(TrackerLog.getFileLineMethod(),"start BackgroundTimer");
		 stopBackgroundTimer();
		 backgroundDelayExcuteTimer=new Timer();
		 // The task runs once on the Timer's own background thread after 2*60*1000 = 120000 ms,
		 // that is two minutes. It checks the foreground state again at that moment, so a return
		 // to the app that the resume path missed still prevents the logout broadcast.
		 backgroundDelayExcuteTimer.schedule(new TimerTask() {
			 public void run() {
               if(isAppOnForeground() == false){
            	   sendBroadcast(new Intent(GlobalAction.ActionCreator(BaseActivity.this,
						   "AppLogoutSuccess")));
               }
             }
         }, 2*60*1000l);
	}
	
	/**
	 * Cancelling, purging and nulling lets a later start create a fresh Timer, because a cancelled
	 * Timer cannot schedule new tasks.
	 */
	private void stopBackgroundTimer(){
		TrackerLog.println(TrackerLog.getFileLineMethod(),"stop BackgroundTimer...");
		   if(backgroundDelayExcuteTimer!=null){
			   backgroundDelayExcuteTimer.cancel();
			   backgroundDelayExcuteTimer.purge();
			   backgroundDelayExcuteTimer=null;
		   }
	}
	   
	 /**
	  * Scans the running processes for one whose name equals this app's package name and whose
	  * importance is IMPORTANCE_FOREGROUND. It returns true if any match is found.
	  */
	 private boolean isAppOnForeground() {
		 boolean result = false;
			// Returns a list of application processes that are running on the device
		            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		            String packageName = getApplicationContext().getPackageName();

		            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		            // With no process list available, the app is treated as not in the foreground.
		            if (appProcesses == null)
		                return result;
		            for (RunningAppProcessInfo appProcess : appProcesses) {
		                // The name of the process that this object is associated with.
		                if (appProcess.processName.equals(packageName)
		                        && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		                	result = true;
		                }
		            }
	     return result;
	    }

	
	/**
	 * Starts the recursive bitmap recycling at the window's decor view, so every view in the
	 * activity's hierarchy is visited.
	 */
	private void recycleAllImages(){
		View decorView = getWindow().getDecorView();
		recycleViewImages(decorView);
	}
	
	/**
	 * Depth-first walk that recycles the bitmap behind each view's BitmapDrawable background. For
	 * image views, it also recycles the bitmap behind their BitmapDrawable content. Views whose
	 * drawables are null or of another Drawable type are left alone.
	 */
	private void recycleViewImages(View view){
		if(view == null){
			return;
		}
		Drawable drawable = null;
		BitmapDrawable bd = null;
		Bitmap bitmap = null;
		drawable = view.getBackground();
		if(drawable != null && drawable instanceof BitmapDrawable){
			bd = (BitmapDrawable)drawable;
			if(bd != null && bd.getBitmap() != null){
				bitmap = bd.getBitmap();
				bitmap.recycle();
				bitmap = null;
			};
		}
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
            	recycleViewImages(group.getChildAt(i));
            }       
        } else if (view instanceof ImageView || view instanceof ImageButton) {
            // ImageButton is a subclass of ImageView, so this cast holds for both branches of the
            // test.
            ImageView iv = (ImageView) view;
        	drawable = iv.getDrawable();
    		if(drawable != null && drawable instanceof BitmapDrawable){
    			bd = (BitmapDrawable)drawable;
    			if(bd != null && bd.getBitmap() != null){
    				bitmap = bd.getBitmap();
    				bitmap.recycle();
    				bitmap = null;
    			}
    		}

        }
       
		
	}
	
	@Override
	protected void onDestroy() {
	super.onDestroy();
	TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestroy...");
	}
	
	
}
