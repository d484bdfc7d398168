/*
 * Receives push-service callbacks and turns text messages about tracked devices into system
 * notifications. onRegisterResult stores the registration token on the shared QQConnectList
 * instance. onTextMessage splits the message content, finds a display name in the active user's
 * buddy list, and picks a localized text and icon by the content's prefix. It then calls
 * presentNotification, which wakes the screen, vibrates and posts a notification that opens
 * TrackerActivity. For the recognized prefixes it also broadcasts the "trackeractionhavamsg"
 * action; for SOS this happens only when the content splits into exactly two fields. The other
 * callbacks have empty bodies.
 */
package com.tornenex.tracker.xgreceiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

public class TrackerXGReceiver extends XGPushBaseReceiver {

    /**
     * Notification ID that cycles through 100 to 105. It lives only as long as this receiver
     * object.
     */
    private int notifyID = 100;
    private MediaPlayer mMediaPlayer;
    private PowerManager.WakeLock wakeLock;

    /**
     * 接收注册状态，正确的状态为errorCode=0，可以根据不同手机的token来推送消息
     *
     * @param context   应用的上下文
     * @param errorCode 错误码
     * @param result    推送服务所返回的注册结果
     */

    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult result) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "Token=" + result.getToken());

        if (context == null) return;
        if (result == null) return;
        // Only the log line depends on errorCode; the token is stored whether registration
        // succeeded or not.
        if (errorCode == 0) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "注册成功：" + errorCode);
        } else {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "注册失败，错误码：" + errorCode);
        }
        //保存token
        QQConnectList.getInstance().token = result.getToken();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "token=" + QQConnectList.getInstance().token);
    }


    /**
     * 接收服务发来的消息
     *
     * @param context
     * @param message
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------title: " + message.getTitle() + " ,content: " + message.getContent());
        String info = message.getContent();
        // Splits on every single colon or comma. A content such as "FenceOut:12345,x" gives
        // ["FenceOut", "12345", "x"], and field 1 is taken as the device IMEI.
        String[] str = info.split("[:,]{1}");
        String deviceIMEI = "";
        String showName = "";

        String noticeTitle = context.getString(R.string.app_name);
        String safeRemindTitle = context.getString(R.string.warning_string);
        String notificationTitle = context.getString(R.string.notification_string);

        String safeLeaveMsg = context
                .getString(R.string.leave, context.getString(R.string.fence_safe));
        String safeIntoMsg = context
                .getString(R.string.enter, context.getString(R.string.fence_danger));
        String powerLowMsg = context.getString(R.string.xg_fo_volt_low);
        String receiverMsg = context.getString(R.string.xg_fo_last_position);

        // With fewer than two fields, the IMEI and the name stay empty, so the notification shows
        // only the localized text.
        if (str.length > 1) {
            deviceIMEI = str[1];
            showName = deviceIMEI;
            // Falls back to the raw IMEI as the name when there is no active user or no buddy with
            // that ID.
            if (QQConnectList.getInstance() != null) {
                QQConnect connect = QQConnectList.getInstance().activedUser;
                if (connect != null) {
                    Buddy buddy = connect.getBuddyWithID(deviceIMEI);
                    if (buddy != null) {
                        showName = buddy.getNickName();
                    }
                }
            }
        }

        // The prefixes are checked in this order with startsWith, so the first match decides the
        // notification text and icon.
        if (info.startsWith("FenceOut")) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "FenceOut imei = " + deviceIMEI);
            presentNotification(context, noticeTitle, showName + safeLeaveMsg,
                    R.drawable.notification_icon_fence);
            context.sendBroadcast(new Intent("trackeractionhavamsg"));
        } else if (info.startsWith("FenceIn")) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "FenceIn imei = " + deviceIMEI);
            presentNotification(context, noticeTitle, showName + safeIntoMsg,
                    R.drawable.notification_icon_fence);
            context.sendBroadcast(new Intent("trackeractionhavamsg"));
        } else if (info.startsWith("LowBattery")) {
            presentNotification(context, noticeTitle, showName + powerLowMsg, R.drawable.notification_icon_low_battery);
            context.sendBroadcast(new Intent("trackeractionhavamsg"));
        } else if (info.startsWith("Record")) {
            String messageStr = context.getString(R.string.receive_a_wechat_mes, showName);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "imei=" + deviceIMEI);
            presentNotification(context, noticeTitle, messageStr, R.drawable.notification_icon_receive_voice);
            context.sendBroadcast(new Intent("trackeractionhavamsg"));
        } else if (info.startsWith("SOS")) { /* 紧急通知 */
            // An SOS content that splits into any count of fields other than two produces no
            // notification and no broadcast.
            if (str.length == 2) {
                String messageStr = context.getString(R.string.rla_tv_sos, showName);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "imei=" + deviceIMEI);
                presentNotification(context, noticeTitle, messageStr, R.drawable.notification_icon_sos);
                context.sendBroadcast(new Intent("trackeractionhavamsg"));
            }
        } else {
            // Unrecognized content is shown verbatim with the generic icon, and no broadcast is
            // sent.
            presentNotification(context, noticeTitle, info, R.drawable.notification_icon_other);
        }
    }

    /**
     * 接收通知点击结果
     *
     * @param context
     * @param message
     */
    @Override
    public void onNotifactionClickedResult(Context context,
                                           XGPushClickedResult message) {
    }

    /**
     * 接收通知到达的函数
     *
     * @param context
     * @param message
     */
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult message) {


    }

    /**
     * 设置标签反注册结果
     *
     * @param context
     * @param errorCode
     * @param tagName
     */

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

    }

    /**
     * 设置标签结果
     *
     * @param context
     * @param errorCode
     * @param tagName
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

    }

    /**
     * 解除注册结果
     *
     * @param context
     * @param errorCode
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    /**
     * Returns false only when the top running task belongs to another package. An empty task list
     * counts as being in the foreground.
     */
    public boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        if (!task.isEmpty()) {
            ComponentName topActivity = task.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. The 5000 ms
     * timeout is cut short by the release on the next statement. The phone then vibrates for 2000
     * ms.
     */
    private void CreateNotificationNoice(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
        wakeLock.acquire(5000);
        wakeLock.release();
        Vibrator vibrator = (Vibrator) context
                .getSystemService(context.VIBRATOR_SERVICE);
        vibrator.vibrate(2000);
    }

    //通知栏
    private void presentNotification(Context mContext, String title, String content, int icon) {
        // Every notification triggers the wake-up and vibration before the notification is built.
        CreateNotificationNoice(mContext);

        TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod() + "----------");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(content);

        String tickerText = mContext.getString(R.string.get_msg,
                mContext.getString(R.string.app_name));
        mBuilder.setTicker(tickerText);// 在顶部状态栏中的提示信息
        Bitmap bt = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_launcher);
        mBuilder.setLargeIcon(bt);
        mBuilder.setAutoCancel(true);
        // Uses the user's current default notification sound.
        mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mContext, TrackerActivity.class);

        // A distinct action makes each Intent unequal under Intent.filterEquals. Because every
        // PendingIntent uses request code 1 with FLAG_UPDATE_CURRENT, equal intents would share
        // one PendingIntent, and each update would overwrite the previous extras.
        resultIntent.setAction(System.currentTimeMillis() + "");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
        // context, not from an activity.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // notifyID allows you to update the notification later on.
        TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod() + "----------notifyID=" + notifyID);
        // Posting with an ID that is still shown replaces that notification instead of adding a
        // new one.
        mNotificationManager.notify(notifyID, mBuilder.build());

        notifyID++;
        // After ID 105 is used, the counter becomes 106 and resets to 100. At most six
        // notifications from this receiver therefore coexist, and the seventh replaces the first.
        if (notifyID > 105) {
            notifyID = 100;
        }
    }
}
