/*
 * Sorts MapPoint objects by descending Index, since it returns right minus left.
 */
package com.tornenex.tracker.handlewaypoints;

import java.util.Comparator;

public class MapPointSortCompare implements Comparator<MapPoint>{

	@Override
	public int compare(MapPoint lhs, MapPoint rhs) {
		return rhs.getIndex() - lhs.getIndex();
	}
  
}
