/*
 * Comparator for sorting DateTime entries, which parses each entry's day with the shared sdf_yMd
 * on every comparison.
 */
package com.tornenex.tracker.utils;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders waypoint days oldest first; days that do not parse as "yyyy-MM-dd" go last.
 */
public class WpTimeListSortCompare implements Comparator<DateTime> {

	@Override
	public int compare(DateTime lhs, DateTime rhs) {
		Date d1 = Utils.dateFromStringWithFormat(lhs.getDateTime(), Utils.sdf_yMd);
		Date d2 = Utils.dateFromStringWithFormat(rhs.getDateTime(), Utils.sdf_yMd);
		if (d1 == null || d2 == null) {
			// A null date ranks after any real one; two nulls tie.
			return d1 == null ? (d2 == null ? 0 : 1) : -1;
		}
		return d1.compareTo(d2);
	}
}
