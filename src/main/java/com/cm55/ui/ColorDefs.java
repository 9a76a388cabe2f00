package com.cm55.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * 色に関するデフォルト定義です。
 */
public class ColorDefs {

  /**
   * 色はキャッシュ管理とする
   */
  static private final Map<ColorKey, Color> colorCache = new HashMap<>();

  /**
   * 各色はここから取得する
   */
  public static final Color YELLOW = getColor(0xff, 0xff, 0x0);
  public static final Color LIGHT_YELLOW = getColor(0xff, 0xff, 0xcc);
  public static final Color WHITE = getColor(0xff, 0xff, 0xff);
  public static final Color BLACK = getColor(0, 0, 0);
  public static final Color RED = getColor(0xff, 0, 0);
  public static final Color LIGHT_CYAN = getColor(0xdd, 0xff, 0xff);
  public static final Color PINK = getColor(0xff, 0xcc, 0xff);
  public static final Color LIGHT_GREEN = getColor(0x90, 0xee, 0x90);
  public static final Color GREEN = getColor(0, 128, 0);
  public static final Color GRAY = getColor(128, 128, 128);

  private static class ColorKey {
    int red;
    int green;
    int blue;

    private ColorKey(int red, int green, int blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
    }

    /**
     * The sum is a coarse hash: (255,0,0) and (0,255,0) both give 255. equals still keeps them
     * apart.
     */
    public int hashCode() {
      return red + green + blue;
    }

    public boolean equals(Object o) {
      if (!(o instanceof ColorKey))
        return false;
      ColorKey that = (ColorKey) o;
      return red == that.red && green == that.green && blue == that.blue;
    }
  }

  /**
   * 指定した色を取得する。
   */
  public static Color getColor(int red, int green, int blue) {
    // The constants above call this during class initialization, so colorCache must stay declared
    // before them.
    ColorKey data = new ColorKey(red, green, blue);
    Color color = colorCache.get(data);
    if (color != null)
      return color;
    // A null device makes SWT use the default display. Cached colors are never disposed here.
    color = new Color(null, red, green, blue);
    colorCache.put(data, color);
    return color;
  }

  static private Display display;

  public static void setDisplay(Display value) {
    display = value;
  }

  /**
   * システムカラーを取得する。
   */
  public static Color getSystemColor(int no) {
    // setDisplay must have been called first; otherwise display is null.
    return display.getSystemColor(no);
  }

}
