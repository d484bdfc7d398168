package com.tornenex.tracker.trackerinterface;

/**
 * 该类主要是获取轨迹路径回调。
 *
 */
public interface GetWaypointListInterface {
	/**
	 * 获取轨迹路径成功回调
	 * @param json 解析的json数据
	 */
	public void getWaypointListSucc(String json);
}
