/*
 * Helpers that map dates in a DateSpan to zero-based unit offsets by day, month or year, and build
 * one label per unit. makeTitles takes the last date's offset from countUnits to size its array,
 * then steps a date forward one unit per title.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * 売上集計基底。
 */
public abstract class SalesSumBase extends SumRecord {
  
  /**
   * 期間の開始から指定日付までの、集計範囲ごとの単位数を求める
   * @param range 集計範囲
   * @param asDateSpan 期間
   * @param date 日付
   * @return 単位数
   */
  public static int countUnits(SumRange range, DateSpan asDateSpan, EDate date) {
    switch (range) {
    case DAY:
      // The offset is measured from the span's first date, so later dates give larger unit
      // numbers.
      return date.daysSince(asDateSpan.getFirstDate());
    case MONTH: {
      YearMonth month = new YearMonth(date);
      YearMonth monthStart = new YearMonth(asDateSpan.getFirstDate());
      return month.monthsSince(monthStart);
    }
    case YEAR:
      // Only the years are compared: a date in January following a span that starts in December
      // gives 1.
      return (date.getYear() - asDateSpan.getFirstDate().getYear());
    default:
      throw new IllegalStateException();     
    }
  }
  
  /**
   * 経過表示のためのタイトル配列を作る
   * @param range 集計範囲
   * @param asDateSpan 期間
   * @return タイトル配列
   */
  public static String[] makeTitles(SumRange range, DateSpan asDateSpan) {    
    int n = countUnits(range, asDateSpan, asDateSpan.getLastDate());
    
    // n is the last date's offset, so n + 1 titles cover the first and last units inclusive.
    String [] titles = new String[n + 1];
    
    EDate thisDate = asDateSpan.getFirstDate();    
    for (int i = 0; i <= n; i++) {
      switch (range) {
      case DAY:
        titles[i] = thisDate.toString();
        thisDate = thisDate.addDays(1);
        break;
      case MONTH:
        titles[i] = new YearMonth(thisDate).toString();
        // Snapping to the 1st keeps later steps on month starts even when the span begins
        // mid-month.
        thisDate = thisDate.withDay(1);
        thisDate = thisDate.addMonths(1);
        // 月の初めの日付にする
        break;
      case YEAR:
        titles[i] = Integer.toString(thisDate.getYear()); 
        // Snapping to the first day of the year keeps later steps on year starts.
        thisDate = thisDate.withMonth(1);
        thisDate = thisDate.withDay(1);
        // 年の初めにする
        thisDate = thisDate.addYears(1);
        break;
      default:
        assert false;
      }
    }
    return titles;
  }

}
