/*
 * Static factory for new EDate and ETime instances.
 */
package com.cm55.util;

public class DateFactory {
	
	public static EDate newDate() {
		return new EDate();
	}
	
	public static ETime newTime() {
		return new ETime();
	}
	
}
