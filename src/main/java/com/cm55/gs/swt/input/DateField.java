/*
 * Date text field in the yyyy/MM/dd form that holds focus until its text is a valid date. getDate
 * parses the text with DateParser and maps empty text to null while allowEmpty is set. It throws
 * on bad input, which isValid turns into false.
 */
package com.cm55.gs.swt.input;

import com.cm55.gs.DateConstants;
import com.cm55.ui.TextInput;
import com.cm55.util.DateParser;
import com.cm55.util.EDate;

import java.text.Format;
import java.text.SimpleDateFormat;

import org.eclipse.swt.events.FocusEvent;

public class DateField extends TextInput implements DateConstants {
  protected boolean allowEmpty = true;

  public DateField() {
    fieldFlags = 0;
  }

  @Override
  public boolean isValid() {
    try {
      getDate();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * フォーカスを失ったときに、日付の形式かどうか調べる。 もし日付の形式でない場合は、ビープする。
   */
  @Override
  protected void focusLost(FocusEvent e) {
    // 一応日付に変換してみる
    if (!isValid()) {
      beep();
      // Focus is pulled back so the user must fix the date before leaving.
      setFocus();
    }
  }

  public static final Format DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

  public void setDate(EDate date) {
    if (allowEmpty && date == null) {
      setText("");
      return;
    }
    setText(date.format(DATE_FORMAT));
  }

  public EDate getDate() {
    String s = getText().trim(); // yyyy/mm/dd

    if (allowEmpty && s.length() == 0)
      return null;

    return DateParser.parseDate(s);
  }

}
