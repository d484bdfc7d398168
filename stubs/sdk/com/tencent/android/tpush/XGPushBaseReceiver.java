// Stand-in for the Tencent push SDK's XGPushBaseReceiver: a BroadcastReceiver turning the push
// stand-in's broadcasts into the app's callbacks. ACTION_FEEDBACK (sent by XGPushManager) gives
// onRegisterResult / onUnregisterResult; ACTION_PUSH_MESSAGE with extras "title" and "content" gives
// onTextMessage. The stand-in has no tags and shows no notifications, so the tag and notification
// callbacks are never called.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String EXTRA_OPERATION = "operation";
    static final String EXTRA_ERROR_CODE = "errorCode";
    static final String EXTRA_TOKEN = "token";
    static final String OPERATION_REGISTER = "register";
    static final String OPERATION_UNREGISTER = "unregister";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            if (OPERATION_REGISTER.equals(intent.getStringExtra(EXTRA_OPERATION))) {
                onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
            } else if (OPERATION_UNREGISTER.equals(intent.getStringExtra(EXTRA_OPERATION))) {
                onUnregisterResult(context, errorCode);
            }
        } else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context,
                    new XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
