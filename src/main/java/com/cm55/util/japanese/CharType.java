/*
 * Sorts a char into bit-flag categories by fixed code point ranges; main prints the hex codes of
 * sample character pairs and of a small range, for inspection.
 */
package com.cm55.util.japanese;

public class CharType implements CharCategory {

  /**
   * The constants are distinct powers of two, so categories can be ORed into one int and tested
   * with a bitwise AND.
   */
  public static final int PUNCTUATION = 1; public static final int SYMBOL = 2; public static final int LONG_VOWEL = 4; public static final int KATAKANA = 8; public static final int HIRAGANA = 16;
  public static final int KANJI = 32; public static final int OTHER = 64;

  public static int charType(char c) {
    int ic = c;
    // Ranges are checked in order and the first match wins: 0x3042 returns HIRAGANA | SYMBOL, 16 +
    // 2 = 18, and a code point that matches no range returns 0.
    if ((0x3041 <= ic) && (ic <= 0x3093)) { return HIRAGANA | SYMBOL; }
    if ((0x30A1 <= ic) && (ic <= 0x30F6)) { return KATAKANA | SYMBOL; }

    if ((0xFF01 <= ic) && (ic <= 0xFF5D)) return OTHER | SYMBOL;
    if ((0xFF61 <= ic) && (ic <= 0xFF9F)) return KATAKANA | PUNCTUATION;
    if (ic < 0x100) return OTHER | PUNCTUATION;

    return 0;
  }

  public static void main(String[] args) {

    char[] misc = {
        '\u00D7', '*',         // 乗算記号
        '\u2019', '\'',        // シングルクォート
        '\u201D', '"',         // ダブルクォート
        '\u2033', '~',         // 波線
        '\uFF0D', '-',         // ハイフン
        '\u3000', ' ',         // 全角スペース
        '\u3001', '\uFF64',      // 読点
        '\u3002', '\uFF61',      // 句点
        '\u300C', '\uFF62',      // 開き括弧
        '\u300D', '\uFF63',      // 閉じ括弧
        '\u309B', '\uFF9E',      // 濁点
        '\u309C', '\uFF9F',
        '\u30FB', '\uFF65',      // 中黒
        '\u30FC', '\uFF70',      // チョウオン
        
        '\uFFE5', '\\',        // 円記号
        
    };

    // Each pass reads two entries, so misc must keep an even length or the second read runs past
    // the end.
    for (int i = 0; i < misc.length; ) {
      System.out.println("" + Integer.toHexString(misc[i++]));
      System.out.println("  " + Integer.toHexString(misc[i++]));
    }

    for (int i = 0xFF61; i <= 0xFF65; i++){
      System.out.println("/* '" + (char)i + "' */");
    }


    char c = '?';
    System.out.println("" + Integer.toHexString(c));
    System.out.println("\uff61]");
        
  }

}
