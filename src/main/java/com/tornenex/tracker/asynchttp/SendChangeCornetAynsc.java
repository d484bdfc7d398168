/*
 * Changes a contact setting for one device on the server and reports the outcome to a Handler. The
 * constructor only stores the request values. start() encrypts each value with
 * RSA.encryptByPublic, adds the current token, and posts the request through the inherited post().
 * The reply arrives in onAsyncHttpFailure or onAsyncHttpSuccess. Each of these sends at most one
 * Message, and only when handler is non-null: what 1 means failure and what 11 means success.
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

public class SendChangeCornetAynsc extends AsyncHttp{
	private String number;
	private String psw;
	private String imei;
	private Buddy buddy;
	private int buddyIndex;
	private BuddyRole role;
	private int sr;
	private String sn;
	private Context context;
	private Handler handler;
	/**
	 * Nothing is sent until start() runs. role must be non-null by then, because start() calls
	 * role.getRoleIndex().
	 */
	public SendChangeCornetAynsc(String number,String psw,String imei,
			 int buddyIndex, BuddyRole role,Handler handler,int sr,
			String sn,Context context,Buddy buddy) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.buddyIndex = buddyIndex;
		this.role = role;
		this.context = context;
		this.handler = handler;
		this.buddy = buddy;
		this.sr = sr;
		this.sn = sn;
	}

	public void start() {
		
		// Every value is encrypted on its own as a string, so the int fields go through
		// String.valueOf first.
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// The token is read from the QQConnectList singleton when start() runs, not when the
		// object is built.
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		params.put("sr", RSA.encryptByPublic(String.valueOf(sr)));
		params.put("sn",RSA.encryptByPublic(sn));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number 
				+ ", s=" + imei + ", c=" + buddyIndex + ", r=" + role.getRoleIndex() 
				+ ",sr="+sr+",sn="+sn);
		String url = "https://app.tracker.example/php/appif/pbshortsetting.php";
		
		// post() returns at once; the result comes back later through one of the two overrides
		// below.
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);

		// With a null handler the failure is only logged, and no caller learns of it.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.change_contact_fail);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		
		// what starts at 1, so every path that misses the ret == 0 branch reports failure.
		int what = 1;
		Object obj = null;
		
		// A null or empty decryption result skips all JSON handling and falls to the final else
		// branch.
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			
			String key = "pbset";			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);	
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json:" + json);
			
			//如果数据体有错误，则显示错误字符串后跳出。
			String error = TorneNexTool.dataIsError(json, context);
			// dataIsError returns "" when the body has no error. Any other string is used as the
			// text shown to the user.
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				obj = error;
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = what;
					msg.obj = obj;
					handler.sendMessage(msg);
				}
				// Returning here keeps the shared send at the end from posting a second message.
				return;
			}
			// If "pbset" is missing, the JSONException is caught and jsonArray keeps this empty
			// object. The null check below then does not fire, and the result depends on what
			// Util.getIntegerFromJson returns for a missing key.
			JSONObject jsonArray = new JSONObject();
			//如果有pbset，则继续使用。				
			try {
			    jsonArray = (JSONObject) json.get(key);
			} catch (JSONException e) {
			e.printStackTrace();				
			}
			if (jsonArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "json is null");
				obj = TorneNexTool.getStringFromR(context, R.string.change_contact_fail);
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
				what = 11;
				// On success obj holds the Integer resource id, while the failure paths hold
				// resolved String text. The receiver has to handle both types.
				obj = R.string.change_contact_succ;
			} else {
				what = 1;
				obj = R.string.change_contact_fail;
			}
			
			
		} else {
			//如果解码后的数据为空，则直接返回网络错误。
			obj = TorneNexTool.getStringFromR(context, R.string.change_contact_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		
		// This is the single send for every path that did not return early.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
		
	}
}
