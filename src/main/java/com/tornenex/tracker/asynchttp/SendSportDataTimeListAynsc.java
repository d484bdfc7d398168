/*
 * Requests a list from the exmotion endpoint for one device and buddy slot, selected by the d
 * value, and reports it to a Handler. start() encrypts the account fields and d separately, adds
 * the session token held by a shared singleton and posts them. The success callback decrypts the
 * reply, checks for a server error and reads its "dlist" array. A non-empty array goes out as what
 * 9 with its JSON text, an empty one as what 8 with no obj, and each problem on that path as what
 * 7. A transport failure reports what 1 instead.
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendSportDataTimeListAynsc extends AsyncHttp {
	private String psw;
	private String number;
	private String imei;
	private int index;
	private BuddyRole role;

	/**
	 * Sent unchanged as the d parameter; this request uses d where the single-entry sport request
	 * uses i.
	 */
	private int d;

	private Handler handler;
	private Context context;

	public SendSportDataTimeListAynsc(String number, String psw, String imei,
			int index, BuddyRole role, int d, Handler handler, Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.context = context;
		this.d = d;
		this.handler = handler;
	}

	public void start() {

		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		// role must not be null, because getRoleIndex() is called here and again in the log line.
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("d", RSA.encryptByPublic(String.valueOf(d)));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));

		TrackerLog.println(
				TrackerLog.getFileLineMethod(),
				"u=" + number + ", s=" + imei + ", c=" + index
						+ ", r=" + role.getRoleIndex() + ", d=" + d);

		String url = "https://app.tracker.example/php/appif/exmotion.php";
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		// Transport failures use what 1 rather than the what 7 of the success path, so the
		// receiver must handle both codes.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			{
				msg.obj = TorneNexTool.getStringFromR(context,
						R.string.dataerror);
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
		// The message is taken first so each branch below only sets what and obj before the single
		// send at the end.
		Message msg = handler.obtainMessage();

		String sDecryptRSA = TorneNexTool.stringDecryptRSA(result1);

		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {

			String key = "dlist";
			String error = null;
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			error = TorneNexTool.dataIsError(json, context);

			// An empty string means no server error; any other value, null included, is forwarded
			// as obj with what 7.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);
				msg.obj = error;
				msg.what = 7;
			} else {

				JSONArray jsonArray = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, key);

				if (jsonArray == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.obj = "array is null";
					msg.what = 7;
				} else {
					// 可以获取数据，也可获取到[]
					if (jsonArray.length() > 0) {
						// Example: a reply array with two entries is sent back as its JSON text
						// with what 9, while [] falls to what 8 and leaves obj null.
						msg.obj = jsonArray.toString();
						msg.what = 9;
					} else {
						msg.what = 8;
					}

				}
			}
		} else {
			// A null or empty decryption result is reported with the generic data error text under
			// what 7.
			msg.what = 7;
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
