package com.tornenex.tracker.config;

import android.view.View;

import com.tornenex.tracker.BuddyPhoneActivity;

/**
 * Constants
 */
public class Constants {
	
	/**
	 * Map
	 */
	public interface MAP_TYPE {
		/** Default map */
		public static final int DEFAULT = 1;
		/** GAODE map */
		public static final int GAODE_MAP = 2;
		/** BAIDU map */
		public static final int BAIDU_MAP = 3;
		/** GOOGLE map */
		public static final int GOOGLE_MAP = 4;
	}
	
	/**
	 * Length limits for short numbers (3 to 7 digits) and contact numbers (at most 11).
	 */
	public static final int SHORT_NUMBER_MAX_LENGTH = 7;
	public static final int SHORT_NUMBER_MIN_LENGTH = 3;
	public static final int CONTACT_NUMBER_MAX_LENGTH = 11;

	public static final boolean CHANGE_PHONE_BY_MESSAGE = true;
	/** Agent */
	public static final String AGENT = "YOUR_AGENT_ID";

	/** Discover */
	public static final String DISCOVER_URL = "http://203.0.113.10:7777/discovery/tracker/index.html";
	public static final String GENIOUS_DISCOVER_URL = "http://203.0.113.10:7777/discovery/genius/index.html";
	public static final String XINKE_DISCOVER_URL = "http://203.0.113.10:7777/discovery/newguest/index.html";
	
	/** Watch types */
	public static final int NORMAL_WATCH = 1;
	/**
	 * Watch type codes; the values 1 and 2 must stay distinct.
	 */
	public static final int TOUCHABLE_WATCH = 2;

	/** Battery table */
	public static final int BatteryCapTable[][] = { 
		{4100, 100}, 
		{4050,  99}, 
		{4000,  96}, 
		{3950,  91}, 
		{3900,  87},
		{3850,  82}, 
		{3800,  76}, 
		{3750,  68}, 
		{3700,  60}, 
		{3650,  49}, 
		{3600,  34},
		{3550,  20}, 
		{3500,  12}, 
		{3450,   7}, 
		{3400,   5}, 
		{3350,   4}, 
		{3250,   2}, 
		{3200,   1} };
	
	/**
	 * Same layout as BatteryCapTable but finer, with one row per percent from 100 down to 0.
	 */
	public static final int XinkeBatteryCapTable[][] = {
			{4239,100},{4220,99},{4206,98},{4196,97},{4184,96},{4172,95},
			{4161,94},{4152,93},{4140,92},{4129,91},{4120,90},{4109,89},
			{4099,88},{4088,87},{4079,86},{4067,85},{4058,84},{4047,83},
			{4036,82},{4028,81},{4017,80},{4006,79},{3999,78},{3992,77},
			{3983,76},{3971,75},{3960,74},{3945,73},{3933,72},{3923,71},
			{3911,70},{3905,69},{3897,68},{3891,67},{3885,66},{3878,65},
			{3872,64},{3865,63},{3858,62},{3851,61},{3845,60},{3838,59},
			{3833,58},{3824,57},{3819,56},{3812,55},{3809,54},{3803,53},
			{3796,52},{3792,51},{3786,50},{3780,49},{3775,48},{3770,47},
			{3765,46},{3761,45},{3756,44},{3751,43},{3746,42},{3742,41},
			{3738,40},{3734,39},{3730,38},{3726,37},{3723,36},{3718,35},
			{3715,34},{3711,33},{3708,32},{3705,31},{3701,30},{3698,29},
			{3696,28},{3693,27},{3690,26},{3688,25},{3684,24},{3682,23},
			{3679,22},{3675,21},{3672,20},{3669,19},{3666,18},{3662,17},
			{3658,16},{3654,15},{3650,14},{3646,13},{3643,12},{3639,11},
			{3636,10},{3631,9},{3627,8},{3622,7},{3615,6},{3606,5},{3595,4},
			{3583,3},{3564,2},{3540,1},{3526,0}
	};
	
	/**
	 * Port values for HTTPS and HTTP; HTTPS_PORT is not the standard 443, so any code that builds
	 * URLs from it must add it explicitly.
	 */
	public static final int HTTPS_PORT = 1213;
	public static final int HTTP_PORT = 80;
	/**
	 * View visibility flags; they take View constants so they can be passed straight to
	 * setVisibility.
	 */
	public static final int SEND_TEXT_VIEW_VISIBILITY = View.VISIBLE;
	public static final int SENE_VOICE_BTN_VISIBILITY = View.VISIBLE;
	public static final boolean IS_SINGLE_VOICE_BTN = false;
	public static final boolean MULTIPLE_LOCATION_TYPE = false;
	/**
	 * The activity class opened as the first step of subscribing.
	 */
	public static final Class<BuddyPhoneActivity> SUBSCRIBE_FIRST_STEP = BuddyPhoneActivity.class;

	/**
	 * Package names, compared with the running app's package to select per-brand behaviour.
	 */
	public static final String ERUI_PACKAGE = "com.erui.tracker";
	public static final String GENIUS_PACKAGE = "com.genius.tracker";
	public static final String HYUNDAI_PACKAGE = "com.hyundai.tracker";
	public static final String XINKE_PACKAGE = "com.xinke.tracker";
	public static final String TENCENT_PACKAGE = "com.tornenex.PublicVersionTracker";
	public static final String BEIENS_PACKAGE = "com.beiens.tracker";
	public static final String ZRANGER_PACKAGE = "com.zranger.tracker";
	public static final String PUBLIC_TRACKER_PACKAGE = "com.tornenex.defaulttracker";
	public static final String YILIANBEIBI_PACKAGE = "com.tornenex.ylbb";
	/**
	 * A flag for Xinke-specific paths such as XinkeBatteryCapTable and XINKE_DISCOVER_URL.
	 */
	public static final boolean IS_XINKE = false;
	
	public static final String SHORT_NUMBER_VERSION = "1.0";
	public static final String ABOUT_URL = "http://manual.tracker-app.example";
	
	/**
	 * Platform code sent to the server; Android is 2.
	 */
	public interface HTTPS_APP_PLATFORM{
		public static final int IOS = 1;
		public static final int ANDROID = 2;
	}
	
	/** Timeout */
	public interface HTTPS_TIMEOUT {
		/** When launching App to get token */
		public static final int LAUNCH_TO_GET_TOKEN = 60;
		/** Large data, E.g. Update contacts */
		public static final int LARGE_DATA = 60;
		/** Sync data, Long period of timeout, for setting */
		public static final int SYNC_DATA = 60;
		/**  Default */
		public static final int DEFAULT = 15;
	}

	/** https http url */
	public interface HTTPS_URL {
		/** HTTPS url */
		public static final String SERVER_URL = "https://app.tracker-server.example";
		/**
		 * All endpoint constants below are built by appending a script name to PHP_URL, so
		 * changing SERVER_URL moves every one of them.
		 */
		public static final String PHP_URL = SERVER_URL + "/php/appif/";
		/**
		 * Unlike PHP_URL this is written out in full and ends with a slash, so it will not follow
		 * a change to SERVER_URL.
		 */
		public static final String RECORDDOWN_URL = "https://app.tracker-server.example/";
		/** User register */
		public static final String REGISTER = PHP_URL + "exverifyuserreg.php";
		/** Get identity */
		public static final String GET_IDENTIFY = PHP_URL + "resetuserpwd.php";
		/** Exit */
		public static final String LOGOUT = PHP_URL + "logout.php";
		/** Retrieve password */
		public static final String RETRIEVE_PASSWORD = PHP_URL + "fetchpwd.php";
		/** Set user password */
		public static final String SET_USER_PASSWORD = PHP_URL + "setuserpwd.php";
		/** Login */
		public static final String LOGIN = PHP_URL + "exlogin.php";
		/** Subscribe */
		public static final String SUBSCRIBE = PHP_URL + "adminsubscribe.php";
		/** Unsubscribe */
		public static final String UNSUBSCRIBE = PHP_URL + "adminunsubscribe.php";
		/** Add family */
		public static final String ADD_FAMILY = PHP_URL + "adminaddfamily.php";
		/** Delete a family group */
		public static final String DELETE_FAMILY = PHP_URL + "admindelfamily.php";
		/** Call records */
		public static final String GET_CALL_RECORDS = PHP_URL + "getcalllog.php";
		/** Family list */
		public static final String FAMILYLIST = PHP_URL + "getsublist.php";
		/** Change admin */
		public static final String CHANGE_ADMIN = PHP_URL + "adminchange.php";
		/** Get last postion */
		public static final String LASTPOSITION = PHP_URL + "lastpos.php";
		/** Get last motion key */
		public static final String MOTIONS = PHP_URL + "exmotion.php";
		/** Security */
		public static final String CHECKSEC = PHP_URL + "checksec.php";
		/** Get last motion last data*/
		public static final String MOTIONS_DATA = PHP_URL + "exmotionslim.php";
		/** Get last waypoint*/
		public static final String WAYPOINTS = PHP_URL + "waypoints.php";
		/** Get last recorde*/
		public static final String RECORDE = PHP_URL + "lastrec.php";
		/** Get device configuration */
		public static final String GET_DEVICE_CONFIG = PHP_URL + "getdevconf.php";
		/** Get device profile */
		public static final String GET_VOLUME_AND_WATCHOFF = PHP_URL + "getdevprofile.php";
		/** Get all phone book */
		public static final String GET_CONTACTS = PHP_URL + "getdevphb.php";
		/** Set all phone book */
		public static final String SET_CONTACT = PHP_URL + "pbsetting.php";
		/** Set phone book avatar and nickname */
		public static final String SET_AVATAR_AND_NICKNAME = PHP_URL + "pbextsetting.php";
		/** Get friends */
		public static final String GET_FRIENDS = PHP_URL + "getdevfriend.php";
		/** Set friends */
		public static final String DELETE_FRIEND = PHP_URL + "setdevfriend.php";
		/** Get device info */
		public static final String DEVICEINFO = PHP_URL + "getdevinfo.php";
		/** Get device log device */
		public static final String GET_LOG_DEV = PHP_URL + "getlogdev.php";

		/** Invite user */
		public static final String INVITE_USER = PHP_URL + "adminrequestuser.php";
		/** Request user */
		public static final String REQUEST_USER = PHP_URL + "requestuser.php";
		/** Discover messages for Pictures */
		public static final String GET_DISCOVER_MESSAGES = PHP_URL + "discover.php";
		/** Push messages */
		public static final String PUSH_MESSAGES = PHP_URL + "unreadmsgs.php";
		/** Offline messages */
		public static final String GET_OFFLINE_MESSAGES = PHP_URL + "lastoffline.php";
		/** Reset admin pwd */
		public static final String RESETADMINPWD = PHP_URL + "resetadminpwd.php";
		/** Get fences */
		public static final String GET_FENCES = PHP_URL + "getdevfence.php";
		/** Set fences */
		public static final String FENCE = PHP_URL + "fence.php";
		/** Reset user pwd */
		public static final String RESETUSREPWD = PHP_URL + "resetuserpwd.php";
		/** Settings */
		public static final String SETTING = PHP_URL + "setting.php";
		/** Set buddy phone */
		public static final String SET_BUDDYPHONE = PHP_URL + "setting.php";
		/** Get buddy phone */
		public static final String GET_BUDDYPHONE = PHP_URL + "getdevphone.php";
		/** Set avatar */
		public static final String SET_AVATAR = PHP_URL + "setavatar.php";
		/** Set short number */
		public static final String SET_CORNET = PHP_URL + "pbshortsetting.php";
		/** Get short number */
		public static final String SHORT_NUMBER = PHP_URL + "appstorage.php";
	}

	/** RES ERR */
	public interface HTTPS_RESPONSE_ERROR {
		/** None error */
		public static final int NONE = 0;
		/** Network error */
		public static final int NETWORK = 1;
		/** Returned data error */
		public static final int HTTP_DATA_ERROR = 2;
		/** Timeout */
		public static final int HTTP_TIMEOUT = 3;
		
		/**
		 * The codes from here on are server result codes, kept apart from the local codes 0 to 3
		 * above; each value must stay unique within this interface.
		 */
		public static final int SEC_ERROR = 0xE5;

		/**
		 * The server codes fill the range 0xE4 to 0xFF, one value each, so a new code cannot reuse
		 * one in that range.
		 */
		public static final int VER_CODE_ERROR = 0xE4;
		public static final int SMS_CODE_ERR = 0xF0;
		public static final int SMS_CODE_TIMEOUT = 0xF1;
		public static final int VER_SMS_NOTFINISH = 0xF2;
		public static final int VER_SMS_FAILED = 0xF3;
		public static final int USER_EXISTED = 0xF4;
		public static final int USER_SMS_DIDNOTSEND = 0xF5;
		public static final int WAYPOINT_EMPTY = 0xF6;
		public static final int SUBSCRIBED_ALREADY = 0xF7;
		public static final int PERIMITION_ADMIN = 0xF8;
		public static final int DEVICE_PWD = 0xF9;
		public static final int UNSUBSCRIBED = 0xFA;
		public static final int PERIMITION = 0xFB;
		public static final int OPRATE_FAILED = 0xFC;
		public static final int PARAMETER_ERROR = 0xFD;
		public static final int SERVICE_TIME_OUT = 0xFE;
		public static final int DB_ERROR = 0xFF;

		/**
		 * These entries fill the rest of the range, from 0xE6 to 0xEF, and are listed out of
		 * order.
		 */
		public static final int SUBSCRIBED_IN_USERLIST = 0xEE;
		public static final int USER_PWD = 0xEF;
		public static final int DELUSER_LIST_NOT_FOUND = 0xE7;
		public static final int ADDEXISTUSER_SMS_NOTFINISH = 0xE6;
		public static final int ADDUSER_LIST_FULL = 0xE8;
		public static final int ADDUSER_ROLE_UNAVAILABLE = 0xE9;
		public static final int ADDUSER_VER_SMS_NOTFINISH = 0xEA;
		public static final int RETRIEVED_PASSWORD_INONEHOUR = 0xEB;
		/**
		 * Reported when the session token is rejected.
		 */
		public static final int TOKEN_ERROR = 0xEC;
		public static final int USER_UNREGISTED = 0xED;
	}

	/** RES State */
	public interface HTTPS_STATE {
		/** Success */
		public static final int SUCCESS = 0;
		/** Failed */
		public static final int FAILED = 1;
		/** Timeout */
		public static final int TIMEOUT = 2;
	}

	// ////////////////////////////////////// Constants about https with web
	// /////////////////////////////////////

	/** Content type */
	public interface HTTPS_TYPE {
		/** Register */
		public static final int REGISTE = 0;
		/** Login */
		public static final int LOGIN = 1;
		/** Logout */
		public static final int LOGOUT = 2;
		/** Get Push Message */
		public static final int GET_PUSH_MESSAGE = 3;
		/** Get offline messages */
		public static final int GET_OFFLINE_MESSAGES = 4;
		/** Get messages of discover */
		public static final int GET_DISCOVER_MESSAGE = 5;
		/** Set password */
		public static final int SET_USER_PASSWORD = 6;
		/** Get login info */
		public static final int GET_LOGIN_INFO = 7;
		/** Subscribe */
		public static final int SUBSCRIBE = 8;
		/** UnSubscribe */
		public static final int UNSUBSCRIBE = 9;
		/** Add family member */
		public static final int ADD_FAMILY_MEMBER = 10;
		/** Delete family member */
		public static final int DELETE_FAMILY_MEMBER = 11;
		/** Change amdin */
		public static final int CHANGE_ADMIN = 12;
		/** Get last position */
		public static final int GET_LAST_POSITION = 13;
		/** Get waypoint timelist */
		public static final int GET_WAYPOINT_TIMELIST = 14;
		/** Get waypoints */
		public static final int GET_WAYPOINTS = 15;
		/** Get device info */
		public static final int GET_DEVICE_INFO = 16;
		/** Get family members */
		public static final int GET_FAMILY_MEMBERS = 17;
		/** Get contacts */
		public static final int GET_CONTACTS = 18;
		/** Set phone book */
		public static final int SET_CONTACT = 19;
		/** Set fences */
		public static final int SET_FENCE = 20;
		/** Delete fences */
		public static final int DELETE_FENCE = 21;
		/** Set plocate_reportinterval */
		public static final int SET_LOCATE_INTERVAL = 22;
		/** Set attendence mode */
		public static final int SET_FORBID_TO_USE_IN_CLASS = 23;
		/** Set alarmclock */
		public static final int SET_ALARM_CLOCK = 24;
		/** Set power switch */
		public static final int SET_POWER_SWITCH = 25;
		/** Set avatar */
		public static final int SET_AVATAR = 26;
		/** Set nickname */
		public static final int SET_NICKNAME = 27;
		/** Set child info */
		public static final int SET_CHILD_DATA = 28;
		/** Get child info */
		public static final int GET_CHILD_DATA = 32;
		/** Get device configuration */
		public static final int GET_DEVICE_CONFIG = 33;
		/** Get info of fences */
		public static final int GET_FENCES = 34;
		/** Get device phonebook */
		public static final int GET_DEVICE_ALL_PHONEBOOK = 35;
		/** Get friend list */
		public static final int GET_DEVICE_FRIEND_LIST = 36;
		/** Get identify */
		public static final int GET_IDENTIFY = 37;
		/** set identify */
		public static final int SET_IDENTIFY = 38;
		/** Get motion data */
		public static final int GET_MOTION_DATA = 39;
		/** Set cornet */
		public static final int SET_CORNET = 40;
		/** Get friend */
		public static final int GET_FRIENDS = 41;
		/** Set friend */
		public static final int DELETE_FRIEND = 42;
		/** Disable tracker from shutdown */
		public static final int SET_FORBID_SHUTDOWN = 43;
		/** Set nickname and avatar */
		public static final int SET_AVATAR_AND_NICKNAME = 44;
		/** Get buddy phone */
		public static final int GET_BUDDYPHONE = 45;
		/** Set buddy phone */
		public static final int SET_BUDDYPHONE = 46;
		/** Set volume and display off time */
		public static final int SET_VOLUME_AND_WATCH_OFF = 47;
		/** Get volume and display off time */
		public static final int GET_VOLUME_AND_WATCH_OFF = 48;
		/** Get all call records */
		public static final int GET_CALL_RECORDS = 49;
		/** Get all short number */
		public static final int GET_SHORT_NUMBER = 50;
		/** Set short number */
		public static final int SET_SHORT_NUMBER = 51;
		/** Set shield friendship */
		public static final int SET_SHIELD_FRIENDSHIP = 52;

		/** Get motions */
		public static final int GET_MOTIONS = 31;
		/** Get motion time list */
		public static final int GET_MOTION_TIMELIST = 30;
		/** Get last motion */
		public static final int GET_LAST_MOTION = 29;
	}

}
