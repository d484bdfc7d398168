/*
 * Fetches either a device's profile or its phone number from the server, depending on which script
 * the caller's URL names, and stores the result on the matching Buddy before reporting to a
 * Handler. start() encrypts the account, password, device identity, index, role and session token
 * and posts them to the given URL. On success the reply is decrypted and error-checked. For
 * getdevinfo.php, the first devinfo record updates the nickname, sex, height, weight and avatar of
 * the buddy whose index it names. For getdevphone.php, the first devpn record sets the phone
 * number of the active buddy. The result code and text are collected in local variables and sent
 * as one Message at the end.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFetchDeviceAynsc extends AsyncHttp {

	private String number;
	private int index;
	private BuddyRole role;
	private String psw;
	private Context context;
    private String imei;
    private Handler handler;
    /**
     * Full request URL chosen by the caller; its ending also decides how the reply is parsed.
     */
    private String mUrl;

	public SendFetchDeviceAynsc(String pNumber, String pPsw, String pImei, int pIndex,BuddyRole pRole, Handler pHandler, Context pContext, String pFetchDeviceUrl) {
		super();
		number = pNumber;
		psw = pPsw;
		imei = pImei;
		index = pIndex;
		role = pRole;
		context = pContext;
        handler = pHandler;
        mUrl = pFetchDeviceUrl;
	}

	public void start() {
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("c", RSA.encryptByPublic(String.valueOf(index)));
		// Logs the role object before it is dereferenced below.
		TrackerLog.println(TrackerLog.getFileLineMethod(),"role="+role);
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", up=***, s=" + imei + ", c=" + index + ", r="
				+ role.getRoleIndex() + ", tk=***");
		post(context, mUrl, params);
	}
	
	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String responseString){
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.get_deviceinfo_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
    }

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers,String responseString){
		// These defaults stay when the URL matches neither script or the body does not decrypt, so
		// the Handler then gets what 0 with an empty obj.
		int what = 0;
		String obj = "";
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(responseString);
		// The branch is picked by the script the URL names; callers use different hosts.
		if(mUrl.endsWith("/getdevinfo.php")){
			if(sDecryptRSA != null && sDecryptRSA.length() > 0){
				JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
				TrackerLog.println(TrackerLog.getFileLineMethod(),"json:"+json+"");
				// 判断数据是否有错误
				String error = TorneNexTool.dataIsError(json, context);
				if (!"".equals(error)){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
					what = 1;
					obj = error;
		        }
				else{
					// Cleared only once a buddy is found and updated; any earlier miss, including
					// an empty array or a JSONException, leaves it set and yields what 10.
					boolean isFault = true;
					final String name = "devinfo";
					
					JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, name);
					if(array == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
						obj = TorneNexTool.getStringFromR(context, R.string.get_deviceinfo_failed);
						what = 1;
					}
					else {
						int length = array.length();
						try{
							if(length > 0){
								JSONObject sets = array.getJSONObject(0);
								if(sets != null){
									QQConnect connect = QQConnectList.getInstance().activedUser;
									if(connect != null){
										// The buddy is looked up by the index in the response, not
										// by the index field sent in the request.
										int deviceIndex = Util.getIntegerFromJson(sets, "IN");
										Buddy buddy = connect.getBuddyWithIndex(deviceIndex);
										if(buddy != null){
											isFault = false;
											String name_device = Util.getStringFromJson(sets, "N");
											// The name arrives Base64-encoded and is decoded
											// before it is stored.
											name_device = TorneNexTool.getdecodeBase64(name_device); 
											int sex = Util.getIntegerFromJson(sets, "SS");
											int hight = Util.getIntegerFromJson(sets, "SH");
											int weight = Util.getIntegerFromJson(sets, "SW");
											Util.getIntegerFromJson(sets, "SL");
											String avatarUrl = Util.getStringFromJson(sets, "AV");
											String curUrl = "https://app.tracker.example/" + avatarUrl;
											buddy.setNickName(name_device);
											buddy.setSex(sex);
											buddy.setHeight(hight);
											buddy.setWeight(weight);
											TrackerLog.println(TrackerLog.getFileLineMethod(), "imageUrl:" + curUrl);
											if (avatarUrl == null || "".equals(avatarUrl) || !avatarUrl.endsWith("jpg")){
												String defaultAvatarData = Util.bitmaptoString(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default));
												buddy.setAvatar(defaultAvatarData);
											}
											else{
												buddy.setAvatarImage(curUrl);
											}	
											// On success the Handler receives the raw first record
											// as text, with what 9.
											obj = sets.toString();
										}
									}
								}
							}
						}catch(JSONException e){
							
						}
						if(isFault == true){
							what = 10;
						}else{
							what = 9;
						}
					}
				}
			}
		}
		else if(mUrl.endsWith("/getdevphone.php")){
			if(sDecryptRSA != null && sDecryptRSA.length() > 0){
				JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
				TrackerLog.println(TrackerLog.getFileLineMethod(),"json:"+json+"");
				// 判断数据是否有错误
				String error = TorneNexTool.dataIsError(json, context);
				if (!"".equals(error)){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
					what = 1;
					obj = error;
		        }
				else{
					final String name = "devpn";
					
					JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, name);
					if(array == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
						obj = TorneNexTool.getStringFromR(context, R.string.get_deviceinfo_failed);
						what = 1;
					}
					else {
						int length = array.length();
						try{
							if(length > 0){
								JSONObject sets = array.getJSONObject(0);
								
								Util.getStringFromJson(sets, "DEV");
								String curPhoneNumber = Util.getStringFromJson(sets, "PN");
								// Unlike the devinfo branch, the phone number goes to whichever
								// buddy is currently active.
								QQConnect connect = QQConnectList.getInstance().activedUser;
								if(connect != null){
									Buddy buddy = connect.getActiveBuddy();
									if(buddy != null){										
										buddy.setPhoneNumber(curPhoneNumber);
									}
								}
								// what 7 is set whenever the array has a record, even when there
								// is no active user or buddy to update; an empty array leaves what
								// 0.
								what = 7;
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Unlike the other success callbacks in this package, this one checks the Handler before
		// sending.
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			handler.sendMessage(msg);
		}
	}

}
