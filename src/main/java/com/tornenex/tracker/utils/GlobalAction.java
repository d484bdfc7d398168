/*
 * Holds the names the app's components share: broadcast actions, intent extra keys and integer
 * request result codes, grouped into nested constant-only classes, plus two helpers. ActionCreator
 * prefixes a short action with the app's package name, and registerAppReceiver picks the
 * non-exported registration style the running API level supports. IO_ACTION and DISCOVER_ACTION
 * hold bare words, while the other classes hold full dotted strings under "com.tornenex.tracker".
 * Several values repeat across classes, so a filter built from one constant also matches
 * broadcasts sent with its twin.
 */
package com.tornenex.tracker.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class GlobalAction {

	/**
	 * Signature permission (manifest) that only this app holds: below API 33, which has no
	 * RECEIVER_NOT_EXPORTED, receivers of the app's own broadcasts are registered with it, so
	 * other apps' broadcasts do not reach them.
	 */
	private static final String RECEIVER_PERMISSION = "com.tornenex.PublicVersionTracker.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	/** Registers a receiver of the app's own (and the system's) broadcasts, not of other apps'. */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), hence the split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Non-exported registration still admits system broadcasts and the app's own.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The null scheduler makes onReceive run on the main thread.
			context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
		}
	}
	
	/**
	 * Builds an action name scoped to the app: the package name, a dot, then action, so package
	 * "a.b" with "SendChatInit" gives "a.b.SendChatInit".
	 */
	public static String ActionCreator(Context context, String action) {
		// If the package lookup throws, this stays empty and the result is just a dot followed by
		// action.
		String packageName = "";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// Reads the name back from the PackageInfo of the package the Context reports as its
			// own.
			packageName = packInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packageName + "." + action;
	}
	
	/**
	 * Declares no constants.
	 */
	public static class COMMON_ACTION {
		

		
	}
	
	/**
	 * 
	 *IO聊天相关通知通用的广播。
	 */
    public static class IO_ACTION {
    	/**
    	 * 初始化发送消息，广播消息。
    	 */
        public static final String SEND_CHAT_INIT = "SendChatInit";
        /**
         * 当前用户处于离线状态，所以对方也是离线状态，不能发送消息。
         */
        public static final String SEND_CHAT_OFFLINE = "SendChatOffline";
        /**
         * 发送消息已经进入IO请求发送队列
         */
        public static final String SEND_CHAT_IO_SUCCESS = "SendChatIOSuccess";
        /**
         * 发送消息成功，走到这步就是发送成功了ACKMsg成功
         */
        public static final String SEND_CHAT_SUCCESS = "SendChatSuccess";

        /**
         * 发送消息失败
         */
        public static final String SEND_CHAT_FAILED = "SendChatFailed";
        
        /**
         * The names in IO_ACTION are bare words without a dotted prefix; Intent action matching is
         * exact, so sender and receiver must build the same full string from them.
         */
        public static final String APP_LOGIN_SUCCESS = "AppLoginSuccess";
        
        public static final String APP_LOGOUT_SUCCESS = "AppLogoutSuccess";
        
        /**
         * IO通用的网络连接异常
         */
        public static final String IO_NETWORK_ERROR = "IONetworkError";
        /**
         * 收到IO通知，有聊天消息，发现有新的聊天消息需要读取，退回去取聊天消息。
         */
        public static final String RECEIVE_CHAT_INIT = "ReceiveChatInit";
        
        /**
         * 收到IO通知，有聊天消息，发现有新的聊天消息需要读取，取聊天消息。
         */
        public static final String RECEIVE_CHAT_SEGMENT = "ReceiveChatSegment";
        /**
         * 聊天消息片段读取完毕。
         */
        public static final String RECEIVE_CHAT_SEGMENT_FINISH = "ReceiveChatSegmentFinish";
        /**
         * 取聊天消息成功，取到所有新消息、删除好友聊天记录，不存在的，只要使用该广播就行。
         */
        public static final String RECEIVE_CHAT_SUCCESS = "ReceiveChatSuccess";
        
        
        /**
         * Failure counterpart of RECEIVE_CHAT_SUCCESS.
         */
        public static final String RECEIVE_CHAT_FAILED = "ReceiveChatFailed";
        /**
         * 收到离线通知。
         */
        public static final String RECEIVE_OFFLINE = "ReceiveOffline";
        
        /**
         * Every value in IO_ACTION is distinct, so receivers can tell these events apart by action
         * alone.
         */
        public static final String RECEIVE_PACKAGE_STATUS = "ReceivePackageStatus";
        
        public static final String RECEIVE_CHAT_TIMEOUT = "ReceiveChatTimeout";
	}
    
    /**
     * Bare names like IO_ACTION's; none of the three repeats a value from there.
     */
    public static class DISCOVER_ACTION {
    	/**
    	 * 开始取所有语音片段消息。
    	 */
        public static final String DOWNLOAD_VOICE_SEGMENT = "DownloadVoiceSegment";
        
        /**
         * 语音下载成功。
         */
        public static final String DOWNLOAD_VOICE_SUCCESS = "DownloadVoiceSuccess";
        
    	/**
    	 * 图片下载成功。
    	 */
        public static final String DOWNLOAD_IMAGE_SUCCESS = "DownloadImageSuccess";
        
    }
	
	/**
	 * A non-static inner class, yet its compile-time constants are still read statically as
	 * GlobalAction.Http.NAME with no instance.
	 */
	public class Http{
		//后台自定义接口
		public static final String SENDSELFLOST_SUCCESS = "com.tornenex.tracker.action.sendselflost_success";
		/**
		 * Pairs with SENDSELFLOST_SUCCESS; the two strings differ only in the final word.
		 */
		public static final String SENDSELFLOST_FAILURE = "com.tornenex.tracker.action.sendselflost_failure";
	}
	
	/**
	 * int result codes: ERROR_ALREADT_LOST through ERROR_DB_ERR run 243 to 247 in order,
	 * ERROR_PARAM_ERROR stands apart at 255 and ERROR_NONE is 0.
	 */
	public class RequestError{
		public static final int ERROR_NONE = 0;
		public static final int ERROR_ALREADT_LOST = 243;
		public static final int ERROR_NOT_EXIST = 244;
		public static final int ERROR_SYNCED = 245;
		public static final int ERROR_EXSIT = 246;
		public static final int ERROR_DB_ERR = 247;
		public static final int ERROR_PARAM_ERROR = 255;

	}
	
	public class GPS{
		/**
		 * Shares its name with the platform's Settings.ACTION_LOCATION_SOURCE_SETTINGS but holds
		 * an app-scoped string, so an Intent with it does not open the system location settings
		 * screen.
		 */
		public static final String ACTION_LOCATION_SOURCE_SETTINGS = "com.tornenex.tracker.action.location_source_setting";
	}
	//拍照相关
	public class CameraAction{
		/**
		 * All camera actions share the lowercase "com.tornenex.tracker.action." prefix that
		 * DataAction also uses.
		 */
		public static final String ACTION_CAMERA_OPEN = "com.tornenex.tracker.action.cameraopen";
		public static final String ACTION_CAMERA_CLOSE = "com.tornenex.tracker.action.cameraclose";
		public static final String ACTION_ZOOMIN = "com.tornenex.tracker.action.zoomin";
		public static final String ACTION_ZOOMOUT = "com.tornenex.tracker.action.zoomout";
		public static final String ACTION_TAKEPICTURE = "com.tornenex.tracker.action.takepicture";
	}
	/**
	 * 数据相关Action
	 */
    public class DataAction {
		/**
		 * Intent extra key, not an action; Common.EXTRA_KEY holds the same string, so either
		 * constant reads the same extra.
		 */
		public static final String EXTRA_KEY 						= "data_manage_response";
    	/**
    	 * ACTION_LOGIN, ACTION_LOGOUT and ACTION_SUBSCRIBE equal their namesakes in Common, so an
    	 * IntentFilter built from either class matches broadcasts sent with the other.
    	 */
    	public static final String ACTION_LOGIN 				= "com.tornenex.tracker.action.login";
    	public static final String ACTION_LOGOUT 			= "com.tornenex.tracker.action.logout";
    	public static final String ACTION_SUBSCRIBE 		= "com.tornenex.tracker.action.subscribe";
    	public static final String ACTION_UNSUBSCRIBE 	= "com.tornenex.tracker.action.unsubscribe";
    	public static final String ACTION_PUSHINFO 			= "com.tornenex.tracker.action.pushinfo";
    	public static final String ACTION_DEVICEINFO 		= "com.tornenex.tracker.action.deviceinfo";
    	public static final String ACTION_LASTPOSITION 	= "com.tornenex.tracker.action.lastposition";
    	/**
    	 * Exact matching means a filter on this action does not receive ACTION_WAYPOINTS_TIMELIST,
    	 * even though that string starts with this one.
    	 */
    	public static final String ACTION_WAYPOINTS 		= "com.tornenex.tracker.action.waypoints";
    	public static final String ACTION_FENCE 				= "com.tornenex.tracker.action.fence";
    	public static final String ACTION_MODIFYMARSTER 		= "com.tornenex.tracker.action.modifymaster";
    	public static final String ACTION_MODIFYNICKNAME 	= "com.tornenex.tracker.action.modifynickname";
    	public static final String ACTION_MODIFYPASSCODE 	= "com.tornenex.tracker.action.modifypasscode";
    	public static final String ACTION_MODIFYADMINPASSCODE 	= "com.tornenex.tracker.action.modifyadminpasscode";
    	public static final String ACTION_MODIFYREPORTINTERVAL = "com.tornenex.tracker.action.modifyreportinterval";
    	public static final String ACTION_FETCHTOKEN 			= "com.tornenex.tracker.action.fecthtoken";
    	public static final String ACTION_GPSSTATE 				= "com.tornenex.tracker.action.gpsstate";
    	public static final String ACTION_DELETEFENCE 		= "com.tornenex.tracker.action.deletefence";
    	public static final String ACTION_WAYPOINTS_TIMELIST = "com.tornenex.tracker.action.waypoints.timelist";
	}
    
    /**
     * TrackerService 与 Activity 相关action
     */
    public class Common{

    	/**
    	 * These three keep DataAction's lowercase ".action." form; the rest of Common uses
    	 * "com.tornenex.tracker." followed by an upper-case name.
    	 */
    	public static final String ACTION_LOGIN 				= "com.tornenex.tracker.action.login";
    	public static final String ACTION_LOGOUT 			= "com.tornenex.tracker.action.logout";
    	public static final String ACTION_SUBSCRIBE 		= "com.tornenex.tracker.action.subscribe";
    	
    	public static final String EXTRA_KEY 							= "data_manage_response";
        public static final String START_APP  = "com.tornenex.tracker.START_APP";
        public static final String BACKGOUNDRECONNECT = "com.tornenex.tracker.BACKGOUNDRECONNECT";
        public static final String BINDING = "com.tornenex.tracker.BINDING";
        public static final String BINDING_FAILED = "com.tornenex.tracker.BINDING_FAILED";
        public static final String LOCATON_ON = "com.tornenex.tracker.LOCATON_ON";
        public static final String LOCATON_OFF = "com.tornenex.tracker.LOCATON_OFF";
        public static final String PLAYSOUND_ON = "com.tornenex.tracker.PLAYSOUND_ON";
        public static final String PLAYSOUND_OFF = "com.tornenex.tracker.PLAYSOUND_OFF";
        public static final String AUTO_CONNETED = "com.tornenex.tracker.AUTO_CONNETED";
        public static final String AUTO_DISCONNETED = "com.tornenex.tracker.AUTO_DISCONNETED";
        public static final String MANUAL_CONNETED = "com.tornenex.tracker.MANUAL_CONNETED";
        public static final String MANUAL_DISCONNETED = "com.tornenex.tracker.MANUAL_DISCONNETED";
        public static final String LOWLEVELSCANON = "com.tornenex.tracker.LOWLEVELSCANON";
        public static final String LOWLEVELSCANOFF = "com.tornenex.tracker.LOWLEVELSCANOFF";
        public static final String TOMAPACTIVITY = "com.tornenex.tracker.TOMAPACTIVITY";
        public static final String RSSI_MONITOR = "com.tornenex.tracker.RSSI_MONITOR";
        /**
         * RSSI_MONITOR and BATTERY_MONITOR are different strings from RSSI_UPDATA and
         * BATTERY_UPDATA further down; a receiver must list each action it wants.
         */
        public static final String BATTERY_MONITOR = "com.tornenex.tracker.BATTERY_MONITOR";
        public static final String ACTION_RECORD = "com.tornenex.tracker.ACTION_RECORD";
        
        public static final String ACTION_BLE_ON = "com.tornenex.tracker.ACTION_BLE_ON";
        
		public static final String ACTION_BLE_OFF = "com.tornenex.tracker.ACTION_BLE_OFF";
		/**
		 * ACTION_SCAN and ACTION_STARTSCAN hold the same string, so a receiver cannot tell which
		 * constant the sender used and a filter on one also catches the other.
		 */
		public static final String ACTION_SCAN = "com.tornenex.tracker.ACTION_STARTSCAN";
		public static final String ACTION_STARTSCAN = "com.tornenex.tracker.ACTION_STARTSCAN";
		public static final String ACTION_STOPSCAN = "com.tornenex.tracker.ACTION_STOPSCAN";
		public static final String ACTION_SCAN_DEV_FOUND = "com.tornenex.tracker.ACTION_SCAN_DEV_FOUND";
		public static final String ACTION_CONNECTING_DIRECTLY = "com.tornenex.tracker.ACTION_CONNECTING_DIRECTLY";
		public static final String ACTION_CONNECTING_AFTER_SCAN = "com.tornenex.tracker.ACTION_CONNECTING_AFTER_SCAN";
		public static final String ACTION_GATT_CONNECTED = "com.tornenex.tracker.ACTION_GATT_CONNECTED";
		public static final String ACTION_GATT_DISCONNECTED = "com.tornenex.tracker.ACTION_GATT_DISCONNECTED";
		public static final String ACTION_GATT_MANUL_DISCONNECTED = "com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED";
		public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.tornenex.tracker.ACTION_GATT_SERVICES_DISCOVERED";
		public static final String ACTION_DATA_AVAILABLE = "com.tornenex.tracker.ACTION_DATA_AVAILABLE";
		public static final String ACTION_BLE_NOT_SUPPORT = "com.tornenex.tracker.ACTION_BLE_NOT_SUPPORT";
		public static final String ACTION_SRVKILLED = "com.tornenex.tracker.ACTION_SRVKILLED";
		public static final String ACTION_STARTGPS="com.tornenex.tracker.ACTION_STARTGPS";
		public static final String ACTION_STOPGPS="com.tornenex.tracker.ACTION_STOPGPS";
        public static final String ACTION_LOCATION = "com.tornenex.tracker.ACTION_LOCATION";
        public static final String ACTION_DELETEDEVICE = "com.tornenex.tracker.ACTION_DELETEDEVICE";
        public static final String ACTION_PLAYSOUND = "com.tornenex.tracker.ACTION_PLAYSOUND";
        public static final String ACTION_STOPPLAYSOUND = "com.tornenex.tracker.ACTION_STOPPLAYSOUND";
        public static final String ACTION_FINDMYDEVICE = "com.tornenex.tracker.ACTION_FINDMYDEVICE";
        public static final String EXTRA_DATA = "com.tornenex.tracker.EXTRA_DATA";
        /**
         * RSSI_UPDATA, RSSI and RSSI_MONITOR are three separate strings and match only themselves.
         */
        public static final String RSSI_UPDATA =  "com.tornenex.tracker.RSSI_UPDATA";
        public static final String BATTERY_UPDATA =  "com.tornenex.tracker.BATTERY_UPDATA";
        public static final String ADDDEVICE = "com.tornenex.tracker.ADDDEVICE";
        public static final String RSSI =  "com.tornenex.tracker.RSSI";
        public static final String FINDOTHERDEVICE =  "com.tornenex.tracker.FINDOTHERDEVICE";
        public static final String SENDLOSTSUCCESS =  "com.tornenex.tracker.SENDLOSTSUCCESS";
        public static final String FETCHMYDEVICE =  "com.tornenex.tracker.FETCHMYDEVICE";
        public static final String NOTIFICATION_BUTTON_ACTION =  "com.tornenex.tracker.NOTIFICATION_BUTTON_ACTION";

        public static final String NOTIFICATION_BUTTON_SURE =  "com.tornenex.tracker.NOTIFICATION_BUTTON_SURE";
        public static final String NOTIFICATION_BUTTON_CANCEL =  "com.tornenex.tracker.NOTIFICATION_BUTTON_CANCEL";
        /**
         * Apart from the ACTION_SCAN and ACTION_STARTSCAN pair, every value in Common is distinct
         * from the others in this class.
         */
        public static final String BINDING_REMOVE =  "com.tornenex.tracker.BINDING_REMOVE";
    }
}
