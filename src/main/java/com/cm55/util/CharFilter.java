/*
 * Filters form a singly linked chain. The base class only forwards, so a subclass transforms a
 * character and calls super, and the end of the chain overrides convert(char) to collect. flush
 * travels the same path so held characters are released in order.
 */
package com.cm55.util;

/**
 * 文字を一つずつ変換して次のフィルタに渡すフィルタの連鎖。
 * 派生クラスはconvert(char)で変換した文字をsuper.convert()に渡す。
 * 最後のフィルタ（nextがnull）はconvert(char)を上書きして結果を受け取る。
 */
public class CharFilter {

  protected final CharFilter next;

  public CharFilter(CharFilter next) {
    this.next = next;
  }

  /** 一文字を次のフィルタに渡す */
  public void convert(char c) {
    if (next != null) next.convert(c);
  }

  /** 文字列の各文字をconvert(char)に渡す */
  public void convert(String s) {
    for (int i = 0; i < s.length(); i++) convert(s.charAt(i));
  }

  /** 保留している文字を吐き出し，次のフィルタにも伝える */
  public void flush() {
    if (next != null) next.flush();
  }
}
