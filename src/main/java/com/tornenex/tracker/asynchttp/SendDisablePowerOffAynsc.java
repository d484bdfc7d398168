/*
 * Sends the power-off prompt setting for one device to the server and reports the outcome to a
 * Handler. The constructor only stores the account, device and state values. start() RSA-encrypts
 * each value, plus the session token from QQConnectList, into form parameters and posts them to
 * setting.php with the fixed operation code pk. The reply comes back through the AsyncHttp
 * callbacks, which decrypt and check it and send one Message: what 1 with a failure text, or 12 or
 * 13 depending on the pk value the server returns.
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

/**
 * 关机/解除关机提示功能
 */
public class SendDisablePowerOffAynsc extends AsyncHttp {
	private String number;
	private int index;
	private BuddyRole role;
	private String psw;
    private String imei;
    /**
     * Value sent as the on parameter; the server's reply reports the resulting pk value.
     */
    private int state;
    private Handler handler;
    private Context context;
	
    public SendDisablePowerOffAynsc(String pNumber, String pPsw, String pImei, int pIndex, BuddyRole pRole, int pState,Handler pHandler, Context pContext){
    	number = pNumber;
    	psw = pPsw;
    	imei = pImei;
    	index = pIndex;
    	role = pRole;
    	state = pState;
    	handler = pHandler;
    	context = pContext;
    }
    /**
     * Nothing is sent until this is called; role must be non-null because its index is read both
     * for the parameters and for the log line.
     */
    public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// op tells setting.php which setting to change; pk is paired with the on value on the next
		// line.
		params.put("op", RSA.encryptByPublic("pk"));
		params.put("on", RSA.encryptByPublic(String.valueOf(state)));		
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		// The password and token are masked in the log, while the other values are written in
		// clear.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number + ", up=***, s=" 
				+ imei + ", c=" + index + ", r=" + role.getRoleIndex() 
				+ ", op=pk, on=" + state + ", tk=***");
		post(context, "https://app.tracker.example/php/appif/setting.php",params);
	}
    @Override
    public void onAsyncHttpFailure(int statusCode, Header[] headers,String responseString){
		// A failure is reported only when a Handler was given; obj carries the localized failure
		// text.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.set_no_close_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
    }
	
    @Override
    public void onAsyncHttpSuccess(int statusCode, Header[] headers,String responseString){		
		Message msg = handler.obtainMessage();
		
		// The response body is itself RSA-encrypted; a null or empty result goes straight to the
		// failure branch at the end.
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			final String name = "done";
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			
			// 判断数据是否有错误
			String error = TorneNexTool.dataIsError(json, context);
			// dataIsError returns an empty string when the JSON carries no error, and otherwise
			// the message to show the user.
			if (!"".equals(error)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
				msg.obj = error;
				msg.what = 1;
	        }
			else{
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, name);
				if(array == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					msg.obj = TorneNexTool.getStringFromR(context, R.string.set_no_close_failed);
					msg.what = 1;
				}
				else{
					JSONObject object = null;
					try {
						object = array.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only the first element of the done array is read. For example, pk 0 yields
					// what 12 and pk 1 yields what 13; neither case sets obj.
					int pkStatus = Util.getIntegerFromJson(object, "pk");
					if(pkStatus == 0){
						msg.what = 12;
					}
					else{
						msg.what = 13;
					}
				}
			}
		}
		else{
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.set_no_close_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
    }
}
