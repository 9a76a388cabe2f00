/*
 * Immutable pair of horizontal and vertical gaps. ZERO and DEFAULT (5 on each axis) are shared
 * constants, and toString prints both values.
 */
package com.cm55.ui2;

/**
 * 縦横の間隔を示す。
 *
 */
public class Spacing {
  
  public final int hSpacing;
  public final int vSpacing;
  public Spacing(int hSpacing, int vSpacing) {
    this.hSpacing = hSpacing;
    this.vSpacing = vSpacing;
  }
  
  public static final Spacing ZERO = new Spacing(0, 0);
  public static final Spacing DEFAULT = new Spacing(5, 5);
  
  public String toString() {
    return "NSpacing(" + hSpacing + "," + vSpacing + ")";
  }
}
