/*
 * Base activity that tracks whether the whole app has left the foreground and broadcasts
 * app-scoped login and logout actions around that. When an activity stops and the app's process is
 * no longer foreground, onStop arms a shared two-minute timer. If the app is still not foreground
 * when the timer fires, its task broadcasts a logout action. A later onResume in that same
 * instance cancels the timer, calls the IO loader and broadcasts a login action. Both resume and
 * pause also report to the analytics agent.
 */
package com.tornenex.tracker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;

import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public  class AtttacBaseActivity extends BaseActivity{
    /**
     * Static, so a single pending timer is shared by every activity built on this class; a stop in
     * one activity and a resume in another act on the same timer.
     */
    private static Timer backgroundDelayExcuteTimer;    
    /**
     * Per-instance flag that only becomes false in this instance's own onStop, so only this
     * instance's next onResume runs the return-to-foreground path.
     */
    private boolean isOnFore = true;
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);  
        if(!isOnFore){
            TrackerLog.println(TrackerLog.getFileLineMethod(), "IO 至于前台");
            isOnFore = true;
            StopBackgroundTimer();
            IOLoader.getInstance(getApplicationContext());
            Intent it = new Intent(GlobalAction.ActionCreator(this, "AppLoginSuccess"));
            this.sendBroadcast(it);
        }
    }
    
    protected void onStop() {
        super.onStop();
        // Recomputed on each stop, so the timer is armed only when the process itself is no longer
        // reported as foreground.
        isOnFore = isAppOnForeground();
        if(!isOnFore){
            TrackerLog.println(TrackerLog.getFileLineMethod(), "IO 至于后台");
            try {
                StartBackgroundTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);  
    }
    
    private void StartBackgroundTimer(){
        TrackerLog.println(TrackerLog.getFileLineMethod(),"");
        // Cancelling first keeps at most one task pending.
        StopBackgroundTimer();
        backgroundDelayExcuteTimer = new Timer();
        backgroundDelayExcuteTimer.schedule(new TimerTask() {   
             public void run () { 
                 // Checked again when the delay expires, because the app may have come back to the
                 // foreground without this instance resuming.
                 if(!isAppOnForeground()){
                      Intent it = new Intent(GlobalAction.ActionCreator(AtttacBaseActivity.this, "AppLogoutSuccess"));
                      AtttacBaseActivity.this.sendBroadcast(it);
                 }
              } 
         }, 120*1000);
    }
    
    private void StopBackgroundTimer(){
        TrackerLog.println(TrackerLog.getFileLineMethod(),"");
        if(backgroundDelayExcuteTimer != null){
            backgroundDelayExcuteTimer.cancel();
            backgroundDelayExcuteTimer.purge();       
            backgroundDelayExcuteTimer = null;
        }
    }
    
    private boolean isAppOnForeground() { 
        ActivityManager activityManager = (ActivityManager)getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE); 
        String packageName = getApplicationContext().getPackageName();
        boolean Ret = false;
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses(); 
        if (appProcesses == null) 
            return Ret;
        // The app counts as foreground only if a process named after the package has
        // IMPORTANCE_FOREGROUND; a null process list counts as background.
        for (RunningAppProcessInfo appProcess : appProcesses) { 
            // The name of the process that this object is associated with. 
            if (appProcess.processName.equals(packageName) 
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { 
                Ret = true; 
                break;
            } 
        } 
        return Ret; 
    }
}
