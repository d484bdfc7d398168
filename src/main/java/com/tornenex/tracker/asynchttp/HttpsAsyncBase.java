/*
 * Base class for HTTPS posts through one reusable AsyncHttpClient, with a separate Timer watchdog.
 * post creates the client on first use and sets the user agent from AGENT plus the app's version
 * name. It then starts the watchdog and sends the request. The shared responseHandler turns the
 * body into a String and calls onHttpAsyncSuccess or onHttpAsyncFailure. If neither runs within
 * httpsTimeout milliseconds, the watchdog calls onHttpAsyncTimeout, so subclasses must implement
 * all three callbacks.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public abstract class HttpsAsyncBase {
	private AsyncHttpClient client;
	/**
	 * Static, so the package lookup runs once per process; if the lookup fails it stays null and
	 * is tried again on the next post.
	 */
	private static String versionName = null;
	
	/**
	 * Used both as the client's timeout and as the watchdog delay, both in milliseconds.
	 */
	private int httpsTimeout = 30000;
	/**
	 * Holds at most one pending watchdog per instance; a new post cancels any earlier one before
	 * scheduling.
	 */
	private Timer timeoutTimer = null; 
	
	/* http端口号 */
	public static final int HTTP_PORT = 80;
	/* https端口号 */
	public static final int HTTPS_PORT = 1213;
	/* user agent 前缀 */
	public static final String AGENT = "a01r42f6sfy";
	
	/**
	 * Both onFailure and onSuccess stop the watchdog, so a finished request does not also report a timeout.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			DeleteTimeoutTimer();
			String response = "error............";
			// A null body is replaced by placeholder text, so the subclass always receives a
			// non-null String.
			if(responseBody != null){
				response = new String(responseBody);
			}
			
			TrackerLog.e(TrackerLog.getFileLineMethod(), "response body:" + response + "|||||| error message:" + error.getMessage());
			onHttpAsyncFailure(response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			DeleteTimeoutTimer();
			String response = "success.........";
			if(responseBody != null){
				response = new String(responseBody);
			}
			
			TrackerLog.println(TrackerLog.getFileLineMethod(), "response body:" + response);
			onHttpAsyncSuccess(response);
		}

	};
	
	
	/** 提交给服务器 */
	public void post(Context context, String url, RequestParams params, int timeout) {
	
		// Looked up before the user agent is set, because the agent string appends versionName.
		if(versionName == null){
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if (client == null) {
			// Created once and reused by later posts on the same instance.
			client = new AsyncHttpClient(false, HTTP_PORT, HTTPS_PORT);
		}
		client.setTimeout(httpsTimeout);
		client.setUserAgent(AGENT + versionName);
		
		// The watchdog is armed before the request goes out, so even a very fast reply finds a
		// timer to cancel.
		CreateTimeoutTimer();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "https url : " + url + ",   parameters : " + params.toString());
		client.post(ServerAddress.resolve(url), params, responseHandler);
		
		
	}
	
	private void CreateTimeoutTimer(){
		
		DeleteTimeoutTimer();
		
		timeoutTimer = new Timer();
		// java.util.Timer runs this task on its own background thread, so onHttpAsyncTimeout does
		// not run on the thread that called post.
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "segment received timeout");
				TimeoutTimer();
			}
			
			
		}, httpsTimeout);
	}
	
	private void DeleteTimeoutTimer(){
		
		if(timeoutTimer != null){
			// Cancelling drops the scheduled task, and clearing the field makes further calls do
			// nothing until a new timer is created.
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	private void TimeoutTimer(){
		
		onHttpAsyncTimeout();
	}
	
	
	public abstract void onHttpAsyncFailure(String response);
	public abstract void onHttpAsyncSuccess(String response);
	public abstract void onHttpAsyncTimeout();
}
