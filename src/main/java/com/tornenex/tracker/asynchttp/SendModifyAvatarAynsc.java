/*
 * Asks the server to change the avatar of a device. start() RSA-encrypts the number, password,
 * singleton token, imei, role index, index and the avatar string, then posts them to the
 * set-avatar endpoint. The success callback decrypts the reply, checks it for a server error, and
 * reads "sn" from the first object of the "avatar" array. A non-empty value sends what=8, and
 * anything else sends what=1 with the change-avatar failure text. Both callbacks log the raw
 * response.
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

public class SendModifyAvatarAynsc extends AsyncHttp{

	private String number, psw, avatar;
	private int index;
	/**
	 * Must not be null: start() calls getRoleIndex on it.
	 */
	private BuddyRole role;
	private String imei;
	private Context context;
	private Handler handler;
	
	public SendModifyAvatarAynsc(String number, String psw, String imei, int index,BuddyRole role, String avatar, Handler handler, Context context){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.avatar = avatar;
		this.handler = handler;
		this.context = context;
	}
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(this.number));
		params.put("up", RSA.encryptByPublic(this.psw));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("r", RSA.encryptByPublic(role.getRoleIndex()+""));
		params.put("c", RSA.encryptByPublic(index+""));
		// The avatar value is encrypted the same way as the other fields before posting.
		params.put("av", RSA.encryptByPublic(avatar));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + this.number + ", s=" + this.imei + ", c=" +  index + ", r=" + role.getRoleIndex());
		post(context, "https://app.tracker.example/php/appif/setavatar.php", params);
	}
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		if(handler != null){
			Message msg =  handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(this.context, R.string.change_avatar_fail);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
		// There is no null check on the handler here, unlike the failure callback, so a handler is
		// required.
		Message msg = handler.obtainMessage();
		String sDecodeString = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecodeString != null && sDecodeString.length() > 0){
			String key = "avatar";
			JSONObject jsonObject = TorneNexTool.string2JSON(sDecodeString);
			String errorStr = TorneNexTool.dataIsError(jsonObject, this.context);
			if("".equals(errorStr)){
				JSONArray jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject, key);
				if(jsonArray == null){
					msg.obj = TorneNexTool.getStringFromR(context, R.string.change_avatar_fail);
					msg.what = 1;
				} else {
					// Holds the first entry of the avatar array; stays null if getJSONObject
					// throws.
					JSONObject loginPasswordJson = null;
					try {
						loginPasswordJson = jsonArray.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = Util.getStringFromJson(loginPasswordJson, "sn");
					// An empty "sn" result counts as failure even though the server reported no
					// error.
					if("".equals(result)){
						msg.what = 1;
						msg.obj = TorneNexTool.getStringFromR(context, R.string.change_avatar_fail);
					} else {
						// what=8 leaves obj unset; only the code tells the receiver the change
						// succeeded.
						msg.what = 8;
					}
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), new StringBuilder().append("error=").append(errorStr).toString());
				// The server's error text goes to the receiver unchanged.
				msg.obj = errorStr;
				msg.what = 1;
			}
		} else {
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.change_avatar_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}

}
