/*
 * Describes a reporting period as a unit (day, month or year) plus a relative offset string, and
 * turns it into a concrete DateSpan anchored on today. parse turns spanString into start and end
 * offsets, and getDateSpan applies them from the start of the current unit. getInterpretation
 * formats the resulting span for display. AList keeps an editable list of these spans, with
 * default entries and lookup by number.
 */
package com.cm55.gs.db.counting;

import java.io.Serializable;
import java.util.ArrayList;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.Bean;
import com.cm55.util.EDate;

/**
 * 集計範囲。集計単位（日・月・年）と、今日を含む単位を0とした相対的な範囲の指定。
 * <p>
 * 範囲の指定文字列は「開始,終了」で、例えば日別で"-6,0"は今日までの7日間、月別で"-11,0"は
 * 今月までの12ヶ月間、"-1"は前日（前月・前年）一単位のみ。
 */
@Bean
public class CountingSpan implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /** 端末内で範囲を識別する番号 */
  public Integer number;

  /** タイトル */
  public String title = "";

  /** 範囲の指定文字列 */
  public String spanString = "0,0";

  /** 集計単位 */
  public SumRange sumRange = SumRange.DAY;

  public CountingSpan() {
  }

  public CountingSpan(Integer number, String title, SumRange sumRange, String spanString) {
    this.number = number;
    this.title = title;
    this.sumRange = sumRange;
    this.spanString = spanString;
  }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  public SumRange getSumRange() { return sumRange; }
  public void setSumRange(SumRange sumRange) { this.sumRange = sumRange; }

  public String getSpanString() { return spanString; }
  public void setSpanString(String spanString) { this.spanString = spanString; }

  /** 指定文字列を開始・終了の単位数に解釈する。不正ならnull */
  private int[] parse() {
    if (spanString == null) return null;
    // Commas may be surrounded by spaces. A blank string yields one empty part, which fails
    // parseInt and returns null.
    String[] parts = spanString.trim().split("\\s*,\\s*");
    if (parts.length < 1 || parts.length > 2) return null;
    try {
      // A plus sign is stripped, so "+2" parses as 2. A single value such as "-1" becomes the pair
      // {-1, -1}.
      int from = Integer.parseInt(parts[0].replace("+", ""));
      int to = parts.length == 1 ? from : Integer.parseInt(parts[1].replace("+", ""));
      // A reversed pair such as "0,-6" is rejected rather than swapped.
      if (from > to) return null;
      return new int[] { from, to };
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /** 今日を基準とした日付の期間。月別・年別の場合は単位の初日の日付。指定が不正ならnull */
  public DateSpan getDateSpan() {
    return getDateSpan(new EDate());
  }

  public DateSpan getDateSpan(EDate today) {
    int[] units = parse();
    if (units == null) return null;
    switch (sumRange) {
    case DAY:
      return new DateSpan(today.addDays(units[0]), today.addDays(units[1]));
    case MONTH: {
      // Months are anchored to day 1 first, so "-11,0" runs from the first day of the month eleven
      // months back to the first day of the current month.
      EDate month = today.withDay(1);
      return new DateSpan(month.addMonths(units[0]), month.addMonths(units[1]));
    }
    case YEAR: {
      // Years are anchored to January 1 the same way, so "-4,0" covers five year starts.
      EDate year = today.withDay(1).withMonth(1);
      return new DateSpan(year.addYears(units[0]), year.addYears(units[1]));
    }
    default:
      throw new IllegalStateException();
    }
  }

  public DateSpan getPeriod() { return getDateSpan(); }
  public DateSpan getSpanValues() { return getDateSpan(); }

  /** 指定の解釈を表示する文字列 */
  public String getInterpretation() {
    DateSpan span = getDateSpan();
    if (span == null) return "範囲の指定が正しくありません";
    String[] titles = SalesSumBase.makeTitles(sumRange, span);
    // A one-unit span shows a single title; otherwise the first and last titles are joined with a
    // wave dash.
    if (titles.length == 1) return sumRange + "：" + titles[0];
    return sumRange + "：" + titles[0] + "～" + titles[titles.length - 1];
  }

  public String getRangeString() {
    return getInterpretation();
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  @Override
  public String toString() {
    return title + "(" + sumRange + " " + spanString + ")";
  }

  /**
   * 端末ごとに保存される集計範囲のリスト
   */
  @Bean
  public static class AList implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<CountingSpan> spans = new ArrayList<>();

    /** 既定の範囲を持つリスト */
    public AList() {
      // The default spans are numbered 1 to 4, and createNew continues from the highest number.
      spans.add(new CountingSpan(1, "直近7日間", SumRange.DAY, "-6,0"));
      spans.add(new CountingSpan(2, "直近30日間", SumRange.DAY, "-29,0"));
      spans.add(new CountingSpan(3, "直近12ヶ月", SumRange.MONTH, "-11,0"));
      spans.add(new CountingSpan(4, "直近5年", SumRange.YEAR, "-4,0"));
    }

    /** 次の番号を持つ新しい範囲。リストには加えない */
    public CountingSpan createNew() {
      int max = 0;
      // Entries with a null number are ignored, so an empty list gives number 1.
      for (CountingSpan s : spans) if (s.number != null) max = Math.max(max, s.number);
      return new CountingSpan(max + 1, "新しい範囲", SumRange.DAY, "0,0");
    }

    public void add(CountingSpan span) { spans.add(span); }
    public void set(int index, CountingSpan span) { spans.set(index, span); }
    public void delete(int index) { spans.remove(index); }

    /** 既定の範囲に戻す */
    public void resetToDefault() {
      spans.clear();
      // A fresh AList supplies the defaults, so they are defined only in the constructor.
      spans.addAll(new AList().spans);
    }

    public CountingSpan[] getSpans() {
      return spans.toArray(new CountingSpan[0]);
    }

    public int size() {
      return spans.size();
    }

    public CountingSpan get(int index) {
      return spans.get(index);
    }

    public CountingSpan getSpan(int index) {
      return get(index);
    }

    /** 番号の範囲のインデックス。無ければ-1 */
    public int indexOfNumber(Integer number) {
      for (int i = 0; i < spans.size(); i++) {
        // number must not be null, since equals is called on it.
        if (number.equals(spans.get(i).number)) return i;
      }
      return -1;
    }
  }
}
