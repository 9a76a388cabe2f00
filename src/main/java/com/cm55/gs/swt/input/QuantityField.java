/*
 * Quantity input that rejects, while typing, any keystroke leaving text that cannot be read as a
 * number. isInsertionValid parses the text with the new character as an integer, or as a double
 * when decimal is set. It refuses negatives unless allowNegative is set. setQuantity writes values
 * with the updating flag raised, so its own text changes bypass that check; getQuantity reads the
 * text back.
 */
package com.cm55.gs.swt.input;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.ui.TextInput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;

/**
 * 個数や入数の入力フィールド。タイプ中に数値として解釈できない入力を拒否する。
 */
public class QuantityField extends TextInput implements DateConstants {
  private static final Log log = LogFactory.getLog(QuantityField.class);

  protected int qtyPerCase; // 入数、バラの場合は0
  protected boolean allowNegative; // マイナスを許可する
  protected boolean decimal; // 小数レベルを許可する
  /**
   * True only inside setQuantity, so verifyText lets text set by code through unchecked.
   */
  protected boolean updating;

  public QuantityField() {
    fieldFlags = 0;
  }

  @Override
  public boolean isValid() {
    try {
      getQuantity();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * 負数を許すかどうか。
   */
  public boolean isAllowNegative() {
    return allowNegative;
  }

  public void setAllowNegative(boolean value) {
    allowNegative = value;
  }

  /**
   * 小数点レベルの値を許すかどうか。
   */
  public void setDecimal(boolean value) {
    decimal = value;
  }

  /**
   * 数量セルエディタの編集指定。編集できるのは小数点レベルの値で、整数は常に入力できる。
   */
  @Override
  public void setEditable(boolean value) {
    setDecimal(value);
  }

  /**
   * 入数を設定する。
   */
  public void setQtyPerCase(int qty_per_case) {
    if (log.isTraceEnabled()) {
      log.trace("setQtyPerCase " + qty_per_case);
    }
    // 設定前の値を待避
    GsQuantity qty = getQuantity();

    // 入数を設定
    this.qtyPerCase = qty_per_case;

    // 値を再設定する
    setQuantity(qty);
  }

  private static final char FRACTION_SEPARATOR = '/';


  /**
   * キー入力によるテキスト変更要求を検証する。
   * 
   * @param e VerifyEvent
   */
  @Override
  protected void verifyText(VerifyEvent e) {
    if (log.isTraceEnabled())
      log.trace("verifyText ... ");
    if (updating) {
      if (log.isTraceEnabled())
        log.trace("noVerifying mode");
      return;
    }

    // Only printable characters are checked; control characters below 32 and DEL pass untouched.
    if (e.character >= 32 && e.character != SWT.DEL) { // 制御文字以外
      // おそらく数値。変更を実行したときに正しい値になるなら許可する
      e.doit = isInsertionValid(textAfter(e), e.start, e.character);
      if (!e.doit)
        beep();
      return;
    }
    if (log.isTraceEnabled())
      log.trace("special keys");
  }
  /**
   * 入力が可能かどうか検査する。誤入力の場合は数値化不可能になる場合。
   * 
   * @param before 挿入前の文字列
   * @param position 挿入位置
   * @param character 挿入する文字
   * @return 挿入後も数値として解釈できればtrue
   */
  protected boolean isInsertionValid(String before, int position, char character) {
    if (log.isTraceEnabled())
      log.trace("checkInsertion " + before + "," + position + "," + character + "," + decimal);

    // Example: before "12", position 1 and character '.' give "1.2", which is accepted only when
    // decimal is set, since Integer.parseInt rejects it.
    String s = before.substring(0, position) + character + before.substring(position);
    if (log.isTraceEnabled())
      log.trace("s:" + s);

    // マイナス記号だけの入力は許す
    if (allowNegative && s.equals("-"))
      s = "-0";

    // A lone "-" was turned into "-0" above so a negative number can be started. Without
    // allowNegative, "-" fails to parse and is refused, and parsed values below zero are refused
    // too.
    try {
      double d;
      if (decimal) {
        d = Double.parseDouble(s);
      } else {
        // 整数数値として解釈してみる
        d = Integer.parseInt(s);
      }
      if (d < 0 && !allowNegative)
        return false;
      return true;
    } catch (Exception ex) {
      // ドットが二つ以上あるなど
      return false;
    }
  }

  /**
   * 数量を表示する。
   */
  public void setQuantity(GsQuantity qty) {
    if (log.isTraceEnabled())
      log.trace("setInt " + qty);
    // Raised before any setText and lowered in finally, also on the early return for zero.
    updating = true;
    try {
      // Zero is shown as empty text, which getQuantity reads back as ZERO.
      if (qty.isZero()) {
        setText("");
        return;
      }

      // ケースの形式でない
      if (qtyPerCase == 0) {
        if (log.isTraceEnabled())
          log.trace("setting text " + qty);
        setText(qty.toDisplayText());
      } else {
        // 入数があってもバラの数で示す（getQuantityが読み戻せるのはこの形だけ）
        setText(qty.toDisplayText());
      }
    } finally {
      updating = false;
    }
  }

  /**
   * 内容を取得する。
   * 
   * @return GsQuantity
   */
  public GsQuantity getQuantity() {
    String text = getText().trim();
    if (text.length() == 0) {
      return GsQuantity.ZERO;
    }

    // Example: "-3.5" sets minus to -1 and parses "3.5", giving -3.5. Text that is not a number
    // throws NumberFormatException, which isValid turns into false.
    int minus = 1;
    if (text.charAt(0) == '-') {
      minus = -1;
      text = text.substring(1, text.length());
    }
    
    // 区切りが無ければ数値として解釈する
    int divider = text.indexOf('/');
    if (divider < 0) {
      return new GsQuantity(Double.parseDouble(text) * minus);
    }
    
    // Text containing '/' yields ZERO.
    return GsQuantity.ZERO;
  }
}
