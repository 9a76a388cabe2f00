/*
 * Converts half-width katakana one character at a time through the ZEN table. It looks one
 * character ahead to merge a following voiced or semi-voiced mark into a single full-width kana.
 */
package com.cm55.util.japanese;

/**
 * 半角カタカナ（句読点，括弧，中黒，長音を含む）を全角カタカナに変換する。
 * 濁点・半濁点が続く時は一文字にまとめる（ｶﾞ→ガ）。それ以外の文字はそのまま。
 */
public class ZenkakuConverter {

  /** 半角 U+FF61（｡）からU+FF9F（ﾟ）までの全角 */
  private static final String ZEN =
      "。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";

  public static String convert(String s) {
    if (s == null) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < '\uFF61' || c > '\uFF9F') {
        b.append(c);
        continue;
      }
      // ｶ is U+FF76, offset 21, which picks カ.
      char z = ZEN.charAt(c - 0xFF61);
      char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
      if (next == '\uFF9E' && (isDakutenBase(z) || z == 'ウ')) {
        // 濁点
        b.append(z == 'ウ' ? 'ヴ' : (char)(z + 1));
        i++;
      } else if (next == '\uFF9F' && ('ハ' <= z && z <= 'ホ') && (z - 'ハ') % 3 == 0) {
        // 半濁点
        b.append((char)(z + 2));
        i++;
      } else {
        b.append(z);
      }
    }
    return b.toString();
  }

  /** 濁点を付けるとコードが一つ後になる文字（カ～ト，ハ～ホ） */
  private static boolean isDakutenBase(char z) {
    // ッ sits between チ and ツ and breaks the alternation, so ツ, テ and ト are listed.
    if ('カ' <= z && z <= 'チ') return (z - 'カ') % 2 == 0;
    if (z == 'ツ' || z == 'テ' || z == 'ト') return true;
    if ('ハ' <= z && z <= 'ホ') return (z - 'ハ') % 3 == 0;
    return false;
  }
}
