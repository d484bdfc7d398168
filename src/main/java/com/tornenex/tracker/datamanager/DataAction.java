/*
 * Holds the string action names and one extra key. Apart from EXTRA_KEY, every value starts with
 * "tracker.action.", and each value here differs from all the others. Nothing here has behavior,
 * so only the exact strings matter. Java string equality is case-sensitive, and several values
 * differ in spelling or case from their constant's name, so matching code should refer to the
 * constant rather than retype the text.
 */
package com.tornenex.tracker.datamanager;

public class DataAction {
	// retrieved data basic extra key string.
	public static final String EXTRA_KEY = "data_manage_response";

	// register
		public static final String ACTION_REGISTER = "tracker.action.register";
	
	// login
	public static final String ACTION_LOGIN = "tracker.action.login";
	/**
	 * This value is a prefix of both ACTION_WAYPOINTS_TIMELIST
	 * ("tracker.action.waypoints.timelist") and ACTION_WAYPOINTS_FROM_DANGEROUS_NOTIFICATION, so
	 * matching with startsWith would treat all three as this one; only full equality separates
	 * them.
	 */
	public static final String ACTION_WAYPOINTS = "tracker.action.waypoints";
	public static final String ACTION_SOSPOSITION = "tracker.action.sosposition";
	// add fence
	public static final String ACTION_ADDFENCE = "tracker.action.addfence";
	// delete fence
	public static final String ACTION_DELETEFENCE = "tracker.action.deletefence";
	public static final String ACTION_BLE_SCANNING = "tracker.action.blescanning";
	/**
	 * The value reads "blesnocaneddevice" and shares the "tracker.action.blesnocan" stem with
	 * ACTION_BLE_NOSCANNING, so the two are told apart only by comparing the whole string.
	 */
	public static final String ACTION_BLE_SCANEDDEVICE = "tracker.action.blesnocaneddevice";
	public static final String ACTION_BLE_STARTED_SCAN = "tracker.action.blestartedscan";
	public static final String ACTION_BLE_CONNECTING = "tracker.action.bleconnecting";
	public static final String ACTION_BLE_CONNECT_FAILURE = "tracker.action.bleconnectfailure";
	public static final String ACTION_BLE_STOPPED_SCAN = "tracker.action.blestoppedscan";
	public static final String ACTION_BLE_NOSCANNING = "tracker.action.blesnocanning";
	
	public static final String ACTION_CHANGEAVATAR = "tracker.action.changeavatar";
	public static final String ACTION_ADMINREQUESTUSER = "tracker.action.adminrequestuser";
	public static final String ACTION_VERIFYADMINREQUESTUSER = "tracker.action.verifyadminrequestuser";
	public static final String ACTION_CHANGEADMIN = "tracker.action.changeadmin";
	public static final String ACTION_ADDBEYONDFENCEPOINT = "tracker.action.addbeyondfencepoint";
	public static final String ACTION_OPENLEFTMENU = "tracker.action.openleftmenu";
	public static final String ACTION_CLOSELEFTMENU = "tracker.action.closeleftmenu";
	public static final String ACTION_OPENRIGHTMENU = "tracker.action.openrightmenu";
	public static final String ACTION_CLOSERIGHTMENU = "tracker.action.closerightmenu";
	public static final String ACTION_FINISHTRAKER = "tracker.action.finishtraker";
	public static final String ACTION_REFRESHAVATAR = "tracker.action.refreshavatar";
	/**
	 * The value keeps its mixed case ("hasNoValidBuddy"), and a lower-case copy would not compare
	 * equal.
	 */
	public static final String ACTION_HASNOVALIDBUDDY = "tracker.action.hasNoValidBuddy";
	public static final String ACTION_LASTPOSITION = "tracker.action.lastposition";
	
	public static final String ACTION_DEVICEINFO = "tracker.action.deviceinfo";
	public static final String ACTION_DISABLEPOWEROFF = "tracker.action.disablepoweroff";
	public static final String ACTION_MODIFYLOGINPASSCODE = "tracker.action.modifyloginpasscode";
	public static final String ACTION_MODIFYMASTERPASSCODE = "tracker.action.modifymasterpasscode";
	public static final String ACTION_MODIFYSUBSCRIBEPASSCODE = "tracker.action.modifysubscribepasscode";
	public static final String ACTION_MODIFYNICKNAME = "tracker.action.modifynickname";
	public static final String ACTION_MODIFYREPORTINTERVAL = "tracker.action.modifyreportinterval";
	public static final String ACTION_SPORTDATA = "tracker.action.sportdata";
	public static final String ACTION_GETFAMILYLIST = "tracker.action.getfamilylist";
	/**
	 * The value ends in "modifymaster", not in the constant's spelling, so look it up through the
	 * constant.
	 */
	public static final String ACTION_MODIFYMARSTER = "tracker.action.modifymaster";
	/**
	 * Like ACTION_HASNOVALIDBUDDY, the value keeps an uppercase letter ("setChildData") that the
	 * constant name does not show.
	 */
	public static final String ACTION_SETCHILDDATA = "tracker.action.setChildData";
	public static final String ACTION_DELFAMILY = "tracker.action.delfamily";
	
	/**
	 * The value spells "findfenceloaction", and any code that compares it as text must use that
	 * exact spelling.
	 */
	public static final String ACTION_FINDFENCELOCATION = "tracker.action.findfenceloaction";
	public static final String ACTION_SUBSCRIBE = "tracker.action.subscribe";
	public static final String ACTION_UNSUBSCRIBE = "tracker.action.unsubscribe";
	public static final String ACTION_RETIEVE_PASSWORD = "tracker.action.retrievepassword";

	public static final String ACTION_LOCATION = "tracker.action.location";
	public static final String ACTION_RECORDELIST = "tracker.action.recorderlist";
	public static final String ACTION_START_ADDFENCE = "tracker.action.startaddfence";
	public static final String ACTION_START_EDITFENCE = "tracker.action.starteditfence";
	public static final String ACTION_ADDFAMILY = "tracker.action.addfamily";
	public static final String ACTION_EDITFENCE = "tracker.action.editfence";
	public static final String ACTION_LOGOUT = "tracker.action.logout";

	public static final String ACTION_RESUBSCIRBE = "tracker.action.resubscribe";
	public static final String ACTION_WAYPOINTS_TIMELIST = "tracker.action.waypoints.timelist";
	public static final String ACTION_SPORTDATAT_IMELIST = "tracker.action.sportdatatimelist";
	public static final String ACTION_MOVETOMAPVIEW = "tracker.action.movetomapview";
	public static final String ACTION_MOVETOBABYINFOSETTING = "tracker.action.movetobabyinfosetting";

	// set for token
	public static final String ACTION_GETTOKEN = "tracker.action.gettoken";
	public static final String ACTION_SETTOKEN = "tracker.action.settoken";
	/**
	 * The value reads "fecthtoken", so it is a different string from ACTION_GETTOKEN and
	 * ACTION_SETTOKEN and from a "fetchtoken" typed by hand.
	 */
	public static final String ACTION_FETCHTOKEN = "tracker.action.fecthtoken";

	// 前往BabySet 页面action
	public static final String ACTION_MOVETOBABYSET = "tracker.action.movetobabyset";
	// 前往BabyInfo 页面action
	public static final String ACTION_MOVETOBABYINFO = "tracker.action.movetobabyinfo";
	// 前往BabyZbar 页面action
	public static final String ACTION_MOVETOBABYZBAR = "tracker.action.movetobabyzbar";
	// 前往QR-code 页面action
	public static final String ACTION_MOVETOQRCODESCANNERVIEW = "tracker.action.movetoqrcodescannerview";
	/**
	 * The value is "loginpsw" even though the constant reads LOGIPSW; match through the constant.
	 */
	public static final String ACTION_LOGIPSW = "tracker.action.loginpsw";
	/**
	 * The value ends in "pwd" while the constant ends in "PSW".
	 */
	public static final String ACTION_FETCHADMINPSW = "tracker.action.fetchadminpwd";
	// set for activity
	public static final String ACTION_FINISHFENCEACTIVITY = "tracker.action.finishfenceactivity";
	/**
	 * This value also starts with ACTION_WAYPOINTS's text and keeps camel case, so only an exact
	 * comparison separates it.
	 */
	public static final String ACTION_WAYPOINTS_FROM_DANGEROUS_NOTIFICATION = "tracker.action.waypointsFromDangerousNotification";
	
	
	public static final String ACTION_VERIFY = "tracker.action.verify";
	public static final String ACTION_MASTERPSW = "tracker.action.masterpsw";
	
	
}
