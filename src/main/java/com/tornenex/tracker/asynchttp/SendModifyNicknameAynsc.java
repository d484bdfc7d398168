/*
 * Sends a request to rename one companion on a device and reports the outcome to the caller's
 * Handler. start() RSA-encrypts the account, password, imei, index, role index, the fixed
 * operation "sn", the new name and the token, and posts them to a settings endpoint that serves
 * other operations chosen by op. The AsyncHttp base then calls onAsyncHttpFailure or
 * onAsyncHttpSuccess. These send what=1 with a failure text for transport, decryption or server
 * errors. They send what=3 when the server's sn value is 0, and what=4 with no obj for any other
 * value.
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
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 使用AsyncHttp方式，发送修改同行者昵称的数据到http服务器，进行修改昵称的操作
 */
public class SendModifyNicknameAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private int index;
	/**
	 * Must be non-null, because start() calls getRoleIndex() on it both for the parameter and for
	 * the log.
	 */
	private BuddyRole role;
	private String newNickname;
	private Handler handler;
	private Context context;
	
	public SendModifyNicknameAynsc(String number,String psw,String imei,int index,BuddyRole role,String newNickname,Handler handler,Context context){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.newNickname = newNickname;
		this.handler = handler;
		this.context = context;
	}

	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u",RSA.encryptByPublic(this.number));
		parameters.put("up",RSA.encryptByPublic(this.psw));
		parameters.put("s",RSA.encryptByPublic(this.imei));
		parameters.put("c",RSA.encryptByPublic(String.valueOf(this.index)));
		parameters.put("r",RSA.encryptByPublic(String.valueOf(this.role.getRoleIndex())));
		// op chooses the operation at the shared endpoint, and the server's answer is read back
		// under the same name sn.
		parameters.put("op",RSA.encryptByPublic("sn"));
		parameters.put("na",RSA.encryptByPublic(this.newNickname));
		parameters.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+this.number+", s="+this.imei+", c="+this.index+", r="+this.role.getRoleIndex()+", op=sn, na="+this.newNickname);
		post(this.context,"https://app.tracker.example/php/appif/setting.php",parameters);
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// Without a handler the failure is only logged.
		if(this.handler != null){
			Message msg =this.handler.obtainMessage();
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_nickname_fail);
			msg.what=1;
			handler.sendMessage(msg);
		}	
	}
	
	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// One Message is filled by whichever branch runs and is sent once at the end.
		Message msg	= handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA!=null && sDecryptRSA.length()>0){
			String key="done";//接收返回值json里边的key名称
			JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
			String errorStr= TorneNexTool.dataIsError(json,context);
			// Non-empty text from dataIsError goes to the handler as the failure reason with
			// what=1.
			if(!"".equals(errorStr)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+errorStr);
				msg.obj = errorStr;
				msg.what=1;
			}else{
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);//获取数组array
				if(array==null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					msg.obj=TorneNexTool.getStringFromR(context,R.string.change_nickname_fail);
					msg.what=1;
				}else{
					// Holds the first object of the done array; a JSONException is only printed,
					// which leaves it null for the lookup below.
					JSONObject changeLoginPasswordJson = null;
					try {
						changeLoginPasswordJson = array.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int changeLoginPasswordFlag = Util.getIntegerFromJson(changeLoginPasswordJson, "sn");//修改同行者昵称的结果为array第一个对象中sn的值
					// A value of 0 gives what=3; any other value, for example 2, gives what=4,
					// which carries no obj.
					if(changeLoginPasswordFlag ==0){//表示修改同行者昵称成功
						msg.what=3;
					}else{//修改失败
						msg.what=4;
					}
				}
			}
		}else{
			msg.what=1;
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_nickname_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
