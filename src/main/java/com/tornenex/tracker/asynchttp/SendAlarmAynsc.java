/*
 * Posts an alarm-time setting for one buddy slot and reports through a Handler whether it worked.
 * start() builds the encrypted parameters, including the fixed op value "sat" and the time as sct,
 * then posts them. AsyncHttp calls back one of the two methods below. Each message carries the
 * caller's flag in arg1, with what 2 for success and what 3 for any failure, so the receiver can
 * tell set outcomes from delete outcomes.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAlarmAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private int index;
	private BuddyRole role;
	private String alarmTime;
	/**
	 * A value of 0 selects the set-alarm failure text and any other value selects the delete-alarm
	 * text. The value is also echoed in arg1 of every message.
	 */
	private int flag;
	private Context context;
	private Handler handler;

	public SendAlarmAynsc(String number, String psw, String imei, int index,
			BuddyRole role, String alarmTime, int flag, Handler handler,
			Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.alarmTime = alarmTime;
		this.flag = flag;
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u", RSA.encryptByPublic(number));
		parameters.put("up", RSA.encryptByPublic(psw));
		parameters.put("s", RSA.encryptByPublic(imei));

		// index and the role index are turned into decimal strings before encryption, so slot 2 is
		// sent as the encryption of "2".
		parameters.put("c", RSA.encryptByPublic(index + ""));
		parameters.put("r", RSA.encryptByPublic(role.getRoleIndex() + ""));
		parameters.put("op", RSA.encryptByPublic("sat"));
		parameters.put("sct", RSA.encryptByPublic(alarmTime));
		// The token is taken from the shared singleton at call time, so it must be set before
		// start().
		parameters.put("tk",
				RSA.encryptByPublic(QQConnectList.getInstance().token));

		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", up=***, s=" + imei + ", c=" + index + ", r="
				+ role.getRoleIndex() + ", op=sat" + ", sct=" + alarmTime
				+ ", tk=***");

		post(context, "https://app.tracker.example/php/appif/setting.php", parameters);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String response) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ response);

		// This callback skips sending when handler is null. onAsyncHttpSuccess, by contrast,
		// requires a non-null handler.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			if (flag == 0) {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.set_alarm_fail);
			} else {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.delete_alarm_fail);
			}
			msg.arg1 = flag;
			msg.what = 3;

			handler.sendMessage(msg);
		}

	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ response);
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);

		if (null != sDecryptRSA && sDecryptRSA.length() > 0) {
			String key = "done";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			String error = TorneNexTool.dataIsError(json, context);

			// A non-empty error from dataIsError becomes obj with what 3, and arg1 still carries
			// flag.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msg.obj = error;
				msg.arg1 = flag;
				msg.what = 3;

			} else {
				// The result is expected as the first object of the done array.
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
				if (null == array) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					if (flag == 0) {
						msg.obj = TorneNexTool.getStringFromR(context,
								R.string.set_alarm_fail);
					} else {
						msg.obj = TorneNexTool.getStringFromR(context,
								R.string.delete_alarm_fail);
					}
					msg.arg1 = flag;
					msg.what = 3;

				} else {
					JSONObject resultJson = null;
					try {
						// An empty array makes getJSONObject(0) throw. The exception is caught,
						// and resultJson stays null when it is passed to Util.getIntegerFromJson.
						resultJson = array.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The outcome is read under the sat key: 0 gives what 2 and any other value
					// gives what 3. On both branches obj is left unset, unlike the other failure
					// paths, so the receiver must pick its text from what and arg1.
					int resultTemp = Util.getIntegerFromJson(resultJson, "sat");
					if (0 == resultTemp) {
						msg.arg1 = flag;
						msg.what = 2;
					} else {
						msg.arg1 = flag;
						msg.what = 3;
					}

				}
			}

		} else {
			// An empty or null decryption result counts as failure and uses the same flag-based
			// text as the transport failure.
			msg.arg1 = flag;
			msg.what = 3;
			if (flag == 0) {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.set_alarm_fail);
			} else {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.delete_alarm_fail);
			}

			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		handler.sendMessage(msg);

	}

}
