/*
 * Immutable pairing of an SWT font with its character width and height; BasePrinter uses the
 * height to move its cursor per line.
 */
package com.cm55.gs.dev.rp;

import org.eclipse.swt.graphics.Font;

/**
 * ドライバで使われるフォントの情報を保持する
 */
public class DeviceFont {

  public final Font font;

  public final int width;

  public final int height;

  public DeviceFont(Font font, int width, int height) {
    this.font = font;
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return "DeviceFont " + width + ", " + height;
  }
}
