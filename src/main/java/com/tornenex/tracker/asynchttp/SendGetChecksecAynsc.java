/*
 * Sends a check request for one device and reports whether the device is set to 0 or 1. start()
 * RSA-encrypts the account number, password, platform, the token held by the QQConnectList
 * singleton and the imei, then posts them through the inherited post method. The overrides of
 * onAsyncHttpSuccess and onAsyncHttpFailure handle the reply. The success path decrypts and parses
 * the reply and reads the first integer of its "sec" array. It gives the handler what=4 with that
 * value, or what=1 with a message for every other outcome.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGetChecksecAynsc extends AsyncHttp{

	private String number, psw;
	private int platform;
	private String imei;
	private Context context;
	private Handler handler;

	/**
	 * Only stores the arguments; nothing is sent until start() is called.
	 */
	public SendGetChecksecAynsc(String number, String psw, int platform, String imei, Handler handler, Context context){
		this.number = number;
		this.platform = platform;
		this.psw = psw;
		this.imei = imei;
		this.context = context;
		this.handler = handler;
	}
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(this.number));
		params.put("up", RSA.encryptByPublic(this.psw));
		params.put("p", RSA.encryptByPublic(platform+""));
		// The token is read from the singleton when start() runs, not passed in.
		params.put("t", RSA.encryptByPublic(QQConnectList.getInstance().token));
		params.put("s", RSA.encryptByPublic(imei));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number + ", p=" + platform + ",imei=" + imei);
		post(context, "https://app.tracker.example/php/appif/checksec.php", params);
	}
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		if(handler != null){
			Message msg =  handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(this.context, R.string.dataerror);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		// Unlike the failure callback, this path uses the handler without a null check, so a
		// non-null handler is needed.
		Message msg = handler.obtainMessage();
		String sDecodeString = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecodeString != null && sDecodeString.length() > 0){
			// Stays 0 if getInt throws, so an unreadable first entry is reported as what=4 with 0.
			int secret = 0;
			JSONObject jsonObject = TorneNexTool.string2JSON(sDecodeString);
			String errorStr = TorneNexTool.dataIsError(jsonObject, this.context);
			// An empty string from dataIsError means the reply carries no server error.
			if("".equals(errorStr)){
				JSONArray jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject, "sec");
				if(jsonArray == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					msg.what = 1;
					msg.obj = "array is null";
				} else {
					try {
						secret = jsonArray.getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Any value other than 0 or 1, for example 2, becomes what=1 with the fixed
					// device-not-found text.
					if(0 == secret || 1 == secret){
						msg.what = 4;
						msg.obj = secret;
					} else {
						msg.what = 1;
						msg.obj = "未找到设备";
					}
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + errorStr);
				msg.obj = errorStr;
				msg.what = 1;
			}
		} else {
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}

}
