/*
 * Holds the state of one Bluetooth LE tracker as the BLE service sees it. It keeps identity fields
 * (row id, name, type, address, avatar, signal strength), the connection state with its stored
 * Gatt, reconnect and pin-code counters with their in-progress flags, and a disconnect-notice flag
 * that clears itself after a delay. GetConnectedGatt ties two of these together, so the Gatt set
 * by SetConnectedGatt is handed out only once the connection state has moved past connecting.
 * Apart from that, the class just stores values and enforces no call order.
 */
package com.tornenex.tracker.model;

import android.bluetooth.BluetoothGatt;

import com.tornenex.tracker.service.BLEService;

import java.util.Timer;
import java.util.TimerTask;

public class BLEDevice
{

	private long rowId;
	private int deviceAvatar;
	private String deviceName;
	private String deviceType;
	private String deviceAddress;
	/**
	 * Signal strength reads -38 until SetDeviceRssi gives a real value.
	 */
	private int deviceRssi = -38;
	private boolean isNeedReConnecting = false;
	/**
	 * The state in BLEService's connection state machine (idle, scanned, connecting, connected); a
	 * new device starts idle.
	 */
	private int connection_state = BLEService.idle_state;
	private int ReConnectingTimes = 0;
	private int PincodeIndex = 0;
	private int RemovePincodeIndex = 0;
	private boolean PincodeSending = false;
	private boolean RemovePincodeSending = false;
	private boolean isPlayingDisconnectNotice = false;
	private boolean isManulDisconnect = false;
	private Timer NoticeDismissTimer = null;
	private BluetoothGatt GattInConnected = null;
	/**
	 * Delay in milliseconds, 20000 being 20 seconds, after which a playing disconnect notice is
	 * marked finished.
	 */
	private static final int TIME_NOTICE_DISMISSED = 20000;
	
	
	private int connectType = 1;
	
	
	public int getConnectType() {
		return connectType;
	}
	public void setConnectType(int connectType) {
		this.connectType = connectType;
	}
	public long GetRowId()
	{
		return rowId;
	}
	public void SetRowId(long aRowId)
	{
		this.rowId = aRowId;
	}

	public int GetDeviceAvatar()
	{
		return deviceAvatar;
	}
	public void SetDeviceAvatar(int aDeviceAvatar)
	{
		this.deviceAvatar = aDeviceAvatar;
	}

	public String GetDeviceName()
	{
		return deviceName;
	}
	public void SetDeviceName(String aDeviceName)
	{
		this.deviceName = aDeviceName;
	}
	
	public boolean isManulDisconnect() {
		return isManulDisconnect;
	}
	public void setManulDisconnect(boolean isManulDisconnect) {
		this.isManulDisconnect = isManulDisconnect;
	}
	public String GetDeviceType()
	{
		return deviceType;
	}
	public void SetDeviceType(String aDeviceType)
	{
		this.deviceType = aDeviceType;
	}

	public String GetDeviceAddress()
	{
		return deviceAddress;
	}
	public void SetDeviceAddress(String aDeviceAddress)
	{
		this.deviceAddress = aDeviceAddress;
	}

	public int GetDeviceRssi()
	{
		return deviceRssi;
	}
	public void SetDeviceRssi(int aDeviceRssi)
	{
		this.deviceRssi = aDeviceRssi;
	}
	
	public boolean GetIsNeedReconnecting()
	{
		return isNeedReConnecting;
	}
	public void SetIsNeedReconnecting(boolean aIsNeedReConnecting)
	{
		this.isNeedReConnecting = aIsNeedReConnecting;
	}
	
	/**
	 * Counts pin-code steps up from zero; nothing here caps it, and only ResetPincodeIndex brings
	 * it back to zero.
	 */
	public void IncreasePincodeIndex()
	{
		PincodeIndex++;
	}
	public void ResetPincodeIndex()
	{
		PincodeIndex = 0;
	}
	public int GetPincodeIndex()
	{
		return PincodeIndex;
	}
	public void IncreaseRmPincodeIndex()
	{
		RemovePincodeIndex ++ ;
	}
	public void ResetRmPincodeIndex()
	{
		RemovePincodeIndex = 0;
	}
	public int GetRmPincodeIndex()
	{
		return RemovePincodeIndex ;
	}
	
	
	public void SetDeviceConnectionState(int NewState)
	{
		this.connection_state = NewState;
	}
	public int GetDeviceConnectionState()
	{
		return connection_state;
	}
	
	public void ResetReconnectTime()
	{
		this.ReConnectingTimes = 0;
	}
	public void IncreaseReconnectTime()
	{
		this.ReConnectingTimes ++;
	}
	public int GetReconnectTime()
	{
		return ReConnectingTimes;
	}
	
	
	/**
	 * The timer is made on first use and shared by later calls. Passing true schedules a task
	 * that, after 20 seconds, cancels and drops the timer and clears the flag, so the next true
	 * call builds a fresh timer. Passing false only clears the flag and leaves any scheduled task
	 * to run. Two true calls within 20 seconds put two tasks on one timer; the first to fire
	 * cancels the timer, so the second never runs.
	 */
	public void SetDisconnectNoticePlaying(boolean state)
	{
		if(NoticeDismissTimer == null)
			NoticeDismissTimer = new Timer();
		this.isPlayingDisconnectNotice = state;
		if (isPlayingDisconnectNotice)
		{
			class DismissAlertTimerTask extends TimerTask
			{
				public void run()
				{
					if(NoticeDismissTimer != null)
					{
						NoticeDismissTimer.cancel();
						NoticeDismissTimer = null;
					}
					isPlayingDisconnectNotice = false;
				}
			}
			NoticeDismissTimer.schedule(new DismissAlertTimerTask(), TIME_NOTICE_DISMISSED);
		}
	}
	public boolean isDeviceNoticePlaying()
	{
		return isPlayingDisconnectNotice;
	}
	
	public void SetConnectedGatt(BluetoothGatt Gatt)
	{
		this.GattInConnected = Gatt;
	}
	/**
	 * Gives back the stored Gatt only while the stored state is connected; otherwise it returns
	 * null even if a Gatt was stored.
	 */
	public BluetoothGatt GetConnectedGatt()
	{
		if (connection_state > BLEService.connecting_state && GattInConnected != null )
			return GattInConnected;
		else
			return null;
	}
	
	public void SetPincodeSending(boolean Sending)
	{
		PincodeSending = Sending;
	}
	public void SetRemovePincodeSending(boolean Sending)
	{
		RemovePincodeSending = Sending;
	}
	public boolean GetPincodeSending()
	{
		return PincodeSending;
	}
	public boolean GetRemovePincodeSending()
	{
		return RemovePincodeSending;
	}
}
