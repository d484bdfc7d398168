/*
 * Sets up crash reporting and analytics, keeps a static list of open activities, and creates the
 * database, socket, connection-list and IO-loader singletons, but only in the process named after
 * the package. A receiver registered at start turns system and app broadcasts into app-wide
 * actions. When the screen goes off while the app is in front, a 120-second countdown starts, and
 * it broadcasts "AppLogoutSuccess" if by then the app is in the background or the screen is off.
 * Token, logout and network errors close every tracked activity and open the login screen. Chat
 * events become a notification or a toast. Activities must register through addActivity and
 * removeActivity so that finisAllActivity can close them.
 */
package com.tornenex.tracker.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.LoginDefaultActivity;
import com.tornenex.tracker.SycBuddyListActivity;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datamanager.DataManageService;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.socket.SocketClient;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TorneNexApplication extends Application {
	
	/**
	 * Both service-status checks compare this name with the class names of running services.
	 */
	private static final String TRACKER_DATA_SERVICE_NAME = "com.tornenex.tracker.service.IOService";

	private MediaPlayer mMediaPlayer;
	/**
	 * Holds the wake lock made by the most recent CreateNotificationNoice call; each notification
	 * replaces it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Static so any activity can register itself; it is created lazily by onCreate or addActivity,
	 * whichever runs first.
	 */
	private static List<Activity> list;

	/**
	 * Set at the start of onCreate; getInstance returns null before that.
	 */
	private static TorneNexApplication instance;

	/**
	 * Non-null only while a screen-off countdown is pending; StopBackgroundTimer sets it back to
	 * null.
	 */
	private Timer backgroundDelayExcuteTimer;

	/**
	 * Cycles through ids: after each notify it is incremented and reset to 0 once past 5, so from
	 * 1 the ids run 1,2,3,4,5,0,1 and the seventh notification replaces the first.
	 */
	private int notifyID = 1;
	/**
	 * Time of the last accepted token error; 0 makes the first one always pass the 1000 ms check.
	 */
	private long lastTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else so getInstance works for code reached during the rest of
		// startup.
		instance = this;
		
		InitializeCrashReport();
		MobclickAgent.updateOnlineConfig(this);

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"in TorneNexApplication create");

		if (list == null) {
			list = new ArrayList<Activity>();
		}
		TorneNexTool.clear();

		lastTime = 0;
		
		// The receiver is registered in every process of the app; onReceive itself drops
		// broadcasts outside the default process.
		InitializeBroadcastReceiver();
		
		long s1 = System.currentTimeMillis(); 

		// Only the process whose name equals the package name creates the singletons; any other
		// process of the app skips them.
		if (IsDefaultProcess()) {

			TrackerLog.println(TrackerLog.getFileLineMethod(), "必要的初始化资源操作");
			
			DataBaseAdapter.GetDBAdapter(this.getApplicationContext());
				
			SocketClient.instance(this.getApplicationContext());
			QQConnectList.getInstance().SetContext(this.getApplicationContext());
			IOLoader.getInstance(this.getApplicationContext());

 		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onCreate耗时"+(System.currentTimeMillis() - s1));
	}

	@Override
	public void onTerminate() {
		IOLoader.getInstance(this.getApplicationContext()).onDestroy(true);
		
		StopBackgroundTimer();
		super.onTerminate();
	}

	private void InitializeCrashReport() {
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
	}
	
	/**
	 * Returns false when the current pid isn't found among running processes, which also makes
	 * onReceive ignore every broadcast in that case.
	 */
	private boolean IsDefaultProcess(){
		boolean isUIProcess = false;
		
		String cuurProcess = getProcessName(this,android.os.Process.myPid());
		TrackerLog.println(TrackerLog.getFileLineMethod(), "当前进程名称"+cuurProcess);
		if(cuurProcess != null){
			isUIProcess = cuurProcess.equals(this.getApplicationContext().getPackageName());
			TrackerLog.println(TrackerLog.getFileLineMethod(), isUIProcess ? "当前进程为默认进程":"当前进程不是默认进程");
		} 
		return isUIProcess;
	}
	
	  /**
	   * Linear scan of running app processes for the pid; returns null when the list is null or
	   * nothing matches.
	   */
	  private static String getProcessName(Context cxt, int pid) {
	        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
	        List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
	        if (runningApps == null) {
	            return null;
	        }
	        for (RunningAppProcessInfo procInfo : runningApps) {
	            if (procInfo.pid == pid) {
	                return procInfo.processName;
	            }
	        }
	        return null;
	    }

	/**
	 * Plain-string actions are matched as written, while the rest go through
	 * GlobalAction.ActionCreator, which onReceive calls again to build the strings it compares
	 * against.
	 */
	private void InitializeBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction("tokenerrorleft");
		intentFilter.addAction("tokenErrorAction");
		intentFilter.addAction("logoutAction");
		intentFilter.addAction(GlobalAction.ActionCreator(this, "receiver.logout.action"));
		intentFilter.addAction(GlobalAction.ActionCreator(this,
				"IONetworkError"));
		intentFilter.addAction(GlobalAction.ActionCreator(this,
				"ReceiveChatSuccess"));
		intentFilter.addAction(GlobalAction.ActionCreator(this,
				"ReceiveChatSegmentFinish"));
		intentFilter.addAction(GlobalAction.ActionCreator(this,
				"ReceiveChatFailed"));

		GlobalAction.registerAppReceiver(this, TrackerBroadCastReceiver, intentFilter);
	}

	private void StartBackgroundTimer() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "");

		// Stopping first means repeated screen-off events restart the countdown instead of
		// stacking timers.
		StopBackgroundTimer();

		backgroundDelayExcuteTimer = new Timer();
		// Runs once, on the Timer's own thread, 120 * 1000 = 120000 ms later; the check is made at
		// firing time, so a screen turned back on with the app in front means no broadcast.
		backgroundDelayExcuteTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isBackground(TorneNexApplication.this.getApplicationContext())
						|| isLockScreen()) {
					Intent intent = new Intent(
							GlobalAction.ActionCreator(
									TorneNexApplication.this.getApplicationContext(),
									"AppLogoutSuccess"));
					TorneNexApplication.this.sendBroadcast(intent);
				}
			}
		}, 120 * 1000);
	}

	private void StopBackgroundTimer() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "");

		if (backgroundDelayExcuteTimer != null) {
			// Cancel and purge drop the pending task, and nulling the field lets this run again
			// harmlessly, as onTerminate and StartBackgroundTimer both do.
			backgroundDelayExcuteTimer.cancel();
			backgroundDelayExcuteTimer.purge();
			backgroundDelayExcuteTimer = null;
		}
	}
 
	
	private boolean checkIOServiceStatus(Context context) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (TRACKER_DATA_SERVICE_NAME.equals(service.service
					.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
	}

	/**
	 * Uses checkDataServiceStatus to choose between a plain start of DataManageService and a stop
	 * followed by a start.
	 */
	private void StartDataService(Context context, boolean startForegroundFlag) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------Start service");

		// 判断服务是否正在运行
		boolean serviceIsRunning = checkDataServiceStatus(context);
		// 如果服务没有运行
		if (!serviceIsRunning) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "Start service.");
			Intent in = new Intent(context, DataManageService.class);
			context.startService(in);
		} else {
			// 如果服务正在运行，则重启
			TrackerLog.println(TrackerLog.getFileLineMethod(), "Service has runned.");
			Intent in = new Intent(context, DataManageService.class);
			context.stopService(in);
			context.startService(in);

		}
	}

	/**
	 * Scans every running service and stops at the first whose class name equals
	 * TRACKER_DATA_SERVICE_NAME.
	 */
	public boolean checkDataServiceStatus(Context context) {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (TRACKER_DATA_SERVICE_NAME.equals(service.service
					.getClassName())) {
				isServiceRunning = true;
				break;
			}
		}
		return isServiceRunning;
	}

	/**
	 * Looks only at the process named exactly as the package; true only when it is found with an
	 * importance other than FOREGROUND, and false when it isn't found at all.
	 */
	private static boolean isBackground(Context context) {
		boolean isBackground = false;

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {

				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					TrackerLog.i(TrackerLog.getFileLineMethod(), String.format(
							"Foreground App:", appProcess.processName));
				} else {
					TrackerLog.i(TrackerLog.getFileLineMethod(), String.format(
							"Other Background App:" + appProcess.importance,
							appProcess.processName));

					isBackground = true;
				}
				break;
			}
		}

		return isBackground;
	}

	/**
	 * "Locked" here means only that the screen is off, as PowerManager reports it.
	 */
	private boolean isLockScreen() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) { // 非锁屏状态
			TrackerLog.i(TrackerLog.getFileLineMethod(), "处于非锁屏状态");
			return false;
		} else {// 锁屏状态
			TrackerLog.i(TrackerLog.getFileLineMethod(), "处于锁屏状态");
			return true;
		}
	}

	BroadcastReceiver TrackerBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver lives in every process, so this check limits all side effects to the
			// default process; it queries running processes on each broadcast.
			if(IsDefaultProcess() == false){
				return;
			}
			
			String intentAction = intent.getAction();

			long currTime = System.currentTimeMillis();

			TrackerLog.e(TrackerLog.getFileLineMethod(), "action = " + intentAction);

			if (intentAction.equals(android.content.Intent.ACTION_SCREEN_OFF)) {
 
				// The countdown starts only if the app is in front when the screen goes off; if it
				// is already in the background, nothing is scheduled.
				if (!isBackground(TorneNexApplication.this
						.getApplicationContext())) {
 
					StartBackgroundTimer();
				}

			} else if (intentAction
					.equals(android.content.Intent.ACTION_SCREEN_ON)) {

				if (!isBackground(TorneNexApplication.this
						.getApplicationContext())) {
					
					// Calls IOLoader.getInstance, the same call onCreate makes, before telling the
					// app it is active again.
					IOLoader.getInstance(TorneNexApplication.this.getApplicationContext());
									
					Intent appOnIntent = new Intent(
							GlobalAction.ActionCreator(
									TorneNexApplication.this.getApplicationContext(),
									"AppLoginSuccess"));
					TorneNexApplication.this.sendBroadcast(appOnIntent);
				}

			} else if (intentAction.equals(GlobalAction.ActionCreator(
					TorneNexApplication.this.getApplicationContext(),
					"IONetworkError"))) {

				PresentLoginActivityByIONetworkError();

			}
			// Token错误
			else if (intentAction.equals("tokenErrorAction")) {

				// Debounce, e.g. with lastTime at 10000 a token error at 10800 is dropped (800 is
				// not over 1000) and one at 11200 is accepted.
				if (currTime - lastTime > 1000) {

					lastTime = currTime;

					TrackerLog.println(TrackerLog.getFileLineMethod(), "in TorneNexApplication TOKEN_ERROR_ACTION");
 
					QQConnectList.getInstance().ClearActivedUser();

					// false makes the login screen show the logged-elsewhere notice and wipes the
					// saved ID and password.
					toLoginActivity(false);
				}

			} else if (intentAction.equals("logoutAction")) {
					
				// The saved ID and password stay, because toLoginActivity(true) leaves them alone.
				QQConnectList.getInstance().ClearActivedUser();
				
				toLoginActivity(true);
	
			} else if (intentAction.equals(GlobalAction.ActionCreator(context, "receiver.logout.action"))) {
				// Logged out on the server (map menu, NewSettingActivity): the account is not logged in again at start.
				TrackerShareData.GetShareInstance(TorneNexApplication.this).SetLastActivedUserID("");
				TrackerShareData.GetShareInstance(TorneNexApplication.this).SetLastActivedUserPassword("");
				QQConnectList.getInstance().ClearActivedUser();

				toLoginActivity(true);

			} else if (intentAction.equals("tokenerrorleft")) {

				// Closes tracked activities and opens SycBuddyListActivity in a new task, without
				// touching the active user or saved credentials.
				finisAllActivity();
				Intent i = new Intent();
				i.setClass(TorneNexApplication.this, SycBuddyListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TorneNexApplication.this.startActivity(i);

			} else if (intentAction
					.equals(GlobalAction.ActionCreator(
							TorneNexApplication.this.getApplicationContext(),
							"ReceiveChatSuccess"))
					|| intentAction.equals(GlobalAction.ActionCreator(context,
							"ReceiveChatSegmentFinish"))
					|| intentAction.equals(GlobalAction.ActionCreator(context,
							"ReceiveChatFailed"))) {
				// The active user is needed to map chat.imei to a buddy; without one, no notice is
				// shown.
				QQConnect user = QQConnectList.getInstance().activedUser;
				
				if(user == null){
					TrackerLog.e(TrackerLog.getFileLineMethod(), "receive chat action __ user is null........");
					return;
				}
				
				Chat chat = (Chat) intent.getSerializableExtra("chat");
				if (chat != null) {
					Buddy buddy = user.getBuddyWithID(chat.imei);

					if (buddy != null) {

						String content = getString(
								R.string.receive_a_chat, buddy.getNickName());
						int imgResID = R.drawable.ic_launcher;
						// Type 2 picks the voice text and icon, type 3 the photo ones, and any
						// other value keeps the plain text and launcher icon.
						if (chat.type == 2) {
							content = getString(
									R.string.receive_a_chat_of_voice,
									buddy.getNickName());
							imgResID = R.drawable.notification_icon_receive_voice;
						}else if (chat.type == 3) {
							imgResID = R.drawable.notification_icon_receive_photo;
							content = getString(
									R.string.receive_a_chat_of_photo,
									buddy.getNickName());
						}
						
						// A system notification is shown when the app is in the background or the
						// screen is off; otherwise a short toast is enough.
						if (isBackground(TorneNexApplication.this
								.getApplicationContext())
								|| isLockScreen()) {
							presentNotification(
									context,
									getString(R.string.app_name),
									content, imgResID);
						} else {
							Toast.makeText(
									TorneNexApplication.this
											.getApplicationContext(),
									content, Toast.LENGTH_SHORT).show();
						}

					}
				} else {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "receive chat init __ buddy is null........");
				}
			}

		}

	};

	/**
	 * Each call wakes the screen, vibrates, and posts a notification with the default sound that
	 * opens TrackerActivity when tapped.
	 */
	public void presentNotification(Context context, String msgTitle,
			String msgContent, int msgImgResId) {

		CreateNotificationNoice();

		TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod() + "----------");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(msgImgResId)
				.setContentTitle(msgTitle)
				.setContentText(msgContent);
		mBuilder.setTicker(getString(R.string.get_msg,
				getString(R.string.app_name)));
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher));
		mBuilder.setAutoCancel(true);
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(
				getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(notification);

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, TrackerActivity.class);
		// A unique action makes each intent distinct, so each notification gets its own
		// PendingIntent even though every one uses request code 1.
		resultIntent.setAction("" + System.currentTimeMillis());
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod() + "----------notifyID="
				+ notifyID);
		// Posting with an id already in use replaces that earlier notification.
		mNotificationManager.notify(notifyID, mBuilder.build());

		notifyID++;

		if (notifyID > 5) {
			notifyID = 0;
		}
	}

	/**
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock is released right
	 * after acquire, then the phone vibrates for 2000 ms.
	 */
	private void CreateNotificationNoice() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.FULL_WAKE_LOCK, getClass().getName());

		wakeLock.acquire(5000);
		wakeLock.release();

		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		vibrator.vibrate(2000);

	}

	/**
	 * No duplicate check: adding the same activity twice leaves two entries, and removeActivity
	 * removes only the first.
	 */
	public static void addActivity(Activity aActivity) {
		if (list == null) {
			list = new ArrayList<Activity>();
		}

		list.add(aActivity);
	}

	public static TorneNexApplication getInstance() {
		return instance;
	}

	public static void removeActivity(Activity aActivity) {
		if (list == null) {
			return;
		}

		list.remove(aActivity);
	}

	/**
	 * Finishes each entry not already finishing, then clears the list, so later removeActivity
	 * calls from those activities find nothing to remove.
	 */
	public static void finisAllActivity() {
		if (list == null || list.size() <= 0) {
			return;
		}

		int len = list.size();
		for (int i = 0; i < len; i++) {
			Activity mActivity = list.get(i);

			if (mActivity != null && !mActivity.isFinishing()) {
				mActivity.finish();
			}
		}

		list.clear();
	}

	/**
	 * Closes tracked activities, then starts the login screen; FLAG_ACTIVITY_NEW_TASK is needed
	 * because the start comes from the application context.
	 */
	private void toLoginActivity(boolean islogout) {
		finisAllActivity();

		TrackerLog.println(TrackerLog.getFileLineMethod(), "in TorneNexApplication toLoginActivity...");

		Intent i = new Intent(this, LoginDefaultActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (islogout == false) {
			i.putExtra("tokenerror",
					getString(R.string.account_has_been_logged_notice_string));

			TrackerShareData.GetShareInstance(this).SetLastActivedUserID("");
			TrackerShareData.GetShareInstance(this).SetLastActivedUserPassword("");
		}
 
		this.startActivity(i);
	}

	/**
	 * Acts only while the app is in front, so a network error in the background is ignored; when
	 * it acts, it always clears the saved ID and password.
	 */
	private void PresentLoginActivityByIONetworkError() {

		if (isBackground(TorneNexApplication.this.getApplicationContext()) == false) {
			finisAllActivity();

			TrackerLog.println(TrackerLog.getFileLineMethod(), "in TorneNexApplication PresentLoginActivityByIONetworkError...");

			Intent i = new Intent(this, LoginDefaultActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("ioNetworkError",
					getString(R.string.error_network_prompt_string));

			TrackerShareData.GetShareInstance(this).SetLastActivedUserID("");
			TrackerShareData.GetShareInstance(this)
					.SetLastActivedUserPassword("");

			this.startActivity(i);
		}
	}
}
