/*
 * Mutable pair of a name and its reading, kept as public fields.
 */
package com.cm55.gs.swt.person;

public class KanaName {
  public String name;
  public String yomi;
  public KanaName(String name, String yomi) {
    this.name = name;
    this.yomi = yomi;
  }
}
