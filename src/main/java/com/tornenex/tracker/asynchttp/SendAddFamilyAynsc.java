/*
 * Asks the server to add a family member to a device. It sends the caller's credentials, the
 * device imei, an admin password, the caller's role and buddy index, and the invited number and
 * role. Every field goes through RSA.encryptByPublic, together with the shared token from
 * QQConnectList. The reply reaches a Handler as what 1 with a message on any failure, or as 2 or 3
 * depending on whether it holds an "adminaddfamily" array.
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
import org.json.JSONObject;

public class SendAddFamilyAynsc extends AsyncHttp{

	private String number,psw,imei;
	private Context context;
	
	/**
	 * Sent as "p" and masked in the log like the account password.
	 */
	private String adminPsw;
	/**
	 * Must be non-null, since start calls getRoleIndex on it for both the parameter and the log.
	 */
	private BuddyRole role; 
	private int buddyIndex;
	/**
	 * requestNumber and requestRoleIndex describe the invited member and are sent as "iu" and
	 * "ir".
	 */
	private String requestNumber;
	private int requestRoleIndex;
	
	/* 接收请求结果的 handler */
	private Handler handler;
	public SendAddFamilyAynsc(String number, String psw, String imei,
			String adminPsw, BuddyRole role, int buddyIndex,
			String requestNumber, int requestRoleIndex,
			Handler handler, Context context) {
		super();
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.context = context;
		this.adminPsw = adminPsw;
		this.role = role;
		this.buddyIndex = buddyIndex;
		this.requestNumber = requestNumber;
		this.requestRoleIndex = requestRoleIndex;
		this.handler = handler;
	}

	public void start(){
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		params.put("p", RSA.encryptByPublic(adminPsw));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		params.put("iu", RSA.encryptByPublic(requestNumber));
		params.put("ir", RSA.encryptByPublic(String.valueOf(requestRoleIndex)));
		// The token is taken from the QQConnectList singleton when start runs.
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		// The passwords and token are masked, while the invited number and indexes are logged as
		// they are.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+number+", up=***"+
				", s="+imei+
				", p=***"+
				", r="+role.getRoleIndex()+
				", c="+buddyIndex+
				", iu="+requestNumber+
				", ir="+requestRoleIndex+
				", tk=***");
		post(context, "https://app.tracker.example/php/appif/adminaddfamily.php", params);
		
	}
	
	@Override
	public void onAsyncHttpFailure(int httpcode, Header[] header,
			String response) {
		if(handler != null){
			
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.invite_member_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}
		
		
	}

	@Override
	public void onAsyncHttpSuccess(int httpcode, Header[] header,
			String response) {
		// The handler is used here without a null check, so callers must pass one whenever a reply
		// can arrive.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA != null && sDecryptRSA.length() > 0){
			
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);
			
			
			// A reply that decrypts but does not parse as JSON gets the same invite_member_failed
			// text as a transport failure.
			if(json == null){
				
				msg.obj = TorneNexTool.getStringFromR(context, R.string.invite_member_failed);
				msg.what = 1;
			}else{
			
				//判断返回数据中，有没有包含错误信息。
				String error = TorneNexTool.dataIsError(json, context);
				if(!"".equals(error)){
					
					TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
					
					msg.obj = error;
					msg.what = 1;
				}else{
					
					String key = "adminaddfamily";
					JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
					
					// No error and no array is not a failure: it sends 2 with no obj, while a
					// present array sends 3, also with no obj.
					if(array == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"array is null");
						msg.what = 2;
					}else{
						msg.what = 3;
					}
				}
			}
			
		}else{
			// A null or empty decryption result is also reported as 1 with invite_member_failed,
			// so the receiver cannot tell it from other failures.
			msg.what = 1;
			
			msg.obj = TorneNexTool.getStringFromR(context, R.string.invite_member_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			
		}
		handler.sendMessage(msg);
	}


}
