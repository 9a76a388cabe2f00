/*
 * Lays out receipt text for a printer selected by name, handing wrapping and alignment to a
 * LineLayout created in init. The layout takes its width from the base class's print area and its
 * dots per character from currentFont, which is refreshed on each setStyle. Each finished line
 * comes back as Shift_JIS bytes, is decoded, and is drawn with the current font.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.japanese.ShiftJis;

public abstract class AbstractReceiptPrinter<T extends DeviceConfig.PrinterName> extends ReceiptPrinterBase<T> {

  private static final Logger log = LogFactory2.getLogger(AbstractReceiptPrinter.class);

  /**
   * ライン動作
   * 
   */
  private LineLayout lineLayout;

  @Override
  public void init(T config) {
    super.init(config);
    // The print methods and setStyle need init to have run first, because lineLayout is null until
    // this point.
    lineLayout = new LineLayout(printArea.width) {
      @Override
      protected void beforeLine() {
        AbstractReceiptPrinter.this.startLine();
      }

      @Override
      protected void emitLine(byte[] data) {
        drawBytes(currentFont, data);
      }
    };
  }

  /**
   * 一文字の横幅を求める。
   */
  private int getCharWidth() {
    return device.getCharWidth();
  }

  public void printHorizontalLine() {
    lineLayout.printHorizontalLine();
  }

  public void println(String string) {
    lineLayout.println(string);
  }

  public void printDividedLine(String l, String r) {
    lineLayout.printDividedLine(l, r);
  }

  public void printCentered(String string) {
    lineLayout.printCentered(string);
  }

  public void printEmptyLine() {
    lineLayout.printEmptyLine();
  }

  @Override
  public void setStyle(FontStyle rpFont) {
    super.setStyle(rpFont);
    // A new lineLayout starts with zero dots per character, so a style must be set before any text
    // is printed.
    lineLayout.setDotsPerChar(currentFont.width);
  }

  /**
   * タイトル印刷の場合、通常フォントを選択する
   */
  protected void drawTitle(String titleLine) {
    // The title is drawn straight onto the device at x 0 with the device's default font. It
    // bypasses the layout's wrapping and ignores the current style.
    startTitle();
    DeviceFont deviceFont = device.getDefaultFont();
    device.drawString(titleLine, 0, getCurrentY(), deviceFont);
  }

  private void drawBytes(DeviceFont deviceFont, byte[] bytes) {
    super.drawLine(deviceFont, ShiftJis.decode(bytes));
  }
}
