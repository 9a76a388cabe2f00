/*
 * Describes the reporting period in one of three modes (days, months or years). It maps that
 * period to a date window, column labels and the columns a given date falls into. Each constructor
 * fixes the mode and fills only that mode's span, leaving the other spans null; the per-mode
 * getters assert the mode. Month mode can be a moving total, where every column sums the twelve
 * months ending at it.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * 可変期間を扱う
 */
public class PeriodRange {

  private final SumRange sumRange;

  private final DateSpan dateSpan;
  
  private final MonthSpan monthSpan;

  private final boolean movingTotal;

  private final IntSpan yearSpan;

  private final int columnCount;

  private String[]columnNames;

  public PeriodRange() {
    // Defaults to the seven days ending yesterday (today minus 7 through today minus 1, both
    // inclusive), giving 7 columns.
    this(new DateSpan(new EDate().addDays(-7), new EDate().addDays(-1)));
  }

  public PeriodRange(DateSpan dateSpan) {
    this.sumRange = SumRange.DAY;
    this.dateSpan = dateSpan;
    // The count is inclusive at both ends, so a span whose start equals its end gives one column.
    this.columnCount = dateSpan.getEnd().daysSince(dateSpan.getStart())+1;
    monthSpan = null;
    movingTotal = false;
    yearSpan = null;
  }
  
  public PeriodRange(MonthSpan monthSpan, boolean movingTotal) {
    this.sumRange = SumRange.MONTH;
    this.monthSpan = monthSpan;
    this.movingTotal = movingTotal;
    this.columnCount = monthSpan.getEnd().monthsSince(monthSpan.getStart())+1;
    dateSpan = null;
    yearSpan = null;
  }

  public PeriodRange(IntSpan yearSpan) {
    this.sumRange = SumRange.YEAR;
    this.yearSpan = yearSpan;
    columnCount = yearSpan.getEnd()-yearSpan.getStart()+1;
    dateSpan = null;
    monthSpan = null;
    movingTotal = false;
  }
  
  public int getColumnCount() {
    return columnCount;
  }

  public SumRange getSumRange() {
    return sumRange;
  }

  public DateSpan getDateSpan() {
    assert(sumRange == SumRange.DAY);
    return dateSpan;
  }

  public MonthSpan getMonthSpan() {
    assert(sumRange == SumRange.MONTH);
    return monthSpan;
  }
  

  public boolean isMovingTotal() {
    assert(sumRange == SumRange.MONTH);
    return movingTotal;
  }

  public IntSpan getYearSpan() {
    assert(sumRange == SumRange.YEAR);
    return yearSpan;
  }
  
  public EDate getStartDate() {
    switch (sumRange) {
    case DAY:
      return dateSpan.getStart();
    case MONTH:
      // For a moving total the first column also needs the eleven months before the span, so
      // reading starts eleven months earlier.
      if (movingTotal) return monthSpan.getStart().addMonths(-11).getFirstDate();
      return monthSpan.getStart().getFirstDate();
    case YEAR:
      return new EDate(yearSpan.getStart(), 1, 1);
    default:
      assert(false);
      return null;
    }
  }

  public EDate getEndDate() {
    switch (sumRange) {
    case DAY:
      return dateSpan.getEnd();
    case MONTH:
      return monthSpan.getEnd().getLastDate();
    case YEAR:
      // The first day of the year after the end year, minus one day, gives the last day of the end
      // year.
      return (new EDate(yearSpan.getEnd(), 1, 1)).addYears(1).addDays(-1);
    default:
      assert(false);
      return null;
    }
  }

  public String[] getColumnNames() {
    // Names are built once and cached; later calls return the same array.
    if (columnNames != null) return columnNames;
    columnNames = new String[columnCount];
    switch (sumRange) {
    case DAY:
      EDate date = dateSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + date;
        date = date.addDays(1);
      }
      break;
    case MONTH:
      YearMonth month = monthSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + month;
        month = month.addMonths(1);
      }
      break;      
    case YEAR:
      int year = yearSpan.getStart();
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = "" + year;
        year++;
      }
      break;
    }
    return columnNames;
  }

  public int[] getColumnIndices(EDate date) {
    switch (sumRange) {
    case DAY:
      // Column is the number of days since the start, so the start date is column 0.
      return new int[] { date.daysSince(dateSpan.getStart()) };
    case MONTH:
      if (!movingTotal) return new int[] { (new YearMonth(date)).monthsSince(monthSpan.getStart()) };
      // In a moving total, a month counts toward its own column and the eleven after it, clipped
      // to the span. With a six-month span starting in January, a March record gives 2..13,
      // clipped to 2..5. A record two months before the start gives -2..9, clipped to 0..5. A
      // month after the span, or more than eleven before it, leaves start > end and throws.
      int start = (new YearMonth(date)).monthsSince(monthSpan.getStart());
      int end = start + 11;
      start = Math.max(start, 0);
      end = Math.min(end, columnCount-1);
      if (start > end) throw new IllegalStateException();
      int[] indices = new int[end - start + 1];
      for (int i = 0; i < indices.length; i++) {
        indices[i] = start++;
      }
      return indices;
    case YEAR:
      // Column is the year minus the start year.
      return new int[] { date.getYear() - yearSpan.getStart() };
    }
    throw new IllegalStateException();
  }

}
