/*
 * A month selector that, on each change made with its buttons, posts a DateSpecChange carrying the
 * new month right after the parent's MonthChanged event.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.util.YearMonth;

/**
 * 集計などの対象年月を指定するパネル。年月の選び方は{@link MonthSelector}と同じで、
 * 変わると{@link MonthSelector.MonthChanged}に加えて{@link DateSpecChange}を送る。
 */
public class DateSpecPanel extends MonthSelector {

  /** 指定年月が変わった */
  public static class DateSpecChange {
    public final YearMonth month;

    public DateSpecChange(YearMonth month) {
      this.month = month;
    }
  }

  public DateSpecPanel() {
    super();
  }

  @Override
  protected void change(YearMonth value) {
    super.change(value);
    // super.change has already stored the value, so month here is the new one.
    post(new DateSpecChange(month));
  }
}
