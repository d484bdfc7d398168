// Stand-in for the Tencent push SDK's XGPushManager. Registration makes the device's token, the
// 40-character hex SHA-1 of the package name and the device's ANDROID_ID, keeps it for
// XGPushConfig.getToken, and delivers it on the main thread to the callback and, as the action
// XGPushBaseReceiver.ACTION_FEEDBACK, to each XGPushBaseReceiver the manifest declares. The service is
// always reported running. No messages arrive from outside: a test delivers one by sending
// XGPushBaseReceiver.ACTION_PUSH_MESSAGE with the extras "title" and "content".
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XGPushManager {
    static final String TOKEN = "token";

    private XGPushManager() {
    }

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    public static void registerPush(final Context context, final XGIOperateCallback callback) {
        // In this stub the token is computed on the device and registration always succeeds,
        // reporting error code 0, and onFail is never called; the Tencent SDK gets the token from
        // its push server and reports failures through onFail.
        final String token = deviceToken(context);
        preferences(context).edit().putString(TOKEN, token).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
                feedback(context, XGPushBaseReceiver.OPERATION_REGISTER, token);
            }
        });
    }

    public static void unregisterPush(final Context context) {
        preferences(context).edit().remove(TOKEN).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                feedback(context, XGPushBaseReceiver.OPERATION_UNREGISTER, null);
            }
        });
    }

    /** Non-zero: the push service is running. */
    public static int getServiceStatus(Context context) {
        return 1;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
    }

    private static String deviceToken(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((context.getPackageName() + deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void feedback(Context context, String operation, String token) {
        ActivityInfo[] receivers;
        try {
            receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (receivers == null) {
            return;
        }
        for (ActivityInfo receiver : receivers) {
            try {
                if (!XGPushBaseReceiver.class.isAssignableFrom(Class.forName(receiver.name))) {
                    continue;
                }
            } catch (ClassNotFoundException e) {
                continue;
            }
            context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                    .setClassName(context.getPackageName(), receiver.name)
                    .putExtra(XGPushBaseReceiver.EXTRA_OPERATION, operation)
                    .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0)
                    .putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
        }
    }
}
