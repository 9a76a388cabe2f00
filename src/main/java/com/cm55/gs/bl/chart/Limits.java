/*
 * Holds the row ceiling that SampleChart checks when rows are added.
 */
package com.cm55.gs.bl.chart;

class Limits {

	/**
	 * サンプル数、月数などの最大数。最大数以上のサンプルが領域に対して
	 * 登録されると、例外が発生する
	 */
	static final int MAX_ROWS = 100;
}
