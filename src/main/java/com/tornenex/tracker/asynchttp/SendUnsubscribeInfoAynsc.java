/*
 * Sends an admin unsubscribe request for a device and reports the result through a Handler.
 * start() encrypts each field with RSA.encryptByPublic, including the admin passcode and the
 * shared token, and posts them to the unsubscribe endpoint. On success the decrypted JSON must
 * hold an "adminunsubscribed" table. Its first row is handed to the active QQConnect user's
 * UnsubscribedBuddy, and what 0x4 is sent. Every other outcome is reported as what 0x1 with a text
 * in obj.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUnsubscribeInfoAynsc extends AsyncHttp {

	private String number; // 自己号码
	private String psw; // 自己密码
	private String imei; // 宝贝imei
	private int index; // 宝贝序号
	private BuddyRole role; // 家人角色
	private Handler handler;
	private Context context;
	private String adminPasscode;
	private String questioninfo;

	public SendUnsubscribeInfoAynsc(String number, String psw, String imei,
			int index, BuddyRole role, String adminPasscode, Handler handler,
			Context context, String questioninfo) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.adminPasscode = adminPasscode;
		this.context = context;
		this.handler = handler;
		this.questioninfo = questioninfo;

	}

	public void start() {

		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		// role must be non-null, since getRoleIndex() supplies "r" both here and in the log line.
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("p", RSA.encryptByPublic(adminPasscode));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="
				+ number + ", up=***, s=" + imei + ", c=" + index
				+ ", r=" + role.getRoleIndex() + ", p=***"
				+ ", tk=***");
		post(context, "https://app.tracker.example/php/appif/adminunsubscribe.php", params);
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		// With a null handler the failure is only logged.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.unsubscribe_string_failed);
			msg.what = 0x1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		Message msg = handler.obtainMessage();
		String response = TorneNexTool.stringDecryptRSA(responseString);
		if (response != null && response.length() > 0) {
			String name = "adminunsubscribed";
			JSONObject json = TorneNexTool.string2JSON(response);
			String error = TorneNexTool.dataIsError(json, context);
			// Any result from dataIsError other than an empty string, null included, is an error
			// and is sent as obj.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
				msg.obj = error;
				msg.what = 0x1;
			} else {
				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, name);
				if (array == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.what = 0x1;
					msg.obj = TorneNexTool.getStringFromR(context,
							R.string.unsubscribe_string_failed);
				} else {
					// isTrue means the unsubscribe is still unconfirmed. It turns false only when
					// the first row was read and an active user exists, so an empty array or a
					// missing user is still reported as failure even though the server answered.
					boolean isTrue = true;
					int size = array.length();
					if (size > 0) {
						JSONObject json2 = null;
						try {
							json2 = array.getJSONObject(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						QQConnect qqConnect;
						if (json2 != null) {
							qqConnect = QQConnectList.getInstance().activedUser;
							if (qqConnect != null) {
								isTrue = false;
								// The row is applied to the active user before the message is
								// queued, so the receiver runs after the local record has been
								// updated.
								qqConnect.UnsubscribedBuddy(json2);
							}
						}
					}
					if (isTrue) {
						msg.what = 0x1;
						msg.obj = TorneNexTool.getStringFromR(context,
								R.string.unsubscribe_string_failed);
					} else {
						msg.what = 0x4;
					}
				}
			}
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			msg.what = 0x1;
			// Unlike the other failure branches, obj here is a fixed English text and not a
			// resource string.
			msg.obj = "sDecryptRSA is null";
		}
		handler.sendMessage(msg);
		
	}

}
