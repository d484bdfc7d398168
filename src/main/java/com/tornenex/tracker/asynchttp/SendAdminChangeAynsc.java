/*
 * Sends an admin-change request for one buddy slot and reports the outcome to a Handler. start()
 * passes each input and the shared session token through RSA.encryptByPublic and posts them. The
 * AsyncHttp base then calls back onAsyncHttpSuccess or onAsyncHttpFailure. Each callback turns the
 * result into one Message: what 1 with a failure string, or what 7 with a success string.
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
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendAdminChangeAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private String adminPsw;
	private Context context;
	private BuddyRole role;
	/**
	 * The slot index is sent as c after conversion to its decimal string, so slot 3 goes out as
	 * the encryption of "3".
	 */
	private int buddyIndex;
	private BuddyRole newAdminRole;
	private String questioninfo;
	private Handler handler;

	public SendAdminChangeAynsc(String number, String psw, String imei,
			String adminPsw, BuddyRole role, int buddyIndex,
			BuddyRole newAdminRole, Handler handler, Context context,
			String questioninfo) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.adminPsw = adminPsw;
		this.context = context;
		this.role = role;
		this.buddyIndex = buddyIndex;
		this.newAdminRole = newAdminRole;
		this.questioninfo = questioninfo;
		this.handler = handler;
	}

	public void start() {
		RequestParams params = new RequestParams();
		// Every value passes through RSA.encryptByPublic before it is put, and numbers become
		// strings first. role and newAdminRole must be non-null because getRoleIndex is called on
		// both.
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("p", RSA.encryptByPublic(adminPsw));

		params.put("r", RSA.encryptByPublic(role.getRoleIndex() + ""));
		params.put("c", RSA.encryptByPublic(buddyIndex + ""));
		params.put("nr", RSA.encryptByPublic(newAdminRole.getRoleIndex() + ""));
		// The token is read from the shared singleton when start() runs, so it must already be set
		// by then.
		params.put("tk",
				RSA.encryptByPublic(QQConnectList.getInstance().token));

		// The log masks both passwords and the token as ***, while number, imei and the indexes
		// appear in plain form.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", up=***, s=" + imei + ", p=***, r="
				+ role.getRoleIndex() + ", c=" + buddyIndex + ", nr="
				+ newAdminRole.getRoleIndex() + ", tk=***,sa="
				+ Base64.encodeToString(questioninfo.getBytes(), Base64.DEFAULT));
		post(context, "https://app.tracker.example/php/appif/adminchange.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String response) {
		// With a null handler the failure is dropped and no message is sent.
		if (null != handler) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.change_admin_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String response) {
		// The handler is used here before any null check, so it must be set by the time a response
		// arrives.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (null != sDecryptRSA && sDecryptRSA.length() > 0) {
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			String error = TorneNexTool.dataIsError(json, context);

			// A non-empty string from dataIsError is the user-facing error text and is sent as obj
			// with what 1.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msg.obj = error;
				msg.what = 1;
			} else {

				// flag starts true, meaning failure, and turns false only when the adminchanged
				// array exists and holds at least one element. Only the length is checked, not the
				// contents. A null array sets the failure message here and again below with the
				// same values.
				boolean flag = true;
				String key = "adminchanged";
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
				if (null == array) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.obj = TorneNexTool.getStringFromR(context,
							R.string.change_admin_failed);
					msg.what = 1;
				} else {
					if (array.length() > 0) {
						flag = false;
					}
				}

				if (flag) {

					msg.what = 1;
					msg.obj = TorneNexTool.getStringFromR(context,
							R.string.change_admin_failed);

				} else {
					// what 7 is the only success code this class sends, and the receiver tells the
					// outcomes apart by what.
					msg.what = 7;
					msg.obj = TorneNexTool.getStringFromR(context,
							R.string.change_admin_succ);
				}
			}

		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.change_admin_failed);
		}
		handler.sendMessage(msg);
	}

}
