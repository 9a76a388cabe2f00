/*
 * Converts katakana to hiragana by passing each character through HiraganaFilter into a sink that
 * appends to a buffer.
 */
package com.cm55.util.japanese;

import com.cm55.util.CharFilter;

public class KatakanaToHiragana implements CharCategory {
   
  public static String convert(String s) {
    final StringBuffer buf = new StringBuffer();
    HiraganaFilter converter = new HiraganaFilter(new CharFilter(null) {
      @Override
      public void convert(char c) {
        buf.append(c);
      }
    });
    converter.convert(s);
    converter.flush();
    return buf.toString();
  }
  
  public static class HiraganaFilter extends CharFilter {

    public HiraganaFilter(CharFilter n) {
      super(n);
    }

    public void convert(char c) {
      
      int ic = c;
      
      // カタカナ(ァ～ヶ)を対応するひらがなに変換する
      if ((0x30A1 <= ic) && (ic <= 0x30F6)) {
        // Shifts by the fixed distance between the two ranges, so 0x30A2 becomes 0x3042; other
        // characters pass through unchanged.
        c = (char) (0x3041 + (ic - 0x30A1));
      }
      super.convert(c);
    }
    
  }

}
