/*
 * Plain bean for one entry of the waypoint date list. The id is 0 and the day is null until they
 * are set.
 */
package com.tornenex.tracker.utils;

/**
 * A day that has waypoints: the server's row index and the day ("yyyy-MM-dd").
 */
public class DateTime {

	private int id;
	private String dateTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
