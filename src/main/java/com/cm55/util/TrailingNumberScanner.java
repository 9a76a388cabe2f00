/*
 * Reads numbers leftwards from the end of a string; index marks the last unread character.
 */
package com.cm55.util;

/**
 * 文字列の末尾に付属する1つの数値を得る。後ろから1,10,100,1000というように、「1文字」に満たない桁の数値を指定することも可能。 数値の後に非数字文字列がある場合はそれも得られる。
 */
public class TrailingNumberScanner {

  private String text;

  private int index;

  public TrailingNumberScanner(String s) {
    this.text = s;
    index = s.length() - 1;
  }

  /**
   * 一部終端に附属する整数を読み出す。 文字列の後ろから桁数を指定する。たとえば文字列が "aaa1234" である場合 サイズ0=>null(数値が無い) サイズ1=>"4" サイズ2=>"34"
   * サイズ3=>"234"
   */
  public Integer readTrailingInt(int cnt) {
    // Example with "ab12-345": readTrailingInt(2) reads 5 and 4 and returns 45. readTrailingInt(3)
    // then reads 3, stops at the dash, skips it and returns 3, and getRest returns "ab12". With no
    // digits the result is null.
    StringBuilder buf = new StringBuilder();
    while (cnt-- > 0 && index >= 0) {
      char c = text.charAt(index);
      if (!Character.isDigit(c)) {
        break;
      }
      buf.append(c);
      index--;
    }

    // 直前の文字を飛ばす
    if (index >= 0 && !Character.isDigit(text.charAt(index))) {
      --index;
    }

    if (buf.length() == 0) {
      return null;
    }

    // 順番に戻す
    return Integer.parseInt(buf.reverse().toString());
  }

  public String getRest() {
    // Returns null once everything is consumed, including after an earlier getRest.
    if (index < 0) {
      return null;
    } else {
      String result = text.substring(0, index + 1);
      index = -1;
      return result;
    }
  }

}
