/*
 * Sends a password reset request made of an account number, a verification code and a new
 * password, and reports the outcome to a Handler. start() encrypts each value on its own with the
 * RSA public key and posts them, and the base class then calls one of the two callbacks. The
 * success callback decrypts the reply, checks it for a server error and reads the first element of
 * its "resetnp" array. A value of 0 yields message what 3, and every other path yields what 1 with
 * a text in obj.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户密码
 * 
 */
public class SendResetuserpwdAynsc extends AsyncHttp {

	private String number;
	private String checkcode;
	private String newpwd;

	private Handler handler;
	private Context context;

	/**
	 * Only stores the values and sends nothing; the request goes out when start() is called, and
	 * handler and context are used later by the callbacks.
	 */
	public SendResetuserpwdAynsc(String number, String checkcode,
			String newpwd, Handler handler, Context context) {
		super();
		this.number = number;
		this.checkcode = checkcode;
		this.newpwd = newpwd;
		this.context = context;
		this.handler = handler;
	}

	public void start() {

		RequestParams params = new RequestParams();
		// Each value is encrypted separately under its own short key (u, vc, np), so the server
		// gets three independent ciphertexts.
		params.put("u", RSA.encryptByPublic(number));
		params.put("vc", RSA.encryptByPublic(checkcode));
		params.put("np", RSA.encryptByPublic(newpwd));

		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number);

		String url = "https://app.tracker.example/php/appif/resetuserpwd.php";
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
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
		// The message is taken first so each branch below only fills in what and obj; it is sent
		// once at the end.
		Message msg = handler.obtainMessage();

		String sDecryptRSA = TorneNexTool.stringDecryptRSA(result1);

		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {

			String key = "resetnp";
			String error = null;
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			// An empty string means the reply carries no error; any other result, including null,
			// takes the error branch.
			error = TorneNexTool.dataIsError(json, context);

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
					// If the first element can't be read as an int, the exception is printed and
					// done keeps its default of 0, so the reply takes the what 3 path.
					int done = 0;
					try {
						done = jsonArray.getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (done == 0) {
						msg.what = 3;
					} else {
						msg.what = 1;
						msg.obj = TorneNexTool.getStringFromR(context,
								R.string.error_network_prompt_string);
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
