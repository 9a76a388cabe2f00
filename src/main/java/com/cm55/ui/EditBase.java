/*
 * Text input limited to whole numbers. `verifyText` vetoes each typed printable character that
 * would make the text fail to parse as an int, and beeps when it does. Negative values are also
 * refused unless `setAllowNegative(true)` was called. Text set through `setIntValue` skips the
 * check via `suppressVerify`. With `emptyIsZero`, zero is shown as an empty field and an empty
 * field reads back as zero.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 整数入力コンポーネント
 * 
 */
public class EditBase extends TextInput {

  private static final Logger log = LogFactory2.getLogger(EditBase.class);

  public EditBase() {
    fieldFlags = 0;
  }

  protected boolean emptyIsZero = true;
  /**
   * True only while `setIntValue` writes text, so that programmatic values are not checked
   * keystroke by keystroke.
   */
  protected boolean suppressVerify = false;

  protected boolean allowNegative = false;

  public void setAllowNegative(boolean value) {
    allowNegative = value;
  }

  @Override
  protected void verifyText(VerifyEvent e) {
    if (log.isTraceEnabled()) log.trace("verifyText ... ");

    if (suppressVerify) {
      if (log.isTraceEnabled()) log.trace("noVerifying mode");
      return;
    }

    // Only printable characters other than DEL are checked. Control keys such as backspace, whose
    // character is below 0x20, pass through unchecked.
    if (e.character >= 0x20 && e.character != SWT.DEL) {
      e.doit = isValidInsertion(textAfter(e), e.start, e.character );
      if (!e.doit) {
        beep();
      }
    } else {
      if (log.isTraceEnabled()) log.trace("special keys");
    }
  }

  
  protected boolean isValidInsertion(String string, int position, char character) {
    if (log.isTraceEnabled()) log.trace("checkInsertion " + string + "," + position + "," + character);

    // Splices the typed character into the text at the caret position. For example, "12" with
    // position 1 and character '5' gives "152", which is what gets parsed.
    String s = string.substring(0, position) + character
        + string.substring(position);
    if (log.isTraceEnabled()) log.trace("s:" + s);

    // A lone minus sign does not parse as an int, so it is checked as "-0". That parses to 0,
    // which is not negative, so it is accepted and a negative number can be started.
    if (allowNegative && s.equals("-")) {
      s = "-0"; // 符号のみの場合
    }

    // Anything `Integer.parseInt` rejects is refused, including letters and values past the int
    // range such as "9999999999".
    try {
      int value = Integer.parseInt(s);
      if (value < 0) {
        if (allowNegative) {
          return true;
        } else {
          return false; // マイナス値なし
        }
      } else {
        return true; // 非負
      }
    } catch (Exception ex) {
      return false; // intに変換できない
    }
  }

  public void setIntValue(int value) {
    suppressVerify = true;
    // The `finally` block turns checking back on even if `setText` throws.
    try {
      // With `emptyIsZero`, 0 is shown as an empty field, which `getInt` reads back as 0.
      if (value == 0 && emptyIsZero) {
        setText("");
      } else {
        setText("" + value);
      }
    } finally {
      suppressVerify = false;
    }
  }

  public void setInt(int value) {
    setIntValue(value);
  }

  public int getInt() {
    // Text that does not parse throws `NumberFormatException`. So does an empty field when
    // `emptyIsZero` is false.
    String s = getText().trim();

    if (emptyIsZero && s.length() == 0)
      return 0;

    return Integer.parseInt(s);
  }

  @Override
  public void setValue(Object value) {
    // The value is unboxed from `Integer`, so passing null throws `NullPointerException`, and
    // passing any other type throws `ClassCastException`.
    setIntValue((Integer) value);
  }

  @Override
  public Object getValue() {
    return new Integer(getInt());
  }


}
