/*
 * Restricts a text field to numeric input and converts between its text and GsValue types. Each
 * keystroke is checked by building the text with the typed character inserted and parsing it as an
 * int or as a double, depending on decimal. Negative values pass only when allowNegative is set.
 * setValue writes a value's edit string with checking switched off, and parseValue reads the text
 * back through the value class's Number constructor.
 */
package com.cm55.gs.swt;

import com.cm55.ui.TextInput;
import com.cm55.gs.db.value.GsValue;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;

/**
 * 数値入力フィールド
 */
public class NumericTextField<T extends GsValue> extends TextInput {

  private final static Log log = LogFactory.getLog(NumericTextField.class);

  /** 0の場合、空欄を表示する */
  protected boolean zeroAsBlank = true;

  /** trueの場合には、テキスト入力チェックを抑制する */
  protected boolean suppressVerify = false;

  /** マイナス値許可 */
  protected boolean allowNegative = false;

  /** 小数点許可 */
  protected boolean decimal = false;

  public NumericTextField() {
    super();
    fieldFlags = 0;
  }

  public void setAllowNegative(boolean value) {
    allowNegative = value;
  }

  public void setDecimal(boolean value) {
    decimal = value;
  }

  @Override
  protected void verifyText(VerifyEvent e) {

    if (log.isTraceEnabled()) log.trace("verifyText ... ");

    if (suppressVerify) {
      if (log.isTraceEnabled()) log.trace("noVerifying mode");
      return;
    }

    // 特殊キーは無視
    if (e.character < SWT.SPACE || e.character == SWT.DEL) {
      if (log.isTraceEnabled()) log.trace("special keys");
      return;
    }

    // 追加後の文字列として妥当か？
    e.doit = isValidInsertion(textAfter(e), e.start, e.character);

    // エラーならばビープ
    if (e.doit == false) beep();
  }

  /**
   * 
   * @return 有効ならtrue
   */
  protected boolean isValidInsertion(String currentText, int offset, char c) {
    if (log.isTraceEnabled()) log.trace("checkInsertion " + currentText + "," + offset + "," + c + "," + decimal);

    // 当該文字が挿入された後の文字列を作成
    String s = currentText.substring(0, offset) + c + currentText.substring(offset, currentText.length());
    if (log.isTraceEnabled()) log.trace("s:" + s);

    if (allowNegative && s.equals("-")) {
      s = "-0";
    }

    try {
      double val = 0;
      if (decimal) {
        val = Double.parseDouble(s);
      }
      else {
        // Integer mode rejects text outside the int range or with a decimal point, since parseInt
        // throws and the catch returns false.
        val = Integer.parseInt(s);
      }

      if (val < 0 && !allowNegative) return false;

      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /** 
   * 画面に値を表示する。
   * @param value
   */
  public void setValue(T value) {
    if (log.isTraceEnabled()) log.trace("setValue ... ");

    String text = "";
    if (value.isZero() && zeroAsBlank) {
      text = "";
    } else {
      text = value.toEditString();
    }

    if (log.isTraceEnabled()) log.trace("setValue " + text);

    // Verification is off while the program sets text, so text such as "-3" is shown even when
    // allowNegative is false; finally turns it back on even if setText throws.
    suppressVerify = true;
    try {
      setText(text);
    }
    finally {
      suppressVerify = false;
    }
  }

  /** 
   * 値を得る。
   * @param valueClass
   * @return T 値
   */
  public T parseValue(Class<T> valueClass) {

    if (log.isTraceEnabled()) log.trace("getValue ... " + valueClass);

    Constructor<T> con = null;
    try {
      con = valueClass.getConstructor(Number.class);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new InternalError();
    }

    String s = getText().trim();
    double val = 0;
    // Blank text counts as 0 only with zeroAsBlank; otherwise blank text, like any non-numeric
    // text, makes parseDouble throw NumberFormatException to the caller.
    if (zeroAsBlank && s.length() == 0) val = 0;
    else val = Double.parseDouble(s);
    
    try {
      // val is boxed to a Double, which the Number constructor accepts; e.g. "  12 " becomes new
      // T(12.0).
      return con.newInstance(val);
    }
    catch (Exception e) {
      throw new InternalError();
    }
  }
  
  
}
