/*
 * Posts a changed contact string for one buddy slot and reports through a Handler whether the
 * server accepted it. start() encrypts the credentials, slot index, role index, the contact as pb
 * and the session token, then posts them. AsyncHttp calls back success or failure. Each callback
 * sends at most one Message: what 6 on success, what 1 with a failure string otherwise, and
 * nothing when handler is null.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendChangeContactAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private int buddyIndex;
	private BuddyRole role;
	/**
	 * The contact string is sent encrypted as pb but is printed in plain form in the start() log.
	 */
	private String contactStr;
	private Context context;
	private Handler handler;
	private Buddy buddy;

	public SendChangeContactAynsc(String number, String psw, String imei,
			int buddyIndex, BuddyRole role, String contactStr, Handler handler,
			Context context, Buddy buddy) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.buddyIndex = buddyIndex;
		this.role = role;
		this.contactStr = contactStr;
		this.context = context;
		this.handler = handler;
		this.buddy = buddy;
	}

	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u", RSA.encryptByPublic(number));
		parameters.put("up", RSA.encryptByPublic(psw));
		parameters.put("s", RSA.encryptByPublic(imei));

		parameters.put("c", RSA.encryptByPublic(buddyIndex + ""));
		parameters.put("r", RSA.encryptByPublic(role.getRoleIndex() + ""));
		parameters.put("pb", RSA.encryptByPublic(contactStr));
		// The token is read from the shared singleton when start() runs, so login must have stored
		// it first.
		parameters.put("tk",
				RSA.encryptByPublic(QQConnectList.getInstance().token));

		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", up=***, s=" + imei + ", c=" + buddyIndex + ", r="
				+ role.getRoleIndex() + ",pb=" + contactStr + ", tk=***");
		post(context, "https://app.tracker.example/php/appif/pbsetting.php", parameters);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ response);
		// A null handler means the failure is only logged.
		if (null != handler) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.change_contact_fail);
			msg.what = 1;
			handler.sendMessage(msg);
		}

	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ response);
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		// what and o are set on every branch so that one send at the end handles all outcomes. The
		// initial 0 never reaches the handler.
		int what = 0;
		Object o = null;

		if (null != sDecryptRSA && sDecryptRSA.length() > 0) {
			String key = "pbset";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json:" + json);
			String error = TorneNexTool.dataIsError(json, context);

			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				what = 1;
				o = error;

			} else {
				// If pbset is absent, get throws, the catch swallows it, and resultJson keeps this
				// empty object. The null check below then does not apply, and the lookup runs on
				// the empty object.
				JSONObject resultJson = new JSONObject();
				try {
					resultJson = (JSONObject) json.get(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (null == resultJson) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"json is null");
					what = 1;
					o = TorneNexTool.getStringFromR(context,
							R.string.change_contact_fail);
				} else {
					// The result code sits under a key equal to the imei value, and 0 means the
					// change was accepted.
					int result = Util.getIntegerFromJson(resultJson, imei);
					if (0 == result) {
						what = 6;
						// Success carries an Integer resource id in obj, every failure a resolved
						// string.
						o = R.string.change_contact_succ;
					} else {
						what = 1;
						o = TorneNexTool.getStringFromR(context, R.string.change_contact_fail);
					}
				}
			}

		} else {
			// A null or empty decryption result is reported with the same failure text as a
			// transport failure.
			what = 1;
			o = TorneNexTool.getStringFromR(context, R.string.change_contact_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = o;
			handler.sendMessage(msg);
		}

	}

}
