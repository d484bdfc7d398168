/*
 * Sends requests to the tracker server and turns the replies into local broadcasts. Each send
 * method encrypts every form field with RSA.encryptByPublic and posts the form asynchronously on a
 * fresh AsyncHttpClient. The reply goes to a handler field shared by all calls, which splits it on
 * commas, decrypts and joins the pieces, and broadcasts the text under data_manage_response with a
 * tracker.action.* action for DataReceiver. createContext must be called on the singleton before
 * replies arrive, or they are not broadcast.
 */
package com.tornenex.tracker.datamanager;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;

public class DataSender {
	/**
	 * Connect and response timeout in milliseconds (60000 = 60 s), applied to every client this
	 * class creates.
	 */
	private final int httpTimeout = 60000;
	/**
	 * Set through createContext and read when a reply arrives, not when the request is sent; while
	 * it is null, successful replies are logged but never broadcast.
	 */
	public Context mContext;
	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile DataSender dataSender = null; // 本类单例

	public static DataSender getInstance() {
		if (dataSender == null) {
			synchronized (DataSender.class) {
				if (dataSender == null) {
					dataSender = new DataSender();
				}
			}
		}
		return dataSender;
	}

	private DataSender() {
	}

	/**
	 * 获取设备信息（设备中手机集合，授权码等） 接口名:getdevinfo.php
	 */
	AsyncHttpResponseHandler sendFetchDeviceResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] errorResponse, Throwable e) {
			String response = (errorResponse != null) ? new String(errorResponse) : null;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {
			// A null body becomes an empty string, so the decrypt step always gets a non-null
			// value.
			String sResponse = responseByte == null ? "" : new String(responseByte);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
					+ sResponse);

			// Only a non-empty decrypted result is broadcast; an empty one is just logged.
			String sDecryptRSA = stringDecryptRSA(sResponse);
			if ((null != sDecryptRSA) && (sDecryptRSA.length() > 0)) {
				Intent intent = new Intent();
				// DataReceiver matches this action and passes the parsed JSON to
				// dataHandleDeviceInfo.
				intent.setAction("tracker.action.deviceinfo");
				intent.putExtra("data_manage_response", sDecryptRSA);
				if (null != mContext) {
					mContext.sendBroadcast(intent);
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			}
		}
	};

	/**
	 * Treats the reply as comma-separated chunks, each decrypted on its own with the public key
	 * and appended in order, so a reply "A,B" yields decrypt(A) followed by decrypt(B).
	 * String.split drops trailing empty pieces, so "A,B," gives the same two chunks.
	 */
	private static String stringDecryptRSA(String data) {
		StringBuffer sbuffer = new StringBuffer();
		String[] datas = data.split(",");
		for (int i = 0; i < datas.length; i++) {
			String temp = RSA.decryptByPublic(datas[i]);
			sbuffer.append(temp);
		}
		String responseDecrypt = new String(sbuffer.toString());
		TrackerLog.println(TrackerLog.getFileLineMethod(), "responseDecrypt="
				+ responseDecrypt);
		return responseDecrypt;
	}

	public Context getContext() {
		return mContext;
	}

	public void createContext(Context context) {
		mContext = context;
	}
	
	/**
	 * 获取设备信息（设备中手机集合，授权码等） 接口名:getdevinfo.php
	 * 
	 * @param number
	 *            用户名
	 * @param psw
	 *            用户密钥
	 * @param imei
	 *            设备号（IMEI）
	 * @param index
	 *            总共要返回的电话本个数
	 * @param role
	 *            角色
	 */
	public void sendFetchDeviceInfo(String number, String psw, String imei, int index,
			BuddyRole role) {
		// Every value, numbers included, is turned into a string and encrypted separately before
		// it goes into the form. The log line below prints the plain values and leaves the
		// password out.
		RequestParams parameters = new RequestParams();
		parameters.put("u", RSA.encryptByPublic(number));
		parameters.put("up", RSA.encryptByPublic(psw));
		parameters.put("s", RSA.encryptByPublic(imei));
		parameters.put("c", RSA.encryptByPublic(String.valueOf(index)));
		parameters.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// The token is read from the QQConnectList singleton at call time.
		parameters.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", s=" + imei + ", c=" + index + ", r=" + role.getRoleIndex());

		// Uses a new client for each request, with the HTTP and HTTPS ports taken from
		// DataSenderURL.
		AsyncHttpClient httpClient = new AsyncHttpClient(false,
				DataSenderURL.HTTP_PORT, DataSenderURL.HTTPS_PORT);
		httpClient.setTimeout(httpTimeout);
		// post returns at once; the reply is handled later by sendFetchDeviceResponseHandler.
		httpClient.post(ServerAddress.resolve(DataSenderURL.DEVICEINFO_URL), parameters,
				sendFetchDeviceResponseHandler);
	}
	
	/**
	 * 设置推送 token  接口名:push.php
	 */
	public void sendSetTokenInfo(String number, String psw, String imei, int index,
			int role, int deleteState, String token, int platform) {
		RequestParams parameters = new RequestParams();
		parameters.put("u", RSA.encryptByPublic(number));
		parameters.put("up", RSA.encryptByPublic(psw));
		parameters.put("s", RSA.encryptByPublic(imei));
		parameters.put("c", RSA.encryptByPublic(String.valueOf(index)));
		parameters.put("r", RSA.encryptByPublic(String.valueOf(role)));
		// A delete request (deleteState 1) always sends platform 6 in place of the given one:
		// deleteState 1 with platform 2 sends p=6, and deleteState 0 with platform 2 sends p=2.
		// The log line still prints the platform argument.
		parameters.put("p", RSA.encryptByPublic(String.valueOf((1==deleteState)?6:platform)));
		parameters.put("d", RSA.encryptByPublic(String.valueOf(deleteState)));
		// Here tk carries the stored token and the user number joined by a comma, while the other
		// requests send the token alone.
		parameters.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token+","+number));
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number + ", s="
				+ imei + ", c=" + index + ", r=" + role + ", p=" + platform + ", d=" + deleteState);
		
		AsyncHttpClient httpClient = new AsyncHttpClient(false,
				DataSenderURL.HTTP_PORT, DataSenderURL.HTTPS_PORT);
		httpClient.setTimeout(httpTimeout);
		httpClient.post(ServerAddress.resolve(DataSenderURL.PUSHINFO_URL), parameters,
				sendSetTokenResponseHandler);
	}
	
	AsyncHttpResponseHandler sendSetTokenResponseHandler = new AsyncHttpResponseHandler() {

		// Failure only logs the error body; no broadcast is sent.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] errorResponse, Throwable e) {
			String response = (errorResponse != null) ? new String(errorResponse) : null;
			TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
					+ response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {
			String response = responseByte == null ? "" : new String(responseByte);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "response="
					+ response);
			String sDecryptRSA = stringDecryptRSA(response);
			if ((null != sDecryptRSA) && (sDecryptRSA.length() > 0)) {
				Intent intent = new Intent();
				// DataReceiver passes this reply on to dataHandleSetTokenInfo.
				intent.setAction("tracker.action.settoken");
				intent.putExtra("data_manage_response", sDecryptRSA);
				if (null != mContext) {
					mContext.sendBroadcast(intent);
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			}
		}
	};
	
	/**
	 * 同步录音文件更新记录 接口名:lastrec.php
	 * 
	 * @param number
	 *            用户名
	 * @param psw
	 *            用户密钥
	 * @param imei
	 *            设备号（IMEI）
	 * @param role
	 *            角色
	 * @param buddyIndex
	 *            设备唯一号
	 */
	public void sendRecorderInfo(String number, String psw, String imei, BuddyRole role, int buddyIndex) {
		RequestParams parameters = new RequestParams();
		parameters.put("u", RSA.encryptByPublic(number));
		parameters.put("up", RSA.encryptByPublic(psw));
		parameters.put("s", RSA.encryptByPublic(imei));
		parameters.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
		// Here c carries the buddy index, where sendFetchDeviceInfo puts its phone-book count.
		parameters.put("c", RSA.encryptByPublic(String.valueOf(buddyIndex)));
		parameters.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
		TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number
				+ ", s=" + imei + ", r=" + role.getRoleIndex() + ", c=" + buddyIndex);
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"RECORDE_URL="+DataSenderURL.RECORDE_URL);
		AsyncHttpClient httpClient = new AsyncHttpClient(false,
				DataSenderURL.HTTP_PORT, DataSenderURL.HTTPS_PORT);
		httpClient.setTimeout(httpTimeout);
		httpClient.post(ServerAddress.resolve(DataSenderURL.RECORDE_URL), parameters,
				responseHandler);
	}

	// 录音记录回调
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		// Failure only logs the error body, so DataReceiver never hears of a failed recorder
		// request.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] errorResponse, Throwable e) {
			String response = (errorResponse != null) ? new String(errorResponse) : null;
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"onFailure  response=" + response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {
			String response = responseByte == null ? "" : new String(responseByte);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"onSuccess  response=" + response);
			String sDecryptRSA = stringDecryptRSA(response);
			if ((null != sDecryptRSA) && (sDecryptRSA.length() > 0)) {
				Intent intent = new Intent();
				// DataReceiver passes this reply on to dataHandleRecorder.
				intent.setAction("tracker.action.recorderlist");
				intent.putExtra("data_manage_response", sDecryptRSA);
				if (null != mContext) {
					mContext.sendBroadcast(intent);
				}
			} else {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
			}
		}
	};
	
	
}
