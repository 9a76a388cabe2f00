/*
 * A two-button panel holding an optional date: one button shows the date and opens a date picker,
 * the other clears it. Every change goes through setDate, which writes the button text and enables
 * the clear button only while a date is set.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.Attachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 誕生日を選ぶパネル。ボタンで{@link DatePicker}を開いて選び、「無し」で未設定（null）に戻す。
 */
public class BirthDatePanel extends BasePanel {

  /** 誕生日。押すとカレンダーから選ぶ */
  @FieldMarker public Button birthDateButton;

  /** 誕生日を未設定にする */
  @FieldMarker public Button clearButton;

  private EDate date;

  public BirthDatePanel() {
    panelItem = new ControllerItem(this, new Attachments.HorizontalAttachments(
      null,
      new UDButton("birthDateButton", "", "pickDate"),
      new UDButton("clearButton", "無し", "clearDate")
    ));
  }

  /** 誕生日を表示する。nullは未設定 */
  public void setDate(EDate date) {
    this.date = date;
    showDate();
  }

  /** 選ばれた誕生日。未設定ならnull */
  public EDate getDate() {
    return date;
  }

  @MethodAnnotation
  public void pickDate(SelectionEvent e) {
    // The current date is handed to the picker as its starting value.
    EDate newDate = DatePicker.select(getShell(), DatePicker.DatePickerMode.DONTCARE, date);
    // キャンセルされた時はそのまま
    if (newDate == null) return;
    setDate(newDate);
  }

  @MethodAnnotation
  public void clearDate(SelectionEvent e) {
    setDate(null);
  }

  /**
   * Needs both buttons to exist, so setDate must come after the panel's controls are created; an
   * empty text stands for no date.
   */
  private void showDate() {
    birthDateButton.setText(date == null? "":date.toString());
    clearButton.setEnabled(date != null);
  }
}
