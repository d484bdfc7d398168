/*
 * Posts a device owner's credentials and admin password, together with a requester's number,
 * password, role, verification code and name, to the adminexverifyuserreg endpoint and reports the
 * answer through a Handler. start() encrypts every field with RSA.encryptByPublic and adds the
 * shared token. The reply is decrypted and read as JSON. An error text gives what 0x1. A reply
 * without error gives what 0x2 if the "adminexaddfamily" table is missing and 0x3 if it is
 * present. A network failure or an empty body also gives what 0x1.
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

public class SendVerifyRequestUserRegAynsc extends AsyncHttp {

	private String number; // 自己号码
	private String psw; // 自己密码
	private String imei; // 宝贝imei
	/**
	 * Sent as "c", the index of the device among the owner's buddies.
	 */
	private int buddyIndex; // 宝贝序号
	private BuddyRole role; // 家人角色
	private Handler handler;
	private String adminPsw; // 管理员密码
	private String requestNumber;
	private String requestPsw;
	/**
	 * Sent as "ir" in the form of its decimal string.
	 */
	private int requestRoleIndex;
	private String requestCode;
	private String nickName;
	private Context context;
	private String questioninfo;

	public SendVerifyRequestUserRegAynsc(String number, String psw,
			String imei, String adminPsw, BuddyRole role, int buddyIndex,
			String requestNumber, String requestPsw, String requestCode,
			int requestRoleIndex, String nickName, Handler handler,
			Context context, String questioninfo) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.adminPsw = adminPsw;
		this.role = role;
		this.buddyIndex = buddyIndex;
		this.requestNumber = requestNumber;
		this.requestCode = requestCode;
		this.requestRoleIndex = requestRoleIndex;
		this.requestPsw = requestPsw;
		this.nickName = nickName;
		this.handler = handler;
		this.context = context;
		this.questioninfo = questioninfo;
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		// With a null handler the failure is only logged.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.dataerror);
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
			JSONObject json = TorneNexTool.string2JSON(response);
			String error = TorneNexTool.dataIsError(json, context);
			// Any result from dataIsError other than an empty string, null included, is treated as
			// an error and sent as obj.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
				msg.obj = error;
				msg.what = 0x1;
			} else {
				String name = "adminexaddfamily"; // result表
				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, name);
				// No text is put in obj for what 0x2 or 0x3, so the receiver tells them apart by
				// what alone.
				if (array == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.what = 0x2;
				} else {
					msg.what = 0x3;
				}
			}
		} else {
			// A null or empty result from stringDecryptRSA is reported as what 0x1 with a resource
			// error text.
			msg.what = 0x1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
		
	}

	/**
	 * Builds and posts the request; the reply arrives later through the two callbacks above, on
	 * whatever thread the base class uses.
	 */
	public void start() {
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number)); // 1.被加好友人的号码
		params.put("up", RSA.encryptByPublic(psw)); // 1
		params.put("s", RSA.encryptByPublic(imei)); // 1
		params.put("p", RSA.encryptByPublic(adminPsw)); // 4.管理员密码
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex()))); // 3.被加好友人的自己角色
		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex))); // 3
		params.put("iu", RSA.encryptByPublic(requestNumber)); // 5.申请加好友的号码
		params.put("ip", RSA.encryptByPublic(requestPsw)); // 5.申请加好友的号码登录密码
		params.put("ir", RSA.encryptByPublic(String.valueOf(requestRoleIndex))); // 5.用户选择好友角色
		params.put("vc", RSA.encryptByPublic(requestCode)); // 5.验证码
		// The name is Base64-encoded with Base64.DEFAULT, which adds line breaks, before
		// encryption, so the server receives the encoding and not the raw text. nickName must be
		// non-null or getBytes throws.
		params.put("name", RSA.encryptByPublic(Base64.encodeToString(
				nickName.getBytes(), Base64.DEFAULT))); // 5.要加好友的姓名，Base64编码
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));// TOKEN
		// The log repeats the same Base64 name and adds questioninfo as "sa", while the code,
		// password and token are masked as ***.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="
				+ number + ", up=***, s=" + imei + ", p=***"
				+ ", r=" + role.getRoleIndex() + ", c=" + buddyIndex + ", iu="
				+ requestNumber + ", ip=***, ir="
				+ requestRoleIndex + ", vc=***, name="
				+ Base64.encodeToString(nickName.getBytes(), Base64.DEFAULT)
				+ ", tk=***,sa="+questioninfo);
		post(context, "https://app.tracker.example/php/appif/adminexverifyuserreg.php", params);
	}

}
