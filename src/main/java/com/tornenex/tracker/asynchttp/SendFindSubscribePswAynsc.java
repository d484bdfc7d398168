/*
 * Asks the server for the admin password of one device and tells a Handler whether any data came
 * back. start() RSA-encrypts the account, password, device identity, index, role and session token
 * and posts them to fetchadminpwd.php. The success callback decrypts and error-checks the reply,
 * then looks only at the length of the fetchadminpwd array; its contents are not read here.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class SendFindSubscribePswAynsc extends AsyncHttp{

	private String number;
	private int index;
	private BuddyRole role;
	private String psw;
	private Context context;
    private String imei;
    private Handler handler;
    
	/**
	 * Role comes before index in this parameter list, unlike the sibling request classes.
	 */
	public SendFindSubscribePswAynsc(String pNumber, String pPsw, String pImei, BuddyRole pRole, int pIndex, Handler pHandler, Context pContext){
		number = pNumber;
        psw = pPsw;
        imei = pImei;
        index = pIndex;
        role = pRole;
        handler = pHandler;
        context = pContext;
	}
	
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(),"u="+number+", up=***, s="+imei+", c="+index+", r="+role.getRoleIndex()
												  +", tk=***");
		post(context, "https://app.tracker.example/php/appif/fetchadminpwd.php",params);
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String responseString){
		// Transport failures are reported with the generic dataerror text.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.dataerror);
			msg.what = 1;
			handler.sendMessage(msg);
		}
    }
	
	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,String responseString){
		Message msg = handler.obtainMessage();
		boolean isHaveData = false;
		
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			final String name = "fetchadminpwd";
			
			// 判断数据是否有错误
			String error = TorneNexTool.dataIsError(json, context);
			if (!"".equals(error)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
				msg.obj = error;
				msg.what = 1;
	        }
			else{
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, name);
				if(array == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					// This literal, not a localized string, is the obj the Handler receives when
					// the array is missing.
					msg.obj = "array is null";
					msg.what = 1;
				}
				else{
					int length = 0;
					length = array.length();
					// Any non-empty array counts as success and sends what 7 with no obj; an empty
					// array sends what 1 with the network prompt text.
					if(length > 0){
						isHaveData = true;
					}
					if(true == isHaveData){
						msg.what = 7;
					}
					else{
						msg.obj = TorneNexTool.getStringFromR(context, R.string.error_network_prompt_string);
						msg.what = 1;
					}
				}
			}
		}
		// Also sent when decryption gave nothing, in which case the message carries what 0 and no
		// obj.
		handler.sendMessage(msg);
	}
}
