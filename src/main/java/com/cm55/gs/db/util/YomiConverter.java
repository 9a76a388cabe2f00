package com.cm55.gs.db.util;

import java.text.Normalizer;

import com.cm55.util.japanese.KatakanaToHiragana;

/**
 * よみの正規化。半角カナ・全角英数を統一し(NFKC)、カタカナをひらがなにし、前後の空白を除く。
 * よみはひらがなで格納され、五十音の分類や並べ替えに使われる。
 */
public class YomiConverter {

  /**
   * NFKC runs first, so half-width kana are already full-width when they are turned into hiragana,
   * and trimming comes last; null gives null.
   */
  public static String convert(String yomi) {
    if (yomi == null) return null;
    String s = Normalizer.normalize(yomi, Normalizer.Form.NFKC);
    return KatakanaToHiragana.convert(s).trim();
  }
}
