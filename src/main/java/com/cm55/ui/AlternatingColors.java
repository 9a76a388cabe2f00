/*
 * Picks a row background by cycling through three colors, for example row 4 gets index 1.
 */
package com.cm55.ui;

import org.eclipse.swt.graphics.Color;

public class AlternatingColors implements ColorProvider {
  /* 
   * 行ごとに色を変えるための配列。
   */
  public static final Color[] ROW_COLORS = { ColorDefs.BACKGROUND, ColorDefs.ROW_BACKGROUND_2, ColorDefs.ROW_BACKGROUND_3 };

  /** 行に対応した色を返す。 */
  @Override
  public Color colorAt(int row) {
    // A negative row gives a negative index and throws.
    return ROW_COLORS[row % ROW_COLORS.length];
  }
}
