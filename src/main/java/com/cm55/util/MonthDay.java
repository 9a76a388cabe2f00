/*
 * Serializable month-and-day value with no year, ordered first by month and then by day.
 */
package com.cm55.util;

import java.io.Serializable;

public class MonthDay implements Serializable, Comparable<MonthDay> {

	private static final long serialVersionUID = 1L;

	protected int month;
	protected int day;

	public MonthDay(int month, int day) {
		assert (1<=month && month <= 12 && 1 <= day);
		assert(day <= daysInMonth(month));
		this.month = month;
		this.day = day;
	}

	public MonthDay(EDate date) {
		this.month = date.getMonth();
		this.day = date.getDay();
	}

	public int getMonth() {
		return month;
	}
	public int getDay() {
		return day;
	}

	@Override
	public String toString() {
		return "" + month + " 月 " + day + " 日 ";
	}

	@Override
	public int compareTo(MonthDay that) {
		if (this.month < that.month) return -1;
		if (this.month > that.month) return 1;
		// The day difference gives the sign; for example, 3/5 against 3/9 returns -4.
		return this.day - that.day;
	}

	/**
	 * February has 29 days, so Feb 29 passes the constructor's check when no year is involved.
	 */
	private final static int[] DAYS_IN_MONTH = {
			31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
	};

	public static int daysInMonth(int month) {
		return DAYS_IN_MONTH[month-1];
	}
}
