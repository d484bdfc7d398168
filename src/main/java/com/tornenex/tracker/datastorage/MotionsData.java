/*
 * Parses one day of a watch's step and activity data. A MotionsGroup holds a StepsList, with the
 * step totals and timed step samples, and an ActivitiesList, with the calorie and activity totals
 * and samples. Its JSON constructor chooses the day object by the first key, copies the totals,
 * then appends the samples. Absent numbers read as 0, except the step goal, which keeps its
 * default.
 */
package com.tornenex.tracker.datastorage;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A watch's step and activity records, one MotionsGroup a day. A day is
 * {"mwp&lt;yyyy-MM-dd&gt;":{"SN":imei,"S":steps,"G":goal,"D":metres,"F":fastest,"C":calories,
 * "AD":active seconds,"AC":active calories,"SA":[{"T":"HH:mm:ss","V":steps}],"AA":[{"T","V"}]}},
 * or {"md":[record]} whose first record carries "T" (the date) and the same totals, or such a
 * record alone.
 */
public class MotionsData {

	/** Goal used when a day names none. */
	private static final int DEFAULT_STEP_TARGET = 10000;

	/**
	 * One timed sample; an absent "T" reads as "" and an absent "V" as 0.
	 */
	public static class Motion {
		private String time;
		private Integer sleepCount;

		Motion(JSONObject json) {
			time = json.optString("T");
			sleepCount = json.optInt("V");
		}

		/** "HH:mm:ss" */
		public String getTime() {
			return time;
		}

		/** The count of the sample: steps in a step list, activity in an activity list. */
		public Integer getSleepCount() {
			return sleepCount;
		}
	}

	public static class StepsList {
		private ArrayList<Motion> stepsArray = new ArrayList<Motion>();
		private int totalStepsValue = 0;
		/**
		 * Stays 10000 unless a positive goal is read.
		 */
		private int stepTargetValue = DEFAULT_STEP_TARGET;
		private int fastestSpeed = 0;
		private int totalDistance = 0;

		public ArrayList<Motion> getStepsArray() {
			return stepsArray;
		}

		public int getTotalStepsValue() {
			return totalStepsValue;
		}

		public int getStepTargetValue() {
			return stepTargetValue;
		}

		public int getFastestSpeed() {
			return fastestSpeed;
		}

		public int getTotalDistance() {
			return totalDistance;
		}
	}

	public static class ActivitiesList {
		private ArrayList<Motion> activitiesArray = new ArrayList<Motion>();
		private int totalCalories = 0;
		private int totalActivitiesDuration = 0;
		private int totalActivitiesCalories = 0;

		public ArrayList<Motion> getActivitiesArray() {
			return activitiesArray;
		}

		public int getTotalCalories() {
			return totalCalories;
		}

		public int getTotalActivitiesDuration() {
			return totalActivitiesDuration;
		}

		public int getTotalActivitiesCalories() {
			return totalActivitiesCalories;
		}
	}

	public static class MotionsGroup {
		private String date = "";
		private StepsList stepsList = new StepsList();
		private ActivitiesList activitiesList = new ActivitiesList();

		/**
		 * An empty day: date "", all totals 0, goal 10000.
		 */
		public MotionsGroup() {
		}

		public MotionsGroup(JSONObject json) {
			JSONObject day = json;
			// Only the first key is inspected, so the object is expected to hold a single day. A
			// key with neither prefix leaves the object itself treated as a record.
			Iterator<String> keys = json.keys();
			if (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("mwp")) {
					// The date is the key with its "mwp" prefix removed.
					date = key.substring(3);
					day = json.optJSONObject(key);
				} else if (key.startsWith("md")) {
					JSONArray records = json.optJSONArray(key);
					// Only the first record is used; an empty or absent array gives null and
					// leaves the group empty.
					day = (records != null) ? records.optJSONObject(0) : null;
				}
			}
			// Also reached when the "mwp" key's value is not an object.
			if (day == null) {
				return;
			}
			// A "T" inside the day overrides the date from the key; without one, the key's date,
			// or "", stays.
			date = day.optString("T", date);
			stepsList.totalStepsValue = day.optInt("S");
			int goal = day.optInt("G");
			// A zero or negative goal keeps the default.
			if (goal > 0) {
				stepsList.stepTargetValue = goal;
			}
			stepsList.totalDistance = day.optInt("D");
			stepsList.fastestSpeed = day.optInt("F");
			activitiesList.totalCalories = day.optInt("C");
			activitiesList.totalActivitiesDuration = day.optInt("AD");
			activitiesList.totalActivitiesCalories = day.optInt("AC");
			addMotions(day.optJSONArray("SA"), stepsList.stepsArray);
			addMotions(day.optJSONArray("AA"), activitiesList.activitiesArray);
		}

		private static void addMotions(JSONArray array, ArrayList<Motion> motions) {
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Entries that are not objects are skipped rather than failing the day.
					JSONObject item = array.optJSONObject(i);
					if (item != null) {
						motions.add(new Motion(item));
					}
				}
			}
		}

		/** "yyyy-MM-dd" */
		public String getDate() {
			return date;
		}

		public StepsList getStepsList() {
			return stepsList;
		}

		public ActivitiesList getActivitiesList() {
			return activitiesList;
		}
	}
}
