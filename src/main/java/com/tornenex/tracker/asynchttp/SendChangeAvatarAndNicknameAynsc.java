/*
 * Sends a new avatar and nickname for one buddy slot and reports the result through a Handler.
 * start() encrypts the credentials, slot, role, avatar string, nickname and session token, then
 * posts them. AsyncHttp then calls one of the two callbacks. The success callback works out what
 * and obj first and sends a single Message at the end, or nothing without a handler. It uses what
 * 2 on success and what 1 on any failure.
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

public class SendChangeAvatarAndNicknameAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private int buddyIndex;
	private BuddyRole role;
	private String avatarStr;
	private String nickNameStr;
	private Context context;
	private Handler handler;
	private Buddy buddy;

	public SendChangeAvatarAndNicknameAynsc(String number, String psw,
			String imei, int buddyIndex, BuddyRole role, String avatarStr,
			String nickNameStr, Handler handler, Context context, Buddy buddy) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.buddyIndex = buddyIndex;
		this.role = role;
		this.avatarStr = avatarStr;
		this.nickNameStr = nickNameStr;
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
		// avatarStr and nickNameStr are encrypted as given and sent as pba and pbn. The log below
		// prints both in plain form.
		parameters.put("pba", RSA.encryptByPublic(avatarStr));
		parameters.put("pbn", RSA.encryptByPublic(nickNameStr));
		parameters.put("tk",
		RSA.encryptByPublic(QQConnectList.getInstance().token));

		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", up=***, s=" + imei + ", c=" + buddyIndex + ", r="
				+ role.getRoleIndex() + ",pba=" + avatarStr + ",pbn=" + nickNameStr
				+ ", tk=***");
		post(context, "https://app.tracker.example/php/appif/pbextsetting.php", parameters);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
				+ response);
		// With no handler the failure is only logged.
		if (null != handler) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.rq_change_failed);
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
		// what and o are filled on every branch, so the single send at the end covers each path.
		// The initial 0 is never sent.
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
				// If pbset is missing, get throws, the exception is caught, and resultJson keeps
				// this empty object. The null check below therefore does not catch that case, and
				// the lookup runs on the empty object.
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
							R.string.rq_change_failed);
				} else {
					// The result code is stored under a key equal to the imei value itself, and 0
					// means success.
					int result = Util.getIntegerFromJson(resultJson, imei);
					if (0 == result) {
						what = 2;
						// Both outcomes of this check put an Integer resource id in obj, while the
						// other failure branches put a resolved string. The receiver must
						// therefore accept both types when what is 1.
						o = R.string.change_contact_succ;
					} else {
						what = 1;
						o = R.string.change_contact_fail;
					}
				}
			}

		} else {
			what = 1;
			o = TorneNexTool.getStringFromR(context, R.string.rq_change_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		// Without a handler the computed result is dropped.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = o;
			handler.sendMessage(msg);
		}

	}

}
