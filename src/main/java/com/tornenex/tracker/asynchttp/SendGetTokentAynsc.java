/*
 * Runs on its own thread. run() RSA-encrypts the number, password, imei, index and role, together
 * with the token held by the QQConnectList singleton, into request parameters. It then logs them
 * and creates an HTTP client with a timeout. Calling the start() inherited from Thread is what
 * triggers run().
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

public class SendGetTokentAynsc extends Thread{

	private String number, token, psw;
	private int index, role;
	private String imei;
	private Context context;
	private Handler handler;
	
	public SendGetTokentAynsc(String number, String psw, String imei, int index, int role, String token, Handler handler, Context context, int aa){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.token = token;
		this.handler = handler;
		this.context = context;
	}
	@Override
	public void run() {
		super.run();
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(this.number));
		params.put("up", RSA.encryptByPublic(this.psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(index+""));
		params.put("r", RSA.encryptByPublic(role+""));
		// The token sent is read from the singleton when run() executes.
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + this.number + ", s=" + this.imei + ", c=" +  index + ", r=" + role);
		AsyncHttpClient client = new AsyncHttpClient();
		// 60*1000 milliseconds, that is a 60-second timeout.
		client.setTimeout(60*1000);
	}
	


}
