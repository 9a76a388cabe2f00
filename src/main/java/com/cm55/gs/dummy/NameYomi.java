/*
 * Immutable pair of a name and its reading. equals and hashCode cover both fields, so equal pairs
 * merge in sets. splitName turns a full name and its reading into a family and given pair.
 */
package com.cm55.gs.dummy;

import com.cm55.util.Pair;

import java.util.Objects;

/**
 * 名称とその読み。値として比較する。
 */
public class NameYomi {

  public final String name;
  public final String yomi;

  public NameYomi(String name, String yomi) {
    this.name = name;
    this.yomi = yomi;
  }

  /**
   * 姓と名の間の空白（半角・全角）で名称と読みを分け、（姓, 名）の対を返す。
   * いずれかがnullか、二つに分けられなければnull。
   */
  public static Pair<NameYomi, NameYomi> splitName(String name, String yomi) {
    if (name == null || yomi == null) return null;
    // The limit of 2 keeps any further spaces inside the second part; for example, "A B C" splits
    // into "A" and "B C".
    String[] n = name.trim().split("[ 　]+", 2);
    String[] y = yomi.trim().split("[ 　]+", 2);
    // A name or reading with no space gives a single element, so it returns null.
    if (n.length != 2 || y.length != 2) return null;
    return new Pair<>(new NameYomi(n[0], y[0]), new NameYomi(n[1], y[1]));
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof NameYomi)) return false;
    NameYomi that = (NameYomi)o;
    return Objects.equals(name, that.name) && Objects.equals(yomi, that.yomi);
  }

  @Override public int hashCode() {
    return Objects.hash(name, yomi);
  }

  @Override public String toString() {
    return name + "(" + yomi + ")";
  }
}
