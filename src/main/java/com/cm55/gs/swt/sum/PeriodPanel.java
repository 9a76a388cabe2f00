/*
 * Lets the user pick one of four reporting periods from radio buttons and turns that pick into a
 * PeriodRange measured from the current date. The radio labels are laid out in enum order, so a
 * radio index and a Selection ordinal are the same number. The panel keeps the current Selection
 * and shows it when initialized. On each change it stores the new Selection and fires a
 * SpanChanged event carrying it.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.sales.PeriodRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.YearMonth;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 集計期間の選択。昨日までの日別・今月までの月別・今年までの年別から選ぶ。
 */
public class PeriodPanel extends BasePanel {

  /** 選択できる期間 */
  public enum Selection {
    DAYS_7("7日"),
    DAYS_31("31日"),
    MONTHS_12("12ヶ月"),
    YEARS_3("3年");

    public final String label;

    Selection(String label) {
      this.label = label;
    }

    /** 本日を基準にした集計期間 */
    public PeriodRange getCondition() {
      // Day spans end yesterday, the month span ends this month and the year span ends this year,
      // all inclusive; with yesterday on the 20th, DAYS_7 runs from the 14th to the 20th. DAYS_7
      // is handled by the default branch.
      EDate yesterday = new EDate().addDays(-1);
      YearMonth thisMonth = new YearMonth();
      int thisYear = new EDate().getYear();
      switch (this) {
        // Thirty days before yesterday through yesterday gives 31 days in all.
        case DAYS_31: return new PeriodRange(new DateSpan(yesterday.addDays(-30), yesterday));
        // The current month and the eleven before it make twelve months.
        case MONTHS_12: return new PeriodRange(new MonthSpan(thisMonth.addMonths(-11), thisMonth), false);
        // The current year and the two before it make three years.
        case YEARS_3: return new PeriodRange(new IntSpan(thisYear - 2, thisYear));
        default: return new PeriodRange(new DateSpan(yesterday.addDays(-6), yesterday));
      }
    }
  }

  /** 期間が変更された */
  public static class SpanChanged {
    public final Selection selection;
    private SpanChanged(Selection selection) {
      this.selection = selection;
    }
  }

  @FieldMarker public RowPanel periodRadios;

  /**
   * Starts at DAYS_7, and initPanel pushes this choice into the radios so the UI matches it.
   */
  private Selection selection = Selection.DAYS_7;

  public PeriodPanel() {
    String[] labels = new String[Selection.values().length];
    // Filling by ordinal keeps radio index and enum constant aligned, which periodSelection relies
    // on when it maps an index back through values().
    for (Selection s : Selection.values()) labels[s.ordinal()] = s.label;
    panelItem = new ControllerItem(this, new TextItem(null, "集計期間",
        new RadioItem("periodRadios", labels, "periodSelection")));
  }

  @Override
  protected void initPanel() {
    periodRadios.select(selection.ordinal());
  }

  public Selection getSelection() {
    return selection;
  }

  @MethodAnnotation
  public void periodSelection(SelectionEvent e) {
    int index = periodRadios.getSelectionIndex();
    // A negative index means no radio is selected; the previous selection is kept and no event
    // fires.
    if (index < 0) return;
    selection = Selection.values()[index];
    fireEvent(new SpanChanged(selection));
  }
}
