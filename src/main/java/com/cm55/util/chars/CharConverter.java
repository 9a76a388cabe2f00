/*
 * Passes text through ZenkakuConverter, so null stays null.
 */
package com.cm55.util.chars;

import com.cm55.util.japanese.ZenkakuConverter;

/**
 * 取り込む文字列の文字の変換：半角カタカナを全角カタカナにする
 */
public class CharConverter {

  public static String convert(String s) {
    return ZenkakuConverter.convert(s);
  }
}
