/*
 * Asks the server to start password retrieval for a phone number and tells a Handler the result.
 * Only the encrypted number is sent. The reply gives what 2 when it holds a "fetchpwd" array and
 * what 1 with an error string otherwise. A transport failure also sends 1, with the dataerror
 * string.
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
import org.json.JSONObject;

/**
 * 找回密码 
 *
 */
public class RetrievePasswordAynsc extends AsyncHttp{

	private String phoneNumber;
	private Handler handler;
	private Context context;
	
	public RetrievePasswordAynsc(String phoneNumber, Handler handler,
			Context ctx) {
		super();
		this.phoneNumber = phoneNumber;
		this.handler = handler;
		this.context = ctx;
	}
	
	/**
	 * Only "u" is sent: no password or token is needed for this request.
	 */
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(phoneNumber));
		post(context, "https://app.tracker.example/php/appif/fetchpwd.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int httpcode, Header[] header,
			String response) {
		if(handler != null){
			
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.dataerror);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int httpcode, Header[] header,
			String response) {
		// The handler is used here without a null check, so one must be passed whenever a reply
		// can arrive.
		Message msg = handler.obtainMessage();
		
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			
			String key = "fetchpwd";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);

			
			//判断返回数据中，有没有包含错误信息。
			String error = TorneNexTool.dataIsError(json, context);
			// The server's own error text is passed on as obj with what 1.
			if(!"".equals(error)){
				
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				
				msg.obj = error;
				msg.what = 1;
			}else{
				
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
				
				// A valid reply without the array sends the literal text "array is null" as obj
				// rather than a localized string.
				if(array == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.obj = "array is null";
					msg.what = 1;
				}else{
					// The success message carries no obj.
					msg.what = 2;
				}
			}
			
		}else{
			msg.what = 1;
			
			// This is R.string.data_error, a different resource from the dataerror string used in
			// onAsyncHttpFailure.
			msg.obj = TorneNexTool.getStringFromR(context, R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			
		}
		handler.sendMessage(msg);
	}

}
