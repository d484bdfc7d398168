/*
 * Creates or updates a geofence for one device on the server and returns the fence id through a
 * Handler. The constructor stores the account credentials, the device identity, the fence centre
 * and radius as integers, a trigger condition and a time string. start() encrypts each value with
 * the RSA public key, adds the session token and posts everything to fence.php. The success
 * callback decrypts the reply, checks it for a server error and reads a fence id from the fence
 * array. Only a positive id counts as success and is sent as what 5; every other path sends what 1
 * with a failure text.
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
import org.json.JSONException;
import org.json.JSONObject;

public class SendFenceAynsc extends AsyncHttp {
	private String number;
	private int index;
	private BuddyRole role;
	private String psw;
    private String imei;
    private int fenceIndex;
    private int fenceNameIndex;
    /**
     * Coordinates are held as int and sent through String.valueOf, so the server receives whatever
     * integer form the caller passes; no conversion happens here.
     */
    private int latitude;
    private int longitude;
    private int radius;
    /**
     * Sent as the io parameter.
     */
    private int conditions;
    private String time;
    private Handler handler;
    private Context context;
    
	public SendFenceAynsc(String pNumber, String pPsw, String pImei, int pIndex, BuddyRole pRole, int pFenceIndex,
			int pFenceNameIndex, int pLatitude, int pLongitude, int pRadius, int pConditions, String pTime, Handler pHandler, Context pContext){
		number = pNumber;
        psw = pPsw;
        imei = pImei;
        index = pIndex;
        role = pRole;
        fenceIndex = pFenceIndex;
        fenceNameIndex = pFenceNameIndex;
        latitude = pLatitude;
        longitude = pLongitude;
        radius = pRadius;
        conditions = pConditions;
        time = pTime;         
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
		params.put("i", RSA.encryptByPublic(String.valueOf(fenceIndex)));
		params.put("na", RSA.encryptByPublic(String.valueOf(fenceNameIndex)));
		params.put("la", RSA.encryptByPublic(String.valueOf(latitude)));
		params.put("ln", RSA.encryptByPublic(String.valueOf(longitude)));
		params.put("ra", RSA.encryptByPublic(String.valueOf(radius)));
		params.put("io", RSA.encryptByPublic(String.valueOf(conditions)));
		params.put("t", RSA.encryptByPublic(time));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		// Logs every sent value except the password and token, which are masked.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number + ", up=***, s=" + imei + ", c=" + index 
				+ ", r=" + role.getRoleIndex() + ", i=" + fenceIndex + ", na=" + fenceNameIndex + ", la=" + latitude + 
				", ln=" + longitude + ", ra=" + radius + ", io=" + conditions + ", t=" + time + 
				", tk=***");
		post(context, "https://app.tracker.example/php/appif/fence.php",params);
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String responseString){
		// Without a Handler, a transport failure is dropped with no message.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.set_fence_fail);
			msg.what = 1;
			handler.sendMessage(msg);
		}
    }
	
	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,String responseString){
		Message msg = handler.obtainMessage();
		
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(responseString);
		// An empty or undecryptable body skips parsing and reports set_fence_fail.
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			final String name = "fence";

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
					msg.obj = TorneNexTool.getStringFromR(context, R.string.set_fence_fail);
					msg.what = 1;
				}
				else{
					// Stays 0 if the first element is missing or is not an integer, and the check
					// below treats 0 as failure.
					int fenceId = 0;
					try {
						fenceId = array.getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// For example, a reply whose fence array starts with 17 sends what 5 with obj
					// set to the Integer 17, while a first element of 0 or below sends what 1.
					if (fenceId > 0) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "SendFenceAsyn send 5!");
						msg.what = 5;
						msg.obj = fenceId;
					}else{
						msg.obj = TorneNexTool.getStringFromR(context,R.string.set_fence_fail);
						msg.what = 1;
					}
				}
			}
		}
		else{
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.set_fence_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}	
		// Exactly one message is sent for each successful HTTP response, whichever branch filled
		// it.
		handler.sendMessage(msg);
	}
}
