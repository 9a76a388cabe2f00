/*
 * Drives a TSP100 receipt printer through the shared receipt-printer base, with its own font names
 * and a page width taken from the configured paper size. Before the base class prints a barcode,
 * the code is wrapped in width and height prefix codes plus a terminator; because of this, all
 * barcode fonts share one size. Opening the drawer calls initialize and then sends a one-letter
 * command through drawTitle, while feed-cut only logs. The page class is an inner class because it
 * reads the outer printer's config.
 */
package com.cm55.gs.dev.rp.tsp100;

import com.cm55.gs.dev.rp.AbstractReceiptPrinter;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.DeviceFont;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.PrinterDevice;
import com.cm55.gs.dev.rp.PrinterDevice.BarcodeFontDef;
import com.cm55.gs.dev.rp.PrinterDevice.StyleFontDef;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Map;

import org.eclipse.swt.graphics.Point;

/**
 * TSP100プリンタ
 *
 */
public class Tsp100Printer extends AbstractReceiptPrinter<TSP100Config> {

  private static final Logger LOG = LogFactory2.getLogger(Tsp100Printer.class);
  
  /**
   * コントロールフォントを使うかどうか
   */
  private static final boolean USE_CONTROL_FONT = false;

  private static final int NO_OFFSET = 0;
  
  public Tsp100Printer() {
    lineSpacing = 6;
  }

  @Override
  protected PrinterDevice createPage(String printerName) {
    // Returns the inner page, which reads config whenever its size is requested.
    return new Tsp100Page(printerName);
  }

  /**
   * キャッシュドロワーを開く
   */
  public void openDrawer() {
    // Unlike the TMT88, there is no job check and no raw-byte path here; initialize is called
    // before every drawer command.
    initialize();
    drawTitle(OPEN_DRAWER_COMMAND);
  }

  /**
   * フィードカット。TSP100では何も出力しない
   */
  public void feedCut() {
    if (LOG.isTraceEnabled()) LOG.trace("feedCut");
  }

  /*
   * バーコード名
   */
  private static final String JAN13_NAME = "JAN/EAN-13";
  private static final String JAN8_NAME = "JAN/EAN-8";
  private static final String UPC_A_NAME = "UPC-A";

  @Override
  public void printBarcode(Barcode barcode, String code) {
    DeviceFont deviceFont = device.getBarcodeFont(barcode);

    // scaleに応じて幅と高さのコードをコードの前に付ける
    char widthCode = 'a', heightCode;
    // Scales 0 and 1 share width code 'a' and differ only in height. Any scale outside 0..3
    // returns without printing anything.
    switch (barcode.scale) {
      case 0:
        widthCode = 'a';
        heightCode = 'p';
        break;
      case 1:
        widthCode = 'a';
        heightCode = 'q';
        break;
      case 2:
        widthCode = 'b';
        heightCode = 'r';
        break;
      case 3:
        widthCode = 'c';
        heightCode = 's';
        break;
      default:
        return;
    }
    // The empty string makes the first + a string join, so the two chars are not added together as
    // numbers. For example, scale 2 and code 4901234567894 give br4901234567894z.
    String output = widthCode + "" + heightCode + code + "z";
    if (LOG.isTraceEnabled()) LOG.trace("drawBarcode " + barcode + ", " + code + ", " + output);

    // Every BARCODE_FONTS entry is size 9.5, so the barcode's size comes only from the prefix
    // codes added above.
    super.printBarcode(deviceFont, output);

  }
  
  /**
   * コントロールフォント定義
   */
  private static final StyleFontDef CONTROL_FONT = new StyleFontDef(null, "Control", 9.5f, 12, 24);


  /**
   * 通常のフォント定義
   */
  private static final Map<FontStyle, StyleFontDef> FONTS = PrinterDevice.mapByStyle(
      // Tsp100用の通常フォント定義
      new StyleFontDef(FontStyle.NORMAL, "漢字全角 8cpi", 9.5f, 13, 24),
      new StyleFontDef(FontStyle.WIDE, "漢字横倍角 4cpi", 9.5f, 26, 24),
      new StyleFontDef(FontStyle.TALL, "漢字縦倍角 8cpi", 19f, 13, 48),
      new StyleFontDef(FontStyle.BIG, "漢字4倍角 4cpi", 19f, 26, 48)
      );

  /**
   * 通常のバーコードフォント定義
   */
  private static final Map<Barcode, BarcodeFontDef> BARCODE_FONTS = PrinterDevice
      .mapByBarcode(new BarcodeFontDef(Barcode.SMALL_JAN13, JAN13_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_JAN13, JAN13_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_JAN13, JAN13_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_JAN13, JAN13_NAME, 9.5f, 24, 24),
          
          new BarcodeFontDef(Barcode.SMALL_JAN8, JAN8_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_JAN8, JAN8_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_JAN8, JAN8_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_JAN8, JAN8_NAME, 9.5f, 24, 24),
          
          new BarcodeFontDef(Barcode.SMALL_UPC_A, UPC_A_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_UPC_A, UPC_A_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_UPC_A, UPC_A_NAME, 9.5f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_UPC_A, UPC_A_NAME, 9.5f, 24, 24));

  // コントロールフォントで出力するコマンド文字列

  // ドロワーを開くコマンド文字列
  private static final String OPEN_DRAWER_COMMAND = "A";

  // フィードカットのコマンド文字列
  private static final String FEED_CUT_COMMAND = "P";

  private class Tsp100Page extends PrinterDevice {

    private Tsp100Page(String printerName) {
      super(printerName);
    }

    @Override
    protected int getCharWidthFactor() {
      // This matches the width of 13 in the NORMAL font; WIDE and BIG use 26.
      return 13;
    }

    @Override
    protected StyleFontDef getDefaultFontDef() {
      return CONTROL_FONT;
    }

    @Override
    protected Map<FontStyle, StyleFontDef> getStyleFontDefs() {
      return FONTS;
    }

    @Override
    protected Map<Barcode, BarcodeFontDef> getBarcodeFontDefs() {
      return BARCODE_FONTS;
    }

    /**
     * 印字領域。幅は設定された用紙サイズのピクセル数とする。
     */
    @Override
    public Point getPageSize() {
      // The height stays as the base class reports it; only x is replaced, for example with 576
      // for Paper72 or 408 for Paper51.
      Point pageSize = super.getPageSize();
      TSP100Config.PaperSize paper = config.getPaperSize();
      pageSize.x = paper.pixels;
      return pageSize;
    }

  };
}
