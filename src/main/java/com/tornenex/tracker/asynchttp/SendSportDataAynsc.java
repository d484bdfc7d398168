/*
 * Requests sport data for one device and buddy slot from the exmotion endpoint, optionally for a
 * single list entry, and hands the reply to a Handler as JSON text. start() encrypts account,
 * password, device id, slot and role separately and adds the session token held by a shared
 * singleton. It adds the list index only when that index is zero or above. The success callback
 * decrypts and parses the reply and runs the server error check. A clean reply goes out as what 10
 * with the whole JSON as a string, each problem on that path as what 11, and a transport failure
 * as what 1.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONObject;

public class SendSportDataAynsc extends AsyncHttp {
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseb) {
            new String(responseb);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            new String(errorResponse);
        }
    };
	private String number;
	private String psw;
	private String imei;
	private int index;
	private BuddyRole role;
	/**
	 * Selects one entry of a list on the server; a negative value leaves the i parameter out of
	 * the request.
	 */
	private int sportListIndex;
	private Handler handler;
	private Context context;

	public SendSportDataAynsc(String number, String psw, String imei,
			int index, BuddyRole role, int sportListIndex, Handler handler,
			Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.sportListIndex = sportListIndex;
		this.context = context;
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

		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		
		// Example: -1 sends no i parameter, yet the log still shows i=-1; 0 or above is encrypted
		// and sent.
		if (sportListIndex >= 0)
			params.put("i", RSA.encryptByPublic(String.valueOf(sportListIndex)));

		TrackerLog.println(
				TrackerLog.getFileLineMethod(),
				"u=" + number + ", s=" + imei + ", c=" + index + ", r="
						+ role.getRoleIndex() + ", i=" + sportListIndex);

		String url = "https://app.tracker.example/php/appif/exmotion.php";
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		// Transport failures use what 1, not the what 11 of the success path, so the receiver must
		// treat both as failures.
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
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		Message msg = handler.obtainMessage();{

		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);

		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {

			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);

			// A null from string2JSON is caught here before dataIsError sees it, and reported with
			// what 11.
			if (json == null) {
				msg.obj = "json is null!";
				msg.what = 11;
			} else {

				String error = TorneNexTool.dataIsError(json, context);

				// An empty string means no server error; any other value, null included, is
				// forwarded as obj with what 11.
				if (!"".equals(error)) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"error=" + error);
					msg.obj = error;
					msg.what = 11;
				} else {
					// The receiver gets the whole reply as text in obj and must parse it again.
					msg.what = 10;
					msg.obj = json.toString();
				}
			}
		} else {
			msg.what = 11;
			msg.obj = TorneNexTool.getStringFromR(context,
					R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"sDecryptRSA is null");
		}
		handler.sendMessage(msg);
		}
	}
}
