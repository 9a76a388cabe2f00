/*
 * A panel with previous and next buttons around a label showing a year and month, starting at the
 * current month. Both buttons go through change, which stores the value, refreshes the view and
 * posts MonthChanged. When allowFuture is false, the next button is disabled once the current
 * month is reached, and nextMonth ignores any step past it. setMonth updates the view without
 * posting.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.YearMonth;

/**
 * 年月を前月・翌月のボタンで選ぶパネル。初めは今月。allowFuture でなければ今月より先へは進めない。
 * 変わると{@link MonthChanged}（{@link MonthChangedEvent}としても受けられる）を送る。
 */
public class MonthSelector extends BasePanel {

  /** 年月が変わった */
  public static class MonthChangedEvent {
    public final YearMonth month;

    public MonthChangedEvent(YearMonth month) {
      this.month = month;
    }
  }

  /** {@link MonthChangedEvent}と同じもの。送られるのはこちら */
  public static class MonthChanged extends MonthChangedEvent {
    public MonthChanged(YearMonth month) {
      super(month);
    }
  }

  @FieldMarker
  public Label2 monthLabel;

  @FieldMarker
  public Button nextButton;

  protected final boolean allowFuture;

  /**
   * A new YearMonth is the current month, which is also what refreshView and nextMonth compare
   * against.
   */
  protected YearMonth month = new YearMonth();

  public MonthSelector() {
    this(true);
  }

  public MonthSelector(boolean allowFuture) {
    this.allowFuture = allowFuture;
    panelItem = new ControllerItem(this, new ItemGroup(new Item2[] {
      new UDButton(null, "前月", "prevMonth"),
      new NamedLabel("monthLabel", "0000/00"),
      new UDButton("nextButton", "翌月", "nextMonth")
    }));
  }

  public Item2 createItem() {
    return getItem();
  }

  public YearMonth getMonth() {
    return month;
  }

  public YearMonth getSelectedMonth() {
    return month;
  }

  /** 年月を設定する。知らせない。nullは今月 */
  public void setMonth(YearMonth value) {
    month = value == null? new YearMonth():value;
    refreshView();
  }

  public void setSelectedMonth(YearMonth value) {
    setMonth(value);
  }

  @Override
  protected void initialize() {
    refreshView();
  }

  @Override
  protected void refreshView() {
    // setMonth may run before the controls exist, so this returns early then; initialize repeats
    // the refresh once they are created.
    if (monthLabel == null || monthLabel.isDisposed()) return;
    // Zero-padded, e.g. year 12 and month 3 show as 0012/03.
    monthLabel.setText(String.format("%04d/%02d", month.getYear(), month.getMonth()));
    // Next is enabled only while month is before the current month, so at the current month, or at
    // a later one set through setMonth, it is disabled.
    nextButton.setEnabled(allowFuture || month.compareTo(new YearMonth()) < 0);
  }

  @MethodAnnotation
  public void prevMonth(SelectionEvent e) {
    // There is no lower limit when going back.
    change(month.addMonths(-1));
  }

  @MethodAnnotation
  public void nextMonth(SelectionEvent e) {
    YearMonth next = month.addMonths(1);
    // Even with the button enabled, a step past the current month is refused; from the current
    // month, next compares greater and nothing happens.
    if (!allowFuture && next.compareTo(new YearMonth()) > 0) return;
    change(next);
  }

  protected void change(YearMonth value) {
    setMonth(value);
    post(new MonthChanged(month));
  }
}
