/*
 * Preset counting windows, each pairing a SumRange unit with a count of those units. toString
 * gives a Japanese label such as 7日間, and labels is built by converting values() through that
 * toString in declaration order. toDateSpan turns a window into a DateSpan that ends at or around
 * a given day.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;

/**
 * 集計範囲を示す汎用クラス
 */
public enum CountingPeriod {
  
  DAYS_7(SumRange.DAY, 7),
  DAYS_14(SumRange.DAY, 14),
  DAYS_30(SumRange.DAY, 30),
  DAYS_60(SumRange.DAY, 60),
  MONTHS_3(SumRange.MONTH, 3),
  MONTHS_6(SumRange.MONTH, 6),
  MONTHS_12(SumRange.MONTH, 12),
  MONTHS_24(SumRange.MONTH, 24),
  YEARS_3(SumRange.YEAR, 3),
  YEARS_5(SumRange.YEAR, 5),
  ;

  /**
   * count is how many units of range the window spans, so MONTHS_3 is range MONTH with count 3.
   */
  private CountingPeriod(SumRange range, int count) {
    this.range = range;
    this.count = count;
  }
  
  public final SumRange range;
  public final int count;
  
  public static final String[] labels = new ArrayConverter<CountingPeriod, String>(String.class) {
    @Override public String convert(CountingPeriod src) {
      return src.toString();
    }
  }.convertToArray(values());
  
  
  @Override public String toString() {
    switch(range) {
    case DAY:
      return count+"日間";
    case MONTH:
      return count+"ヶ月間";
    case YEAR:
      return count+"年間";
    default:
      assert false;
      return "";
    }
  }
  
  public DateSpan toDateSpan(EDate today) {
    switch(range) {
    case DAY: {
      // The span includes today as one of the days. For example, DAYS_7 with today on the 10th
      // gives -7+1 = -6, so the span runs from the 4th to the 10th.
      return new DateSpan(today.addDays(-count+1), today);
    }
    case MONTH: {
      // MONTH spans run between month starts rather than exact days. For example, MONTHS_3 on the
      // 15th ends on the 1st of the current month and starts on the 1st two months earlier.
      EDate endMonth = today.withDay(1);
      EDate startMonth = endMonth.addMonths(-count+1);
      return new DateSpan(startMonth, endMonth);
    }
    case YEAR: {
      // YEAR spans work the same way on the first day of the year: YEARS_3 starts two years before
      // the current year's first day.
      EDate endYear = today.withDay(1).withMonth(1);
      EDate startYear = endYear.addYears(-count+1);
      return new DateSpan(startYear, endYear);
    }
    default:
      assert false;
      return null;
    }

  }
}
