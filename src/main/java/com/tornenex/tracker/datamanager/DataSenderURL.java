/*
 * Holds the server endpoints and port numbers the data layer posts to. Every path constant is
 * built once, at class load, by appending a path to SERVER_URL, so changing the base moves all of
 * them together. DataSender in this package posts to DEVICEINFO_URL, PUSHINFO_URL and RECORDE_URL,
 * passing each through ServerAddress.resolve first. It also gives the two port numbers to every
 * AsyncHttpClient it creates. RENEW_URL is the only address not built from the base.
 */
package com.tornenex.tracker.datamanager;

/**
 * HTTP网络请求地址
 */
public class DataSenderURL {
	/**
	 * Private base for every *_URL path below; it is an https address that names no port of its
	 * own.
	 */
	private static final String SERVER_URL = "https://app.tracker-server.example";

	/**
	 * Passed as the HTTP port to every AsyncHttpClient DataSender creates; the library registers
	 * it as the default port for http URLs that name none.
	 */
	public static final int HTTP_PORT = 80;
	/**
	 * Passed as the HTTPS port in the same client constructor. Because SERVER_URL names no port, a
	 * request built from it that reaches the client unchanged goes to this port rather than the
	 * usual https one.
	 */
	public static final int HTTPS_PORT = 1213;
	
	/**
	 * A separate plain http host written out in full rather than joined to SERVER_URL.
	 * RECORDDOWN_URL below, by contrast, is just the base followed by a slash.
	 */
	public static final String RENEW_URL = "http://renew.tracker-server.example";
	// 注册验证
	public static final String VERIFY_USERREG_URL = SERVER_URL + "/php/appif/exverifyuserreg.php";
	// 登录
	public static final String LOGIN_URL = SERVER_URL + "/php/appif/exlogin.php";
	// 退出登录
	public static final String LOGOUT_URL = SERVER_URL + "/php/appif/logout.php";
	// 找回密码
	public static final String RETRIEVE_PASSWORD_URL = SERVER_URL + "/php/appif/fetchpwd.php";
	// 添加设备
	public static final String SUBSCRIBE_URL = SERVER_URL + "/php/appif/subscribe.php";
	// 解除绑定
	public static final String UNSUBSCRIBE_URL = SERVER_URL + "/php/appif/unsubscribe.php";
	// 找回管理员密码
	public static final String FETCH_ADMIN_PSW_URL = SERVER_URL + "/php/appif/fetchadminpwd.php";
	// 获取设备参数
	public static final String GET_DEVICE_SETTING_URL = SERVER_URL + "/php/appif/getdevconf.php";
	// 最后位置
	public static final String LASTPOSITION_URL = SERVER_URL + "/php/appif/lastpos.php";

	// 设备设置
	public static final String SETTING_URL = SERVER_URL + "/php/appif/setting.php";
	// 轨迹点
	public static final String WAYPOINTS_URL = SERVER_URL + "/php/appif/waypoints.php";
	// 获取设备信息
	public static final String DEVICEINFO_URL = SERVER_URL + "/php/appif/getdevinfo.php";
	// 设置推送 token
	public static final String PUSHINFO_URL = SERVER_URL + "/php/appif/push.php";
	// 围栏
	public static final String FENCE_URL = SERVER_URL + "/php/appif/fence.php";
	// 电话本
	public static final String CONTACT_SETTING_URL = SERVER_URL + "/php/appif/pbsetting.php";
	// 短号码
	public static final String CORNET_SETTING_URL = SERVER_URL + "/php/appif/pbshortsetting.php";
	// 头像 昵称
	public static final String CONTACT_AVATAR_NICKNAME_URL = SERVER_URL + "/php/appif/pbextsetting.php";
	// 录音记录
	public static final String RECORDE_URL = SERVER_URL + "/php/appif/lastrec.php";
	// 更换管理员
	public static final String CHANGE_ADMIN_URL = SERVER_URL + "/php/appif/adminchange.php";
	// 邀请家庭成员
	public static final String INVITE_USER_URL = SERVER_URL + "/php/appif/adminrequestuser.php";
	// 删除好友
	public static final String DELETE_FREIND_URL = SERVER_URL + "/php/appif/setdevfriend.php";
	// 获取电话本
	public static final String SET_CONTACT_URL = SERVER_URL + "/php/appif/getdevphb.php";
	// 获取好友列表
	public static final String GET_FRIEND_URL = SERVER_URL + "/php/appif/getdevfriend.php";
	// 获取设备日志
	public static final String GET_LOG_DEV_URL = SERVER_URL + "/php/appif/getlogdev.php";
	// 获取设备电话
	public static final String PHONEINFO_URL = SERVER_URL + "/php/appif/getdevphone.php";
	// 获取围栏
	public static final String GET_FENCE_URL = SERVER_URL + "/php/appif/getdevfence.php";
	// 录音下载
	public static final String RECORDDOWN_URL = SERVER_URL + "/";
	// 运动数据列表
	public static final String SPORT_URL = SERVER_URL + "/php/appif/exmotion.php";
	// 运动数据内容
	public static final String GET_SPORT_DATA_URL = SERVER_URL + "/php/appif/exmotionslim.php";
	// 安全检查
	public static final String CHECKSEC_URL = SERVER_URL + "/php/appif/checksec.php";
	// 重置主密码
	public static final String RESETADMINPWD_URL = SERVER_URL + "/php/appif/resetadminpwd.php";
	// 管理员绑定
	public static final String SUBSCRIBE_MASTER_URL = SERVER_URL + "/php/appif/adminsubscribe.php";
	// 重置从属密码
	public static final String RESETUSREPWD_URL = SERVER_URL + "/php/appif/resetuserpwd.php";
	// 设置从属密码
	public static final String SET_USERPSW_URL = SERVER_URL + "/php/appif/setuserpwd.php";
	// 管理员解绑
	public static final String UNSUBSCRIBE_MASTER_URL = SERVER_URL + "/php/appif/adminunsubscribe.php";
	// 管理员注册验证
	public static final String VERIFY_USER_REG_URL = SERVER_URL + "/php/appif/adminexverifyuserreg.php";
	// 未读消息
	public static final String UNREADMSGS_URL = SERVER_URL + "/php/appif/unreadmsgs.php";
	// 设置头像和昵称
	public static final String SET_AVATAR_URL = SERVER_URL + "/php/appif/setavatar.php";
	// 请求加入
	public static final String REQUEST_USER_URL = SERVER_URL + "/php/appif/requestuser.php";
	// 获取家庭成员
	public static final String FAMILYLIST_URL = SERVER_URL + "/php/appif/getsublist.php";
	// 管理员添加家庭成员
	public static final String VERIFY_ADD_FAMILY_URL = SERVER_URL + "/php/appif/adminaddfamily.php";
	// 管理员删除家庭成员
	public static final String VERIFY_DEL_FAMILY_URL = SERVER_URL + "/php/appif/admindelfamily.php";
	
}
