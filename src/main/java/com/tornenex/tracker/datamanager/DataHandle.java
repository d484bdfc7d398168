/*
 * Four callbacks, each given one parsed JSON reply; DataManageService implements them and
 * broadcasts the outcome.
 */
package com.tornenex.tracker.datamanager;

import org.json.JSONObject;

public interface DataHandle {
	public void dataHandleDeviceInfo(JSONObject jsonObject);
	public void dataHandleGetTokenInfo(JSONObject jsonObject);
	public void dataHandleSetTokenInfo(JSONObject jsonObject);
	public void dataHandleRecorder(JSONObject jsonObject);
}
