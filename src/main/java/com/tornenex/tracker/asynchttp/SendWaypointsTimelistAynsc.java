/*
 * Fetches the list of waypoint records for a device and passes it to a Handler. start posts the
 * same encrypted credential set as the single-day request, plus d=1, and the AsyncHttp base later
 * invokes one of the two callbacks. On success the reply is decrypted and checked for a server
 * error, and an active user must exist. Then the "dlist" array is extracted and returned as what=3
 * with its JSON text, while every failure or empty result is returned as what=1 with a message.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class is for getting waypoints list from server.
 *
 */
public class SendWaypointsTimelistAynsc extends AsyncHttp {
	private Context context;
	private String number = null;
	private String psw = null;
	private String imei = null;
	private int index;
	private BuddyRole role;
	/**
	 * Receives the Message for each finished request; onAsyncHttpFailure sends nothing when it is
	 * null.
	 */
	private Handler handler = null;
	
	public SendWaypointsTimelistAynsc(String number, String psw, String imei, int index, BuddyRole role, Handler handler, Context context) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * No time-list index is posted here; d=1 is what asks the endpoint for a list rather than one
	 * day's points.
	 */
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u",RSA.encryptByPublic(number));
		params.put("up",RSA.encryptByPublic(psw));
		params.put("s",RSA.encryptByPublic(imei));
		params.put("c",RSA.encryptByPublic(String.valueOf(index)));
		params.put("r",RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("d",RSA.encryptByPublic(String.valueOf(1))); // 1 ---list
		params.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+number+", s="+imei+", c="+index+", r="+role.getRoleIndex()+", d=1");
		post(context, "https://app.tracker.example/php/appif/waypoints.php", params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.dataerror);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		Message msg = handler.obtainMessage();
		// A null or empty decryption result skips parsing and is reported as what=1 with raw text
		// rather than a string resource.
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			String error = TorneNexTool.dataIsError(json, context);					
			// dataIsError yields an empty string when the reply carries no server error; any other
			// text becomes the what=1 message.
			if(!"".equals(error)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				msg.obj = error;
				msg.what = 1;
			}else{
				// 说明数据有效--------------------
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
				QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				// The active user is only checked for presence here; a missing user is shown to
				// the user as the network error prompt.
				if(qqConnect == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
					msg.what = 1;
		        	msg.obj = TorneNexTool.getStringFromR(context, R.string.error_network_prompt_string);
				}else{
					String jKey = "dlist";
					// A null result means the "dlist" array could not be taken from the reply,
					// which is reported as what=1.
					JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, jKey);
					if(array == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
						msg.what = 1;
						msg.obj = "array is null";
					}else{
						// An empty list is shown as the no-history message. Only a non-empty list
						// gives what=3, carrying the array serialized back to JSON text that the
						// receiver must parse again.
						if(array.length() > 0){
							msg.what = 3;
							msg.obj = array.toString();
						}else{
							msg.what = 1;
	                		msg.obj = TorneNexTool.getStringFromR(context, R.string.no_history_record);
						}
					}
				}
			}
		}else{
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			msg.what = 1;
			msg.obj = "sDecryptRSA is null";
		}
		handler.sendMessage(msg);
	}

	
	
}
