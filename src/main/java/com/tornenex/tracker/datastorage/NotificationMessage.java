/*
 * Holds one alarm pushed for a watch. It is built either from the server's JSON, which must carry
 * a known Type plus IMEI, Date and Time, or from explicit fields. Fields the JSON never carries,
 * such as the read flag, the local recording path and the address, start empty or 0 and are filled
 * through setters. convert2long joins date and time into milliseconds so messages can be ordered.
 */
package com.tornenex.tracker.datastorage;

import com.tornenex.tracker.utils.Utils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pushed alarm of a watch (fence, recording, disconnect, battery, SOS, taken off). The server
 * sends it as {"IMEI","Type","Date":"yyyy-MM-dd","Time":"HH:mm:ss","Latitude","Longitude",
 * "FenceIndex","FenceName","FenceBeyondType","Voltage","RecordServicePath"}, the names the
 * database uses for the same fields.
 */
public class NotificationMessage {

	/**
	 * Each constant carries the numeric "Type" code the server sends, 1..6.
	 */
	public enum NotificationMessageType {
		BEYOND_FENCE(1),
		RECORD(2),
		BLEDISCONNECT(3),
		LOWBATTERY(4),
		SOS(5),
		WATCH_COMEOFF(6);

		private int index;

		NotificationMessageType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Returns null for an unknown index.
		 */
		public static NotificationMessageType getNotificationMessageType(int index) {
			// Linear search over the constants: 5 gives SOS, 7 gives null.
			for (NotificationMessageType type : NotificationMessageType.values()) {
				if (type.index == index) {
					return type;
				}
			}
			return null;
		}
	}

	private String imei = "";
	private String date = "";
	private String time = "";
	/**
	 * Never null after the JSON constructor; null after the no-argument constructor until set.
	 */
	private NotificationMessageType messageType;
	private int fenceIndex = 0;
	private int fenceBeyondType = 0;
	private String fenceName = "";
	private double latitude = 0.0;
	private double longitude = 0.0;
	private int voltage = 0;
	/**
	 * Neither constructor sets it, so every message starts unread at 0.
	 */
	private int hasRead = 0;
	private String recordLocalPath = "";
	private String recordServicePath = "";
	private String localAddress = "";

	public NotificationMessage() {
	}

	/**
	 * A message of a type this app does not know is refused with a JSONException.
	 */
	public NotificationMessage(JSONObject json) throws JSONException {
		// getInt throws JSONException when "Type" is absent or not a number, so such a message is
		// refused before any field is read.
		messageType = NotificationMessageType.getNotificationMessageType(json.getInt("Type"));
		if (messageType == null) {
			// Reads "Type" again only to put the code into the message.
			throw new JSONException("unknown message type " + json.getInt("Type"));
		}
		// These three are required: a missing one throws, and the message is not built.
		imei = json.getString("IMEI");
		date = json.getString("Date");
		time = json.getString("Time");
		// An absent position reads as 0.0, 0.0.
		latitude = json.optDouble("Latitude", 0.0);
		longitude = json.optDouble("Longitude", 0.0);
		fenceIndex = json.optInt("FenceIndex");
		fenceName = json.optString("FenceName");
		fenceBeyondType = json.optInt("FenceBeyondType");
		voltage = json.optInt("Voltage");
		recordServicePath = json.optString("RecordServicePath");
	}

	/**
	 * Voltage, beyond type, recording paths, address and read flag keep their defaults here.
	 */
	public NotificationMessage(String imei, String date, String time, NotificationMessageType messageType,
			int fenceIndex, double latitude, double longitude, String fenceName) {
		this.imei = imei;
		this.date = date;
		this.time = time;
		this.messageType = messageType;
		this.fenceIndex = fenceIndex;
		this.latitude = latitude;
		this.longitude = longitude;
		this.fenceName = fenceName;
	}

	/**
	 * Date and time as milliseconds, for ordering; 0 when they do not parse.
	 */
	public long convert2long() {
		try {
			// The date and time are joined with a space, for example "yyyy-MM-dd HH:mm:ss", and
			// parsed with Utils.sdf_yMdHms.
			return Utils.sdf_yMdHms.parse(date + " " + time).getTime();
		} catch (ParseException e) {
			// 0 places an unparseable message before all others in an ascending sort.
			return 0;
		}
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public NotificationMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(NotificationMessageType messageType) {
		this.messageType = messageType;
	}

	public int getFenceIndex() {
		return fenceIndex;
	}

	public void setFenceIndex(int fenceIndex) {
		this.fenceIndex = fenceIndex;
	}

	public int getFenceBeyondType() {
		return fenceBeyondType;
	}

	public void setFenceBeyondType(int fenceBeyondType) {
		this.fenceBeyondType = fenceBeyondType;
	}

	public String getFenceName() {
		return fenceName;
	}

	public void setFenceName(String fenceName) {
		this.fenceName = fenceName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public int getHasRead() {
		return hasRead;
	}

	public void setHasRead(int hasRead) {
		this.hasRead = hasRead;
	}

	public String getRecordLocalPath() {
		return recordLocalPath;
	}

	public void setRecordLocalPath(String recordLocalPath) {
		this.recordLocalPath = recordLocalPath;
	}

	public String getRecordServicePath() {
		return recordServicePath;
	}

	public void setRecordServicePath(String recordServicePath) {
		this.recordServicePath = recordServicePath;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}
}
