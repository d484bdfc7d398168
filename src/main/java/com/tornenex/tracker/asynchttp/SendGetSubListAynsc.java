/*
 * Fetches the family member list for the active buddy of the active user and stores it on that
 * buddy. start() RSA-encrypts the number, password, imei, index, role and the token given to the
 * constructor, then posts them. The success callback decrypts the reply, checks it for a server
 * error, then reads the first object of the "slist" array. In that object, "AD" and slots S1 to S6
 * give the admin slot and the numbers. The logged-in user's own slot only sets the buddy's admin
 * flag, and the other slots become FamilyItems. The handler gets what=3 when a list was read, and
 * what=1 with a message otherwise.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.FamilyItem;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGetSubListAynsc extends AsyncHttp{

	private String number, token, psw;
	private int index, role;
	private String imei;
	private Context context;
	private Handler handler;
	
	public SendGetSubListAynsc(String number, String psw, String imei, int index, int role, String token, Handler handler, Context context){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.token = token;
		this.handler = handler;
		this.context = context;
	}
	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(this.number));
		params.put("up", RSA.encryptByPublic(this.psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(index+""));
		params.put("r", RSA.encryptByPublic(role+""));
		params.put("tk", RSA.encryptByPublic(token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + this.number + ", s=" + this.imei + ", r=" + role + ", c=" + index);
		post(context, "https://app.tracker.example/php/appif/getsublist.php", params);
	}
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,
			String responseString) {
		if(handler != null){
			Message msg =  handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(this.context, R.string.get_sublist_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,
			String responseString) {
		// The handler is used here without a null check, so the caller must supply one.
		Message msg = handler.obtainMessage();
		String sDecodeString = TorneNexTool.stringDecryptRSA(responseString);
		if(sDecodeString != null && sDecodeString.length() > 0){
			JSONObject jsonObject = TorneNexTool.string2JSON(sDecodeString);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "jsonObject:" + jsonObject + "");
			String errorStr = TorneNexTool.dataIsError(jsonObject, this.context);
			if(!"".equals(errorStr)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + errorStr);
				msg.obj = errorStr;
				msg.what = 1;
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
				// The list is written to the singleton's active user and that user's active buddy,
				// so both must be set when the reply arrives.
				QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				if(qqConnect == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
					msg.what = 1;
					msg.obj = TorneNexTool.getStringFromR(this.context, R.string.get_sublist_failed);
				} else {
					Buddy buddy = qqConnect.getActiveBuddy();
					if(buddy == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
						msg.what = 1;
						msg.obj = TorneNexTool.getStringFromR(this.context, R.string.get_sublist_failed);
					} else {
						// res stays true, meaning failure, unless the array has at least one
						// entry.
						boolean res = true;
						String key = "slist";
						JSONArray jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject, key);
						if(jsonArray == null){
							TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
							msg.what = 1;
							String str = TorneNexTool.getStringFromR(this.context, R.string.get_sublist_failed);
							msg.obj = str;
							msg.obj = str;
						} else {
							if(jsonArray.length() > 0){
								TrackerLog.println(TrackerLog.getFileLineMethod(), "array size: " + jsonArray.length());
								// res is cleared before parsing, so a JSONException part way
								// through still ends as what=3, but the buddy keeps its old list
								// because setFamilyItems is skipped.
								res = false;
								ArrayList<FamilyItem> familyItems = new ArrayList<FamilyItem>();
								try {
									JSONObject slistJsonObject = jsonArray.getJSONObject(0);
									// "AD" holds the 1-based slot of the admin among S1..S6
									int admin = slistJsonObject.getInt("AD");
									// Exactly six slots are read; a missing S key throws and ends
									// the loop.
									for(int i = 0; i < 6; i++){
										String number = slistJsonObject.getString("S" + (i + 1));
										// For example, with AD=2 and S2 equal to the user ID, the
										// buddy is marked admin and the list holds the other five
										// slots, none flagged admin; if no slot matches, the admin
										// flag is left as it was.
										if(!number.equals(qqConnect.getUserID())){
											FamilyItem familyItem;
											if(admin == i+1){
												
												familyItem = new FamilyItem((i+1), number, true);
											} else {
												familyItem = new FamilyItem((i+1), number, false);
											}
											familyItems.add(familyItem);
										} else {
											if(admin == i+1){
												buddy.setAdmin(true);
											} else {
												buddy.setAdmin(false);
											}
										}
										TrackerLog.println(TrackerLog.getFileLineMethod(),"number: " + number + "" + "  size:  " + familyItems.size()+ " admin " + admin);
									}
									buddy.setFamilyItems(familyItems);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// The progress dialog is dismissed only on this path, which includes
							// an empty array; the other failure paths do not dismiss it.
							ProgressDialogUtils.getInstance().dismissProgressDialog();
						}
						// An empty array reaches here with res still true and so is reported as
						// failure.
						if(res){
							msg.what = 1;
							msg.obj = TorneNexTool.getStringFromR(this.context, R.string.get_sublist_failed);
						} else {
							// what=3 carries no obj; the receiver reads the list from the buddy
							// instead.
							msg.what = 3;
						}
					}
				}
			}
			
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
		}
		handler.sendMessage(msg);
	}

}
