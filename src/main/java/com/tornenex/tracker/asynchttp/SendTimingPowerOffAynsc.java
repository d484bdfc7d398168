/*
 * Asks the server to set or cancel a device's timed power-off and reports the result through a
 * Handler. start() encrypts each field with RSA.encryptByPublic, fixes the operation to "spt",
 * sends the schedule text as "sct" and posts to the settings endpoint. Both callbacks copy flag
 * into arg1, so the receiver can tell a cancel (flag 1) from a set, and the failure texts are
 * picked the same way. Success means a "done" table whose first row has spt equal to 0, which is
 * reported as what 0x2. Every other outcome uses what 0x3.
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

public class SendTimingPowerOffAynsc extends AsyncHttp {

	private String number; // 自己号码
	private String psw; // 自己密码
	private String imei; // 宝贝imei
	private int index; // 宝贝序号
	private BuddyRole role; // 家人角色
	private Handler handler;
	private Context context;
	private String timingString;
	/**
	 * Only the value 1 selects the close-timing failure texts; any other value selects the
	 * set-timing ones.
	 */
	private int flag; // 1：关闭定时关机

	public SendTimingPowerOffAynsc(String number, String psw, String imei, int index,
			BuddyRole role, String timingString, int flag, Handler handler, Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.timingString = timingString;
		this.flag = flag;
		this.context = context;
		this.handler = handler;
	}

	// 开始请求
	public void start() {

		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		// role must be non-null, since its getRoleIndex() supplies "r" both here and in the log
		// line below.
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("op", RSA.encryptByPublic("spt"));
		params.put("sct", RSA.encryptByPublic(timingString));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="
				+ number + ", up=***, s=" + imei + ", c=" + index
				+ ", r=" + role.getRoleIndex() + ", op=spt, sct="
				+ timingString + ", tk=***");
		post(context, "https://app.tracker.example/php/appif/setting.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		// With a null handler nothing is reported; arg1 always carries flag so the receiver can
		// choose its own wording.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = flag;
			if (flag == 1) {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.close_timing_poweroff_fail);
			} else {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.set_timing_poweroff_fail);
			}
			msg.what = 0x3; // 数据处理失败
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		String operation1 = "done"; // 完成
		Message msg = handler.obtainMessage();
		String response = TorneNexTool.stringDecryptRSA(responseString);
		if (response != null && response.length() > 0) {
			JSONObject json = TorneNexTool.string2JSON(response);
			// Anything other than an empty string from dataIsError, null included, counts as an
			// error and is passed on unchanged as obj.
			String error = TorneNexTool.dataIsError(json, context);
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msg.arg1 = flag;
				msg.obj = error;
				msg.what = 0x3;
			} else {
				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json,
								operation1);
				if (array == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.arg1 = flag;
					if (flag == 1) {
						msg.obj = TorneNexTool
								.getStringFromR(context,
										R.string.close_timing_poweroff_fail);
					} else {
						msg.obj = TorneNexTool.getStringFromR(context,
								R.string.set_timing_poweroff_fail);
					}
					msg.what = 0x3;
				} else {
					json = null;
					try {
						// If the first row cannot be read, json stays null and is still handed to
						// getIntegerFromJson.
						json = array.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int off = Util.getIntegerFromJson(json, "spt");
					// A spt value of 0 is success. Any other value gives what 0x3 with no text put
					// in obj.
					if (off == 0) { // 设置成功
						msg.arg1 = flag;
						msg.what = 0x2;
					} else {
						msg.arg1 = flag;
						msg.what = 0x3;
					}
				}
			}
		} else {
			// A null or empty decrypted body is reported the same way as a network failure, with
			// the text chosen by flag.
			msg.arg1 = flag;
			msg.what = 0x3;
			if (flag == 1) {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.close_timing_poweroff_fail);
			} else {
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.set_timing_poweroff_fail);
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	
	}

}
