/*
 * Fetches one day's waypoints for a device from the server and hands the outcome to a caller's
 * Handler. start posts RSA-encrypted credentials, device id, index, role, session token and an
 * optional time-list index, and the AsyncHttp base later calls onAsyncHttpSuccess or
 * onAsyncHttpFailure with the reply. On success the reply is decrypted, parsed as JSON and checked
 * for a server error. The object under its first key must then supply a serial "SN" and a point
 * array "P". The points become MapPoints, are attached to the active user's buddy with that
 * serial, and are saved to the database for past days. The Handler receives what=1 with error
 * text, or what=4 with the time key.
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
import com.tornenex.tracker.handlewaypoints.LocationWayPoints;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendWaypointsAynsc extends AsyncHttp {
	
	private String number = null;
	private String psw = null;
	private String imei = null;
	private int index;
	private BuddyRole role;
	/**
	 * A negative value leaves the "i" parameter out of the request in start; zero or above is sent
	 * encrypted as decimal text.
	 */
	private int timeListIndex = 0;
	/**
	 * Receives the Message for each finished request; onAsyncHttpFailure sends nothing when it is
	 * null.
	 */
	private Handler handler = null;
	private Context mContext;
	private int httpTimeout = 60*1000;// 60s 超时
	
	public SendWaypointsAynsc(String number, String psw, String imei, int index, BuddyRole role, int timeListIndex,  Handler handler, Context mContext) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.timeListIndex = timeListIndex;
		this.handler = handler;
		this.mContext = mContext;
	}

	/**
	 * Returns a buddy only when the active user exists and is valid and its active buddy also
	 * reports isValid; otherwise it returns null, and it logs only when the user is missing.
	 */
	private Buddy getActiveBuddy(){
    	QQConnect user = fetchActiveQQ();
    	Buddy buddy = null;
    	if(user != null){
    		buddy = user.getActiveBuddy();
    		if(!(buddy != null && buddy.isValid())){
    			buddy = null;
    		}
    	}else{
    		TrackerLog.println(TrackerLog.getFileLineMethod(), "activeQQ is null!");
    	}
    	return buddy;
    }

    /**
     * Reads the shared activedUser from the QQConnectList singleton and treats an invalid user the
     * same as no user.
     */
    private QQConnect fetchActiveQQ(){
    	QQConnect user = QQConnectList.getInstance().activedUser;
    	if(!(user != null && user.isValid())){
    		user = null;
    	}
    	return user;
    }
	
	/**
	 * Each posted value, numbers included, is encrypted with RSA.encryptByPublic, and the token is
	 * read from the QQConnectList singleton at call time, so start must run after a token is set.
	 * The reply arrives later through one of the two callbacks below.
	 */
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u",RSA.encryptByPublic(number));
		params.put("up",RSA.encryptByPublic(psw));
		params.put("s",RSA.encryptByPublic(imei));
		params.put("c",RSA.encryptByPublic(String.valueOf(index)));
		params.put("r",RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
		
		if(timeListIndex >= 0){
			params.put("i", RSA.encryptByPublic(String.valueOf(timeListIndex)));
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+number+", s="+imei+", c="+index+", r="+role.getRoleIndex()+", i="+timeListIndex);
		post(mContext, "https://app.tracker.example/php/appif/waypoints.php", params);
	}


	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(mContext, R.string.dataerror);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		// The branches below fill msg, which is sent at the end; a path that sets nothing, such as
		// a first key of two characters or fewer, leaves what at its default.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// A null or empty decryption result is reported as what=1 with the data_error string
		// instead of being parsed.
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			String key = null;
			if(json == null){
				msg.what = 1;
				msg.obj = "json is null!";
			}else{
				// dataIsError yields an empty string when the reply carries no server error; any
				// other text becomes the what=1 message.
				String error = TorneNexTool.dataIsError(json, mContext);					
				if(!"".equals(error)){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
					msg.obj = error;
					msg.what = 1;
				}else{
					// 数据可以接受--------------------
					QQConnect activeQQ = QQConnectList.getInstance().activedUser;
					Buddy buddy = getActiveBuddy();
					if(buddy != null && buddy.isValid()){
						// Only the key the iterator yields first is used; any further keys in the
						// reply are ignored.
						Iterator<String> it = json.keys();
						if(it != null && it.hasNext()){
							key = it.next();
						}else{
							TrackerLog.println(TrackerLog.getFileLineMethod(), "receive json has no 'wp....'.");
							msg.what = 1;
							msg.obj = "receive json has no 'wp....'.";
							key = null;
						}
						// Keys of two characters or fewer are skipped, because the first two
						// characters are cut off below to leave the time part.
						if(key != null && key.length() > 2){							
							TrackerLog.println(TrackerLog.getFileLineMethod(), "key: "+key);
							try {
								JSONObject waypointObject = json.getJSONObject(key);
								if(waypointObject == null){
									TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointObject is null!");
									msg.what = 1;
									msg.obj = "waypointObject is null!";
								}else{
									TrackerLog.println(TrackerLog.getFileLineMethod(), "---"+waypointObject.getString("SN")+" -- "+"JSONObject: "+waypointObject.toString()+"");
									String strImei = waypointObject.getString("SN");
									JSONArray waypointArray = waypointObject.getJSONArray("P");
									if(null != waypointArray && waypointArray.length() > 0){
										// For example, a key of length 10 leaves an 8-character
										// time string. That string names the LocationWayPoints,
										// becomes msg.obj, and is the key under which the points
										// are inserted.
										key = key.substring(2);
										TrackerLog.println(TrackerLog.getFileLineMethod(), "key time="+key+" currentTime="+Utils.getCurrentDate()+" key length: "+key.length()+" tiem length: "+Utils.getCurrentDate().length());
										LocationWayPoints locationWaypoints = new LocationWayPoints(key);
										ArrayList<MapPoint> mMapPoints = locationWaypoints.LocationWaypoints(waypointArray, strImei, mContext);
										boolean isFinished = Utils.dateIsYesterdayAgoFromCurrentDate(key);
										// The waypoints are stored on the buddy of the SN, and what=4
										// is only reported when the SN is the active buddy's.
										if(strImei.equals(buddy.getImei())){
											msg.obj =  key;
											msg.what = 4;
										}
										// Only past days are written to the database, and it is
										// the whole reply JSON that is passed, not just the point
										// array.
										if(isFinished)
											DataBaseAdapter.GetDBAdapter(mContext).AddWaypoints(json);
										// The points go to whichever buddy of the active user has
										// the SN as its id, even when that is not the active
										// buddy; an unknown SN stores them on no buddy.
										Buddy snBuddy = activeQQ.getBuddyWithID(strImei);
										if(snBuddy != null)
											snBuddy.insertWaypoints(key, mMapPoints);
										JSONObject waypointJson =  waypointArray.getJSONObject(0);
										if(null == waypointJson){
											TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointJson is null!");
											return;
										}
									}else{
										TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointArray is null!");
										msg.what = 1;
										msg.obj = "waypointArray is null!";
									}
								}
							} catch (JSONException e) {
								// A missing "SN" or "P" field, or a non-object under the key, ends
								// here, and msg is then sent without a what being set.
								e.printStackTrace();
							}
						}
					}else{
						TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
						msg.what = 1;
						msg.obj = "activeBuddy is null!";
					}
				}
			}
		}else{
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(mContext, R.string.data_error);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
	
	
}
