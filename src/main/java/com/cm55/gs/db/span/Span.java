/*
 * Defines fixed periods counted in days or months, with display labels built once from toString in
 * declaration order.
 */
package com.cm55.gs.db.span;

/**
 * 期間を示す。7日間,14日間,30日間,60日間,3ヶ月間,6ヶ月間,12ヶ月間,24ヶ月間,36ヶ月間
 */
public enum Span {
	DAYS_7(false, 7), 
	DAYS_14(false, 14), 
	DAYS_30(false, 30), 
	DAYS_60(false, 60), 
	MONTHS_3(true, 3),
	MONTHS_6(true, 6), 
	MONTHS_12(true, 12),
	MONTHS_24(true, 24),
	MONTHS_36(true, 36);

	// 日間/月間フラグ
	private boolean monthly;
	// 数
	private int count;

	/**
	 * The second argument is a day count only when the first is false; for monthly spans it is a
	 * number of months.
	 */
	Span(boolean month_, int days_) {
		monthly = month_;
		count = days_;
	}

	public boolean isMonthly() {
		return monthly;
	}

	public int count() {
		return count;
	}
	
	@Override
	public String toString() {
		if (monthly) return count+"ヶ月間";
		return count+"日間";
	}
	
	private static final String[] labels;
	static {
	  Span[] spans = Span.values();
	  labels = new String[spans.length];
	  for (int i = 0; i < labels.length; i++) {
	    // Uses toString, e.g. MONTHS_3 gives 3ヶ月間 and DAYS_7 gives 7日間.
	    labels[i] = spans[i].toString();
	  }
	}
	
	public static String[] getLabels() {
	  return labels;
	}
	
}
