/*
 * A pair of horizontal and vertical gaps, with shared constants for no spacing (0, 0) and the
 * default spacing (5, 5).
 */
package com.cm55.ui;

public class Spacing {

  /** 水平間隔 */
  public int horizontal;
  
  /** 垂直間隔 */
  public int vertical;

  public Spacing(int hSpacing, int vSpacing) {
    this.horizontal = hSpacing;
    this.vertical = vSpacing;
  }
  
  /** 間隔なし */
  public static final Spacing NO_SPACING = new Spacing(0, 0);
  /** デフォルト間隔 */
  public static final Spacing DEFAULT_SPACING = new Spacing(5, 5);
}
