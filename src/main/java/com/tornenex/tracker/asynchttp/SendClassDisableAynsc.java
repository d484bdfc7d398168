/*
 * Turns the class-time silence setting on or off for a device and reports the result to a Handler.
 * start() encrypts the request values, fixes op to "sst", sends disableTime as sct, and posts the
 * request. Both callbacks put the caller's flag into msg.arg1. what is 2 for success and 3 for
 * failure. When flag is 1, failures carry the cancel-failure text; any other value carries the
 * set-failure text.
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

public class SendClassDisableAynsc extends AsyncHttp{
	private String number;
	private String psw;
	private String imei;
	private int index;
	private BuddyRole role;
	/**上课静音时间设置，作为sct参数发送*/
	private String disableTime;
	/**
	 * flag is never sent to the server. It is only echoed back in arg1 and used to choose the
	 * failure text.
	 */
	private int flag;
	private Context context;
	private Handler handler;
	public SendClassDisableAynsc(String number,String psw,String imei,
			 int index, BuddyRole role, String disableTime,int flag,Handler handler,Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.disableTime = disableTime;
		this.flag = flag;
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("op", RSA.encryptByPublic("sst"));
		// disableTime is encrypted as given. start() does no format check on it.
		params.put("sct", RSA.encryptByPublic(disableTime));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number 
				+ ", s=" + imei + ", c=" + index + ", r=" + role.getRoleIndex() 
				+ ", op=si"+", sct="+disableTime);
		String url = "https://app.tracker.example/php/appif/setting.php";
		
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		
		if (handler != null) {
			Message msg = handler.obtainMessage();
			// arg1 is set before the text is chosen, so the receiver can tell set from cancel even
			// on a network failure.
			msg.arg1 = flag;
			if(flag == 1)
				msg.obj = TorneNexTool.getStringFromR(context, R.string.cancle_class_disable_fail);
			else
				msg.obj = TorneNexTool.getStringFromR(context, R.string.set_class_disable_fail);
			msg.what = 3;
			handler.sendMessage(msg);
		}		
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		
		// One Message is taken up front and filled by whichever branch runs. Here handler must be
		// non-null, since it is used without the check that onAsyncHttpFailure makes.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			
			String key = "done";			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);	
			
			//如果数据体有错误，则显示错误字符串后跳出。
			String error = TorneNexTool.dataIsError(json, context);
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				msg.arg1 = flag;
				msg.obj = error;
				msg.what = 3;
				handler.sendMessage(msg);
				// The return stops the same Message from reaching the final send a second time.
				return;
			}
			//如果有done数据array，则继续使用。
			JSONArray jsonArray= null;				
        	// 判断接收到的数据是否正确
			jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
			if (jsonArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
				msg.arg1 = flag;
				//如果flag为1的话，证明是关闭上课禁听功能
				if(flag == 1)
					msg.obj = TorneNexTool.getStringFromR(context, R.string.cancle_class_disable_fail);
				else
					msg.obj = TorneNexTool.getStringFromR(context, R.string.set_class_disable_fail);
				msg.what = 3;
				handler.sendMessage(msg);
				return;					
			}
			
			//上课静音设置返回会带sst=0 代表成功  此外为失败
			JSONObject jsonArray2 = null;
			try {
				// Only the first element is read. If the array is empty, the caught exception
				// leaves jsonArray2 null, and the sst lookup depends on Util.getIntegerFromJson.
				jsonArray2 = jsonArray.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// For example, a "done" array of [{"sst":0}] gives ret2 0 and what 2; [{"sst":1}]
			// gives what 3.
			int ret2 = Util.getIntegerFromJson(jsonArray2,"sst");
			if (ret2 == 0) {
				//返回值为0则表示成功了。
				msg.arg1 = flag;
				msg.what = 2;
			} else {
				//失败了。
				msg.arg1 = flag;
				// This failure path sets no obj, so the receiver gets what 3 with a null obj.
				msg.what = 3;
			}
			
		} else {
			msg.arg1 = flag;
			msg.what = 3;
			if(flag == 1)
				msg.obj = TorneNexTool.getStringFromR(context, R.string.cancle_class_disable_fail);
			else
				msg.obj = TorneNexTool.getStringFromR(context, R.string.set_class_disable_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		
		// This sends the message for the decode-failure path and both sst outcomes.
		handler.sendMessage(msg);
		
	}
}
