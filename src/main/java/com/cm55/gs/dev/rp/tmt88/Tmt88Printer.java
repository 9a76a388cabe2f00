/*
 * Drives a TMT88 receipt printer through the shared receipt-printer base. A nested device class
 * supplies fixed control, text and barcode font tables. The printer class turns reset, drawer
 * opening and feed-cut into one-letter command strings, which it passes to drawTitle. Barcodes are
 * printed by looking up the device font for the requested size and handing that font, with the
 * code, to the base class. Opening the drawer uses the command-string path when a job is already
 * started on the device, and otherwise writes raw bytes directly to the configured printer name.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.gs.dev.rp.AbstractReceiptPrinter;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.DeviceFont;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.PrinterDevice;
import com.cm55.gs.dev.rp.PrinterDevice.BarcodeFontDef;
import com.cm55.gs.dev.rp.PrinterDevice.StyleFontDef;
import com.cm55.gs.report.RawPrinter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Map;

/**
 * TMT88プリンタ
 */
public class Tmt88Printer extends AbstractReceiptPrinter<TMT88Config> {

  private static final Logger LOG = LogFactory2.getLogger(Tmt88Printer.class);


  /**
   * コントロールフォントを使うかどうか
   */
  private static final boolean USE_CONTROL_FONT = true;

  public Tmt88Printer() {
    // Sets the inherited line spacing field; the TSP100 printer sets the same value.
    lineSpacing = 6;
  }

  @Override
  protected PrinterDevice createPage(String printerName) {
    // Each call builds a new Tmt88Page for the given printer name. The page answers with the font
    // tables below, and printBarcode and openDrawer reach it through the inherited device field.
    return new Tmt88Page(printerName);
  }

  /**
   * 初期化コマンド
   */
  private static final String RESET_COMMAND = "r";

  @Override
  protected void reset() {
    // Reset is sent as the command string "r" through drawTitle rather than as raw bytes.
    drawTitle(RESET_COMMAND);
  }

  // コントロールフォントで出力するコマンド文字列

  private static final String PITCH_COMMAND = "p";

  // ドロワーを開くコマンド文字列
  private static final String OPEN_DRAWER_COMMAND = "A";

  // フィードカットのコマンド文字列
  private static final String FEED_CUT_COMMAND = "P";

  // バーコード名
  private static final String JAN13_NAME = "JAN13 (EAN)";
  private static final String JAN8_NAME = "JAN8 (EAN)";
  private static final String UPC_A_NAME = "UPC-A";

  @Override
  public void printBarcode(Barcode barcode, String code) {
    // The barcode constant picks one BARCODE_FONTS entry; for example, MEDIUM_JAN13 maps to the
    // JAN13 font at size 40. The code itself is passed on unchanged, unlike on the TSP100.
    DeviceFont deviceFont = device.getBarcodeFont(barcode);
    super.printBarcode(deviceFont, code);
  }

  /**
   * キャッシュドロワーを開く。
   * ジョブ中ならコントロールフォントで、そうでなければESC/POSを直接送る。
   */
  public void openDrawer() {
    if (LOG.isTraceEnabled()) LOG.trace("openDrawer");

    if (device.isJobStarted()) {
      if (LOG.isTraceEnabled()) LOG.trace("  by control font");
      drawTitle(OPEN_DRAWER_COMMAND);

    } else {
      if (LOG.isTraceEnabled()) LOG.trace("  by ESC/POS");
      // A new RawPrinter is opened on the configured printer name for this single five-byte
      // ESC/POS write. Any exception is only logged, so the caller gets no signal that the drawer
      // was not opened.
      try {
        RawPrinter printer = new RawPrinter(config.printerName);
        byte buffer[] = new byte[5];
        buffer[0] = (byte) 0x1b;
        buffer[1] = (byte) 'p';
        buffer[2] = (byte) 0x00;
        buffer[3] = (byte) 0x19;
        buffer[4] = (byte) 0xff;
        printer.writeBytes(buffer);
        printer.flush();
      } catch (Exception ex) {
        LOG.error("Could not send ESC/POS", ex);
      }
    }
  }

  /**
   * フィードカット
   */
  public void feedCut() {
    if (LOG.isTraceEnabled()) LOG.trace("feedCut");
    // Sent as the command string "P" through drawTitle; unlike openDrawer, there is no raw-byte
    // fallback when no job has started.
    drawTitle(FEED_CUT_COMMAND);
  }

  /**
   * コントロールフォント定義
   */
  private static final StyleFontDef CONTROL_FONT = new StyleFontDef(null, "control", 9.5f, 12, 24);

  /**
   * 通常のフォント定義
   */
  private static final Map<FontStyle, StyleFontDef> FONTS = PrinterDevice.mapByStyle(
      new StyleFontDef(FontStyle.NORMAL, "Japanese11", 9.5f, 12, 24),
      new StyleFontDef(FontStyle.WIDE, "Japanese21", 9.5f, 24, 24),
      new StyleFontDef(FontStyle.TALL, "Japanese12", 19.0f, 12, 48),
      new StyleFontDef(FontStyle.BIG, "Japanese22", 19.0f, 24, 48)
      );

  /**
   * For each symbology, the size grows in steps of 20 from SMALL (20) to HUGE (80), while every
   * entry shares the 24 by 24 values.
   */
  private static final Map<Barcode, BarcodeFontDef> BARCODE_FONTS = PrinterDevice
      .mapByBarcode(new BarcodeFontDef(Barcode.SMALL_JAN13, JAN13_NAME, 20.0f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_JAN13, JAN13_NAME, 40.0f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_JAN13, JAN13_NAME, 60.0f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_JAN13, JAN13_NAME, 80.0f, 24, 24),
          new BarcodeFontDef(Barcode.SMALL_JAN8, JAN8_NAME, 20.0f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_JAN8, JAN8_NAME, 40.0f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_JAN8, JAN8_NAME, 60.0f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_JAN8, JAN8_NAME, 80.0f, 24, 24),
          new BarcodeFontDef(Barcode.SMALL_UPC_A, UPC_A_NAME, 20.0f, 24, 24),
          new BarcodeFontDef(Barcode.MEDIUM_UPC_A, UPC_A_NAME, 40.0f, 24, 24),
          new BarcodeFontDef(Barcode.BIG_UPC_A, UPC_A_NAME, 60.0f, 24, 24),
          new BarcodeFontDef(Barcode.HUGE_UPC_A, UPC_A_NAME, 80.0f, 24, 24));

  private static class Tmt88Page extends PrinterDevice {

    private Tmt88Page(String printerName) {
      super(printerName);
    }

    @Override
    protected int getCharWidthFactor() {
      // This matches the width of 12 in the NORMAL and control fonts; WIDE and BIG double it to
      // 24, and TALL and BIG double the height to 48.
      return 12;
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

  }

}
