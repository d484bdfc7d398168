/*
 * Asks the server which login token is currently registered for an account and tells a Handler
 * whether it matches the token this client holds. start sends the encrypted number and password
 * through the inherited post. The success or failure callback then sends one message whose what is
 * 3 for a matching token, 5 for a different one and 4 for every other outcome.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLogDevAynsc extends AsyncHttp{

	
	/**
	 * token is compared with the server's token with equals, so it must not be null once a
	 * non-empty array comes back.
	 */
	private String number, psw, token;
	private Context context;
	private Handler handler;
	public GetLogDevAynsc(String number, String psw, String token,
			Context context,Handler handler) {
		super();
		this.context = context;
		this.number = number;
		this.psw = psw;
		this.token = token;
		this.handler = handler;
	}
	
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		// 10000 is handed to setTimeOut before post is called, so the limit applies to this
		// request.
		setTimeOut(10000);
		post(context, "https://app.tracker.example/php/appif/getlogdev.php", params);
	}
	
	@Override
	public void onAsyncHttpFailure(int httpcode, Header[] header,
			String response) {
		TrackerLog.e(TrackerLog.getFileLineMethod(),	"onAsyncHttpFailure");
		// With no handler there is no receiver, so the failure is only logged.
		if(handler == null)
		{
			return;
		}

		Message msg = handler.obtainMessage();
		msg.what = 4;
		handler.sendMessage(msg);
	}

	@Override
	public void onAsyncHttpSuccess(int httpcode, Header[] header,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + response);
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		
		// Starts at 4 so every path that never reaches the token comparison reports 4: an empty
		// decryption, a positive error code, a missing or empty "LogDev" array, or a
		// JSONException.
		int what = 4;
		
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			String key = "LogDev";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			int errorcode_i = TorneNexTool.GetHttpJsonErrorCode(json, context);
			if (errorcode_i > 0) {
				what = 4;
			} else {

				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, key);

				if (array == null) {
					what = 4;
				} else {

					if (array.length() > 0) {
						try {
							// Only the "T" field of the first array element is compared; any
							// further elements are ignored.
							String newtoken = array.getJSONObject(0).getString(
									"T");
							
							// same token: still logged in on this device, otherwise logged in elsewhere
							if(this.token.equals(newtoken)){
								what = 3;
							}else{
								what = 5;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}		

				}
			}
		
		}
	
		// The message is built only after all branches have settled what, so exactly one message
		// is sent per reply.
		if(handler == null)
		{
			return;
		}

		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	
	}
	
	

}
