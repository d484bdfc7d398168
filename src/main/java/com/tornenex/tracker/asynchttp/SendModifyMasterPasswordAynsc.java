/*
 * Sends a request to reset the admin password of one device, chosen by imei, for the given
 * account, and reports the result to the caller's Handler. start() RSA-encrypts the account, old
 * password, imei, token, vc and new password one by one and posts them. The AsyncHttp base then
 * calls onAsyncHttpFailure or onAsyncHttpSuccess. The handler receives what=1 with a failure text
 * in obj, or what=3 with no obj when the change succeeded.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用AsyncHttp方式，把修改管理员密码的数据，发送给http服务器，进行修改管理员密码的操作
 */
public class SendModifyMasterPasswordAynsc extends AsyncHttp {

private String number;
private String psw;//账户密码
private String imei;//修改哪个同行者的管理员密码
private String newPassword;//新密码
private Handler handler;
private Context context;
private String vc;//密保答案
private String questioninfo;
	
/**number即平台账号，psw即旧密码，imei即App选择要在哪个设备上设置，newPassword即新密码，
 *handler即修改管理员密码的结果，context对象*/
public SendModifyMasterPasswordAynsc(String number,String psw,String imei,String newPassword,String vc,String questioninfo,Handler handler,Context context){
	this.number = number;
	this.psw = psw;
	this.imei = imei;
	this.vc = vc;
	this.questioninfo = questioninfo;
	this.newPassword = newPassword;
	this.context = context;
	this.handler = handler;
}

public void start() {
	RequestParams parameters = new RequestParams();
	parameters.put("u",RSA.encryptByPublic(number));
	parameters.put("up",RSA.encryptByPublic(psw));
	parameters.put("s",RSA.encryptByPublic(imei));
	// The token comes from the QQConnectList singleton at call time, so it has to be set before
	// start().
	parameters.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
	parameters.put("vc",RSA.encryptByPublic(this.vc));
	parameters.put("nap",RSA.encryptByPublic(newPassword));
	// questioninfo is logged as Base64 of its bytes, so a null value throws here before the post
	// is made.
	TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+this.number+", s="+this.imei+",sa="+android.util.Base64.encodeToString(this.questioninfo.getBytes(), Base64.DEFAULT));
	post(this.context,"https://app.tracker.example/php/appif/resetadminpwd.php",parameters);
}

@Override
public void onAsyncHttpFailure(int statusCode, Header[] headers,String response) {
	TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
	// Without a handler the failure is only logged.
	if(this.handler != null){
		Message msg = this.handler.obtainMessage();
		msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_admin_psd_fail);
		msg.what=1;
		handler.sendMessage(msg);
	}	
}

@Override
public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
	TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
	// One Message is filled by the branch taken and is sent once at the end.
	Message msg	= this.handler.obtainMessage();
	String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
	if(sDecryptRSA!=null && sDecryptRSA.length()>0){
		String key="sapwd";//接收返回值json里边的key名称
		JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
		String errorStr= TorneNexTool.dataIsError(json,context);
		// A non-empty result from dataIsError is forwarded as the failure reason with what=1.
		if(!"".equals(errorStr)){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+errorStr);
			msg.obj = errorStr;
			msg.what=1;
		}else{
			JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
			if(array==null){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
				msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_admin_psd_fail);
				msg.what=1;
			}else if(array.length()>0){//修改管理员密码成功
				msg.what=3;
			}else{
				msg.what=1;
				msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_admin_psd_fail);
			}
		}
	}else{
		// Decryption gave null or an empty string.
		msg.what=1;
		msg.obj=TorneNexTool.getStringFromR(context,R.string.change_admin_psd_fail);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
	}
	handler.sendMessage(msg);
}
}
