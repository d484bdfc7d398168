/*
 * Holds the bar heights array it was given. Changing that array later changes this data too.
 */
package com.tornenex.tracker.utils;

/**
 * One bar chart series: the bar heights.
 */
public class BarChartData {

	private int[] coordinateY;

	public BarChartData(int[] coordinateY) {
		this.coordinateY = coordinateY;
	}

	public int[] getCoordinateY() {
		return coordinateY;
	}
}
