/*
 * Converts a fence radius in metres into screen pixels at the map's current zoom. It reads the map
 * projection and measures ground distance with LocationPoint.
 */
package com.tornenex.tracker.utils;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.tornenex.tracker.handlewaypoints.CoordinationPoint;
import com.tornenex.tracker.handlewaypoints.LocationPoint;

/**
 * Map-scale arithmetic for the fence overlay.
 */
public class CalculatePoint {

	/**
	 * The length on screen, in pixels, of radius metres at the map's current zoom: the ground
	 * distance between two screen points 100 pixels apart gives the scale.
	 */
	public static float radiusToPixel(AMap aMap, int radius) {
		Projection project = aMap.getProjection();
		CoordinationPoint a = toCoordination(project.fromScreenLocation(new Point(0, 0)));
		CoordinationPoint b = toCoordination(project.fromScreenLocation(new Point(100, 0)));
		// Pixels per metre is 100 / distance. If 100 px span 50 m, a 200 m radius gives 400 px. A
		// distance of 0 gives infinity.
		return (float) (radius * 100.0 / LocationPoint.getDistance(a, b));
	}

	private static CoordinationPoint toCoordination(LatLng latLng) {
		CoordinationPoint point = new CoordinationPoint();
		point.lat = latLng.latitude;
		point.lng = latLng.longitude;
		return point;
	}
}
