/*
 * Decides a part's reading before the external tool is used. A part that is all kana after
 * widening half-width katakana goes to KatakanaToHiragana; anything else goes to the dictionary.
 */
package com.cm55.util.text.furigana;

import com.cm55.util.japanese.KatakanaToHiragana;
import com.cm55.util.japanese.ZenkakuConverter;

/**
 * 外部ツールに渡す前に読みが決まる部分を処理する。
 * かなだけの部分はそのひらがな，それ以外は辞書の読み。どちらでもなければnull
 */
public class ReadingFilter {

  private final DictionaryConverter converter;

  public ReadingFilter(DictionaryConverter converter) {
    this.converter = converter;
  }

  public String convert(String part) {
    String kana = ZenkakuConverter.convert(part);
    // An empty part does not count as kana, so it falls through to the dictionary.
    boolean allKana = kana.length() > 0;
    for (int i = 0; i < kana.length() && allKana; i++) {
      char c = kana.charAt(i);
      allKana = ('\u3041' <= c && c <= '\u3093') || ('\u30A1' <= c && c <= '\u30F6') || c == '\u30FC';
    }
    if (allKana) return KatakanaToHiragana.convert(kana);
    return converter.convert(part);
  }
}
