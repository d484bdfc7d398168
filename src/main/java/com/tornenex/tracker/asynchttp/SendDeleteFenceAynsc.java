/*
 * Deletes one fence from a device and reports the result to a Handler. start() sends op "df", with
 * fenceIndex as i, alongside the encrypted account, device, index and role values, then posts the
 * request. onAsyncHttpSuccess decrypts the reply and checks it for an error. It then reads the df
 * code from the first element of the "done" array. A code of 0 sends what 12; every failure sends
 * what 1 with the del_fence_failed text.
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

public class SendDeleteFenceAynsc extends AsyncHttp {
	private String number;
	private String psw;
	private String imei;
	private int index;
	private BuddyRole role;
	private int fenceIndex;
	private int httpTimeout = 1000 * 60;//http请求超时时间，单位毫秒  
	private Context context;
	private Handler handler;
	public SendDeleteFenceAynsc(String number,String psw,String imei,
			 int index, BuddyRole role,int fenceIndex,Handler handler,Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.context = context;
		this.fenceIndex = fenceIndex;
		this.handler = handler;
	}

	public void start() {
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("op", RSA.encryptByPublic("df"));
		// fenceIndex is sent as i after conversion to a string.
		params.put("i", RSA.encryptByPublic(String.valueOf(fenceIndex)));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number  
				+ ", s=" + imei + ", c=" + index + ", r=" + role.getRoleIndex() 
				+ ", op=df, i="+fenceIndex);
		String url = "https://app.tracker.example/php/appif/setting.php";
		
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.del_fence_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}	
		
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		// handler must be non-null here, because success handling uses it unchecked.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			String key = "done";			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);	
			
			//如果数据体有错误，则显示错误字符串后跳出。
			String error = TorneNexTool.dataIsError(json, context);
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				msg.obj = error;
				msg.what = 1;
				handler.sendMessage(msg);
				// The return stops the same Message from reaching the shared send at the end.
				return;
			}
			//如果有done数据array，则继续使用。
			JSONArray jsonArray= null;				
        	// 判断接收到的数据是否正确
			jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
			// This branch does not return as the error branch does. It only fills msg, and the
			// single send at the end posts it.
			if (jsonArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
				msg.obj = TorneNexTool.getStringFromR(context, R.string.del_fence_failed);
				msg.what = 1;
			}else{
				JSONObject jsonArray2 = null;
				try {
				    // If the array is empty, the caught exception leaves jsonArray2 null, and the
				    // lookup below depends on Util.getIntegerFromJson.
				    jsonArray2 = jsonArray.getJSONObject(0);
				} catch (JSONException e) {
					e.printStackTrace();				
				}
				//删除围栏---返回会带df=0 代表成功  此外为失败
				int ret2 = Util.getIntegerFromJson(jsonArray2,"df");
				if (ret2 == 0) {
					//返回值为0则表示成功了。
					msg.what = 12;
				} else {
					//失败了。
					msg.what = 1;
					msg.obj = TorneNexTool.getStringFromR(context, R.string.del_fence_failed);
				}
			}
			
		} else {
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.del_fence_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		// This is the only send for the null-array, df-result and decode-failure paths.
		handler.sendMessage(msg);
		
	}

}
