/*
 * Shows a progress dialog while a caller-supplied action runs on a background thread, then
 * dismisses the dialog when the action returns. One shared instance holds the dialog, the worker
 * thread and the context, title and content to show. showProgressAlertDialog stores these fields,
 * posts SHOW to the handler and starts a worker that runs the callback and then posts DISMISS
 * tagged with itself. The no-argument Handler binds to the looper of the thread that builds the
 * instance, so getInstance must first be called on a looper thread, normally the main one.
 */
package com.tornenex.tracker.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * @description 加载对话框管理类
 */
public class ProgressDialogManager {

    private final int SHOW = 1;
    private final int DISMISS = 0;
    private Context mContext;
    private String mTitle;
    private String mContent;
    private ProgressDialog mProgressDialog = null;
    private Thread mProgressThread = null;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ProgressDialogManager mProgressDialogManager;

    private ProgressDialogManager() {
    }

    /**
     * @return ProgressDialogManager
     * @MethodName getInstance
     * @Description 单例方法获取一个静态的ProgressDialogManager对象
     */
    public static ProgressDialogManager getInstance() {
        if (mProgressDialogManager == null) {
            synchronized (ProgressDialogManager.class) {
                if (mProgressDialogManager == null) {
                    mProgressDialogManager = new ProgressDialogManager();
                }
            }
        }
        return mProgressDialogManager;
    }

    /**
     * @param callBack 动作进行回调
     * @MethodName showProgressAlertDialog
     * @Description 显示加载对话框方法
     */
    public void showProgressAlertDialog(Context context, String title, String content, final ProgressCallBack callBack) {
        // Clears any dialog and live worker left by an earlier call, so only one dialog and one
        // worker are tracked at a time.
        dismissProgressDialog();
        mContext = context;
        mTitle = title;
        mContent = content;
        Message message = new Message();
        message.what = SHOW;
        message.obj = context;
        handler.sendMessage(message);

        mProgressThread = new Thread() {
            public void run() {
                callBack.action();
                // Passing the thread itself as obj lets the handler ignore a DISMISS from a worker
                // that a later call has replaced.
                handler.sendMessage(handler.obtainMessage(DISMISS, this));
                super.run();
            }
        };
        mProgressThread.start();
    }

    /**
     * @MethodName dismissProgressDialog
     * @Description 加载对话框消除&销毁方法
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mProgressThread != null && mProgressThread.isAlive()) {
            // interrupt only sets the flag, so action() keeps running unless it reacts to
            // interruption. The worker still posts DISMISS when it ends.
            mProgressThread.interrupt();
            mProgressThread = null;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW:
                    mProgressDialog = ProgressDialog.show(mContext, mTitle, mContent);
                    break;
                case DISMISS:
                    // For example, call A starts worker T1 and then call B starts T2. When T1
                    // finishes, obj is T1 and mProgressThread is T2, so B's dialog stays up. A
                    // null mProgressThread means no worker is tracked, so any DISMISS closes the
                    // dialog.
                    if (mProgressDialog != null && (msg.obj == mProgressThread || mProgressThread == null)) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;
            }
        }
    };

    /**
     * 用于在show方法中回调
     */
    public interface ProgressCallBack {
        public void action();
    }
}
