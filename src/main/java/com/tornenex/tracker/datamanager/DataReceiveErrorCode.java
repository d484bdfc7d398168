/*
 * Pairs each server error code from 246 to 255 with a display name, one constant per code.
 * getErrorCode scans values() in declaration order and returns null for any other code, such as
 * 239 or 1; dataIsError then builds a fallback text.
 */
package com.tornenex.tracker.datamanager;

public enum DataReceiveErrorCode {
	ERROR_WAYPOINT_EMPTY("空轨迹", 246), ERROR_SUBSCRIBED_ALREADY("已关注", 247), ERROR_PERIMITION_ADMIN("需要管理员权限", 248), ERROR_PWD("密码错误", 249), ERROR_UNSUBSCRIBED(
			"取消关注失败", 250), ERROR_PERIMITION("", 251), ERROR_HANDLE("操作失败", 252), ERROR_PARAMETER("参数错误", 253), ERROR_TIMEOUT("操作超时", 254), ERROR_DB("数据库错误", 255);

	private String name;

	private int index;

	private DataReceiveErrorCode(String name, int index) {
		setIndex(index);
		setName(name);
	}

	public static DataReceiveErrorCode getErrorCode(int index) {
		for (DataReceiveErrorCode error : DataReceiveErrorCode.values()) {
			if (error.getIndex() == index) {
				return error;
			}
		}
		return null;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
