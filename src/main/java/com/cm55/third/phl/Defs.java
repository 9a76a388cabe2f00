/*
 * Holds the shared building blocks of a PHL program: named data files, the numbered register set,
 * the equal/not-equal test used by conditional jumps, form options, and the screen-width rule that
 * forms and the simulator use to fit text into columns.
 */
package com.cm55.third.phl;

/**
 * PHLプログラムの定義要素。データファイル、レジスタ、比較、フォームのオプション。
 */
public class Defs {

  /** 端末上のデータファイル。業務の結果を溜め、PCに吸い上げられる */
  public static class DataFile {
    public final String name;
    public DataFile(String name) {
      this.name = name;
    }
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * レジスタ。値レジスタは文字列を、キーレジスタは入力を終えたキーの名前（ENT、CLR、F1、数字など）を持つ。
   */
  public static class Register {
    /** 値レジスタの数 */
    public static final int VALUES = 16;
    /** キーレジスタの数 */
    public static final int KEYS = 4;

    /** 0..VALUES+KEYS-1の通し番号 */
    public final int index;
    public final boolean key;

    Register(int index, boolean key) {
      this.index = index;
      this.key = key;
    }

    /**
     * Value registers use the numbers 0 to VALUES-1 directly as their index.
     */
    public static Register value(int number) {
      if (number < 0 || number >= VALUES) throw new IllegalArgumentException("register " + number);
      return new Register(number, false);
    }

    /**
     * Key registers come after the value registers, so key(2) gets index 18 and prints as K2.
     */
    public static Register key(int number) {
      if (number < 0 || number >= KEYS) throw new IllegalArgumentException("key register " + number);
      return new Register(VALUES + number, true);
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hash use only index, which is unique across both kinds.
      return o instanceof Register && ((Register) o).index == index;
    }

    @Override
    public int hashCode() {
      return index;
    }

    @Override
    public String toString() {
      return key ? "K" + (index - VALUES) : "R" + index;
    }
  }

  /** レジスタと値の比較 */
  public enum Compare {
    EQ, NE;
    public boolean test(String a, String b) {
      // a must not be null; the simulator starts every register as an empty string.
      boolean eq = a.equals(b);
      return this == EQ ? eq : !eq;
    }
  }

  /** フォームのオプション。NOTHINGは項目以外に何もしない */
  public enum Option {
    NOTHING
  }

  /** 画面上の幅。全角は2桁、ASCIIと半角カナは1桁 */
  public static int width(char c) {
    // Example: "A1" measures 2, and a single full-width kanji also measures 2.
    if (c < 0x80) return 1;
    if (c >= 0xff61 && c <= 0xff9f) return 1;
    return 2;
  }

  public static int width(String s) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) w += width(s.charAt(i));
    return w;
  }
}
