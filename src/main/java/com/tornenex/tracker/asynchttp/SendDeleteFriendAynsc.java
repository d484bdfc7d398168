/*
 * Deletes a device friend on the server and reports the result to a Handler. start() sends the
 * encrypted account, device, index and role values, with sn under the key td, and posts them.
 * onAsyncHttpSuccess decrypts the reply, stops on any error text, and reads the "setdevfri"
 * object. It then takes the result code stored under the device's imei. When handler is non-null,
 * failures send what 1 and success sends what 7.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDeleteFriendAynsc extends AsyncHttp{
	private String number;
	private String psw;
	private String imei;
	private Buddy buddy;
	private int buddyIndex;
	private BuddyRole role;
	private String sn;
	private Context context;
	private Handler handler;
	public SendDeleteFriendAynsc(String number,String psw,String imei,
			 int buddyIndex, BuddyRole role,String sn,Handler handler,Context context,Buddy buddy) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.buddyIndex = buddyIndex;
		this.role = role;
		this.sn = sn;
		this.context = context;
		this.handler = handler;
		this.buddy = buddy;
	}

	public void start() {
		
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// sn is sent under the key td, not sn.
		params.put("td",RSA.encryptByPublic(sn));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number 
				+ ", s=" + imei + ", c=" + buddyIndex + ", r=" + role.getRoleIndex() 
				+ ",td="+sn);
		String url = "https://app.tracker.example/php/appif/setdevfriend.php";
		
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);

		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.delete_friend_fail);
			msg.what = 1;
			handler.sendMessage(msg);
		}	
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		
		// Starting what at 1 makes every path that misses ret == 0 report failure.
		int what = 1;
		Object obj = null;
		
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			
			String key = "setdevfri";			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);	
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json:" + json);
			
			//如果数据体有错误，则显示错误字符串后跳出。
			String error = TorneNexTool.dataIsError(json, context);
			// Non-empty error text is forwarded as obj with what 1, and the method returns before
			// the shared send.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				obj = error;
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = what;
					msg.obj = obj;
					handler.sendMessage(msg);
				}
				return;
			}
			// If "setdevfri" is absent, the caught JSONException leaves this empty object in place
			// rather than null. The null check below then does not catch that case.
			JSONObject jsonArray = new JSONObject();
			//如果有setdevfri，则继续使用。				
			try {
			    jsonArray = (JSONObject) json.get(key);
			} catch (JSONException e) {
			e.printStackTrace();				
			}
			if (jsonArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "json is null");
				obj = TorneNexTool.getStringFromR(context, R.string.delete_friend_fail);
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = what;
					msg.obj = obj;
					handler.sendMessage(msg);
				}			
				return;				
			}
			
			//返回值为0则表示成功了。
			int ret = Util.getIntegerFromJson(jsonArray, imei);
			if (ret == 0) {
				what = 7;
				// On success obj is the Integer resource id, not text, unlike the failure paths
				// that resolve strings.
				obj = R.string.delete_friend_succ;
			} else {
				what = 1;
				obj = R.string.delete_friend_fail;
			}
			
			
		} else {
			//如果解码后的数据为空，则直接返回网络错误。
			obj = TorneNexTool.getStringFromR(context, R.string.delete_friend_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		
		// This is the single delivery for every path that did not return early. It is skipped when
		// handler is null.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
		
	}
}
