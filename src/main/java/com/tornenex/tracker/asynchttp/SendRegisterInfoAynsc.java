/*
 * Registers a platform account by posting only the RSA-encrypted number, with no password or
 * token, and reports the outcome to the caller's Handler. The AsyncHttp base calls
 * onAsyncHttpFailure, which sends what=1 with a text. It can also call onAsyncHttpSuccess, which
 * sends what=10 for a server error code, what=1, what=2 for success, or what=0 for a refused
 * registration.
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
 * 使用AsyncHttp方式，发送注册账号信息到http服务器，进行账号注册的操作
 */
public class SendRegisterInfoAynsc extends AsyncHttp {
	
	private String number;
	private Handler handler;
	private Context context;
	
	/**注册账号
	 * @number 账号数据
	 * @handler 用于返回结果
	 * @context 上下文*/
	public SendRegisterInfoAynsc(String number,Handler handler, Context context) {
		this.number = number;//注册到服务器的平台账号
		this.context = context;
		this.handler = handler;
	}
	
	
	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u",RSA.encryptByPublic(this.number));
		post(this.context,"https://app.tracker.example/php/appif/requestuser.php",parameters);
	}

	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		if(this.handler != null){
			Message msg =this.handler.obtainMessage();
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.dataerror);//请求错误
			msg.what=1;
			handler.sendMessage(msg);
		}		
	}
	
	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		Message msg	= this.handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA!=null && sDecryptRSA.length()>0){
			String key="reg";//接收返回值json里边的key名称
			JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
			// Codes above 0 are server errors and reach the handler as an Integer in obj with
			// what=10; a code of 0 or below continues to the reg array.
			int errorCode= TorneNexTool.GetHttpJsonErrorCode(json,this.context);
			if(errorCode>0){
				msg.obj = errorCode;
				msg.what=10;
			}else{
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
				if(array==null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					// Here obj is a fixed English text rather than a string resource.
					msg.obj="array is null";
					msg.what=1;
				}else{
					// Starts at -1 so that a getInt(0) failure falls into the what=0 branch; for
					// example, a reply of [0] gives what=2 and [3] gives what=0.
					int reg = -1;
					try {
						reg = array.getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(reg ==0){//表示注册帐号成功
						msg.what=2;
					}else{//注册失败
						msg.what=0;
					}
				}
			}
		}else{
			msg.what=1;
			// Uses data_error, a different resource from the dataerror text sent on transport
			// failure.
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
