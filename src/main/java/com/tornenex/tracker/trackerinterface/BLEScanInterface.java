/*
 * Callback through which a BLE scan reports a found device's name and address.
 */
package com.tornenex.tracker.trackerinterface;

/**
 * 该类主要是BLE扫描的，所有的回调。
 *
 */

public interface BLEScanInterface {
	public void handleBleScanDevice(String device_name, String device_addr);
}
