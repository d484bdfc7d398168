/*
 * Sends a login-password change request for one account and reports the result to the caller's
 * Handler. The constructor only stores the inputs. start() RSA-encrypts each of them, plus the
 * token held by the QQConnectList singleton, and posts them; the AsyncHttp base then calls back
 * into onAsyncHttpFailure or onAsyncHttpSuccess. The handler receives what=1 with a failure text
 * in obj, or what=2 with the new password in obj.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用AsyncHttp方式，把修改登录密码的数据，发送给http服务器，进行修改登录密码的操作
 */
public class SendModifyLoginPasswordAynsc extends AsyncHttp {

private String number;
private String psw;
private Handler handler;
private Context context;
/**
 * Kept until the reply arrives so that a successful change can hand it back to the handler.
 */
private String newPassword;//新密码

/**number即平台账号，psw即旧密码，newPassword即新密码，
 *handler即修改登录密码的结果，context对象*/
public SendModifyLoginPasswordAynsc(String number,String psw,String newPassword,Handler handler,Context context){
	this.number = number;
	this.psw = psw;
	this.newPassword = newPassword;
	this.handler = handler;
	this.context = context;
}

public void start() {
	RequestParams parameters = new RequestParams();
	parameters.put("u",RSA.encryptByPublic(number));
	parameters.put("up",RSA.encryptByPublic(psw));
	parameters.put("np",RSA.encryptByPublic(newPassword));
	// The token is read from the singleton when start() runs, so it must already be set by then.
	parameters.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
	TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+this.number);
	post(this.context,"https://app.tracker.example/php/appif/setuserpwd.php", parameters);
}

@Override
public void onAsyncHttpFailure(int statusCode, Header[] headers,String response) {
	TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
	// With no handler the failure is only logged.
	if(handler != null){
		Message msg = handler.obtainMessage();
		msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_psw_fail);
		msg.what=1;
		handler.sendMessage(msg);
	}
}

@Override
public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
	TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
	// One Message is filled by whichever branch runs and is sent once at the end.
	Message msg	= this.handler.obtainMessage();
	String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
	if(sDecryptRSA!=null && sDecryptRSA.length()>0){
		String key="setnp";//接收返回值json里边的key名称
		JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
		String errorStr= TorneNexTool.dataIsError(json,context);
		// Any non-empty text from dataIsError is passed to the handler as the failure reason.
		if(!"".equals(errorStr)){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+errorStr);
			msg.obj = errorStr;
			msg.what=1;
		}else{
			JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
			if(array==null){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
				msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_psw_fail);
				msg.what=1;
			}else{
				// If getInt(0) throws, the flag keeps this 0 and the branch below reports success.
				int changeLoginPasswordFlag = 0;
				try {
					changeLoginPasswordFlag = array.getInt(0);//获取接收到的修改登录密码结果为json中array的第一个int
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any non-zero first element, for example 1, gives what=1 with the failure text.
				if(changeLoginPasswordFlag!=0){//修改登录密码失败
					msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_psw_fail);
					msg.what=1;
				}else{//修改登录密码成功
					msg.what=2;
					msg.obj=this.newPassword;//构造要返回的对象
				}
			}
		}
	}else{
		// Decryption gave null or an empty string, so nothing was parsed.
		msg.what=1;
		msg.obj=TorneNexTool.getStringFromR(this.context,R.string.change_psw_fail);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
	}
	handler.sendMessage(msg);
}
}
