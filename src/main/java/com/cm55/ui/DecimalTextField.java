/*
 * A numeric edit field that holds a fixed-point value: the int used by setIntValue and getInt is
 * the decimal value scaled by 10 for each allowed fractional digit. isValidInsertion checks each
 * typed character so the text stays a signed number with at most maxDecimals fractional digits.
 */
package com.cm55.ui;

import java.text.DecimalFormat;

/**
 * 小数点数用入力フィールド
 */
public class DecimalTextField extends EditBase {

  protected int maxDecimals = 1;

  /**
   * たとえば0.01以上小数点があったりすると、なんかおかしなことになる入力を制約する
   */
  @Override
  protected boolean isValidInsertion(String oldText, int pos, char ch) {

    // A minus is accepted only at position 0 and only once; a digit or point typed in front of an
    // existing minus is refused.
    boolean hasMinus = oldText.indexOf('-') >= 0;
    // A point needs at most maxDecimals characters after it. With maxDecimals 1, typing '.' into
    // "123" is refused at position 1 but allowed at position 2, which gives "12.3".
    int point = oldText.indexOf('.');

    // -
    if (ch  == '-') {
      // マイナス
      if (pos != 0) return false;
      if (hasMinus) return false;
      return true;
    }

    // .
    if (ch  == '.') {
      // already has point
      if (point >= 0) return false;

      // point not allowed before minus
      if (hasMinus && pos <= 0) return false;

      // decimal not allowed
      if (oldText.length() - pos > maxDecimals) return false;

      return true;
    }

    if ('0' <= ch && ch <= '9') {
      // After the point, a digit fits only while fewer than maxDecimals digits follow it, so
      // "12.3" with maxDecimals 1 refuses another one.
      if (0 <= point && point < pos) { 
        if (oldText.length() - point - 1 < maxDecimals) return true;
        return false;
      }      
      
      if (pos <= 0 && hasMinus) return false;
      return true;
    }

    return false;
  }

  private static final DecimalFormat format = new DecimalFormat("#.#");
  
  @Override
  public void setIntValue(int centimal) {
    suppressVerify = true;

    try {
      // With maxDecimals 1, the value 125 shows as "12.5". Zero shows empty text when emptyIsZero
      // is set, and the finally block clears suppressVerify on that early return too.
      if (centimal == 0 && emptyIsZero) {
        setText("");
        return;
      }

      double d = centimal;
      for (int i = 0; i < maxDecimals; i++) d = d / 10;      
      String string = format.format(d);
      setText(string);

    } finally {
      suppressVerify = false;
    }


  }

  @Override
  public int getInt() {
    String text = getText().trim();
    if (emptyIsZero && text.length() == 0) return 0;
    
    // A non-numeric or empty text, when emptyIsZero is off, throws NumberFormatException.
    double d = Double.parseDouble(text);    
    // Rounding absorbs floating error: "0.3" times 10 is 3.0000000000000004, which rounds to 3,
    // and "12.5" gives 125.
    for (int i  = 0; i < maxDecimals; i++) d = d * 10;
    return (int)Math.round(d);
  }

}
