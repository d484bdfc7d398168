/*
 * Asks the server to remove a family member from a device and reports the result to a Handler.
 * start() sends the caller's own details together with adminPsw, plus the member's number and role
 * index as du and dr, all encrypted. It then posts to the fixed endpoint. Both callbacks send what
 * 1 with the del_member_failed text on failure. Success sends what 5 when the "admindelfamily"
 * array is non-empty.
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

public class SendDelFamilyAynsc extends AsyncHttp {
	private String number;
	private String psw;
	private String imei;
	private String adminPsw; 
	private BuddyRole role;
	private int buddyIndex;
	private String familyNumber;
	private BuddyRole familyRole;
	private Context context;
	private String questioninfo;
	private Handler handler;
	/**
	 * questioninfo is stored here, but start() does not include it in the request.
	 */
	public SendDelFamilyAynsc(String number,String psw,String imei,String adminPsw,
			BuddyRole role,int buddyIndex,String familyNumber,BuddyRole familyRole,Handler handler,Context context,
			String questioninfo) {
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.adminPsw = adminPsw;
		this.role = role;
		this.buddyIndex = buddyIndex;
		this.familyNumber = familyNumber;
		this.familyRole = familyRole;
		this.context = context;
		this.questioninfo = questioninfo;
		this.handler = handler;
		
	}

	public void start() {
		RequestParams params = new RequestParams();
		params.put("u", RSA.encryptByPublic(number));
		params.put("up", RSA.encryptByPublic(psw));
		params.put("s", RSA.encryptByPublic(imei));
		// adminPsw is sent as p. familyRole must be non-null, like role, because start() reads its
		// role index.
		params.put("p", RSA.encryptByPublic(adminPsw));
		params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		params.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		params.put("du", RSA.encryptByPublic(familyNumber));
		params.put("dr", RSA.encryptByPublic(String.valueOf(familyRole.getRoleIndex())));
		params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number 
				+ ", s=" + imei + ", r=" + role.getRoleIndex() 
				+ ", c=" + buddyIndex + ", du=" + familyNumber  + ", dr=" + familyRole.getRoleIndex());
		String url = "https://app.tracker.example/php/appif/admindelfamily.php";
		
		post(context, url, params);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers, String response) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = TorneNexTool.getStringFromR(context, R.string.del_member_failed);
			msg.what = 1;
			handler.sendMessage(msg);
		}		
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		// The Message is obtained before any check, and handler is used without a null check on
		// this path.
		Message msg = handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if (sDecryptRSA != null && sDecryptRSA.length() > 0) {
			JSONObject json = TorneNexTool.string2JSON(sDecryptRSA);	
			
			//如果数据体有错误，则显示错误字符串后跳出。
			String error = TorneNexTool.dataIsError(json, context);
			if (!"".equals(error)) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+error);
				msg.obj = error;
				msg.what = 1;
				handler.sendMessage(msg);
				return;
			}
			//如果有admindelfamily数据array，则继续使用。
			JSONArray jsonArray= null;	
			String key = "admindelfamily";
        	// 判断接收到的数据是否正确
			jsonArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);
			if (jsonArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
				msg.obj = TorneNexTool.getStringFromR(context, R.string.del_member_failed);
				msg.what = 1;
				handler.sendMessage(msg);
				return;	
			}
			// Success is judged only by the array having at least one element; its contents are
			// never read. For example, [] fails and [{}] gives what 5.
			boolean hasError = true;
			if (jsonArray.length() > 0)
				hasError = false;
			else
				hasError = true;
			if (hasError)
			{
				msg.obj = TorneNexTool.getStringFromR(context, R.string.del_member_failed);
				msg.what = 1;
				handler.sendMessage(msg);
				// The return keeps the final send from posting this Message again.
				return;
			}else
			{
				// The success message carries what 5 and leaves obj null.
				msg.what = 5;
			}
		} else {
			msg.what = 1;
			msg.obj = TorneNexTool.getStringFromR(context, R.string.del_member_failed);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		// This sends the success message or the decode-failure message built in the else branch.
		handler.sendMessage(msg);
		
	}

}
