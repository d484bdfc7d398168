/*
 * Posts a request for one device's data, chosen by imei, index and role, and passes the outcome to
 * a Handler. start encrypts each field with RSA.encryptByPublic, adds the shared token from
 * QQConnectList, and posts it. The success callback decrypts and parses the reply. It sends what
 * 10 with the JSON text as obj, or what 11 with an error string. A transport failure sends what 1
 * with the get_deviceinfo_failed string.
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
import org.json.JSONObject;

/**
 * 获取步行数据、体感数据
 *
 */
public class GetSportDataAynsc extends AsyncHttp{
	

	
	private Context context;
	private int index;
	private String number,psw,imei;
	/**
	 * role must be non-null, because start calls getRoleIndex on it both for the "r" parameter and
	 * for the log line.
	 */
	private BuddyRole role;
	
	private Handler handler;
	
	public GetSportDataAynsc(String number, String psw, String imei,
			int index, BuddyRole role, Handler handler, Context context) {
		super();
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.context = context;
		this.handler = handler;
	}
	
	
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		TrackerLog.println(TrackerLog.getFileLineMethod(),"role="+role);
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// The token is read from the QQConnectList singleton when start runs, not when the object
		// is built.
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		// The password and token are masked as *** in the log, while number, imei, index and role
		// are logged as they are.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+number+", up=***"+
				", s="+imei+
				", c="+index+
				", r="+role.getRoleIndex()+
				", tk=***");
		post(context, "https://app.tracker.example/php/appif/exmotionslim.php", params);
	}

	
	@Override
	public void onAsyncHttpFailure(int httpcode, Header[] header,
			String response) {
		if(handler != null){
			
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.get_deviceinfo_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onAsyncHttpSuccess(int httpcode, Header[] header,
			String response) {
		// The handler is used here without a null check, so callers must pass one whenever a reply
		// can arrive.
		Message msg = handler.obtainMessage();
		
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			
			if(json == null){
				msg.obj = "json is null!";
				msg.what = 11;
				
			}else{
				
				
				//判断返回数据中，有没有包含错误信息。
				String error = TorneNexTool.dataIsError(json, context);
				// dataIsError returns a non-empty string when the reply carries an error; that
				// text becomes obj with what 11.
				if(!"".equals(error)){
					
					TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
					
					msg.obj = error;
					msg.what = 11;
				}else{
					
					msg.what = 10;
					// obj holds the parsed JSON serialized again by toString, not the decrypted
					// text exactly as received.
					msg.obj = json.toString();
				}
			}
			
		}else{
			// A null or empty decryption result is reported as 11 with the localized data_error
			// string.
			msg.what = 11;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			
		}
		handler.sendMessage(msg);
	}

}
