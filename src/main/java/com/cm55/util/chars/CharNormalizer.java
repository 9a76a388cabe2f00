/*
 * Maps full-width ASCII to ASCII by subtracting 0xFEE0, so Ａ U+FF21 becomes A U+0041. The
 * ideographic space becomes a plain space.
 */
package com.cm55.util.chars;

/**
 * 取り込む文字列の正規化：全角の英数字・記号・スペースをASCIIにし，前後の空白を除く。かなはそのまま
 */
public class CharNormalizer {

  public static String convert(String s) {
    if (s == null) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ('\uFF01' <= c && c <= '\uFF5E') b.append((char)(c - 0xFEE0));
      else if (c == '\u3000') b.append(' ');
      else b.append(c);
    }
    // Trimming after the mapping also removes full-width spaces at either end.
    return b.toString().trim();
  }
}
