/*
 * A panel that shows one date and lets the user step it back or forward by a day, or pick one in a
 * date picker, while keeping it from passing today. loadData starts at today with the next button
 * disabled. Each button handler replaces the date, decides whether the next button may be used,
 * and calls dateChanged, which refreshes the label and posts a DateChange carrying the new date.
 * setDate sets the date from outside without posting anything.
 */
package com.cm55.gs.swt.datenav;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.text.Format;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 日付を一日単位で移動するパネル
 *
 */
public class DateNavigator extends BasePanel {

  private static final Log log = LogFactory.getLog(DateNavigator.class);

  @FieldMarker public Label2 dateLabel;
  @FieldMarker public Button prevButton;
  @FieldMarker public Button nextButton;
  @FieldMarker public Button specButton;

  protected EDate date;

  /**
   * One formatter is shared by every instance; the pattern renders year, month and day plus the
   * weekday name in parentheses.
   */
  private static final Format dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)");

  public DateNavigator(boolean none) {

    // The first string of each UDButton binds it to the field of that name, and the last string
    // names the handler method it calls.
    Item2 buttons = new ItemGroup(
      // 前日
      new UDButton("prevButton", "前日", "prevDate"),
      // 翌日
      new UDButton("nextButton", "翌日", "nextDate"),
      // 日付指定
      new UDButton("specButton", "指定", "specDate")
    );
    panelItem = new ControllerItem(this,
      new HorizontalAttachments(null,
        new NamedLabel("dateLabel", ""), buttons));
  }

  @Override
  protected void loadData() {
    // The panel starts on today, so there is no later day to step to and the next button begins
    // disabled.
    date = new EDate();
    dateLabel.setText(date.format(dateFormat));
    nextButton.setEnabled(false);
  }


  @MethodAnnotation
  public void prevDate(SelectionEvent e) {
    // Going back a day always leaves a later day, so the next button is re-enabled whatever its
    // earlier state.
    date = date.addDays(-1);
    nextButton.setEnabled(true);
    dateChanged();
  }

  @MethodAnnotation
  public void nextDate(SelectionEvent e) {
    date = date.addDays(1);
    // When stepping forward lands on today, the next button is turned off; for example, yesterday
    // plus one day equals today, so it is disabled.
    if (date.equals(new EDate())) nextButton.setEnabled(false);
    dateChanged();
  }

  @MethodAnnotation
  public void specDate(SelectionEvent e) {
    EDate today = new EDate();

    EDate result = DatePicker.pick(specButton, DatePickerMode.DONTCARE, date);
    // A null result means the picker was cancelled; a future date is also rejected, and in both
    // cases the date and the buttons stay as they were.
    if (result == null) return; // Cancel
    if (result.compareTo(today) > 0) return; // 今日より未来はだめ

    date = result;
    // Picking today disables the next button, and any earlier day enables it.
    if (date.compareTo(today) == 0) {
      nextButton.setEnabled(false);
    }
    else {
      nextButton.setEnabled(true);
    }
    dateChanged();
  }

  protected void dateChanged() {
    dateLabel.setText(date.format(dateFormat));
    post(new DateChange(date));

  }

  public EDate getDate() { return date; }

  /**
   * Does not post DateChange. The next button is enabled only before today. A future date only
   * fails the assert when assertions are enabled.
   */
  public void setDate(EDate date) {
    EDate today = new EDate();
    assert date.compareTo(today) <= 0;
    this.date = date;
    dateLabel.setText(this.date.format(dateFormat));
    nextButton.setEnabled(this.date.compareTo(today) < 0);
  }

  /**
   * Event posted by dateChanged; its constructor is private, so only this class creates it.
   */
  public static class DateChange {
    public final EDate date;
    private DateChange(EDate date) {
      this.date = date;
    }
  }
}
