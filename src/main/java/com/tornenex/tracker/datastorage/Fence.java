/*
 * Holds one geo-fence's settings and converts its period to and from the text the server uses. The
 * defaults are a safe fence of 200 m that applies on every weekday for the whole day, 00:00 to
 * 24:00. It also renders the period for display. createMakerAndCircle builds the map marker and
 * circle options, and the option getters return null until it has run. FenceList edits fences
 * through copy(), so a stored fence is not changed until it is saved.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import com.tornenex.PublicVersionTracker.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * One fence of a watch: a circle (centre in GCJ degrees, radius in metres), a mode (1 dangerous,
 * 2 safe), a name index (1 home, 2 school, 3 park, 4 other), the weekdays it applies on (bit 0
 * Sunday … bit 6 Saturday) and a time range in half-hour slots 0..48.
 */
public class Fence {
	/**
	 * Indexed by nameIndex - 1, so codes 1..4 map to home, school, park and other.
	 */
	private static final int[] NAME_IDS = {R.string.fence_name_home_string, R.string.fence_name_school_string,
			R.string.fence_name_park_string, R.string.fence_name_other_string};
	/**
	 * There are 49 slots: slot i is i/2 hours plus (i%2)*30 minutes. For example, 17 gives "08:30"
	 * and 48 gives "24:00".
	 */
	private static final String[] TIMES = new String[49];
	static {
		for (int i = 0; i < TIMES.length; i++) {
			TIMES[i] = String.format(Locale.US, "%02d:%02d", i / 2, i % 2 * 30);
		}
	}

	private Context context;
	private int index;
	private int nameIndex = 1;
	private double centerLatitude = 0.0;
	private double centerLongitude = 0.0;
	private int radius = 200;
	private int inOutMode = 2;
	/**
	 * 0x7F sets bits 0..6, which selects all seven days.
	 */
	private int weekHexValue = 0x7F;
	private int timeFromIndex = 0;
	private int timeToIndex = 48;
	private MarkerOptions markerOption;
	private CircleOptions circleOption;
	private Marker marker;
	private Circle circle;

	public Fence(Context context, int index) {
		this.context = context;
		this.index = index;
	}

	/**
	 * The copy keeps every setting but not the map options, marker or circle, so it starts with no
	 * overlays.
	 */
	Fence copy() {
		Fence fence = new Fence(context, index);
		fence.nameIndex = nameIndex;
		fence.centerLatitude = centerLatitude;
		fence.centerLongitude = centerLongitude;
		fence.radius = radius;
		fence.inOutMode = inOutMode;
		fence.weekHexValue = weekHexValue;
		fence.timeFromIndex = timeFromIndex;
		fence.timeToIndex = timeToIndex;
		return fence;
	}

	/**
	 * The period as the fence request sends it: weekday mask in hex, then the time range, for
	 * example "3e 08:00-17:30".
	 */
	public String getPeriod() {
		// Mask 0x3E (bits 1..5, Monday to Friday) prints as "3e". Slots 16 and 35 print as 08:00
		// and 17:30, because 35/2 = 17 and 35%2*30 = 30.
		return String.format(Locale.US, "%02x %s-%s", weekHexValue, TIMES[timeFromIndex], TIMES[timeToIndex]);
	}

	/**
	 * Reads a period written by getPeriod; text that does not parse leaves the fence unchanged.
	 */
	void setPeriod(String period) {
		// Splits on a space or a hyphen: "3e 08:00-17:30" gives ["3e","08:00","17:30"]. Any other
		// count of parts is ignored.
		String[] parts = period.split("[ -]");
		if (parts.length == 3) {
			try {
				int week = Integer.parseInt(parts[0], 16);
				int from = toTimeIndex(parts[1]);
				int to = toTimeIndex(parts[2]);
				// A time missing from TIMES gives -1 and is rejected. So is an end before the
				// start, while equal times are accepted.
				if (from >= 0 && to >= from) {
					weekHexValue = week;
					timeFromIndex = from;
					timeToIndex = to;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches text exactly, so "8:00" or "08:15" return -1.
	 */
	private static int toTimeIndex(String time) {
		for (int i = 0; i < TIMES.length; i++) {
			if (TIMES[i].equals(time)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The weekdays by their short local names, then the time range, for example
	 * "Mon Tue Wed 08:00-17:30".
	 */
	public String getPeriodPlaceHolder() {
		// getShortWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7) and leaves index
		// 0 empty, hence days[i + 1] for bit i.
		String[] days = new DateFormatSymbols().getShortWeekdays();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((weekHexValue >> i & 0x01) > 0) {
				sb.append(days[i + 1]).append(' ');
			}
		}
		return sb.append(TIMES[timeFromIndex]).append('-').append(TIMES[timeToIndex]).toString();
	}

	public String[] getTimesArray() {
		// Returns the shared static array itself, so writing into it changes the slot labels for
		// every fence.
		return TIMES;
	}

	public String getName() {
		// Gives empty text when there is no context or the index lies outside 1..4.
		if (context != null && nameIndex >= 1 && nameIndex <= NAME_IDS.length) {
			return context.getString(NAME_IDS[nameIndex - 1]);
		}
		return "";
	}

	/**
	 * The centre as text, six decimals each.
	 */
	public String getLocalAddress() {
		// Locale.US keeps a decimal point whatever the device locale.
		return String.format(Locale.US, "%.6f, %.6f", centerLatitude, centerLongitude);
	}

	public int getIndex() {
		return index;
	}

	public int getNameIndex() {
		return nameIndex;
	}

	public void setNameIndex(int nameIndex) {
		this.nameIndex = nameIndex;
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public void setCenterLatitude(double centerLatitude) {
		this.centerLatitude = centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	public void setCenterLongitude(double centerLongitude) {
		this.centerLongitude = centerLongitude;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getInOutMode() {
		return inOutMode;
	}

	public void setInOutMode(int inOutMode) {
		this.inOutMode = inOutMode;
	}

	public int getWeekHexValue() {
		return weekHexValue;
	}

	public void setWeekHexValue(int weekHexValue) {
		this.weekHexValue = weekHexValue;
	}

	public int getTimeFromIndex() {
		return timeFromIndex;
	}

	public void setTimeFromIndex(int timeFromIndex) {
		this.timeFromIndex = timeFromIndex;
	}

	public int getTimeToIndex() {
		return timeToIndex;
	}

	public void setTimeToIndex(int timeToIndex) {
		this.timeToIndex = timeToIndex;
	}

	/**
	 * The map overlays of this fence at the given point: its marker (danger or safe, named) and
	 * its circle of the fence's radius, red for a dangerous fence and green for a safe one.
	 */
	public void createMakerAndCircle(LatLng point) {
		// Only mode 1 counts as dangerous; any other value, including the default 2, draws as
		// safe.
		boolean danger = inOutMode == 1;
		// The anchor (0.5, 1.0) puts the icon's bottom centre on the point.
		markerOption = new MarkerOptions().position(point).title(getName()).anchor(0.5f, 1.0f)
				.icon(BitmapDescriptorFactory.fromResource(danger ? R.drawable.marker_danger : R.drawable.marker_safe));
		int color = danger ? Color.rgb(230, 60, 50) : Color.rgb(40, 170, 80);
		// The fill reuses the stroke colour at alpha 60 of 255, so the area stays see-through.
		circleOption = new CircleOptions().center(point).radius(radius).strokeWidth(3).strokeColor(color)
				.fillColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
	}

	public MarkerOptions getMarkerOption() {
		return markerOption;
	}

	public CircleOptions getCircleOption() {
		return circleOption;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setCircle(Circle circle) {
		this.circle = circle;
	}
}
