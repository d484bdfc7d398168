/*
 * Receives the data-layer broadcasts, reads the decrypted JSON text from the data_manage_response
 * extra, parses it and hands it to the matching DataHandle callback. Only device info, token get,
 * token set and recorder list responses are handled; every other action is logged and then
 * ignored.
 */
package com.tornenex.tracker.datamanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tornenex.tracker.utils.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收数据费类
 */
public class DataReceiver extends BroadcastReceiver {
	
	/**
	 * Set once by the constructor and called for every handled action, so it must not be null.
	 */
	private DataHandle dataHandle = null;
	
	public DataReceiver(DataHandle _dataHandle) {
		super();
		dataHandle = _dataHandle;
	}

	/**
	 * Returns null for a null or empty string, and also for text that is not a JSON object after
	 * printing the stack trace, so DataHandle callbacks can receive null.
	 */
	private static JSONObject string2JSON(String strJson) {
		JSONObject jsonObj = null;
		try {
			if ((strJson != null) && (strJson.length() > 0)) {
				jsonObj = new JSONObject(strJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) { // 处理监听程序
		String action = intent.getAction();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "action=" + action);
		JSONObject jsonObj = null;
		String string = null;
		
		if (action.equals("tracker.action.deviceinfo")) {
			string = intent.getStringExtra("data_manage_response");
			jsonObj = string2JSON(string);
			dataHandle.dataHandleDeviceInfo(jsonObj);
		} else if(action.equals("tracker.action.gettoken")) {
			string = intent.getStringExtra("data_manage_response");
			jsonObj = string2JSON(string);
			dataHandle.dataHandleGetTokenInfo(jsonObj);
		}else if(action.equals("tracker.action.settoken")) {
			string = intent.getStringExtra("data_manage_response");
			jsonObj = string2JSON(string);
			dataHandle.dataHandleSetTokenInfo(jsonObj);
		}
		
		// Kept outside the if-else chain above, but an intent has only one action, so at most one
		// callback runs per broadcast.
		if (action.equals("tracker.action.recorderlist")) {
			string = intent.getStringExtra("data_manage_response");
			jsonObj = string2JSON(string);
			dataHandle.dataHandleRecorder(jsonObj);
		}
	}
}
