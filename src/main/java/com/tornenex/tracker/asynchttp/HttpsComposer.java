/*
 * Builds the app's HTTPS requests to the tracking server and turns each JSON reply into one
 * Android Message for the screen that asked. Each static request method takes the user ID,
 * password, token and watch IMEI, either from the QQConnectList singleton or from its arguments.
 * It validates them, fills a RequestParams and starts a fresh HttpsComposer, whose start() posts
 * through HttpsAsyncBase with the timeout converted to milliseconds. The overridden
 * onHttpAsyncSuccess, onHttpAsyncFailure and onHttpAsyncTimeout set what to the request type, arg1
 * to an HTTPS_STATE, arg2 to an error code and obj to the decoded result, then send the message to
 * the caller's Handler. The callback forms wrap an HttpCallback in a CallbackHandler bound to the
 * main looper, so both styles share one parsing path.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request method here creates a new instance, and the constructor sets all the fields once.
 * start() and the three reply callbacks then only read them, so one instance carries exactly one
 * request type, URL and parameter set from post to reply.
 */
public class HttpsComposer extends HttpsAsyncBase
{
	private int timeout = 15;	// 默认超时为15秒
	private Context context = null;
	/**
	 * Target of every reply message; it must be non-null, because each of the three reply
	 * callbacks calls obtainMessage on it before anything else.
	 */
	private Handler callbackHandler = null;
	/**
	 * An HTTPS_TYPE value. It is copied into Message.what and also decides, in onHttpAsyncSuccess
	 * and DecomposeResultByJSON, which reply key is read and what shape the result takes.
	 */
	private int httpsType = 0;
	private String httpsUrl = null;
	/**
	 * Built by the static request methods. Every value except those of getIdentify and setIdentify
	 * has already been passed through Encrypt.
	 */
	private RequestParams parameters = null;
	
	/**
	 * The reply as the screens take it: the request type, HTTPS_STATE, the error code (a local
	 * HTTPS_RESPONSE_ERROR value or the server's) and the decoded result.
	 */
	public interface HttpCallback
	{
		void response(int httpsType, int httpsState, int errorCode, Object result);
	}
	
	/**
	 * Hands each message to the callback on the main thread, where the screens work; the timeout
	 * is raised on the timer's thread.
	 */
	private static class CallbackHandler extends Handler
	{
		/**
		 * Never null in the shown code, because each CallbackHandler is created from an
		 * HttpCallback handed in by a screen; a null callback would fail only when the first reply
		 * arrives.
		 */
		private final HttpCallback callback;
		
		CallbackHandler(HttpCallback callback)
		{
			// Binding to the main looper means handleMessage runs on the UI thread no matter which
			// thread the reply callback sent the message from.
			super(Looper.getMainLooper());
			this.callback = callback;
		}
		
		@Override
		public void handleMessage(Message message)
		{
			// Unpacks the fields in the order the reply callbacks fill them: what is the request
			// type, arg1 the HTTPS_STATE, arg2 the error code, and obj the decoded result, which
			// stays null on every failure and timeout.
			callback.response(message.what, message.arg1, message.arg2, message.obj);
		}
	}
	
	/**
	 * The timeout is given in seconds, and every caller in this class passes
	 * HTTPS_TIMEOUT.DEFAULT, so the field's own initial value is always overwritten here.
	 */
	public HttpsComposer(Context context, Handler callbackHandler,
			int httsType, String url, RequestParams parameters, int timeout)
	{
		this.context = context;
		this.callbackHandler = callbackHandler;
		this.httpsType = httsType;
		this.httpsUrl = url;
		this.parameters = parameters;
		this.timeout = timeout;
	}
	
	public void start()
	{
		// post takes milliseconds, so HTTPS_TIMEOUT.DEFAULT of 15 seconds becomes 15000 and
		// LARGE_DATA of 60 would become 60000.
		post(context, httpsUrl, parameters, timeout * 1000);
	}
	
	/**
	 * Gives null in two different cases: a null or empty body, and text that is not a JSON object,
	 * such as a bare array or plain text, where the JSONException is caught. onHttpAsyncSuccess
	 * reports both of these as HTTP_DATA_ERROR.
	 */
	private JSONObject String2JSON(String response)
	{
		JSONObject jsonObj = null;
		
		if(null != response && response.length()>0) {
			try {
				jsonObj = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonObj;
	}
	
	/**
	 * The first key is matched by substring, but the array is then read under the exact key. For
	 * example, {"list":[{...}]} with key "list" returns the array. If the first key is "wplist"
	 * while "list" itself is absent, or the value under key is not an array, getJSONArray throws,
	 * the exception is caught, and null is returned.
	 */
	private JSONArray GetResponseArrayByKey(JSONObject json, String key)
	{
		JSONArray array = null;
		
		Iterator<String> iter = json.keys();	// 只检查第一个关键字
		if(iter.hasNext()) {
			String iterKey = iter.next();
			if(iterKey.contains(key)) {
				try {
					array = json.getJSONArray(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return array;	
	}
	
	/**
	 * Reads only the first element of the "e" array, and 0 stands for no error. A reply with no
	 * "e", with an empty "e", or whose first element is not an int therefore counts as success.
	 * For example, {"e":[236]} yields 236, which is HTTPS_RESPONSE_ERROR.TOKEN_ERROR. A server
	 * code of 0 is likewise read as success.
	 */
	private int DecomposeErrorCode(JSONObject json)
	{
		int errorCode = 0;
		
		if(json != null && json.has("e")) {
			try {
				JSONArray errorArray = json.getJSONArray("e");
				if(errorArray != null && errorArray.length()>0) {
					errorCode = errorArray.getInt(0);
					TrackerLog.println(TrackerLog.getFileLineMethod(), "errorCode = " + errorCode);
				} else {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "has no error code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return errorCode;
	}
	
	/**
	 * The array must be non-null, and DecomposeResultByJSON checks that before every call. An
	 * index past the end or a non-object element makes getJSONObject throw; the exception is
	 * caught and null is returned, so callers test the result instead of catching.
	 */
	private JSONObject GetJsonObjectFromArray(JSONArray array, int index)
	{
		JSONObject resultJson = null;
		
		try {
			resultJson = array.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultJson;
	}
	
	/**
	 * Same pattern as GetJsonObjectFromArray: a missing index or an element that is not an array
	 * gives null rather than an exception.
	 */
	private JSONArray GetJsonArrayFromArray(JSONArray array, int index)
	{
		JSONArray resultArray = null;
		
		try {
			resultArray = array.getJSONArray(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultArray;
	}
	
	/**
	 * Same pattern: a missing index gives null. Note that org.json getString also converts numbers
	 * to their text form.
	 */
	private String GetStringFromArray(JSONArray array, int index)
	{
		String resultString = null;
		
		try {
			resultString = array.getString(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return resultString;
	}
	
	/**
	 * Used where the reply's value is an object rather than an array, for example "unread" or
	 * "pbset". A missing key or a non-object value is caught and gives null. Unlike
	 * GetResponseArrayByKey, this does not check which key comes first.
	 */
	private JSONObject GetJsonObjectFromJson(JSONObject json, String key)
	{
		JSONObject jsonObject = null;
		
		try {
			jsonObject = json.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * Picks the result shape for each request type. Types not listed here yield null, which
	 * onHttpAsyncSuccess reports as HTTP_DATA_ERROR. Array-shaped types return the whole array,
	 * object-shaped ones return element 0 (or the object under the key, for "unread" and
	 * "pbset"), GET_WAYPOINTS returns the whole reply and GET_DISCOVER_MESSAGE returns a string.
	 */
	private Object DecomposeResultByJSON(int type, String key, JSONObject json) 
	{
		// Stays null for any type with no case below and whenever a helper fails.
		// onHttpAsyncSuccess then reports HTTP_DATA_ERROR, so a new request type must be added
		// both here and in the key switch there.
		Object resultObject = null;
		
		switch(type) {
		
			// Only element 0 of "list" is passed on, so any further elements are dropped. An empty
			// array makes GetJsonObjectFromArray return null, which becomes HTTP_DATA_ERROR.
			case HTTPS_TYPE.LOGIN:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
				
			case HTTPS_TYPE.REGISTE:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// The whole "logout" array is the result, so any array present under that key, even an
			// empty one, is reported as SUCCESS.
			case HTTPS_TYPE.LOGOUT:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_LOGIN_INFO:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// Like LOGOUT, any "resetnp" array found first in the reply counts as success,
			// whatever it holds.
			case HTTPS_TYPE.SET_USER_PASSWORD:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.SUBSCRIBE:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.UNSUBSCRIBE:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// The result is whatever Util.getStringFromJson returns for "discover"; if it returns
			// null, the reply is reported as HTTP_DATA_ERROR.
			case HTTPS_TYPE.GET_DISCOVER_MESSAGE:
			{
				resultObject = Util.getStringFromJson(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_PUSH_MESSAGE:
			{
				// "unread" is read as an object, not an array, so a reply that holds an array
				// under "unread" gives null here.
				resultObject = GetJsonObjectFromJson(json, key);
				break;
			}
			
			// Offline messages and the waypoint day list are passed on as whole arrays, and the
			// screen walks the elements itself.
			case HTTPS_TYPE.GET_OFFLINE_MESSAGES:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_WAYPOINT_TIMELIST:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_WAYPOINTS:
			{
				// The day comes as one object under "wp<yyyy-MM-dd>"; the whole reply is the result.
				Iterator<String> iter = json.keys();
				// keys() is restarted here, so this test again sees only the first key. With key
				// "wp", a first key such as "wp" followed by a date passes. The object under it is
				// not checked, so the screen still has to read that key and test its value.
				if(iter.hasNext() && iter.next().contains(key)) {
					resultObject = json;
				}
				break;
			}
			
			case HTTPS_TYPE.GET_LAST_POSITION:
			{
				// "p" is a one-letter key, so the substring test in GetResponseArrayByKey accepts
				// any first key that contains that letter. The exact "p" array must still exist,
				// or the result is null.
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.ADD_FAMILY_MEMBER:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.DELETE_FAMILY_MEMBER:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// The "slist" array is reduced to its element 0 object; the members are inside that
			// object, not spread over the array.
			case HTTPS_TYPE.GET_FAMILY_MEMBERS:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.CHANGE_ADMIN:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// The phonebook comes back under "sets", and only its first element is kept.
			case HTTPS_TYPE.GET_CONTACTS:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// "pbset" is an object keyed by IMEI ({"pbset":{"<imei>":0}}), not an array.
			case HTTPS_TYPE.SET_CONTACT:
			case HTTPS_TYPE.SET_CORNET:
			case HTTPS_TYPE.SET_AVATAR_AND_NICKNAME:
			{
				// SET_CORNET and SET_AVATAR_AND_NICKNAME are sent to their own scripts, but their
				// replies share the "pbset" object shape with SET_CONTACT.
				resultObject = GetJsonObjectFromJson(json, key);
				break;
			}
			
			// The setting operations posted to the SETTING script, here and in the cases that
			// follow, read their reply under "done" (the key is chosen in onHttpAsyncSuccess) and
			// keep element 0.
			case HTTPS_TYPE.SET_LOCATE_INTERVAL:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.DELETE_FENCE:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_FORBID_TO_USE_IN_CLASS:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_ALARM_CLOCK:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_POWER_SWITCH:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_NICKNAME:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_AVATAR:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
				
			case HTTPS_TYPE.SET_CHILD_DATA:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// The motion day list is kept as a whole array under "dlist", the same key that
			// GET_WAYPOINT_TIMELIST uses.
			case HTTPS_TYPE.GET_MOTION_TIMELIST:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_DEVICE_CONFIG:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.GET_FENCES:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// Motion points under "mwp" are passed on as the whole array, like the day lists.
			case HTTPS_TYPE.GET_MOTIONS:
			{
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
			
			case HTTPS_TYPE.GET_IDENTIFY:
			{
				resultObject = GetJsonObjectFromJson(json, key);
				break;
			}
			
			case HTTPS_TYPE.SET_IDENTIFY:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			// These nine types share the element 0 shape and differ only in the key read:
			// "devinfo", "devpn", "done", "calllog" or "appstorage". GET_SHORT_NUMBER and
			// SET_SHORT_NUMBER both read "appstorage".
			case HTTPS_TYPE.GET_DEVICE_INFO:
			case HTTPS_TYPE.GET_BUDDYPHONE:
			case HTTPS_TYPE.SET_BUDDYPHONE:
			case HTTPS_TYPE.SET_FORBID_SHUTDOWN:
			case HTTPS_TYPE.SET_VOLUME_AND_WATCH_OFF:
			case HTTPS_TYPE.SET_SHIELD_FRIENDSHIP:
			case HTTPS_TYPE.GET_CALL_RECORDS:
			case HTTPS_TYPE.GET_SHORT_NUMBER:
			case HTTPS_TYPE.SET_SHORT_NUMBER:
			{
				JSONArray array = GetResponseArrayByKey(json, key);
				if(array != null) {					
					resultObject = GetJsonObjectFromArray(array, 0);
				}
				break;
			}
			
			case HTTPS_TYPE.SET_FENCE:
			{
				// The "fence" array is returned whole, and the screen takes the fence's index from
				// it.
				resultObject = GetResponseArrayByKey(json, key);
				break;
			}
		}
		
		// A type with no case falls through the switch untouched and returns null.
		return resultObject;
	}
	
	@Override
	public void onHttpAsyncFailure(String response) 
	{
		// The response text is never examined here: every transport failure reports FAILED with
		// NETWORK in arg2 and leaves obj null.
		Message message = callbackHandler.obtainMessage();
		message.what = httpsType;
		message.arg1 = HTTPS_STATE.FAILED;
		message.arg2 = HTTPS_RESPONSE_ERROR.NETWORK;
		callbackHandler.sendMessage(message);	
	}

	@Override
	public void onHttpAsyncSuccess(String response)
	{
		// obtainMessage makes the handler the message's target, so the single sendMessage at the
		// end delivers to it whichever branch below is taken.
		Message message = callbackHandler.obtainMessage();
		message.what = httpsType;
		JSONObject json = String2JSON(response);
		
		if(null == json) {	// 服务器返回的数据为空或无法解析
			TrackerLog.e(TrackerLog.getFileLineMethod(), "json is null!!!!!");
			message.arg1 = HTTPS_STATE.FAILED;
			message.arg2 = HTTPS_RESPONSE_ERROR.HTTP_DATA_ERROR;
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json is not null!!!!!");
			// The error check runs before any result parsing. A reply with a non-zero "e" is
			// therefore reported as failed even if it also carries the type's result key.
			int errorCode = DecomposeErrorCode(json);
			if(0 == errorCode) {	// 消息不是失败消息
				TrackerLog.println(TrackerLog.getFileLineMethod(), "json is not error code style!!!!!");
				Object resultObject = null;
				
				// The key passed for each type must match the server's reply. Several setting
				// types share "done"; SET_CONTACT, SET_CORNET and SET_AVATAR_AND_NICKNAME share
				// "pbset"; the two timelists share "dlist".
				switch(httpsType) {
				
					case HTTPS_TYPE.LOGIN:
						resultObject = DecomposeResultByJSON(httpsType, "list", json);
						break;
						
					case HTTPS_TYPE.REGISTE:
						resultObject = DecomposeResultByJSON(httpsType, "list", json);
						break;
					
					case HTTPS_TYPE.LOGOUT:
						resultObject = DecomposeResultByJSON(httpsType, "logout", json);
						break;
						
					case HTTPS_TYPE.GET_LOGIN_INFO:
						resultObject = DecomposeResultByJSON(httpsType, "LogDev", json);
						break;
						
					case HTTPS_TYPE.SET_USER_PASSWORD:
						resultObject = DecomposeResultByJSON(httpsType, "resetnp", json);
						break;
						
					case HTTPS_TYPE.SUBSCRIBE:
						resultObject = DecomposeResultByJSON(httpsType, "adminsubscribed", json);
						break;
						
					case HTTPS_TYPE.UNSUBSCRIBE:
						resultObject = DecomposeResultByJSON(httpsType, "adminunsubscribed", json);
						break;
						
					case HTTPS_TYPE.GET_PUSH_MESSAGE:
						resultObject = DecomposeResultByJSON(httpsType, "unread", json);
						break;
						
					case HTTPS_TYPE.GET_OFFLINE_MESSAGES:
						resultObject = DecomposeResultByJSON(httpsType, "offline", json);
						break;
						
					case HTTPS_TYPE.GET_DISCOVER_MESSAGE:
						resultObject = DecomposeResultByJSON(httpsType, "discover", json);
						break;
						
					case HTTPS_TYPE.GET_LAST_POSITION:
						resultObject = DecomposeResultByJSON(httpsType, "p", json);
						break;
						
					case HTTPS_TYPE.ADD_FAMILY_MEMBER:
						resultObject = DecomposeResultByJSON(httpsType, "adminaddfamily", json);
						break;
						
					case HTTPS_TYPE.DELETE_FAMILY_MEMBER:
						resultObject = DecomposeResultByJSON(httpsType, "admindelfamily", json);
						break;
						
					case HTTPS_TYPE.CHANGE_ADMIN:
						resultObject = DecomposeResultByJSON(httpsType, "adminchanged", json);
						break;
						
					case HTTPS_TYPE.GET_FAMILY_MEMBERS:
						resultObject = DecomposeResultByJSON(httpsType, "slist", json);
						break;
					
					case HTTPS_TYPE.GET_CONTACTS:
						resultObject = DecomposeResultByJSON(httpsType, "sets", json);
						break;
					
					case HTTPS_TYPE.SET_CONTACT:
						resultObject = DecomposeResultByJSON(httpsType, "pbset", json);
						break;
						
					case HTTPS_TYPE.SET_AVATAR:
						resultObject = DecomposeResultByJSON(httpsType, "avatar", json);
						break;
						
					case HTTPS_TYPE.SET_LOCATE_INTERVAL:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.SET_ALARM_CLOCK:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.SET_FORBID_TO_USE_IN_CLASS:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.SET_POWER_SWITCH:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.DELETE_FENCE:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.SET_CHILD_DATA:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.GET_MOTION_TIMELIST:
						resultObject = DecomposeResultByJSON(httpsType, "dlist", json);
						break;
						
					case HTTPS_TYPE.GET_MOTIONS:
						// "mwp" holds the points of one motion day, chosen by the "i" that
						// GetMotions sends.
						resultObject = DecomposeResultByJSON(httpsType, "mwp", json);
						break;
						
					case HTTPS_TYPE.SET_NICKNAME:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.GET_DEVICE_CONFIG:
						resultObject = DecomposeResultByJSON(httpsType, "devconf", json);
						break;
					
					case HTTPS_TYPE.GET_FENCES:
						resultObject = DecomposeResultByJSON(httpsType, "efence", json);
						break;
						
					case HTTPS_TYPE.GET_WAYPOINT_TIMELIST:
						resultObject = DecomposeResultByJSON(httpsType, "dlist", json);
						break;
						
					case HTTPS_TYPE.GET_WAYPOINTS:
						// "wp" is matched as a prefix-like substring of the first key, because the
						// day key carries a date after it.
						resultObject = DecomposeResultByJSON(httpsType, "wp", json);
						break;
						
					case HTTPS_TYPE.GET_DEVICE_INFO:
						resultObject = DecomposeResultByJSON(httpsType, "devinfo", json);
						break;
						
					case HTTPS_TYPE.SET_FENCE:
						resultObject = DecomposeResultByJSON(httpsType, "fence", json);
						break;
						
					case HTTPS_TYPE.SET_CORNET:
					case HTTPS_TYPE.SET_AVATAR_AND_NICKNAME:
						resultObject = DecomposeResultByJSON(httpsType, "pbset", json);
						break;
						
					case HTTPS_TYPE.GET_BUDDYPHONE:
						resultObject = DecomposeResultByJSON(httpsType, "devpn", json);
						break;
						
					case HTTPS_TYPE.SET_BUDDYPHONE:
					case HTTPS_TYPE.SET_FORBID_SHUTDOWN:
					case HTTPS_TYPE.SET_VOLUME_AND_WATCH_OFF:
					case HTTPS_TYPE.SET_SHIELD_FRIENDSHIP:
						resultObject = DecomposeResultByJSON(httpsType, "done", json);
						break;
						
					case HTTPS_TYPE.GET_CALL_RECORDS:
						resultObject = DecomposeResultByJSON(httpsType, "calllog", json);
						break;
						
					case HTTPS_TYPE.GET_SHORT_NUMBER:
					case HTTPS_TYPE.SET_SHORT_NUMBER:
						resultObject = DecomposeResultByJSON(httpsType, "appstorage", json);
						break;
						
					// array.get(0) keeps the raw element, which may be a string, number or object,
					// since no shape is forced. An empty "reqx" array throws; the exception is
					// caught and the result stays null, giving HTTP_DATA_ERROR.
					case HTTPS_TYPE.GET_IDENTIFY:
					{
						JSONArray array = GetResponseArrayByKey(json, "reqx");
						if(array != null) {
							try {
								resultObject = array.get(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					}
					
					case HTTPS_TYPE.SET_IDENTIFY:
					{
						// Read from "resetnp", the same key that SET_USER_PASSWORD uses, but here
						// element 0 is kept in its raw form rather than the whole array.
						JSONArray array = GetResponseArrayByKey(json, "resetnp");
						if(array != null) {
							try {
								resultObject = array.get(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
				
				// A type missing from the switch above also ends up here as HTTP_DATA_ERROR, as
				// does a valid reply whose first key did not match the expected one.
				if(null == resultObject) {
					TrackerLog.e(TrackerLog.getFileLineMethod(), "result object is null!!!!!");
					message.arg1 = HTTPS_STATE.FAILED;
					message.arg2 = HTTPS_RESPONSE_ERROR.HTTP_DATA_ERROR;
				} else {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "result object is not null!!!!!");
					// arg2 is not set on success, so it keeps the value obtainMessage gave it, and
					// obj carries the decoded result.
					message.arg1 = HTTPS_STATE.SUCCESS;
					message.obj = resultObject;
				}
			} else {	// 消息是失败消息
				message.arg1 = HTTPS_STATE.FAILED;
				// The server's own code reaches the screen unchanged, for example USER_PWD or
				// TOKEN_ERROR, and obj stays null.
				message.arg2 = errorCode;
			}
		}
		
		callbackHandler.sendMessage(message);
	}

	@Override
	public void onHttpAsyncTimeout() 
	{
		// TIMEOUT in arg1 and HTTP_TIMEOUT in arg2 let screens tell a timeout apart from a
		// transport failure, which is reported as FAILED with NETWORK.
		Message message = callbackHandler.obtainMessage();
		message.what = httpsType;
		message.arg1 = HTTPS_STATE.TIMEOUT;
		message.arg2 = HTTPS_RESPONSE_ERROR.HTTP_TIMEOUT;
		callbackHandler.sendMessage(message);
	}
	
	private static String GetToken()
	{
		// Read from the singleton on every request, so a token that is refreshed later is picked
		// up by the next call without rebuilding anything.
		return QQConnectList.getInstance().token;
	}
	
	private static String GetActivedUserID()
	{
		return QQConnectList.getInstance().activeUserID;
	}
	
	/**
	 * Public because other classes need the stored password too. With no active user it returns an
	 * empty string rather than null.
	 */
	public static String GetActivedUserPassword()
	{
		String password = "";
		QQConnect user = QQConnectList.getInstance().activedUser;
		if(user != null) {
			password = user.getPassword();
		}
		return password;
	}
	
	private static String GetActivedBuddyIMEI()
	{
		String imei = "";
		// The active buddy is looked up again for each call, so the IMEI, slot and role of one
		// request can come from different lookups if the selection changes while the request is
		// being built.
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if(buddy != null) {
			imei = buddy.imei;
		}
		return imei;
	}
	
	private static int GetActivedBuddyIndex()
	{
		// With no active buddy the slot index falls back to 0; the role index below does the same.
		int index = 0;
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if(buddy != null) {
			index = buddy.index;
		}
		return index;
	}
	
	private static int GetActivedBuddyRoleIndex()
	{
		int roleIndex = 0;
		Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
		if(buddy != null) {
			roleIndex = buddy.roleIndex;
		}
		return roleIndex;
	}
	
	/**
	 * A null token is logged and rejected here; any other value is judged by Util.isValidToken.
	 * Every request method checks this before building parameters and on false returns without
	 * sending anything, so the caller's Handler or callback never hears back.
	 */
	private static boolean IsValidToken(String token)
	{
		boolean isValid = false;
		if(null != token) {
			isValid = Util.isValidToken(token);
		} else {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "Token is error : " + token);
		}
		return isValid;
	}
	
	/**
	 * Same rule for the user ID: null is logged and refused, anything else is left to
	 * Util.isValidUserID.
	 */
	private static boolean IsValidUserID(String userID)
	{
		boolean isValid = false;
		if(null != userID) {
			isValid = Util.isValidUserID(userID);
		} else {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "User id is error : " + userID);
		}
		return isValid;
	}
	
	/**
	 * Same rule for the IMEI, using Util.isIMEI. Only device requests call it; user-level requests
	 * send no IMEI.
	 */
	private static boolean IsValidIMEI(String imei)
	{
		boolean isValid = false;
		if(null != imei) {
			isValid = Util.isIMEI(imei);
		} else {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "IMEI is error : " + imei);
		}
		return isValid;
	}
	
	private static String Encrypt(String content)
	{
		// Every parameter value except those of getIdentify and setIdentify passes through here,
		// so a change to this method alters what the server receives for all the other requests at
		// once.
		String result = content;	// 目前未加密，原样返回
		
		return result;
	}
	
	public static void GetLogDev(Context context, Handler callbackHandler, 
			String userID, String password)
	{
		// A null userID selects the stored user and the stored password together. Otherwise both
		// the given ID and the given password are used as they are. No token is read or checked
		// for this request.
		if(userID == null) {
			userID = GetActivedUserID();
			password = GetActivedUserPassword();
		}
		
		if(!IsValidUserID(userID)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_LOGIN_INFO, HTTPS_URL.GET_LOG_DEV,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void Register(Context context, Handler callbackHandler,
			String registerAccount, String registerPassword)
	{
		// Register and Login send the token as "t" and the platform as "p" with the string "2"
		// (ANDROID). Most other calls name the token "tk" and use "p" for a password instead.
		String token = GetToken();
		
		if(!IsValidUserID(registerAccount) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(registerAccount));
        parameters.put("up", Encrypt(registerPassword));
        parameters.put("t", Encrypt(token));
        parameters.put("p", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
        
        new HttpsComposer(context, callbackHandler, 
            		HTTPS_TYPE.REGISTE, HTTPS_URL.REGISTER,
            		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void Login(Context context, Handler callbackHandler,
			String loginAccount, String loginPassword)
	{
		// The parameters are the same as for Register. The reply's "list" element 0 object becomes
		// the result.
		String token = GetToken();
		
		if(!IsValidUserID(loginAccount) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(loginAccount));
        parameters.put("up", Encrypt(loginPassword));
        parameters.put("t", Encrypt(token));
        parameters.put("p", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
        
        new HttpsComposer(context, callbackHandler, 
            		HTTPS_TYPE.LOGIN, HTTPS_URL.LOGIN,
            		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void getIdentify(Context context, Handler callbackHandler,
			String phoneNum)
	{
		// Only the token is validated, and it is not added to the request. The phone number goes
		// without Encrypt under "reqx", the same key that the reply array is read from.
		String token = GetToken();
		
		if(!IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
        parameters.put("reqx", phoneNum);
        
        new HttpsComposer(context, callbackHandler, 
        		HTTPS_TYPE.GET_IDENTIFY, HTTPS_URL.GET_IDENTIFY,
        		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void setIdentify(Context context, Handler callbackHandler,
			String identify, String phoneNum, String password)
	{
		// GET_IDENTIFY and RESETUSREPWD are the same address. The "reset", "x" and "np"
		// parameters, and the "resetnp" reply key, tell this step apart from the request for a
		// code. None of the values pass through Encrypt.
		String token = GetToken();
		
		if(!IsValidToken(token)) {
			return;
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "setIdentify");
		
		RequestParams parameters = new RequestParams();
        parameters.put("reset", phoneNum);
        parameters.put("x", identify);
        parameters.put("np", password);
        
        new HttpsComposer(context, callbackHandler, 
        		HTTPS_TYPE.SET_IDENTIFY, HTTPS_URL.RESETUSREPWD,
        		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void Logout(Context context, Handler callbackHandler)
	{
		// Uses the stored user and password; the callback form further down takes them as
		// arguments instead.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
        parameters.put("up", Encrypt(password));
        parameters.put("t", Encrypt(token));
        parameters.put("p", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
        
        new HttpsComposer(context, callbackHandler, 
            		HTTPS_TYPE.LOGOUT, HTTPS_URL.LOGOUT,
            		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetLoginPassword(Context context, Handler callbackHandler, 
			String newPassword)
	{
		// The stored password goes as "up" and the new one as "np". The stored password is not
		// changed in this method.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
        parameters.put("u", Encrypt(userID));
        parameters.put("up", Encrypt(password));
        parameters.put("np", Encrypt(newPassword));
        parameters.put("tk", Encrypt(token));
        
        new HttpsComposer(context, callbackHandler,
        		HTTPS_TYPE.SET_USER_PASSWORD, HTTPS_URL.SET_USER_PASSWORD,
        		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void Subscribe(Context context, Handler callbackHandler, 
			String imei, String subscribePassword, String devicePhoneNumber, 
			int roleIndex, String nickname)
	{
		// Only the user ID and the token are checked: the imei argument is sent as "s" without an
		// IMEI check, while "c" and "r" are taken from the currently active buddy.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("s", Encrypt(imei));
		parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
		parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
		parameters.put("p", Encrypt(subscribePassword));
		parameters.put("nn", Encrypt(nickname));
		parameters.put("pl", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
		parameters.put("dp", Encrypt(devicePhoneNumber));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.SUBSCRIBE, HTTPS_URL.SUBSCRIBE,
        		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetPushMessages(Context context, Handler callbackHandler)
	{
		// User-level request: no IMEI is read or sent, and the reply object under "unread" is the
		// result.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_PUSH_MESSAGE, HTTPS_URL.PUSH_MESSAGES,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetOfflineMessages(Context context, Handler callbackHandler)
	{
		// Same user-level parameters as GetPushMessages; the "offline" array is returned whole.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_OFFLINE_MESSAGES, HTTPS_URL.GET_OFFLINE_MESSAGES,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetDiscoverMessages(Context context, Handler callbackHandler)
	{
		// Same user-level parameters; the result is the string that Util.getStringFromJson reads
		// from "discover".
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_DISCOVER_MESSAGE, HTTPS_URL.GET_DISCOVER_MESSAGES,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetLastPosition(Context context, Handler callbackHandler)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		// Device requests add the active buddy's IMEI as "s", its slot as "c" and its role as "r",
		// and return without sending when the IMEI fails Util.isIMEI.
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("s", Encrypt(imei));
		parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
		parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_LAST_POSITION, HTTPS_URL.LASTPOSITION,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
		
	}
	
	public static void GetFamilyMembers(Context context, Handler callbackHandler)
	{
		// Same device parameters as GetLastPosition; the result is element 0 of the "slist" reply.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("s", Encrypt(imei));
		parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
		parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler, 
				HTTPS_TYPE.GET_FAMILY_MEMBERS, HTTPS_URL.FAMILYLIST,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
		
	}
	
	public static void Unsubscribe(Context context, Handler callbackHandler)
	{
		// Goes to the UNSUBSCRIBE script, and element 0 of "adminunsubscribed" becomes the result.
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    parameters.put("p", Encrypt(""));
		parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler,
				HTTPS_TYPE.UNSUBSCRIBE, HTTPS_URL.UNSUBSCRIBE,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void ExchangeFamilyMember(Context context, Handler callbackHandler, 
			int newAdminRoleIndex)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("s", Encrypt(imei));
		parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
		parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
		// "nr" is the role index that becomes admin; the sender's own role still goes as "r".
		parameters.put("nr", Encrypt(String.valueOf(newAdminRoleIndex)));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler,
				HTTPS_TYPE.CHANGE_ADMIN, HTTPS_URL.CHANGE_ADMIN,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void AddFamilyMember(Context context, Handler callbackHandler,
			int addRoleIndex, String addPhoneNumber)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // "iu" and "ir" describe the member being added; the sender is still identified by "u",
	    // "c" and "r".
	    parameters.put("iu", Encrypt(addPhoneNumber));
	    parameters.put("ir", Encrypt(String.valueOf(addRoleIndex)));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler,
				HTTPS_TYPE.ADD_FAMILY_MEMBER, HTTPS_URL.ADD_FAMILY,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void DeleteFamilyMember(Context context, Handler callbackHandler,
			int deleteRoleIndex, String deletePhoneNumber)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // "du" and "dr" name the member being removed, using the phone number and role index as
	    // the server lists them.
	    parameters.put("du", Encrypt(deletePhoneNumber));
		parameters.put("dr", Encrypt(String.valueOf(deleteRoleIndex)));
		parameters.put("tk", Encrypt(token));
		
		new HttpsComposer(context, callbackHandler,
				HTTPS_TYPE.DELETE_FAMILY_MEMBER, HTTPS_URL.DELETE_FAMILY,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetMotionTimelist(Context context, Handler callbackHandler)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // "d" set to 1 asks the MOTIONS script for the list of days, which comes back under
	    // "dlist".
	    parameters.put("d", Encrypt(String.valueOf(1)));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.GET_MOTION_TIMELIST, HTTPS_URL.MOTIONS,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetMotions(Context context, Handler callbackHandler, int dbRowIndex)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // A negative dbRowIndex leaves "i" out. For example, -1 sends no "i", while 3 sends
	    // "i"="3" to pick that row of the day list.
	    if(dbRowIndex >= 0) {
	    	parameters.put("i", Encrypt(String.valueOf(dbRowIndex)));
	    }
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.GET_MOTIONS, HTTPS_URL.MOTIONS,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetBuddyNickname(Context context, Handler callbackHandler,
			String nickname)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // The SETTING script chooses its operation from "op": "sn" for the nickname here, "ss" for
	    // body data, "si" for the interval, "sat", "sst" and "spt" with "sct", and "df" for
	    // fences.
	    parameters.put("op", Encrypt("sn"));
	    parameters.put("na", Encrypt(nickname));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_NICKNAME, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetBuddyAvatar(Context context, Handler callbackHandler,
			String avatarString)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // This form adds no "op" and posts to SETTING, while the callback form posts the same "av"
	    // to HTTPS_URL.SET_AVATAR. Both read the reply under "avatar".
	    parameters.put("av", Encrypt(avatarString));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_AVATAR, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetBuddyInfo(Context context, Handler callbackHandler,
			String imei, int height, int weight, int sex, int stepLength)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		// A null imei means the active buddy's IMEI. "c" and "r" below still come from the active
		// buddy whichever IMEI is used.
		if(imei == null) {
			imei = GetActivedBuddyIMEI();
		}
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // Step length, height, weight and sex travel as decimal strings, for example stepLength 60
	    // becomes "60".
	    parameters.put("op", Encrypt("ss"));
	    parameters.put("ssl", Encrypt(String.valueOf(stepLength)));
	    parameters.put("ssh", Encrypt(String.valueOf(height)));
	    parameters.put("ssw", Encrypt(String.valueOf(weight)));
	    parameters.put("sss", Encrypt(String.valueOf(sex)));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_CHILD_DATA, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetDeviceConfig(Context context, Handler callbackHandler)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // No "op" is needed, because GET_DEVICE_CONFIG has its own script. The reply's "devconf"
	    // element 0 is the result.
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.GET_DEVICE_CONFIG, HTTPS_URL.GET_DEVICE_CONFIG,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetLocateInterval(Context context, Handler callbackHandler,
			int newLocateInterval)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    parameters.put("op", Encrypt("si"));
	    // The interval rides in "ssl", the key that op "ss" uses for step length, so the value's
	    // meaning depends entirely on the "si" op sent with it.
	    parameters.put("ssl", Encrypt(String.valueOf(newLocateInterval)));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_LOCATE_INTERVAL, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetAlarmClock(Context context, Handler callbackHandler,
			String newAlarmClock)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    parameters.put("op", Encrypt("sat"));
	    // Alarm clock, class ban and power switch share "sct" for their value string; "sat", "sst"
	    // or "spt" tells the server which one is meant.
	    parameters.put("sct", Encrypt(newAlarmClock));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_ALARM_CLOCK, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetForbidToUserInClass(Context context, Handler callbackHandler,
			String newForbidToUse)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    parameters.put("op", Encrypt("sst"));
	    parameters.put("sct", Encrypt(newForbidToUse));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_FORBID_TO_USE_IN_CLASS, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetPowerSwitch(Context context, Handler callbackHandler,
			String newPowerSwitch)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    parameters.put("op", Encrypt("spt"));
	    parameters.put("sct", Encrypt(newPowerSwitch));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_POWER_SWITCH, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetFences(Context context, Handler callbackHandler)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // Fences have their own script, so only the common device parameters are sent. The first
	    // "efence" element is the result.
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.GET_FENCES, HTTPS_URL.GET_FENCES,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void DeleteFence(Context context, Handler callbackHandler,
			int fenceIndex)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // "df" with "i" removes the fence at that index. The reply is read under "done", not under
	    // "fence".
	    parameters.put("op", Encrypt("df"));
	    parameters.put("i", Encrypt(String.valueOf(fenceIndex)));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.DELETE_FENCE, HTTPS_URL.SETTING,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetPhonebook(Context context, Handler callbackHandler)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // The phonebook request uses type GET_CONTACTS, and the result is element 0 of "sets".
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.GET_CONTACTS, HTTPS_URL.GET_CONTACTS,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void SetContacts(Context context, Handler callbackHandler,
			String newContacts)
	{
		String userID = GetActivedUserID();
		String password = GetActivedUserPassword();
		String token = GetToken();
		String imei = GetActivedBuddyIMEI();
		
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
	    parameters.put("up", Encrypt(password));
	    parameters.put("s", Encrypt(imei));
	    parameters.put("c", Encrypt(String.valueOf(GetActivedBuddyIndex())));
	    parameters.put("r", Encrypt(String.valueOf(GetActivedBuddyRoleIndex())));
	    // "pb" carries the whole phonebook string as the caller built it. The reply comes back as
	    // the "pbset" object, read with GetJsonObjectFromJson.
	    parameters.put("pb", Encrypt(newContacts));
	    parameters.put("tk", Encrypt(token));
	    
	    new HttpsComposer(context, callbackHandler, 
	    		HTTPS_TYPE.SET_CONTACT, HTTPS_URL.SET_CONTACT,
	    		parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	// ------------------------------------------------------------------------------------------
	// Callback forms: the same requests for screens that take the reply as an HttpCallback. Like
	// the forms above, each sends nothing, and reports nothing, when validation fails.
	
	/**
	 * u, up, s, c, r and tk of one user and watch; null when the user ID, the token or the IMEI is
	 * not valid.
	 */
	private static RequestParams DeviceParameters(String userID, String password, String imei,
			int buddyIndex, int roleIndex)
	{
		// The token is always read from the singleton, while the user, password, IMEI, slot and
		// role come from the caller, so one builder serves both stored and explicit accounts. Each
		// caller must test for null and return, which leaves its callback uncalled.
		String token = GetToken();
		
		// All three checks run before any parameter is created, so a null result means nothing has
		// been sent yet.
		if(!IsValidUserID(userID) || !IsValidToken(token) || !IsValidIMEI(imei)) {
			return null;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("s", Encrypt(imei));
		parameters.put("c", Encrypt(String.valueOf(buddyIndex)));
		parameters.put("r", Encrypt(String.valueOf(roleIndex)));
		parameters.put("tk", Encrypt(token));
		return parameters;
	}
	
	private static RequestParams ActivedBuddyParameters()
	{
		// Reads five fields of the stored state in one go. This is the stored-state counterpart of
		// passing them explicitly to DeviceParameters.
		return DeviceParameters(GetActivedUserID(), GetActivedUserPassword(), GetActivedBuddyIMEI(),
				GetActivedBuddyIndex(), GetActivedBuddyRoleIndex());
	}
	
	private static void Start(Context context, HttpCallback callback, int httpsType, String url,
			RequestParams parameters)
	{
		// Each call gets its own CallbackHandler and a new composer with the DEFAULT timeout, so
		// overlapping requests reply to their own callbacks.
		new HttpsComposer(context, new CallbackHandler(callback), httpsType, url,
				parameters, HTTPS_TIMEOUT.DEFAULT).start();
	}
	
	public static void GetPushMessages(Context context, HttpCallback callback)
	{
		// These wrappers reuse the Handler forms above, so their parameters and validation match
		// those forms exactly, and only the delivery changes to the callback on the main thread.
		GetPushMessages(context, new CallbackHandler(callback));
	}
	
	public static void GetOfflineMessages(Context context, HttpCallback callback)
	{
		GetOfflineMessages(context, new CallbackHandler(callback));
	}
	
	public static void GetDiscoverMessages(Context context, HttpCallback callback)
	{
		GetDiscoverMessages(context, new CallbackHandler(callback));
	}
	
	public static void GetLastPosition(Context context, HttpCallback callback)
	{
		GetLastPosition(context, new CallbackHandler(callback));
	}
	
	public static void GetPhonebook(Context context, HttpCallback callback)
	{
		GetPhonebook(context, new CallbackHandler(callback));
	}
	
	public static void SetContacts(Context context, HttpCallback callback, String newContacts)
	{
		SetContacts(context, new CallbackHandler(callback), newContacts);
	}
	
	public static void GetDeviceConfig(Context context, HttpCallback callback)
	{
		GetDeviceConfig(context, new CallbackHandler(callback));
	}
	
	public static void SetLocateInterval(Context context, HttpCallback callback, int newLocateInterval)
	{
		SetLocateInterval(context, new CallbackHandler(callback), newLocateInterval);
	}
	
	public static void Unsubscribe(Context context, HttpCallback callback)
	{
		Unsubscribe(context, new CallbackHandler(callback));
	}
	
	/**
	 * The user and password are the caller's (the password may be one just typed), not the stored
	 * ones.
	 */
	public static void Logout(String userID, String password, Context context, HttpCallback callback)
	{
		// Same parameters as the Handler form of Logout, but with the given user and password.
		// Only the ID and the token are checked.
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("t", Encrypt(token));
		parameters.put("p", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
		
		Start(context, callback, HTTPS_TYPE.LOGOUT, HTTPS_URL.LOGOUT, parameters);
	}
	
	/**
	 * Binds a watch: "c" is the slot the user gives it and "r" the user's role on it, "p" the MD5
	 * of the watch's password and "np" a new one ("" keeps it).
	 */
	public static void Subscribe(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, int roleIndex, String subscribePassword,
			String nickname, String newSubscribePassword, String devicePhoneNumber)
	{
		// DeviceParameters already adds "tk" and checks the IMEI. Unlike the Handler form, "c" and
		// "r" here are the given slot and role, not the active buddy's.
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, roleIndex);
		if(parameters == null) {
			return;
		}
		parameters.put("p", Encrypt(subscribePassword));
		parameters.put("nn", Encrypt(nickname));
		parameters.put("np", Encrypt(newSubscribePassword));
		parameters.put("pl", Encrypt(String.valueOf(HTTPS_APP_PLATFORM.ANDROID)));
		parameters.put("dp", Encrypt(devicePhoneNumber));
		
		Start(context, callback, HTTPS_TYPE.SUBSCRIBE, HTTPS_URL.SUBSCRIBE, parameters);
	}
	
	/**
	 * The family calls of the callback form also send the admin password "p".
	 */
	public static void AddFamilyMember(Context context, HttpCallback callback, String adminPassword,
			int addRoleIndex, String addPhoneNumber)
	{
		// The active buddy supplies the device parameters. "p" is added after DeviceParameters and
		// is the only extra field compared with the Handler form.
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		parameters.put("p", Encrypt(adminPassword));
		parameters.put("iu", Encrypt(addPhoneNumber));
		parameters.put("ir", Encrypt(String.valueOf(addRoleIndex)));
		
		Start(context, callback, HTTPS_TYPE.ADD_FAMILY_MEMBER, HTTPS_URL.ADD_FAMILY, parameters);
	}
	
	public static void DeleteFamilyMember(Context context, HttpCallback callback, String adminPassword,
			int deleteRoleIndex, String deletePhoneNumber)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		parameters.put("p", Encrypt(adminPassword));
		parameters.put("du", Encrypt(deletePhoneNumber));
		parameters.put("dr", Encrypt(String.valueOf(deleteRoleIndex)));
		
		Start(context, callback, HTTPS_TYPE.DELETE_FAMILY_MEMBER, HTTPS_URL.DELETE_FAMILY, parameters);
	}
	
	public static void ExchangeFamilyMember(Context context, HttpCallback callback, String adminPassword,
			int newAdminRoleIndex)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		parameters.put("p", Encrypt(adminPassword));
		parameters.put("nr", Encrypt(String.valueOf(newAdminRoleIndex)));
		
		Start(context, callback, HTTPS_TYPE.CHANGE_ADMIN, HTTPS_URL.CHANGE_ADMIN, parameters);
	}
	
	public static void GetBuddyInfo(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role)
	{
		// role must be non-null, because getRoleIndex is called before any validation. The result
		// is element 0 of "devinfo".
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		
		Start(context, callback, HTTPS_TYPE.GET_DEVICE_INFO, HTTPS_URL.DEVICEINFO, parameters);
	}
	
	public static void SetBuddyNickname(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role, String nickname)
	{
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		parameters.put("op", Encrypt("sn"));
		parameters.put("na", Encrypt(nickname));
		
		Start(context, callback, HTTPS_TYPE.SET_NICKNAME, HTTPS_URL.SETTING, parameters);
	}
	
	public static void SetBuddyAvatar(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role, String avatarString)
	{
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		parameters.put("av", Encrypt(avatarString));
		
		Start(context, callback, HTTPS_TYPE.SET_AVATAR, HTTPS_URL.SET_AVATAR, parameters);
	}
	
	/**
	 * The buddy is not changed here: the screen applies the values once the reply says "ss" 0.
	 */
	public static void SetBuddyInfo(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role,
			int height, int weight, int sex, int stepLength, Buddy buddy)
	{
		// The buddy argument is not touched here. The sent values match the Handler form, but the
		// IMEI, slot and role come from the arguments rather than the active buddy.
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		parameters.put("op", Encrypt("ss"));
		parameters.put("ssl", Encrypt(String.valueOf(stepLength)));
		parameters.put("ssh", Encrypt(String.valueOf(height)));
		parameters.put("ssw", Encrypt(String.valueOf(weight)));
		parameters.put("sss", Encrypt(String.valueOf(sex)));
		
		Start(context, callback, HTTPS_TYPE.SET_CHILD_DATA, HTTPS_URL.SETTING, parameters);
	}
	
	public static void GetBuddyPhone(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role)
	{
		// The result is element 0 of "devpn", the watch's phone entry.
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		
		Start(context, callback, HTTPS_TYPE.GET_BUDDYPHONE, HTTPS_URL.GET_BUDDYPHONE, parameters);
	}
	
	public static void SetBuddyPhone(Context context, HttpCallback callback, String devicePhoneNumber)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		// SET_BUDDYPHONE is the same address as SETTING, so op "sp" selects the phone setting and
		// the reply is read under "done".
		parameters.put("op", Encrypt("sp"));
		parameters.put("dp", Encrypt(devicePhoneNumber));
		
		Start(context, callback, HTTPS_TYPE.SET_BUDDYPHONE, HTTPS_URL.SET_BUDDYPHONE, parameters);
	}
	
	/**
	 * "pba" and "pbn" carry all phonebook avatars and nicknames, as Buddy.createAvatarStr and
	 * createNickNameStr build them.
	 */
	public static void SetAvatarAndNickname(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role, String avatarString,
			String nicknameString)
	{
		// The reply is the "pbset" object that SET_CONTACT and SET_CORNET also return.
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		parameters.put("pba", Encrypt(avatarString));
		parameters.put("pbn", Encrypt(nicknameString));
		
		Start(context, callback, HTTPS_TYPE.SET_AVATAR_AND_NICKNAME, HTTPS_URL.SET_AVATAR_AND_NICKNAME,
				parameters);
	}
	
	/**
	 * "sr" is the phonebook slot (1..16) and "sn" its short number; "000" clears it.
	 */
	public static void SetCornet(Context context, HttpCallback callback, int slot, String cornet)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		// The slot is sent as a decimal string, for example slot 3 as "3".
		parameters.put("sr", Encrypt(String.valueOf(slot)));
		parameters.put("sn", Encrypt(cornet));
		
		Start(context, callback, HTTPS_TYPE.SET_CORNET, HTTPS_URL.SET_CORNET, parameters);
	}
	
	public static void SetForbidShutdown(Context context, HttpCallback callback, int forbid)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		// op "pk" with "on" set to the given int as text; the reply is read under "done".
		parameters.put("op", Encrypt("pk"));
		parameters.put("on", Encrypt(String.valueOf(forbid)));
		
		Start(context, callback, HTTPS_TYPE.SET_FORBID_SHUTDOWN, HTTPS_URL.SETTING, parameters);
	}
	
	public static void SetShieldFriendship(Context context, HttpCallback callback, int shield)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		// op "sdf" reuses the "on" key from the shutdown setting; only the op tells the two
		// settings apart.
		parameters.put("op", Encrypt("sdf"));
		parameters.put("on", Encrypt(String.valueOf(shield)));
		
		Start(context, callback, HTTPS_TYPE.SET_SHIELD_FRIENDSHIP, HTTPS_URL.SETTING, parameters);
	}
	
	public static void SetVolumeAndWatchOff(Context context, HttpCallback callback, int watchOff,
			int mediaVolume, int callingVolume, int calter, int malter)
	{
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		// All five values go as decimal strings in one request, so the server gets watch-off and
		// both volume pairs together.
		parameters.put("op", Encrypt("spro"));
		parameters.put("wo", Encrypt(String.valueOf(watchOff)));
		parameters.put("mv", Encrypt(String.valueOf(mediaVolume)));
		parameters.put("cv", Encrypt(String.valueOf(callingVolume)));
		parameters.put("calter", Encrypt(String.valueOf(calter)));
		parameters.put("malter", Encrypt(String.valueOf(malter)));
		
		Start(context, callback, HTTPS_TYPE.SET_VOLUME_AND_WATCH_OFF, HTTPS_URL.SETTING, parameters);
	}
	
	public static void GetCallRecords(Context context, HttpCallback callback)
	{
		// Needs only the common device parameters. The first element of "calllog" is the result.
		RequestParams parameters = ActivedBuddyParameters();
		if(parameters == null) {
			return;
		}
		
		Start(context, callback, HTTPS_TYPE.GET_CALL_RECORDS, HTTPS_URL.GET_CALL_RECORDS, parameters);
	}
	
	/**
	 * The short numbers are one JSON document the app keeps per user, not per watch.
	 */
	public static void GetShortNumber(Context context, HttpCallback callback, String userID,
			String password)
	{
		// User-level request with an explicit account and no IMEI, so DeviceParameters is not used
		// here.
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(password));
		parameters.put("tk", Encrypt(token));
		
		Start(context, callback, HTTPS_TYPE.GET_SHORT_NUMBER, HTTPS_URL.SHORT_NUMBER, parameters);
	}
	
	/**
	 * Stores the whole document under "data"; the reply is {"<userID>":1} on success.
	 */
	public static void SetShortNumber(Context context, HttpCallback callback, String shortNumbers)
	{
		// Unlike GetShortNumber, the user and password here are the stored ones. Only the ID and
		// the token are checked.
		String userID = GetActivedUserID();
		String token = GetToken();
		
		if(!IsValidUserID(userID) || !IsValidToken(token)) {
			return;
		}
		
		RequestParams parameters = new RequestParams();
		parameters.put("u", Encrypt(userID));
		parameters.put("up", Encrypt(GetActivedUserPassword()));
		parameters.put("data", Encrypt(shortNumbers));
		parameters.put("tk", Encrypt(token));
		
		Start(context, callback, HTTPS_TYPE.SET_SHORT_NUMBER, HTTPS_URL.SHORT_NUMBER, parameters);
	}
	
	/**
	 * "d"=1 asks the waypoints script for the list of days, read from "dlist".
	 */
	public static void GetWayPointTimelist(String userID, String password, String imei,
			int buddyIndex, BuddyRole role, Context context, HttpCallback callback)
	{
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		// Goes to the WAYPOINTS script with "d"; GetWayPoints uses the same script with "i"
		// instead.
		parameters.put("d", Encrypt(String.valueOf(1)));
		
		Start(context, callback, HTTPS_TYPE.GET_WAYPOINT_TIMELIST, HTTPS_URL.WAYPOINTS, parameters);
	}
	
	/**
	 * "i" is the day's row from the day list; a negative index leaves it out, which asks for the
	 * latest day.
	 */
	public static void GetWayPoints(String userID, String password, String imei,
			int buddyIndex, BuddyRole role, int timeListIndex, Context context, HttpCallback callback)
	{
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		if(timeListIndex >= 0) {
			// For example, timeListIndex 2 sends "i"="2", and the reply's first key is then
			// expected to contain "wp".
			parameters.put("i", Encrypt(String.valueOf(timeListIndex)));
		}
		
		Start(context, callback, HTTPS_TYPE.GET_WAYPOINTS, HTTPS_URL.WAYPOINTS, parameters);
	}
	
	/**
	 * Creates or changes a fence: centre in micro-degrees, radius in metres, "io" 1 danger or
	 * 2 safe, "t" its period. The reply is the fence's index.
	 */
	public static void saveFences(Context context, HttpCallback callback, String userID,
			String password, String imei, int buddyIndex, BuddyRole role, int fenceIndex,
			int fenceNameIndex, int latitude, int longitude, int radius, int conditions, String time)
	{
		RequestParams parameters = DeviceParameters(userID, password, imei, buddyIndex, role.getRoleIndex());
		if(parameters == null) {
			return;
		}
		// Every field is sent as a decimal string, and "t" is passed on as given. The reply's
		// whole "fence" array is the result.
		parameters.put("i", Encrypt(String.valueOf(fenceIndex)));
		parameters.put("na", Encrypt(String.valueOf(fenceNameIndex)));
		parameters.put("la", Encrypt(String.valueOf(latitude)));
		parameters.put("ln", Encrypt(String.valueOf(longitude)));
		parameters.put("ra", Encrypt(String.valueOf(radius)));
		parameters.put("io", Encrypt(String.valueOf(conditions)));
		parameters.put("t", Encrypt(time));
		
		Start(context, callback, HTTPS_TYPE.SET_FENCE, HTTPS_URL.FENCE, parameters);
	}
	
	/**
	 * Some constants hold the same address: SETTING and SET_BUDDYPHONE, and GET_IDENTIFY and
	 * RESETUSREPWD. The request type and parameters, not the URL, decide how each reply is read.
	 */
	public static class HTTPS_URL
	{
		private static final String SERVER_URL = "https://app.tracker-server.example";
		private static final String PHP_URL = "https://app.tracker-server.example/php/appif/";
		public static final String ADD_FAMILY = "https://app.tracker-server.example/php/appif/adminaddfamily.php";
		public static final String CHANGE_ADMIN = "https://app.tracker-server.example/php/appif/adminchange.php";
		public static final String CHECKSEC = "https://app.tracker-server.example/php/appif/checksec.php";
		public static final String DELETE_FAMILY = "https://app.tracker-server.example/php/appif/admindelfamily.php";
		public static final String DEVICEINFO = "https://app.tracker-server.example/php/appif/getdevinfo.php";
		public static final String FAMILYLIST = "https://app.tracker-server.example/php/appif/getsublist.php";
		public static final String FENCE = "https://app.tracker-server.example/php/appif/fence.php";
		public static final String GET_CONTACTS = "https://app.tracker-server.example/php/appif/getdevphb.php";
		public static final String GET_DEVICE_CONFIG = "https://app.tracker-server.example/php/appif/getdevconf.php";
		public static final String GET_DISCOVER_MESSAGES = "https://app.tracker-server.example/php/appif/discover.php";
		public static final String GET_FENCES = "https://app.tracker-server.example/php/appif/getdevfence.php";
		public static final String GET_IDENTIFY = "https://app.tracker-server.example/php/appif/resetuserpwd.php";
		public static final String GET_LOG_DEV = "https://app.tracker-server.example/php/appif/getlogdev.php";
		public static final String GET_OFFLINE_MESSAGES = "https://app.tracker-server.example/php/appif/lastoffline.php";
		public static final String INVITE_USER = "https://app.tracker-server.example/php/appif/adminrequestuser.php";
		public static final String LASTPOSITION = "https://app.tracker-server.example/php/appif/lastpos.php";
		public static final String LOGIN = "https://app.tracker-server.example/php/appif/exlogin.php";
		public static final String LOGOUT = "https://app.tracker-server.example/php/appif/logout.php";
		public static final String MOTIONS = "https://app.tracker-server.example/php/appif/exmotion.php";
		public static final String PUSH_MESSAGES = "https://app.tracker-server.example/php/appif/unreadmsgs.php";
		public static final String RECORDE = "https://app.tracker-server.example/php/appif/lastrec.php";
		public static final String REGISTER = "https://app.tracker-server.example/php/appif/exverifyuserreg.php";
		public static final String REQUEST_USER = "https://app.tracker-server.example/php/appif/requestuser.php";
		public static final String RESETADMINPWD = "https://app.tracker-server.example/php/appif/resetadminpwd.php";
		public static final String RESETUSREPWD = "https://app.tracker-server.example/php/appif/resetuserpwd.php";
		public static final String RETRIEVE_PASSWORD = "https://app.tracker-server.example/php/appif/fetchpwd.php";
		public static final String SETTING = "https://app.tracker-server.example/php/appif/setting.php";
		public static final String SET_AVATAR = "https://app.tracker-server.example/php/appif/setavatar.php";
		public static final String SET_CONTACT = "https://app.tracker-server.example/php/appif/pbsetting.php";
		public static final String SET_USER_PASSWORD = "https://app.tracker-server.example/php/appif/setuserpwd.php";
		public static final String SUBSCRIBE = "https://app.tracker-server.example/php/appif/adminsubscribe.php";
		public static final String UNSUBSCRIBE = "https://app.tracker-server.example/php/appif/adminunsubscribe.php";
		public static final String WAYPOINTS = "https://app.tracker-server.example/php/appif/waypoints.php";
		public static final String GET_CALL_RECORDS = "https://app.tracker-server.example/php/appif/getcalllog.php";
		public static final String SET_AVATAR_AND_NICKNAME = "https://app.tracker-server.example/php/appif/pbextsetting.php";
		public static final String SET_CORNET = "https://app.tracker-server.example/php/appif/pbshortsetting.php";
		public static final String GET_BUDDYPHONE = "https://app.tracker-server.example/php/appif/getdevphone.php";
		public static final String SET_BUDDYPHONE = "https://app.tracker-server.example/php/appif/setting.php";
		public static final String SHORT_NUMBER = "https://app.tracker-server.example/php/appif/appstorage.php";
	}
	
	public static class HTTPS_RESPONSE_ERROR
	{
		/**
		 * Server codes arrive in the reply's "e" array and are passed on unchanged in arg2; this
		 * class interprets none of them.
		 */
		public static final int ADDEXISTUSER_SMS_NOTFINISH = 230;
		public static final int ADDUSER_LIST_FULL = 232;
		public static final int ADDUSER_ROLE_UNAVAILABLE = 233;
		public static final int ADDUSER_VER_SMS_NOTFINISH = 234;
		public static final int DB_ERROR = 255;
		public static final int DELUSER_LIST_NOT_FOUND = 231;
		public static final int DEVICE_PWD = 249;
		/**
		 * HTTP_DATA_ERROR, HTTP_TIMEOUT and NETWORK are the only codes this class sets itself, for
		 * an unreadable reply, a timeout and a transport failure.
		 */
		public static final int HTTP_DATA_ERROR = 2;
		public static final int HTTP_TIMEOUT = 3;
		public static final int NETWORK = 1;
		/**
		 * 0 is also what DecomposeErrorCode returns when the reply carries no error.
		 */
		public static final int NONE = 0;
		public static final int OPRATE_FAILED = 252;
		public static final int PARAMETER_ERROR = 253;
		public static final int PERIMITION = 251;
		public static final int PERIMITION_ADMIN = 248;
		public static final int RETRIEVED_PASSWORD_INONEHOUR = 235;
		public static final int SEC_ERROR = 229;
		public static final int SERVICE_TIME_OUT = 254;
		public static final int SMS_CODE_ERR = 240;
		public static final int SMS_CODE_TIMEOUT = 241;
		public static final int SUBSCRIBED_ALREADY = 247;
		public static final int SUBSCRIBED_IN_USERLIST = 238;
		public static final int TOKEN_ERROR = 236;
		public static final int UNSUBSCRIBED = 250;
		public static final int USER_EXISTED = 244;
		public static final int USER_PWD = 239;
		public static final int USER_SMS_DIDNOTSEND = 245;
		public static final int USER_UNREGISTED = 237;
		public static final int VER_CODE_ERROR = 228;
		public static final int VER_SMS_FAILED = 243;
		public static final int VER_SMS_NOTFINISH = 242;
		public static final int WAYPOINT_EMPTY = 246;
	}
	
	public static class HTTPS_APP_PLATFORM
	{
		/**
		 * Sent as the decimal string of this value under "p" or "pl", for example "2" for ANDROID.
		 */
		public static final int ANDROID = 2;
		public static final int IOS = 1;
	}
	
	/**
	 * Goes into Message.arg1.
	 */
	public static class HTTPS_STATE
	{
		public static final int FAILED = 1;
		public static final int SUCCESS = 0;
		public static final int TIMEOUT = 2;
	}
	
	public static class HTTPS_TIMEOUT
	{
		/**
		 * Values are in seconds, and start() multiplies them by 1000. Every request in this class
		 * uses DEFAULT.
		 */
		public static final int DEFAULT = 15;
		public static final int LARGE_DATA = 60;
		public static final int LAUNCH_TO_GET_TOKEN = 60;
		public static final int SYNC_DATA = 60;
	}
	
	public static class HTTPS_TYPE
	{
		/**
		 * Each value goes into Message.what and is a case label in both parsing switches, so the
		 * values must stay distinct; a duplicate would stop those switches from compiling.
		 */
		public static final int ADD_FAMILY_MEMBER = 10;
		public static final int CHANGE_ADMIN = 12;
		public static final int DELETE_FAMILY_MEMBER = 11;
		public static final int DELETE_FENCE = 21;
		public static final int GET_CHILD_DATA = 32;
		public static final int GET_CONTACTS = 18;
		public static final int GET_DEVICE_ALL_PHONEBOOK = 35;
		public static final int GET_DEVICE_CONFIG = 33;
		public static final int GET_DEVICE_FRIEND_LIST = 36;
		public static final int GET_DEVICE_INFO = 16;
		public static final int GET_DISCOVER_MESSAGE = 5;
		public static final int GET_FAMILY_MEMBERS = 17;
		public static final int GET_FENCES = 34;
		public static final int GET_IDENTIFY = 37;
		public static final int GET_LAST_MOTION = 29;
		public static final int GET_LAST_POSITION = 13;
		public static final int GET_LOGIN_INFO = 7;
		public static final int GET_MOTIONS = 31;
		public static final int GET_MOTION_TIMELIST = 30;
		public static final int GET_OFFLINE_MESSAGES = 4;
		public static final int GET_PUSH_MESSAGE = 3;
		public static final int GET_WAYPOINTS = 15;
		public static final int GET_WAYPOINT_TIMELIST = 14;
		public static final int LOGIN = 1;
		public static final int LOGOUT = 2;
		public static final int REGISTE = 0;
		public static final int SET_ALARM_CLOCK = 24;
		public static final int SET_AVATAR = 26;
		public static final int SET_CHILD_DATA = 28;
		public static final int SET_CONTACT = 19;
		public static final int SET_FENCE = 20;
		public static final int SET_FORBID_TO_USE_IN_CLASS = 23;
		public static final int SET_IDENTIFY = 38;
		public static final int SET_LOCATE_INTERVAL = 22;
		public static final int SET_NICKNAME = 27;
		public static final int SET_POWER_SWITCH = 25;
		public static final int SET_USER_PASSWORD = 6;
		public static final int SUBSCRIBE = 8;
		public static final int UNSUBSCRIBE = 9;
		public static final int SET_CORNET = 40;
		public static final int SET_FORBID_SHUTDOWN = 43;
		public static final int SET_AVATAR_AND_NICKNAME = 44;
		public static final int GET_BUDDYPHONE = 45;
		public static final int SET_BUDDYPHONE = 46;
		public static final int SET_VOLUME_AND_WATCH_OFF = 47;
		public static final int GET_CALL_RECORDS = 49;
		public static final int GET_SHORT_NUMBER = 50;
		public static final int SET_SHORT_NUMBER = 51;
		public static final int SET_SHIELD_FRIENDSHIP = 52;
	}
}
