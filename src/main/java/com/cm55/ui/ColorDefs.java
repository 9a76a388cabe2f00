/*
 * Provides named SWT colors built through getColor, which caches one Color per RGB triple, so any
 * two calls with the same components return one instance. Role constants such as BACKGROUND, ALERT
 * or WARNING are aliases of the basic colors and share their instances. System colors come instead
 * from the Display given to initColors.
 */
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

  /** 描画領域の背景色・前景色 */
  public static final Color BACKGROUND = WHITE;
  public static final Color FOREGROUND = BLACK;
  /** 縞模様表示の二色目・三色目 */
  public static final Color ROW_BACKGROUND_2 = getColor(0xee, 0xf4, 0xff);
  public static final Color ROW_BACKGROUND_3 = getColor(0xf4, 0xff, 0xee);

  /** 注意を引く行・セルの背景 */
  public static final Color ALERT = PINK;
  /** 返品行の背景 */
  public static final Color RETURN_COLOR = getColor(0xff, 0xe0, 0xe0);
  /** 負の値の行の背景 */
  public static final Color NEGATIVE = getColor(0xff, 0xdd, 0xdd);
  /** 注意・誤りを示す文字色 */
  public static final Color WARNING = RED;
  public static final Color ERROR = RED;
  public static final Color WARNING_FG = RED;
  public static final Color NORMAL_FG = BLACK;
  /** 強調表示 */
  public static final Color HIGHLIGHT_BACKGROUND = LIGHT_YELLOW;
  public static final Color HIGHLIGHT_FOREGROUND = getColor(0, 0, 0xcc);
  /** フォーカス行の背景 */
  public static final Color FOCUS_ROW = LIGHT_CYAN;
  /** ラベル用紙の背景 */
  public static final Color LABEL_BACKGROUND = WHITE;
  /** 枠線 */
  public static final Color borderColor = GRAY;

  /** グリッドのヘッダ列間 */
  public static final Color headerSeparator = GRAY;
  /** 編集可能セルの枠 */
  public static final Color editableFrame = getColor(0x40, 0x80, 0xff);
  /** スクロール矢印の塗り */
  public static final Color arrowFill = BLACK;

  /**
   * Value key for the cache; equality compares all three components.
   */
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
     * Summing means different colors with the same sum, such as 255,0,0 and 0,255,0, land in the
     * same hash bucket; equals still tells them apart.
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
    // A fresh key is built for each lookup, and on a miss the new Color is stored so the next call
    // with the same triple returns it. The constants above call this during class initialization,
    // which works only because colorCache is declared before them.
    ColorKey data = new ColorKey(red, green, blue);
    Color color = colorCache.get(data);
    if (color != null)
      return color;
    color = new Color(null, red, green, blue);
    colorCache.put(data, color);
    return color;
  }

  static private Display display;

  /**
   * Must be called before getSystemColor; getColor does not use this display.
   */
  public static void initColors(Display value) {
    display = value;
  }

  /**
   * システムカラーを取得する。
   */
  public static Color getSystemColor(int no) {
    // initColors must have been called first; otherwise display is null.
    return display.getSystemColor(no);
  }

}
