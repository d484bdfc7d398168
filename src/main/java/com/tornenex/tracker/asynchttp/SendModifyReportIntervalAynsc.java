/*
 * Sends a request to change the report interval of one companion on a device and reports the
 * outcome to the caller's Handler. start() RSA-encrypts the account, password, imei, index, role
 * index, the fixed operation "si", the interval and the token. It posts them to the same settings
 * endpoint that the nickname request uses with op "sn". Unlike the other requests here, what=2
 * means success and what=3 covers every kind of failure. obj carries a failure text in every case
 * except a non-zero si from the server.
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
 *  使用AsyncHttp方式，把修改时间间隔的数据，发送给http服务器，进行完成穿戴模式的开关，修改时间间隔的操作
 */
public class SendModifyReportIntervalAynsc extends AsyncHttp {

	private String number;
	private String psw;
	private String imei;
	private int index;
	private BuddyRole role;
	/**
	 * Sent as its decimal string with no range check here, so the server decides which values it
	 * accepts.
	 */
	private int newReportInterval;
	private Context context;
	private Handler handler;

	/**
	 *修改时间间隔的数据，发送给http服务器，进行完成穿戴模式的开关，修改时间间隔的操作
	 * @param number 平台帐号
	 * @param psw 旧密码
	 *@param imei 选择修改哪个设备
	 *@param index 同步人索引
	 *@param role 同行者角色
	 *@param newReportInterval 修改后的时间间隔
	 *@param handler 修改穿戴模式开关 ，时间的结果
	 *@param context 参数
	 */
	public SendModifyReportIntervalAynsc(String number,String psw,String imei,int index,BuddyRole role,int newReportInterval,Handler handler,Context context){
		this.number = number;
		this.psw = psw;
		this.imei = imei;
		this.index = index;
		this.role = role;
		this.newReportInterval = newReportInterval;
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		RequestParams parameters = new RequestParams();
		parameters.put("u",RSA.encryptByPublic(this.number));
		parameters.put("up",RSA.encryptByPublic(this.psw));
		parameters.put("s",RSA.encryptByPublic(this.imei));
		parameters.put("c",RSA.encryptByPublic(String.valueOf(this.index)));
		parameters.put("r",RSA.encryptByPublic(String.valueOf(this.role.getRoleIndex())));
		// op "si" selects the interval change, and the reply reports its result under the same
		// name si.
		parameters.put("op",RSA.encryptByPublic("si"));
		parameters.put("int",RSA.encryptByPublic(String.valueOf(this.newReportInterval)));
		parameters.put("tk",RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u="+this.number+", s="+this.imei+", c="+this.index+", r="+this.role.getRoleIndex()+", op=si, int="+this.newReportInterval);
		post(this.context,"https://app.tracker.example/php/appif/setting.php",parameters);
	}

	@Override
	public void onAsyncHttpFailure(int statusCode, Header[] headers,String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// Without a handler the failure is only logged; otherwise it uses what=3, the failure code
		// of this class.
		if(this.handler != null){
			Message msg =this.handler.obtainMessage();
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.close_battery_model_fail);
			msg.what=3;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onAsyncHttpSuccess(int statusCode, Header[] headers, String response) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "response="+response);
		// One Message is filled by whichever branch runs and is sent once at the end.
		Message msg	= handler.obtainMessage();
		String sDecryptRSA = TorneNexTool.stringDecryptRSA(response);
		if(sDecryptRSA!=null && sDecryptRSA.length()>0){
			String key="done";//接收返回值json里边的key名称
			JSONObject json= TorneNexTool.string2JSON(sDecryptRSA);
			String errorStr= TorneNexTool.dataIsError(json,this.context);
			// Non-empty text from dataIsError is passed on as the failure reason with what=3.
			if(!"".equals(errorStr)){
				TrackerLog.println(TrackerLog.getFileLineMethod(), "error="+errorStr);
				msg.obj = errorStr;
				msg.what=3;
			}else{
				JSONArray array = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(json, key);//获取数组array
				if(array==null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
					msg.obj=TorneNexTool.getStringFromR(this.context,R.string.close_battery_model_fail);
					msg.what=3;
				}else{
					// Holds the first object of the done array; a JSONException is only printed,
					// which leaves it null for the lookup below.
					JSONObject changeAdminPasswordJson = null;
					try {
						changeAdminPasswordJson = array.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int changeAdminPasswordFlag = Util.getIntegerFromJson(changeAdminPasswordJson, "si");//si 为0表示成功，其它则失败
					// An si of 0 gives what=2 with no obj; any other value, for example 1, gives
					// what=3, also with no obj.
					if(changeAdminPasswordFlag ==0){//表示修改成功
						msg.what=2;
					}else{//修改失败
						msg.what=3;
					}
				}
			}
		}else{
			// Decryption gave null or an empty string, which is reported like any other failure,
			// with what=3.
			msg.what=3;
			msg.obj=TorneNexTool.getStringFromR(this.context,R.string.close_battery_model_fail);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
		}
		handler.sendMessage(msg);
	}
}
