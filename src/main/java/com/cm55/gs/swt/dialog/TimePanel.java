/*
 * A row of spinners for hours and minutes, plus seconds when requested, each followed by a unit
 * label. setDate applies the spinner ranges and shows an ETime, and getTime builds a new ETime
 * from the spinners, using 0 seconds when seconds are not shown.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.util.ETime;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Spinner;

/**
 * 時刻（時・分、指定すれば秒も）を入力するパネル。
 */
public class TimePanel extends BasePanel {

  @FieldMarker public Spinner hourSpinner;
  @FieldMarker public Spinner minuteSpinner;
  @FieldMarker public Spinner secondSpinner;

  /** 秒も入力するか */
  private final boolean withSeconds;

  /**
   * @param withSeconds trueなら秒も入力する。falseなら秒は常に０
   */
  public TimePanel(boolean withSeconds) {
    this.withSeconds = withSeconds;
    Item2[] items = withSeconds ?
      new Item2[] {
        new MethodItem("hourSpinner", null), new NamedLabel(null, "時"),
        new MethodItem("minuteSpinner", null), new NamedLabel(null, "分"),
        new MethodItem("secondSpinner", null), new NamedLabel(null, "秒")
      } :
      new Item2[] {
        new MethodItem("hourSpinner", null), new NamedLabel(null, "時"),
        new MethodItem("minuteSpinner", null), new NamedLabel(null, "分")
      };
    panelItem = new ControllerItem(this, new ItemGroup(items));
  }

  /**
   * Hours 0 to 23, minutes and seconds 0 to 59; the seconds spinner is touched only when it was
   * laid out.
   */
  private void setRanges() {
    hourSpinner.setMinimum(0);
    hourSpinner.setMaximum(23);
    minuteSpinner.setMinimum(0);
    minuteSpinner.setMaximum(59);
    if (withSeconds) {
      secondSpinner.setMinimum(0);
      secondSpinner.setMaximum(59);
    }
  }

  /** 時刻を表示する。nullなら0:00 */
  public void setDate(ETime time) {
    // Ranges are applied here because the spinners exist only after the panel is bound.
    setRanges();
    // Null shows midnight, that is 0 hours and 0 minutes.
    java.time.LocalTime t = time == null ? java.time.LocalTime.MIDNIGHT : time.toLocalTime();
    hourSpinner.setSelection(t.getHour());
    minuteSpinner.setSelection(t.getMinute());
    if (withSeconds) secondSpinner.setSelection(t.getSecond());
  }

  /** 入力された時刻 */
  public ETime getTime() {
    // Built only from the spinners: without seconds, 9 and 30 give 9:30:00.
    return new ETime(hourSpinner.getSelection(), minuteSpinner.getSelection(),
      withSeconds ? secondSpinner.getSelection() : 0);
  }
}
