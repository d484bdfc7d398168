/*
 * Posts account, password, device id, buddy slot, role and a delete flag to the push endpoint for
 * one device, and reports to a Handler what the server returned. start() encrypts each value
 * separately, adds the session token held by a shared singleton and posts them. The success
 * callback decrypts the reply, checks for a server error and looks at the first element of its
 * "push" array. It sends what 4 if that element is a JSON object, what 5 if it isn't, and what 1
 * with a text for every error.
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

public class SendSetTokenAynsc extends AsyncHttp {
	private String number;
	private String psw;
	private String imei;
	private int index;
	private int role;

	/**
	 * Sent unchanged as the d parameter; it also decides the p value written to the log.
	 */
	private int deleteState;

	private String token;
	private int platform;
	private Handler handler;
	private Context context;

	public SendSetTokenAynsc(String number, String psw, String imei, int index,
			int role, int deleteState, String token, int platform, Handler handler,
			Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.deleteState = deleteState;
		this.token = token;
		this.platform = platform;
		this.context = context;
		this.handler = handler;
	}

	public void start() {

		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));

		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role)));

		params.put("p", RSA.encryptByPublic(String.valueOf(2)));
		params.put("d", RSA.encryptByPublic(String.valueOf(deleteState)));

		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		// The logged p is 6 when deleteState is 1 and the platform field otherwise; the value is
		// built for this log line only, and the number is appended a second time at the end.
		TrackerLog.println(
				TrackerLog.getFileLineMethod(),
				new StringBuilder().append("u=").append(number)
						.append(", s=")
						.append(imei).append(",c=").append(index).append(",r=")
						.append(role).append(",p=")
						.append(1 == deleteState ? 6 : platform)
						.append(",d=").append(deleteState).append(",")
						.append(number).toString());

		String url = "https://app.tracker.example/php/appif/push.php";
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		// Transport failures reach the handler only when one was given; the text is the generic
		// data error string.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			{
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.dataerror); // TODO: 应该是发送失败请重试
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onAsyncHttpSuccess(int stateCode, Header[] headers,
			String result1) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ result1);
		// The message is taken first so each branch below only sets what and obj before the single
		// send at the end.
		Message msg = handler.obtainMessage();

		String sDecryptRSA = TorneNexTool.stringDecryptRSA(result1);

		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {

			String key = "push";
			String error = null;
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			error = TorneNexTool.dataIsError(json, context);

			// An empty string means no server error; any other value, null included, is forwarded
			// as obj with what 1.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msg.obj = error;
				msg.what = 1;
			} else {

				JSONArray jsonArray = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, key);

				if (jsonArray == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.obj = "array is null";
					msg.what = 1;
				} else {
					// Example: an array [{"a":1}] gives an object and what 4; an empty array []
					// makes getJSONObject(0) throw, jsonObject stays null and what is 5. Neither
					// branch sets obj, so it stays null.
					JSONObject jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonObject != null) {
						msg.what = 4;
					} else {
						msg.what = 5;
					}
				}
			}
		} else {
			// A null or empty decryption result is reported with the generic data error text.
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
