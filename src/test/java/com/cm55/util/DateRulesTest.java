/*
 * Exercises EDate, YearMonth, ETime and ETimestamp arithmetic and ordering, then DateParser.
 * Constructors roll out-of-range fields into a neighbouring month, while the add methods clamp a
 * missing day to the month end. The parsing cases depend on the current date through new EDate().
 */
package com.cm55.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 日付・年月の計算と比較，DateParserが受け付ける形と拒む形。
 */
public class DateRulesTest {

  /** 日・月・年の加算は月末と年末を越え，存在しない日は月末に寄る */
  @Test
  public void arithmeticAcrossMonthAndYearEnds() {
    assertEquals(new EDate(2025, 1, 1), new EDate(2024, 12, 31).addDays(1));
    assertEquals(new EDate(2024, 2, 29), new EDate(2024, 3, 1).addDays(-1));
    // January 31 plus one month has no February 31, so it clamps to the 29th of leap year 2024;
    // minus two months clamps to November's 30th.
    assertEquals(new EDate(2024, 2, 29), new EDate(2024, 1, 31).addMonths(1));
    assertEquals(new EDate(2023, 11, 30), new EDate(2024, 1, 31).addMonths(-2));
    // 2025 is not a leap year, so February 29 becomes the 28th.
    assertEquals(new EDate(2025, 2, 28), new EDate(2024, 2, 29).addYears(1));
    // 範囲外の月日は繰り込む（day 0は前月末）
    assertEquals(new EDate(2024, 2, 29), new EDate(2024, 3, 0));
    assertEquals(new EDate(2025, 1, 15), new EDate(2024, 13, 15));
    // 2024 has 366 days; daysSince gives the same span with the opposite sign.
    assertEquals(366, new EDate(2024, 1, 1).daysTo(new EDate(2025, 1, 1)));
    assertEquals(-366, new EDate(2024, 1, 1).daysSince(new EDate(2025, 1, 1)));
    EDate epoch = new EDate(2024, 3, 10);
    assertEquals(epoch, new EDate(epoch.getDaysFromEpoch()));
    // 日曜日が0
    assertEquals(0, new EDate(2024, 3, 10).getDayOfWeek());
    assertEquals("日", EDate.WEEKDAY_NAMES[new EDate(2024, 3, 10).getDayOfWeek()]);
    // The age rises only on the birthday itself, not on the day before.
    assertEquals(33, new EDate(1990, 6, 15).ageAt(new EDate(2024, 6, 14)));
    assertEquals(34, new EDate(1990, 6, 15).ageAt(new EDate(2024, 6, 15)));

    YearMonth ym = new YearMonth(2024, 11);
    assertEquals(new YearMonth(2025, 2), ym.addMonths(3));
    assertEquals(new EDate(2025, 2, 28), ym.addMonths(3).getLastDate());
    assertEquals(3, ym.addMonths(3).monthsSince(ym));
    // November 2024 maps to 2024*12 + 10, so the month counts from zero in this value.
    assertEquals(2024 * 12 + 10, ym.toInt());
    assertEquals(ym, new YearMonth(ym.toInt()));
  }

  /** 比較と等価は年月日・時刻の順 */
  @Test
  public void comparisons() {
    assertTrue(new EDate(2024, 12, 31).compareTo(new EDate(2025, 1, 1)) < 0);
    assertTrue(new EDate(2024, 2, 1).compareTo(new EDate(2024, 1, 31)) > 0);
    // January 32 rolls to February 1, so the two compare and hash as equal.
    assertEquals(0, new EDate(2024, 2, 1).compareTo(new EDate(2024, 1, 32)));
    assertEquals(new EDate(2024, 2, 1).hashCode(), new EDate(2024, 1, 32).hashCode());
    assertTrue(new YearMonth(2024, 12).compareTo(new YearMonth(2025, 1)) < 0);
    assertTrue(new ETime(23, 59, 59).compareTo(new ETime(0, 0, 0)) > 0);

    ETimestamp t = new ETimestamp(new EDate(2024, 1, 1), new ETime(10, 0, 0));
    assertTrue(t.compareTo(new ETimestamp(new EDate(2024, 1, 1), new ETime(10, 0, 1))) < 0);
    // updateLatestは後の日時にだけ進む
    t.updateLatest(new ETimestamp(new EDate(2023, 12, 31)));
    assertEquals(new ETimestamp(new EDate(2024, 1, 1), new ETime(10, 0, 0)), t);
    t.updateLatest(new ETimestamp(new EDate(2024, 1, 2)));
    assertEquals(new ETimestamp(new EDate(2024, 1, 2)), t);
    // mergeは早い日付に寄せる
    EDate d = new EDate(2024, 5, 1);
    d.merge(new EDate(2024, 6, 1));
    assertEquals(new EDate(2024, 5, 1), d);
    d.merge(new EDate(2024, 4, 1));
    assertEquals(new EDate(2024, 4, 1), d);
  }

  /** 年月日の指定はそのまま，日だけなら今日以降で最も近いその日，形の誤りや存在しない日は拒む */
  @Test
  public void parsing() {
    assertEquals(new EDate(2024, 2, 29), DateParser.parseDate("2024/2/29"));
    assertEquals(new EDate(2024, 2, 29), DateParser.parseDate("2024-02-29"));
    EDate today = new EDate();
    // A day alone, or a month and day, that equals today's resolves to today itself.
    assertEquals(today, DateParser.parseDate(String.valueOf(today.getDay())));
    assertEquals(today, DateParser.parseDate(today.getMonth() + "/" + today.getDay()));
    // Rejected here: February 29 outside a leap year, month 13 (which the EDate constructor would
    // roll over), April 31, a zero month or day, a non-digit, an empty field and too many fields.
    for (String bad : new String[] { "2023/2/29", "2024/13/1", "0/5", "2024/4/31", "0", "x", "/5", "1//2", "1/2/3/4" }) {
      assertThrows(IllegalArgumentException.class, () -> DateParser.parseDate(bad), bad);
    }
  }
}
