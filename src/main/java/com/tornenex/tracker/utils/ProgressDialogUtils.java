/*
 * A single shared instance owns at most one dialog and one pending time-out on the main thread.
 * createProgressDialog closes any earlier dialog first. dismissProgressDialog cancels the timer
 * and forgets the listener, so a time-out never fires for a dialog that has already gone.
 */
package com.tornenex.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tornenex.tracker.view.MyProgressDialog;

/**
 * The one modal progress dialog of the app. Showing a new one closes the previous one. The
 * time-out is in seconds; when it runs out the dialog is closed and the listener is told. A
 * time-out of 0 or less sets no timer, so only dismissProgressDialog() closes the dialog.
 */
public class ProgressDialogUtils {

	public interface OnTimeOutListener {
		void onTimeOut(ProgressDialogUtils dialog);
	}

	private static ProgressDialogUtils instance;

	/**
	 * Bound to the main looper, so the time-out runs on the UI thread where the dialog is
	 * dismissed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MyProgressDialog mProgressDialog;
	private Context mCurContext;
	private OnTimeOutListener mOnTimeOutListener;

	private final Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			// The listener is read first because dismissProgressDialog clears it.
			OnTimeOutListener listener = mOnTimeOutListener;
			dismissProgressDialog();
			if (listener != null) {
				listener.onTimeOut(ProgressDialogUtils.this);
			}
		}
	};

	private ProgressDialogUtils() {
	}

	public static synchronized ProgressDialogUtils getInstance() {
		if (instance == null) {
			instance = new ProgressDialogUtils();
		}
		return instance;
	}

	public void createProgressDialog(Activity activity, String title, String message, long timeOut,
			OnTimeOutListener listener) {
		// Also cancels a time-out still pending for the old dialog, which would otherwise close
		// this new one early.
		dismissProgressDialog();
		mCurContext = activity;
		mOnTimeOutListener = listener;
		mProgressDialog = new MyProgressDialog(activity,
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, title, message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		if (timeOut > 0) {
			// Seconds become milliseconds: a time-out of 30 posts with a 30000 ms delay.
			mHandler.postDelayed(mTimeOutRunnable, timeOut * 1000);
		}
	}

	public void dismissProgressDialog() {
		mHandler.removeCallbacks(mTimeOutRunnable);
		// Dropping the listener means a dialog closed by hand never reports a time-out.
		mOnTimeOutListener = null;
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	/** The activity the current (or last) dialog was created in; still set in onTimeOut. */
	public Context getmCurContext() {
		return mCurContext;
	}
}
