/*
 * Orders LocationPoint values by comparing their TimeStamp strings character by character; equal
 * stamps compare as 0, so a stable sort keeps their order.
 */
package com.tornenex.tracker.handlewaypoints;

import java.util.Comparator;

public class LocationPointSortCompare implements Comparator<LocationPoint>{

	@Override
	public int compare(LocationPoint lhs, LocationPoint rhs) {
		// Sorts by ascending time stamp; "HH:mm:ss" strings order like the times they name.
		return lhs.TimeStamp.compareTo(rhs.TimeStamp);
	}

}
