/*
 * A mutable width and height pair, with shared ZERO and 5-by-5 spacing presets.
 */
package com.cm55.ui;

public class Size {

  public int width, height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static final Size ZERO = new Size(0, 0);
  public static final Size DEFAULT_SPACING = new Size(5, 5);

}
