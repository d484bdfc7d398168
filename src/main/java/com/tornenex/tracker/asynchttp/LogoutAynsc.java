/*
 * Logs a user out on the server and, once the server confirms, clears the stored last-active user
 * ID and password. start posts the encrypted user ID, password, a platform value and the token.
 * The success callback decrypts and checks the reply, then sends what 6 on success or what 1 with
 * an error string. A transport failure also sends what 1, with the logout_failed_string text.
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
import com.tornenex.tracker.utils.TrackerShareData;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/* 用户登出 */
public class LogoutAynsc extends AsyncHttp{
	
	private Context context;
	private int platform;
	private String userID, userPassword, token;
	private Handler handler;
	
	public LogoutAynsc(String userID, String userPassword, String token,
			int platform, Handler handler, Context context) {
		super();
		this.userID = userID;
		this.context = context;				
		this.userPassword = userPassword;
		this.token = token;
		this.platform = platform;
		this.handler = handler;
	}
	
	public void start(){
		
		
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(userID));
		params.put("up", RSA.encryptByPublic(userPassword));
		// The constant 2 is sent as "p"; the platform field appears only in the log line below.
		params.put("p", RSA.encryptByPublic(String.valueOf(2)));
		params.put("t", RSA.encryptByPublic(token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+userID+", up=***"+", p="+platform+", tk=***");
		post(context, "https://app.tracker.example/php/appif/logout.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int httpcode, Header[] header,
			String response) {
		if(handler != null){
			Message msg = handler.obtainMessage();
			
			msg.obj = TorneNexTool.getStringFromR(context, R.string.logout_failed_string);
			msg.what = 1;
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onAsyncHttpSuccess(int httpcode, Header[] header,
			String response) {
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		
		// The handler is used without a null check here, so callers must supply one whenever a
		// reply can arrive.
		Message msg = handler.obtainMessage();
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			
			String key = "logout";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			
			// 判断返回数据中，有没有包含错误信息。
			String error = TorneNexTool.dataIsError(json, context);
			// dataIsError returns a non-empty string when the server reports an error; that text
			// goes to the receiver unchanged.
			if (!"".equals(error)) {

				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="
						+ error);

				msg.obj = error;
				msg.what = 1;
			} else {
				
				JSONArray array = TorneNexTool
						.checkDataLocalityJSONIsValidAndGetArray(json, key);
				
				// A reply with no error but no "logout" array still counts as a failure, and the
				// stored credentials stay in place.
				if(array == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"array is null");
					msg.obj = TorneNexTool.getStringFromR(context, R.string.logout_failed_string);
					msg.what = 1;
				}else{
					// Both stored values are overwritten before the message is sent, so the
					// receiver already sees them cleared.
					TrackerShareData.GetShareInstance(context).SetLastActivedUserID("");
					TrackerShareData.GetShareInstance(context).SetLastActivedUserPassword("");
					// The success message carries no obj; only what 6 marks it.
					msg.what = 6;
				}
			}
			
		}else{
			// A null or empty decryption result is reported with the same localized logout failure
			// text as a transport failure.
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.logout_failed_string);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			
		}
		
		handler.sendMessage(msg);
		
	}
	
	

}
