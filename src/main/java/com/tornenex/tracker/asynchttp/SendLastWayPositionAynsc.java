/*
 * start() RSA-encrypts the number, password, imei, index, the role's index and the singleton
 * token, then posts them to the last-position endpoint. On success the reply is decrypted and
 * checked for a server error. The first object of its "p" array is turned into a LocationPoint and
 * stored on the buddy of the active user whose ID matches this request's imei. Every branch sets
 * resultCode and error, and one message is built from them at the end. The handler is therefore
 * notified once per reply, and only when it is not null.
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
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the last position of the device and stores it on that device's buddy; replies what=2 with
 * an empty string on success, what=1 with a message otherwise.
 */
public class SendLastWayPositionAynsc extends AsyncHttp{

	/**
	 * u,up,s,c,r,tk
	 */
	private String number, psw;
	private int index;
	/**
	 * Must not be null: start() calls getRoleIndex on it.
	 */
	private BuddyRole role;
	private String imei;
	private Context context;
	private Handler handler;
	
	/**
	 * callback:{p}
	 */
	public SendLastWayPositionAynsc(String number, String psw, String imei, int index,BuddyRole role, Handler handler, Context context){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.handler = handler;
		this.context = context;
	}
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(this.number));
		params.put("up", RSA.encryptByPublic(this.psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(index+""));
		// The role is sent as its index in decimal text, not as the object.
		params.put("r", RSA.encryptByPublic(role.getRoleIndex()+""));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + this.number + ", s=" + this.imei + ", c=" +  index + ", r=" + role.getRoleIndex());
		post(context, "https://app.tracker.example/php/appif/lastpos.php", params);
	}
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		// A transport failure reports what=1 with the fixed failure string, provided a handler
		// exists.
		if(handler != null){
			Message msg =  handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(this.context, R.string.get_lastway_positon_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		// These defaults are always replaced: each branch below sets both values before the
		// message is sent.
		String error = "";
		int resultCode = 0;
		String sDecodeString = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecodeString != null && sDecodeString.length() > 0){
			String key = "p";
			JSONObject jsonObject = TorneNexTool.string2JSON(sDecodeString);
			String errorStr = TorneNexTool.dataIsError(jsonObject, this.context);
			// An empty string from dataIsError means the reply carries no error.
			if("".equals(errorStr)){
				JSONArray jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject, key);
				if(jsonArray == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					resultCode = 1;
					error = TorneNexTool.getStringFromR(context, R.string.get_lastway_positon_failed);
				} else {
					boolean res = true;
					// An empty array, an unreadable first entry, no active user, or no bound
					// buddy with this imei all leave res true and end as failure.
					if(jsonArray.length() > 0){
						JSONObject positionJson = null;
						try {
							positionJson = jsonArray.getJSONObject(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(positionJson != null){
							QQConnect qqConnect = QQConnectList.getInstance().activedUser;
							if(qqConnect != null){
								Buddy buddy = qqConnect.getBuddyWithID(imei);
								if(buddy != null){
									res = false;
									// The point is tied to the buddy of the imei this request
									// was sent for.
									LocationPoint locationPoint = new LocationPoint(positionJson.toString(), buddy.getImei());
									TrackerLog.println(TrackerLog.getFileLineMethod(), "latitude=" + locationPoint.GetMapLat() 
											+ ", longitude=" + locationPoint.GetMapLng() + ", signal="+ locationPoint.GetSignalPersents()
											+ ", voltage=" + locationPoint.GetVoltPersents() + ", distance=" + locationPoint.getStepDistance()
											+ ", pointIndex=" + locationPoint.GetPointIndex() + ", gps= " + locationPoint.IsGPSLocated
											+ ", wifi=" + locationPoint.IsWiFiLocated);
									// The point is stored before the message is sent, so a
									// receiver handling what=2 can already read it from the buddy.
									buddy.setLocationPoint(locationPoint);
								}
							}
						}
					}
					if(res){
						resultCode = 1;
						error = TorneNexTool.getStringFromR(context, R.string.get_lastway_positon_failed);
					} else {
						resultCode = 2;
						error = "";
					}
				}
			} else {
				// The server's error text is passed on unchanged as the message obj.
				TrackerLog.println(TrackerLog.getFileLineMethod(), new StringBuilder().append("error----->=").append(errorStr).toString());
				resultCode = 1;
				error = errorStr;
			}
		} else {
			resultCode = 1;
			error = TorneNexTool.getStringFromR(context, R.string.get_lastway_positon_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		// With a null handler the buddy is still updated but no one is notified.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.obj = error;
			handler.sendMessage(msg);
		}
	}

}
