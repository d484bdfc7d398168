/*
 * Immutable value for one call-log entry; fields are set once in the constructor and only read
 * through getters, with no parsing or checking here.
 */
package com.tornenex.tracker.model;

/**
 * One entry of the watch's call log, as the server lists it under "CR":
 * {"N":number,"T":"yyyy-MM-dd HH:mm:ss","Y":type,"D":seconds}; type 1 incoming, 2 outgoing,
 * 3 missed.
 */
public class CallRecord {
	private String number;
	private String time;
	/**
	 * Kept as the raw code, so values other than 1 to 3 pass through unchanged.
	 */
	private int type;
	private int duration;

	public CallRecord(String number, String time, int type, int duration) {
		this.number = number;
		this.time = time;
		this.type = type;
		this.duration = duration;
	}

	public String getNumber() {
		return number;
	}

	public String getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public int getDuration() {
		return duration;
	}
}
