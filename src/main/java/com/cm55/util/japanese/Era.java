/*
 * Models the four eras from MEIJI to HEISEI as a chain linked by next, each with a one-letter
 * symbol and a start date. It converts Gregorian dates and years to era-year notation and back.
 * The oldest-first ERAS array drives every lookup, and an era ends the day before its successor
 * starts.
 */
package com.cm55.util.japanese;

import com.cm55.util.EDate;

/**
 * 元号の定義
 * <pre>
 * ほぼ、JIS X 0301の定義そのままである。
 * </pre>
 */
@SuppressWarnings("javadoc")
public class Era {

  public static class EraYear {

    public final Era era;

    public final int year;

    public EraYear(Era era, int year) {
      this.era = era;
      this.year = year;
    }

    /**
     * グレゴリオ暦の年を返す
     * 
     * @return グレゴリオ暦の年
     */
    public int toGregorianYear() {
      // Year 1 of an era is its start year, so HEISEI year 5 gives 1989 + 5 - 1 = 1993.
      return ((era.startDate.getYear() + year) - 1);
    }

    public String toString() {
      return "" + era.symbol + year;
    }
  }

  public static EraYear parse(String s) {
    try {
      // The symbol matches case-insensitively, so h5 yields HEISEI year 5; an empty or null
      // string, a non-numeric rest or an unknown symbol returns null.
      char c = Character.toUpperCase(s.charAt(0));
      int y = Integer.parseInt(s.substring(1));
      for (Era e : ERAS) {
        if (e.symbol == c) return new EraYear(e, y);
      }
      return null;
    } catch (Exception ex) {
      return null;
    }
  }

  public final String name;

  public final char symbol;

  public final EDate startDate;

  public final Era next;

  public EDate getStartDate() {
    return startDate;
  }

  public EDate getEndDate() {
    if (next == null) return null;
    return (next.startDate.addDays(-1));
  }

  private Era(String name, char mark, EDate date, Era next) {
    this.name = name;
    this.symbol = mark;
    this.startDate = date;
    this.next = next;
  }

  /**
   * Eras are created newest first because each constructor takes the following era, which must
   * already be initialized.
   */
  public static Era HEISEI = new Era("\u5e73\u6210", 'H', new EDate(1989, 1, 8), null);

  public static Era SHOWA = new Era("\u662d\u548c", 'S', new EDate(1926, 12, 25), HEISEI);

  public static Era TAISHO = new Era("\u5927\u6b63", 'T', new EDate(1912, 7, 30), SHOWA);

  public static Era MEIJI = new Era("\u660e\u6cbb", 'M', new EDate(1868, 9, 8), TAISHO);
  
  public static final Era [ ] ERAS = { MEIJI, TAISHO, SHOWA, HEISEI };

  public static Era eraOf(EDate date) {

    int year = date.getYear();
    int month = date.getMonth();
    int day = date.getDay();

    // Advances while the date is on or after ERAS[i]'s start, then steps back one. So 1989-01-07
    // stops at HEISEI and yields SHOWA, 1989-01-08 runs off the end and yields HEISEI, and a date
    // before MEIJI returns null.
    int i = 0;
    for (; i < ERAS.length; i++) {
      if (year > ERAS[i].startDate.getYear()) continue;
      if (year < ERAS[i].startDate.getYear()) break;

      if (month > ERAS[i].startDate.getMonth()) continue;
      if (month < ERAS[i].startDate.getMonth()) break;

      if (day >= ERAS[i].startDate.getDay()) continue;
      break;
    }
    i--;
    if (i < 0) return null;
    return (ERAS[i]);
  }

  public static String formatDate(EDate date) {
    Era era = eraOf(date);
    if (era == null) return ("?");
    return ("" + era.symbol
        + (date.getYear() - era.startDate.getYear() + 1));
  }

  //西暦年を和暦に変換する。
  public static String formatYear(int year) {
    Era era = eraOf(new EDate(year, 1, 1));
    if (era == null) return "?";

    Era changeEra = null;
    // In a year when the next era begins, both forms are joined by a separator: 1989 gives S64,
    // then H1.
    if (era.next != null && era.next.startDate.getYear() == year) {
      changeEra = era.next;
    }

    String formatYear = ((era.symbol + "" + (year - era.startDate.getYear() + 1)));
    if (changeEra != null) {
      formatYear += "\u30FB";
      formatYear += ((changeEra.symbol + "" + (year - changeEra.startDate.getYear() + 1)));
    }
    return formatYear;
  }

  /** 元号年月日からEDateを生成する */
  public static EDate toDate(Era era, int eraYear, int month, int day) {
    return (new EDate(era.startDate.getYear() + eraYear - 1, month, day));
  }
}
