/*
 * Base for form POSTs to the app's server with asynchronous callbacks: a subclass implements the
 * two abstract hooks and calls post. post builds the AsyncHttpClient on first use, applies the
 * stored timeout, resolves the URL through ServerAddress and hands every request the same response
 * handler. That handler turns the raw body bytes into a String and routes it to onAsyncHttpSuccess
 * or onAsyncHttpFailure.
 */
package com.tornenex.tracker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.config.ServerAddress;

import org.apache.http.Header;

public abstract class AsyncHttp {
	/**
	 * Milliseconds; kept in a field so setTimeOut works before the client exists.
	 */
	private int timeout =30000;

	AsyncHttpClient client;
	private static String versionName=null;
    public void post(Context context, String url, RequestParams params) {
		// Looked up once per process: the field is static, so later posts by any instance skip the
		// PackageManager call.
		if (versionName == null) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				versionName =  packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Created on the first post and reused for later ones, on the ports from Constants.
		if (client == null) {
			client = new AsyncHttpClient(false, Constants.HTTP_PORT, Constants.HTTPS_PORT);
			}
        client.setTimeout(timeout);
		client.post(ServerAddress.resolve(url), params, responseHandler);
		client.setUserAgent("a01r42f6sfy");
    }

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(),"onFailure");
			// A null or empty body reaches the hook as "", so subclasses never receive null.
			if (responseBody == null ||  responseBody.length < 1) {
				onAsyncHttpFailure(statusCode, headers, "");
				
			} else {
				String response = new String(responseBody);
			    TrackerLog.println(TrackerLog.getFileLineMethod(),"response=" + response);
				onAsyncHttpFailure(statusCode, headers, response);
			}
		}
		

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A null body is passed on as ""; the bytes are decoded with the platform default charset.
			String response = responseBody == null ? "" : new String(responseBody);
			
			TrackerLog.println(TrackerLog.getFileLineMethod(),"response=" + response);

			onAsyncHttpSuccess(statusCode, headers, response);
			
		}
	};
	
	
	public abstract void onAsyncHttpFailure(int statusCode, Header[] headers, String response);
	
	public abstract void onAsyncHttpSuccess(int statusCode, Header[] headers, String response);
	
	public void setTimeOut(int ms) {
		// Before the client exists the value is stored and applied on the first post; afterwards
		// it is also stored and goes straight to the client.
		if (client == null) {
			this.timeout = ms;
		}else{
			this.timeout = ms;
			client.setTimeout(ms);
		}
		
	}
}
