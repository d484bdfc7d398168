/*
 * Checks whether a platform account exists on the server by posting only the RSA-encrypted number,
 * and reports what it found to the caller's Handler. onAsyncHttpSuccess looks in the decrypted
 * JSON first for an "addreg" array and then for an "invite" array. what=4 means addreg was
 * present, what=5 means only invite was, and what=1 means neither was. Decryption, JSON and server
 * errors give what=11 with a reason in obj, while a transport failure gives what=1 with a text.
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

public class SendRequestUserAynsc extends AsyncHttp{

	private String userNumber;//平台账号
	private Handler handler;
	private Context context;
	
	/**把userNumber发送给http服务器，搜索同行者
	 *@param userNumber用户账号
	 *@param handler 捕获是否读取得到 
	 *@param context 参数*/
	public SendRequestUserAynsc(String userNumber, Handler handler, Context context) {
		this.userNumber = userNumber;//平台账号
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u",RSA.encryptByPublic(this.userNumber));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+this.userNumber);
		post(this.context,"https://app.tracker.example/php/appif/adminrequestuser.php",parameters);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// Without a handler the failure is only logged.
		if(this.handler != null){
			Message msg =this.handler.obtainMessage();
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.dataerror);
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
			JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
			// Decrypted text that does not parse into JSON is reported with what=11 before
			// dataIsError is called.
			if(json==null){
				msg.obj="json is null!";
				msg.what=11;
			}else{
			String errorStr= TorneNexTool.dataIsError(json,this.context);
			if(!"".equals(errorStr)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+errorStr);
				msg.obj = errorStr;
				msg.what=11;
			}else{
				String key1="addreg";//接收返回值json里边的key名称
				String key2="invite";//接收返回值json里边的key名称
				// addreg is checked first, so a reply holding both arrays gives what=4.
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key1);
				if(array==null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key2);
					if(array==null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
						// what=1 here carries no obj, whereas a transport failure sends what=1
						// with a text.
						msg.what=1;
					}else{//如果返回值，则表示被邀请注册
						msg.what=5;
					}
				}else{//如果返回值，则表示请求添加好友的同步人的平台账号存在于服务器
					msg.what=4;
				}
			}
			}
		}else{
			msg.what=11;
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}

}
