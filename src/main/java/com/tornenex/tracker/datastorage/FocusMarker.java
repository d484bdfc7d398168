/*
 * Bundles a map marker, the MapPoint it shows and a kind index, for reading back when the marker
 * is tapped.
 */
package com.tornenex.tracker.datastorage;

import com.amap.api.maps.model.Marker;
import com.tornenex.tracker.handlewaypoints.MapPoint;

/**
 * What a map marker shows, kept on the marker with setObject: the point and its kind. Indices
 * 0-4 are pushed points (0 fence, 3 low battery, 4 SOS); others, such as 99, are waypoints.
 */
public class FocusMarker {
	private Marker marker;
	private MapPoint mapPoint;
	/**
	 * The kind code from the class comment; it is not range-checked.
	 */
	private int index;

	public FocusMarker(Marker marker, MapPoint mapPoint, int index) {
		this.marker = marker;
		this.mapPoint = mapPoint;
		this.index = index;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public int getIndex() {
		return index;
	}
}
