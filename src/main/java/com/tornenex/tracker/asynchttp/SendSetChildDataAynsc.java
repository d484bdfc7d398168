/*
 * Sends a child's body settings (height, weight, sex and step length) for one device and buddy
 * slot to the settings endpoint, and reports the result to a Handler. start() encrypts every field
 * separately, marks the call with operation "ss" and adds the session token held by a shared
 * singleton. The success callback decrypts the reply, checks for a server error, takes the first
 * object of the "done" array and reads its "ss" field. On 0 it also writes the new height, weight
 * and sex into the given Buddy. The outcome is gathered in two locals and sent as one message at
 * the end, only when a handler exists.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSetChildDataAynsc extends AsyncHttp {
	private String number;
	private String psw;
	private String imei;
	private int buddyIndex;
	/**
	 * Must not be null: start() calls getRoleIndex() on it both for the r parameter and for the
	 * log line.
	 */
	private BuddyRole role;
	
	private int height;
	private int weight;
	private int sex;
	
	private int stepLength;

	private Handler handler;
	private Context context;

	/**
	 * Local model to update on success; it may be null, in which case only the message is sent.
	 */
	private Buddy buddy;

	public SendSetChildDataAynsc(String number, String psw, String imei,
			int buddyIndex, BuddyRole role, int height, int weight, int sex,
			int stepLength, Handler handler, Context context, Buddy buddy) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.buddyIndex = buddyIndex;
		this.role = role;
		
		this.height = height;
		this.weight = weight;
		this.sex = sex;
		this.stepLength = stepLength;
		
		this.context = context;
		this.handler = handler;
		this.buddy = buddy;
	}

	public void start() {

		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));

		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		
		// The operation code ss here matches the ss field read back from the reply object.
		params.put("op", RSA.encryptByPublic("ss"));
		params.put("ssh", RSA.encryptByPublic(String.valueOf(height)));
		params.put("ssw", RSA.encryptByPublic(String.valueOf(weight)));
		params.put("ssl", RSA.encryptByPublic(String.valueOf(stepLength)));
		params.put("sss", RSA.encryptByPublic(String.valueOf(sex)));
		
		// The token is read from the shared singleton at send time, not passed in through the
		// constructor.
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		
		TrackerLog.println(
				TrackerLog.getFileLineMethod(),
				"u=" + number + ", s=" + imei + ", c="
						+ buddyIndex + ", r=" + role.getRoleIndex()
						+ ", op=ss, ssh=" + height
						+ ", ssw=" + weight+ ", ssl=" + stepLength+ ", sss=" + sex);

		String url = "https://app.tracker.example/php/appif/setting.php";
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		if (handler != null) {
			Message msg = handler.obtainMessage();
			{
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.change_babby_params_fail);
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);

		// Defaults of what 1 and no obj; every branch below overwrites both before the single
		// send.
		Object msgOb = null;
		int msgWhat = 1;

		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);

		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {

			String key = "done";
			String error = null;
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			error = TorneNexTool.dataIsError(json, context);

			// Any non-empty error text, or a null one, is passed on as obj with what 1.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msgOb = error;
				msgWhat = 1;
			} else {
				JSONArray jsonArray = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, key);

				if (jsonArray == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					// A missing array is reported with the user-facing failure string rather than
					// a debug text.
					msgOb = TorneNexTool.getStringFromR(context,
							R.string.change_babby_params_fail);
					msgWhat = 1;
				} else {
					JSONObject jsonObj = null;
					try {
						jsonObj = jsonArray.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					int done = Util.getIntegerFromJson(jsonObj, "ss");
					// Both outcomes use what 7 and carry a string resource id as an Integer, not
					// resolved text, so the receiver must tell success from failure by obj.
					if (done == 0) {
						msgWhat = 7;
						msgOb = R.string.change_babby_params_succ;

						// Only height, weight and sex are copied into the buddy; step length is
						// sent to the server but not stored on it.
						if (buddy != null) {
							buddy.setHeight(height);
							buddy.setWeight(weight);
							buddy.setSex(sex);
						}

					} else {
						msgWhat = 7;
						msgOb = R.string.change_babby_params_fail; // 修改宝贝参数
					}
				}
			}
		} else {
			msgWhat = 1;
			msgOb = TorneNexTool.getStringFromR(context,
					R.string.change_babby_params_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}

		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = msgWhat;
			msg.obj = msgOb;
			handler.sendMessage(msg);
		}
	}
}
