/*
 * Turns full-width text into half-width in one pass over the characters. The full-width ASCII
 * block moves by a fixed offset, and the ideographic space and U+FFE5 get single replacements.
 * Katakana and its punctuation go through a table lookup, and anything else is kept as it is.
 */
package com.cm55.util.japanese;

import java.util.HashMap;
import java.util.Map;

/**
 * 半角に変換する。全角の英数字・記号・スペースはASCIIに，全角カタカナ（長音，句読点，中黒，括弧を含む）は
 * 半角カタカナに（濁点・半濁点付きは二文字に）なる。ひらがな，漢字などはそのまま。
 */
public class HankakuConverter {

  /** 全角カタカナ ァ(U+30A1) からの半角。濁点付きは二文字 */
  private static final Map<Character, String> KANA = new HashMap<Character, String>();
  static {
    String zen = "ァアィイゥウェエォオカガキギクグケゲコゴサザシジスズセゼソゾタダチヂッツヅテデトドナニヌネノ"
        + "ハバパヒビピフブプヘベペホボポマミムメモャヤュユョヨラリルレロワヲンヴー、。「」・゛゜";
    String[] han = {
      "ｧ", "ｱ", "ｨ", "ｲ", "ｩ", "ｳ", "ｪ", "ｴ", "ｫ", "ｵ", "ｶ", "ｶﾞ", "ｷ", "ｷﾞ", "ｸ", "ｸﾞ", "ｹ", "ｹﾞ", "ｺ", "ｺﾞ",
      "ｻ", "ｻﾞ", "ｼ", "ｼﾞ", "ｽ", "ｽﾞ", "ｾ", "ｾﾞ", "ｿ", "ｿﾞ", "ﾀ", "ﾀﾞ", "ﾁ", "ﾁﾞ", "ｯ", "ﾂ", "ﾂﾞ", "ﾃ", "ﾃﾞ", "ﾄ", "ﾄﾞ",
      "ﾅ", "ﾆ", "ﾇ", "ﾈ", "ﾉ", "ﾊ", "ﾊﾞ", "ﾊﾟ", "ﾋ", "ﾋﾞ", "ﾋﾟ", "ﾌ", "ﾌﾞ", "ﾌﾟ", "ﾍ", "ﾍﾞ", "ﾍﾟ", "ﾎ", "ﾎﾞ", "ﾎﾟ",
      "ﾏ", "ﾐ", "ﾑ", "ﾒ", "ﾓ", "ｬ", "ﾔ", "ｭ", "ﾕ", "ｮ", "ﾖ", "ﾗ", "ﾘ", "ﾙ", "ﾚ", "ﾛ", "ﾜ", "ｦ", "ﾝ", "ｳﾞ", "ｰ",
      "､", "｡", "｢", "｣", "･", "ﾞ", "ﾟ",
    };
    // zen and han are paired by position, so han needs an entry for each zen character, in the
    // same order. A shorter han makes the static initialiser fail.
    for (int i = 0; i < zen.length(); i++) KANA.put(zen.charAt(i), han[i]);
  }

  public static String convert(String s) {
    if (s == null) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ('\uFF01' <= c && c <= '\uFF5E') {
        // 全角ASCII
        b.append((char)(c - 0xFEE0));
      } else if (c == '\u3000') {
        b.append(' ');
      } else if (c == '\uFFE5') {
        b.append('\\');
      } else {
        String h = KANA.get(c);
        // Voiced kana map to two characters, so the output can be longer than the input.
        if (h != null) b.append(h);
        else b.append(c);
      }
    }
    return b.toString();
  }
}
