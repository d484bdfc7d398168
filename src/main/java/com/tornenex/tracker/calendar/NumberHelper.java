/*
 * Formats an int to at least two digits, so 7 gives "07".
 */
package com.tornenex.tracker.calendar;

import java.text.DecimalFormat;

public class NumberHelper {

	public static String LeftPad_Tow_Zero(int data){
		DecimalFormat decimalFormat = new DecimalFormat("00");
		return decimalFormat.format(data);
	}
}
