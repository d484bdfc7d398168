/*
 * Sends an admin subscribe request for a device and reports the outcome to the caller's Handler.
 * start() encrypts each request field with RSA.encryptByPublic, adds the shared token from
 * QQConnectList, logs the values with secrets masked and posts them to the subscribe endpoint. The
 * reply comes back through one of the two callbacks. Failure sends a what 0x1 message. Success
 * decrypts the body, reads it as JSON and reports an error code, a subscribed record, a list of
 * role names or a failure. A subscribed record is added to the active QQConnect user before its
 * message is sent.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSubscribeInfoAynsc extends AsyncHttp {

	private String number; // 自己号码
	private String psw; // 自己密码
	private String imei; // 宝贝imei
	private int index; // 宝贝序号
	private int role; // 家人角色
	private int httpTimeout = 60 * 1000;
	private Handler handler;
	private Context context;
	private String adminPasscode;
	private String device_phone;
	private String nickName;
	private String newPsw;
	private String questioninfo;

	public SendSubscribeInfoAynsc(String number, String psw, String imei,
			int index, int role, String adminPasscode, String nickName, String newPsw,
			Handler handler, Context context, String questioninfo,
			String device_phone) {

		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.adminPasscode = adminPasscode;
		this.nickName = nickName;
		this.newPsw = newPsw;
		this.context = context;
		this.handler = handler;
		this.questioninfo = questioninfo;
		this.device_phone = device_phone;

	}

	// post request
	public void start() {
		RequestParams params = new RequestParams();
		// Every value, numbers included, is turned into a string and encrypted on its own, so each
		// field reaches the server as separate ciphertext; "pl" is the fixed string "2".
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role)));
		params.put("p", RSA.encryptByPublic(adminPasscode));
		params.put("nn", RSA.encryptByPublic(nickName));
		params.put("np", RSA.encryptByPublic(newPsw));
		params.put("pl", RSA.encryptByPublic(String.valueOf(2)));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));// Token
		params.put("dp", RSA.encryptByPublic(device_phone));// phone device
		// Password, admin passcode and token are logged as ***, and the nickname is logged as
		// Base64 text, so nickName must be non-null or getBytes throws here.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="
				+ number + ", up=***, s=" + imei + ", c=" + index
				+ ", r=" + role + ", p=***, nn="
				+ Base64.encodeToString(nickName.getBytes(), Base64.DEFAULT)
				+ ",  pl =2, tk=***,dp="+device_phone);
		post(context, "https://app.tracker.example/php/appif/adminsubscribe.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ responseString);
		// With a null handler the failure is only logged and no message goes out.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.subscribing_string_failed);
			msg.what = 0x1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		// The message is obtained before decryption with what at 0; each branch below overwrites
		// what, and the single sendMessage at the end sends whatever was set.
		Message msg = handler.obtainMessage();
		String response = TorneNexTool.stringDecryptRSA(responseString);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		// Without an active user the reply is not parsed at all: a network-error text is sent as
		// what 0x1 and the method returns early.
		if (qqConnect == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
			msg.obj = TorneNexTool.getStringFromR(context, R.string.error_network_prompt_string);
			msg.what = 0x1;
			handler.sendMessage(msg);
			return;
		}
		if (response != null && response.length() > 0) {
			JSONObject json = TorneNexTool.string2JSON(response);

			// A positive error code goes into obj as an Integer with what 10, so the receiver has
			// to map the code to text itself.
			int errorCode = TorneNexTool.GetHttpJsonErrorCode(json, context);
			if (errorCode > 0) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "errorCode="
						+ errorCode);
				msg.obj = errorCode;
				msg.what = 10;
			} else {
				// The reply is read first as an "adminsubscribed" table and, if that is absent, as
				// an "alist" table; only when both are missing does the subscribe count as failed.
				String name = "adminsubscribed";
				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, name);
				if (array == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					name = "alist";
					array = TorneNexTool
							.checkDataLocalityJSONIsValidAndGetArray(json, name);
					if (array == null) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"array is null");
						msg.what = 0x1;
						msg.obj = TorneNexTool
								.getStringFromR(context,
										R.string.subscribing_string_failed);
					} else {
						int size = array.length();
						if (size > 0) {
							TrackerLog.println(TrackerLog.getFileLineMethod(),
									"array size: " + size);
							String nameRole = "";
							try {
								json = array.getJSONObject(0);
								// Reads slots S1 to S6 of the first row. Each slot that does not
								// hold a phone number adds its role name in single quotes plus a
								// space. For example, if only S2 and S5 fail Util.isPhoneNumber,
								// nameRole is the quoted names for roles 2 and 5, each followed by
								// a space.
								for (int i = 1; i < 7; i++) {
									String nameNumber = json.getString("S" + i);
									if (!Util.isPhoneNumber(nameNumber)) {
										nameRole += "'"
												+ BuddyRole.getName(i, context)
												+ "' ";
									}
								}
								// Both branches report what 0x3; obj is either the collected names
								// or an empty string when every slot holds a phone number.
								if (nameRole.length() > 1) {
									msg.obj = nameRole;
									msg.what = 0x3;
								} else {
									msg.obj = "";
									msg.what = 0x3;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Unless the 0x3 result was built above, the failure message and what 0x1
						// are reported.
						if (msg.what != 0x3) {
							msg.obj = TorneNexTool.getStringFromR(context,
									R.string.subscribing_string_failed);
							msg.what = 0x1;
						}
					}
				} else {
					int size = array.length();
					// An empty array, an unreadable first row or no active user leaves what at 0
					// and obj unset, and that message is still sent at the end.
					if (size > 0) {
						JSONObject json2 = null;
						try {
							json2 = array.getJSONObject(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (json2 != null) {
							// The active user is fetched again here to receive the first row
							// through AddSubscribeBuddy before what 0x2 is reported.
							qqConnect = QQConnectList.getInstance().activedUser;
							if (qqConnect != null) {
								qqConnect.AddSubscribeBuddy(json2);
								msg.what = 0x2;
								msg.obj = "set new psw-----";
							}
						}
					}
				}
			}
		} else {
			// A null or empty result from stringDecryptRSA is reported as a failed subscribe.
			msg.what = 0x1;
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.subscribing_string_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
