/*
 * Mutable holder that transform_coordinate and getDistance read and write in place.
 */
package com.tornenex.tracker.handlewaypoints;

/**
 * A latitude/longitude pair in degrees.
 */
public class CoordinationPoint {
	public double lat = 0.0;
	public double lng = 0.0;
}
