/*
 * Places labels on a sheet in a grid, filling left to right and then top to bottom. The subclass's
 * startPage and endPage hooks are called around each sheet. Callers call nextLabel before each
 * add, and call flush once at the end to close a partly filled sheet.
 */
package com.cm55.gs.db.label;

/**
 * ラベルを用紙上に左上から横方向、次に縦方向に並べ、用紙が埋まれば改ページする。
 * 位置はドット単位。
 */
public abstract class LabelRepeater {

  private static final float MM_PER_INCH = 25.399F;

  private final int offsetX;
  private final int offsetY;
  private final RepeatSpec repeat;
  private final int pitchX;
  private final int pitchY;

  /** 現在ページ内のラベル位置、ページ開始前は-1 */
  private int index = -1;

  /**
   * @param offsetX オフセットX（ドット）
   * @param offsetY オフセットY（ドット）
   * @param repeat 繰り返し指定
   * @param dpiX 横のDPI
   * @param dpiY 縦のDPI
   */
  public LabelRepeater(int offsetX, int offsetY, RepeatSpec repeat, int dpiX, int dpiY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.repeat = repeat;
    // Converts the millimetre pitch to dots. At 203 dpi, a 25.4 mm pitch rounds to 203 dots.
    this.pitchX = Math.round(dpiX * repeat.pitchX / MM_PER_INCH);
    this.pitchY = Math.round(dpiY * repeat.pitchY / MM_PER_INCH);
  }

  protected abstract void startPage();

  protected abstract void endPage();

  /** 次のラベル位置に進む。ページが埋まっていれば改ページする */
  public void nextLabel() {
    if (index < 0) {
      startPage();
      index = 0;
      return;
    }
    index++;
    // With 3 columns and 2 rows, the seventh call reaches index 6 and starts a new page at index
    // 0.
    if (index >= repeat.perPage()) {
      endPage();
      startPage();
      index = 0;
    }
  }

  /** 現在の位置にラベルを描画する */
  public void add(Drawer drawer) {
    if (index < 0) throw new IllegalStateException("nextLabel not called");
    // Index 4 with 3 columns gives column 1 and row 1, so the label is drawn one pitch right and
    // one pitch down from the offset.
    int column = index % repeat.columns;
    int row = index / repeat.columns;
    drawer.paint(offsetX + column * pitchX, offsetY + row * pitchY, 1);
  }

  /** 途中のページを終える */
  public void flush() {
    if (index < 0) return;
    endPage();
    // Resetting to -1 makes the next nextLabel start a fresh page, and makes a repeated flush do
    // nothing.
    index = -1;
  }
}
