/*
 * Android service that registers a DataReceiver built with itself when it is created, then turns
 * parsed server JSON replies into app-wide broadcasts. Each dataHandle* method pulls an array by
 * key through checkDataLocalityJSONIsValidAndGetArray, which first lets dataIsError broadcast any
 * server error code. The method then broadcasts a success or failure action if mContext is set,
 * and dismisses the shared progress dialog. fetchDeviceInfo and setTokenInfo send requests only
 * while QQConnectList holds a valid active user, and they use that user's ID and password.
 */
package com.tornenex.tracker.datamanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import com.tornenex.tracker.asynchttp.SendFetchDeviceAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManageService extends Service implements DataHandle {
	/**
	 * Registered in initService and unregistered in onDestroy; the two calls must stay paired or
	 * Android reports a leaked receiver.
	 */
	private DataReceiver mDataReceiver;
	private getTokenTask mGetTokenTask;
	
	/**
	 * Static, so every instance, including one built by getInstance, broadcasts through the
	 * context of the last service Android created; it is null until onCreate runs.
	 */
	private static Context mContext;
	private static volatile DataManageService mDataManageService;
	
	/**
	 * Returns the cached object or builds one with new. onCreate never stores the Android-started
	 * service here, so the first call makes a separate object with no registered receiver, which
	 * depends on the static mContext.
	 */
	public static DataManageService getInstance(){
		if (mDataManageService == null) {
			synchronized(DataManageService.class){
				mDataManageService = new DataManageService();
			}
		}
		return mDataManageService;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		TrackerLog.println(TrackerLog.getFileLineMethod(), "Start service.");
		// Set before initService registers the receiver, so any handler reached afterwards has a
		// context to broadcast with.
		mContext = this;

		// init service.
		initService();
		
		QQConnectList.getInstance().SetContext(this);
	}

	private void initService() {
		DataSender.getInstance().createContext(this);
		mDataReceiver = new DataReceiver(this);
		registerReceiver(mDataReceiver, new DataReceiveIntentFilter());

	}

	/**
	 * Starts a getTokenTask thread on the given context; it runs until a push token exists or the
	 * thread is interrupted.
	 */
	private void initGetTokenTask(Context context) {
		mGetTokenTask = new getTokenTask(context);
		mGetTokenTask.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Destroy service-----------------");
		unregisterReceiver(mDataReceiver);
		XGPushManager.unregisterPush(mContext);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service works only when started.
		return null;
	}

	/**
	 * Returns the active user only when it exists and isValid() is true, so callers send nothing
	 * when the login is missing or invalid.
	 */
	private QQConnect fetchActiveQQ() {
		QQConnect result = null;

		result = QQConnectList.getInstance().activedUser;
		if (result == null || !result.isValid()) {
			result = null;
		}

		return result;
	}

	/**
	 * Fetch device info.
	 */
	public void fetchDeviceInfo(Buddy buddy, Handler handler, Context contex) {
		// With no valid active user the method returns silently, with no request and no broadcast.
		QQConnect qq = fetchActiveQQ();
		if (qq != null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "buddy.getImei=" + buddy.getImei());
			// Credentials come from the active user, and the buddy supplies IMEI, index and role;
			// start() then runs the task with the given handler and context.
			SendFetchDeviceAynsc update = new SendFetchDeviceAynsc(qq.getUserID(), qq.getPassword(), buddy.getImei(), buddy.getIndex(),
					buddy.getRole(), handler, contex, "https://devices.example/php/appif/getdevinfo.php");
			update.start();
		}
	}

	/**
	 * Set token info.
	 */
	public void setTokenInfo(String buddyID, int buddyIndex, int buddyRole, int deleteState, int platform) {
		QQConnect qq = fetchActiveQQ();
		if (qq != null) {
			// The push token stored on QQConnectList goes out as it is, together with the buddy
			// details, deleteState and platform.
			DataSender.getInstance().sendSetTokenInfo(qq.getUserID(), qq.getPassword(), buddyID, buddyIndex, buddyRole, deleteState,
					QQConnectList.getInstance().token, platform);
		}
	}

	/**
	 * All kind of data arrive handle function.
	 */

	private boolean dataIsError(JSONObject jsonObject) {
		// Returns true whenever the reply has an "e" key, whatever that key holds. The first code
		// in the array picks the broadcast: {"e":[239]} sends "loginPswWrong", and {"e":[250]}
		// falls to default and sends "errcodeAction" with err=250.
		boolean isError = false;

		if (jsonObject.has("e")) {
			// has error
			isError = true;
			// Stays 1 when "e" is an empty array; then nothing is broadcast, only logged, and the
			// method still returns true.
			int errorCode = 1;
			try {
				JSONArray errorArray = jsonObject.getJSONArray("e");
				if (errorArray == null || errorArray.length() <= 0) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "has no error code");
				} else {
					errorCode = errorArray.getInt(0);

					switch (errorCode) {
					case 247:
						// 已关注
						mContext.sendBroadcast(new Intent("subscribeExisted"));
						break;

					case 248:
						// admin permission required: nothing is broadcast
						break;

					case 249:
						// 根据imei去服务器找不到密码
						mContext.sendBroadcast(new Intent("subscribePasswordError"));
						break;

					case 231:
						// 用户不在被关注列表中
						mContext.sendBroadcast(new Intent("errordeluserlistnotfound"));
						break;

					case 233:
						// 非管理员身份
						mContext.sendBroadcast(new Intent("erroradduserroleunavailable"));
						break;

					case 232:
						// 用户列表已满
						mContext.sendBroadcast(new Intent("erroradduserlistfull"));
						break;

					case 238:
						// 被关注用户已被抢
						mContext.sendBroadcast(new Intent("subscribeExistedInList"));
						break;

					case 237:
						// 帐号没注册
						mContext.sendBroadcast(new Intent("unRegister"));
						break;

					case 239:
						mContext.sendBroadcast(new Intent("loginPswWrong"));
						break;

					case 240:
						mContext.sendBroadcast(new Intent("ERROR_SMS_CODE_ERR"));
						break;

					case 241:
						mContext.sendBroadcast(new Intent("ERROR_SMS_CODE_TIMEOUT"));
						break;

					case 242:
						mContext.sendBroadcast(new Intent("ERROR_VER_SMS_NOTFINISH"));
						break;

					case 243:
						mContext.sendBroadcast(new Intent("ERROR_VER_SMS_FAILED"));
						break;

					case 245:
						mContext.sendBroadcast(new Intent("ERROR_USER_SMS_DIDNOTSEND"));
						break;

					case 244:
						mContext.sendBroadcast(new Intent("registerfailureAction"));
						break;

					case 246:
						// waypoint info is null
						mContext.sendBroadcast(new Intent("waypointIsEmptyOnService"));
						break;

					case 235:
						mContext.sendBroadcast(new Intent("retrievePasswordFailedAction"));
						break;

					case 236:
						mContext.sendBroadcast(new Intent("tokenErrorAction"));
						break;

					// Any code without its own case, including 250 to 255 from
					// DataReceiveErrorCode, is broadcast generically with the number in the int
					// extra "err".
					default:
						mContext.sendBroadcast(new Intent("errcodeAction").putExtra("err", errorCode));
					}
				}

				TrackerLog.println(TrackerLog.getFileLineMethod(), "errorCode=" + errorCode);

				DataReceiveErrorCode errorValue = DataReceiveErrorCode.getErrorCode(errorCode);
				String errorString = null;
				if (errorValue != null) {
					errorString = errorValue.getName();
				} else {
					errorString = "ErrorCode: " + errorCode;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return isError;
	}

	/**
	 * Returns the array under key, or null when the reply is null, carries an "e" error, lacks the
	 * key or holds something other than an array there; callers treat null as failure.
	 */
	public JSONArray checkDataLocalityJSONIsValidAndGetArray(JSONObject jsonObject, String key) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "********");

		JSONArray locaArray = null;

		if (jsonObject == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json is null!");
		} else {
			boolean error = dataIsError(jsonObject);
			if (error) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "json has error!");
			} else {
				if (jsonObject.has(key)) {
					try {
						locaArray = jsonObject.getJSONArray(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "receive json has no '" + key + "'.");
				}
			}
		}

		return locaArray;
	}

	@Override
	public void dataHandleDeviceInfo(JSONObject jsonObject) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
		// Starts true so every early exit below ends in the failure broadcast; it is cleared as
		// soon as the buddy is found.
		boolean isError = true;

		// get device configuration
		String key0 = "sets";
		JSONArray confArray = checkDataLocalityJSONIsValidAndGetArray(jsonObject, key0);

		if (confArray == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
		} else {
			if (confArray.length() > 0) {
				try {

					JSONObject devConfigurationJsonObj = confArray.getJSONObject(0);
					// A logged-in user is required because the buddy is looked up on the active
					// user's list by the "IN" index.
					if (devConfigurationJsonObj != null && (QQConnectList.getInstance().activedUser != null)) {

						// 接收新的buddy 的index 进行更新
						int buddyIndex = Util.getIntegerFromJson(devConfigurationJsonObj, "IN");

						Buddy bd = QQConnectList.getInstance().activedUser.getBuddyWithIndex(buddyIndex);
						// A null buddy, meaning an index that is not on the active user's list,
						// leaves isError true, so getDeviceInfoFailedAction is sent.
						if (bd != null) {
							isError = false;

							// 1. 昵称需要base64解码
							String nickname = Util.getStringFromJson(devConfigurationJsonObj, "N");
							// Decodes with Base64.DEFAULT, then builds the String with the
							// platform default charset, which is UTF-8 on Android.
							nickname = new String(Base64.decode(nickname, Base64.DEFAULT));

							int reportInterval = Util.getIntegerFromJson(devConfigurationJsonObj, "I");
							int sex = Util.getIntegerFromJson(devConfigurationJsonObj, "SS");
							int height = Util.getIntegerFromJson(devConfigurationJsonObj, "SH");
							int weight = Util.getIntegerFromJson(devConfigurationJsonObj, "SW");
							int stride = Util.getIntegerFromJson(devConfigurationJsonObj, "SL");
							int renewConfig = Util.getIntegerFromJson(devConfigurationJsonObj, "C");

							int pk = Util.getIntegerFromJson(devConfigurationJsonObj, "PK");

							bd.setReportInterval(reportInterval);
							bd.setNickName(nickname);
							bd.setSex(sex);
							bd.setHeight(height);
							bd.setWeight(weight);
							bd.setRenewConfig(renewConfig);
							// Any positive "PK" enables it; 0 or a negative value disables it.
							bd.setDisablePowerOff(pk > 0 ? true : false);

							bd.getMastersList().addMasters(devConfigurationJsonObj);

							// create fence
							bd.getFencesList().addFenceWithJson(devConfigurationJsonObj, null);
							TrackerLog.println(TrackerLog.getFileLineMethod(), "get fence list-------");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (mContext != null) {
			if (isError) {
				Intent intent = new Intent("getDeviceInfoFailedAction");
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("getDeviceInfoSuccessAction");
				mContext.sendBroadcast(intent);
			}
		}
		// Runs on both outcomes, so the progress dialog closes whether or not the reply could be
		// used.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Override
	public void dataHandleGetTokenInfo(JSONObject jsonObject) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
		boolean isError = true;

		// get token info
		String key0 = "Token";
		JSONArray confArray = checkDataLocalityJSONIsValidAndGetArray(jsonObject, key0);
		JSONObject tokenJson = null;
		if (confArray == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
		} else {
			if (confArray.length() > 0) {
				try {

					tokenJson = confArray.getJSONObject(0);
					if (tokenJson != null) {
						isError = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		if (mContext != null) {
			if (isError) {
				Intent intent = new Intent("getTokenFailedAction");
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("getTokenSuccessAction");
				// The first Token element goes out as JSON text in the "tokenInfo" extra, and
				// receivers must parse it back.
				intent.putExtra("tokenInfo", tokenJson.toString());
				mContext.sendBroadcast(intent);
			}
		}

		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Override
	public void dataHandleSetTokenInfo(JSONObject jsonObject) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
		boolean isError = true;

		// get push info
		String key0 = "push";
		JSONArray confArray = checkDataLocalityJSONIsValidAndGetArray(jsonObject, key0);
		JSONObject pushJson = null;
		if (confArray == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
		} else {

			try {
				// There is no length check here. An empty "push" array makes getJSONObject(0)
				// throw, which is caught and leaves pushJson null, so setTokenFailedAction goes
				// out.
				pushJson = confArray.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (pushJson != null) {
				isError = false;
			}

		}

		if (mContext != null) {
			if (isError) {
				Intent intent = new Intent("setTokenFailedAction");
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("setTokenSuccessAction");
				intent.putExtra("pushInfo", pushJson.toString());
				mContext.sendBroadcast(intent);
			}
		}

		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Override
	public void dataHandleRecorder(JSONObject jsonObject) {

		TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
		boolean isError = true;
		String url = "";

		// get recorder data
		String key0 = "amr";
		JSONArray confArray = checkDataLocalityJSONIsValidAndGetArray(jsonObject, key0);
		if (confArray == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
		} else {
			JSONObject devConfigurationJsonObj = null;
			try {
				devConfigurationJsonObj = confArray.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Success requires a non-empty "P" string in the first "amr" element, and that text is
			// sent in the "url" extra.
			url = Util.getStringFromJson(devConfigurationJsonObj, "P");
			if (url != null && url.length() > 0) {
				isError = false;
			}
		}

		if (mContext != null) {
			if (isError) {
				Intent intent = new Intent("getRecorderUrlFailedAction");
				mContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("getRecorderUrlSuccessfulAction");
				intent.putExtra("url", url);
				mContext.sendBroadcast(intent);
			}
		}
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	/**
	 * Polling thread that checks QQConnectList's token every 2000 ms. When the token is non-empty
	 * it broadcasts registerTokenAction once and stops; otherwise it calls
	 * XGPushManager.registerPush again.
	 */
	private class getTokenTask extends Thread {

		Context tokenContext;

		public getTokenTask(Context context) {
			tokenContext = context;
		}

		@Override
		public void run() {

			boolean isSent = false;
			while (!isSent) {

				try {

					String token = QQConnectList.getInstance().token;
					if (token != null && token.length() > 0) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "Token has exist-------");
						Intent intent = new Intent("registerTokenAction");
						tokenContext.sendBroadcast(intent);
						isSent = true;
					} else {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "Get token again!");
						XGPushManager.registerPush(tokenContext);
					}

					// Also sleeps after success, so the thread ends about 2 s after the broadcast;
					// an interrupt during the sleep ends the loop.
					Thread.sleep(2000);

				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			// The thread was built without a Runnable, so super.run() does nothing here.
			super.run();
		}

	}
}
