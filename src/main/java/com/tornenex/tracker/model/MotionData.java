/*
 * Parses one day's motion record from JSON into fields that never change after construction; a key
 * missing from the record gives "" or 0 through optString and optInt.
 */
package com.tornenex.tracker.model;

import org.json.JSONObject;

/**
 * One day's motion record as the server lists it under "md":
 * {"T":"yyyy-MM-dd","S":steps,"C":calories,"D":metres,"G":step goal}.
 */
public class MotionData {
	private String date = "";
	private int step = 0;
	private int calories = 0;
	private int distance = 0;
	private int goal = 0;

	/**
	 * A null record gives an empty day.
	 */
	public MotionData(JSONObject json) {
		if (json != null) {
			date = json.optString("T");
			step = json.optInt("S");
			calories = json.optInt("C");
			distance = json.optInt("D");
			goal = json.optInt("G");
		}
	}

	public String getDate() {
		return date;
	}

	public int getStep() {
		return step;
	}

	public int getCalories() {
		return calories;
	}

	public int getDistance() {
		return distance;
	}

	/**
	 * Steps as a percentage of the goal, for example 8745 of 10000 gives 87.45; 0 without a goal.
	 */
	public double getPercent() {
		// Multiplying by 100.0 first keeps the division in double, so the fraction is not cut off
		// as integer division would cut it.
		return goal > 0 ? step * 100.0 / goal : 0;
	}
}
