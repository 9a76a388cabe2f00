/*
 * Receipt printer that draws through the OS driver. configure lets the base class set up the
 * driver and page area, copies them into device and printArea, then calls init. The first line or
 * title printed afterwards triggers reset once.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

import org.eclipse.swt.graphics.Rectangle;

/**
 * OSのプリンタドライバを通してページに描画するレシートプリンタの基底。
 * configure()でページ（PrinterDevice）を作り，init()を呼ぶ。最初の印字の前に一度reset()を呼ぶ。
 */
public abstract class ReceiptPrinterBase<T extends DeviceConfig.PrinterName> extends BasePrinter<T> {

  /** 描画先のページ */
  protected PrinterDevice device;

  /** 印字領域 */
  protected Rectangle printArea;

  private boolean initialized;

  /** プリンタ名のページを作る */
  protected abstract PrinterDevice createPage(String printerName);

  @Override
  protected PrinterDevice createDriver(String printerName) {
    return createPage(printerName);
  }

  @Override
  public void configure(T config) {
    super.configure(config);
    // driver and pageArea are set by super.configure, so these copies must follow it.
    device = driver;
    printArea = pageArea;
    // Clearing the flag makes the first print after reconfiguring call reset again.
    initialized = false;
    init(config);
  }

  /** 設定後の初期化。上書きする時はsuper.init()を呼ぶ */
  public void init(T config) {
  }

  /** 最初の一度だけreset()を呼ぶ */
  protected void initialize() {
    if (initialized) return;
    initialized = true;
    reset();
  }

  /** プリンタを初期状態にする */
  protected void reset() {
  }

  /** 行を印字する前の準備 */
  protected void startLine() {
    initialize();
    ensureFont();
  }

  /** 既定フォントのタイトル（コマンド）を印字する前の準備 */
  protected void startTitle() {
    initialize();
    // A title reserves page space for the default font's height rather than selecting a font.
    ensurePageSpace(device.getDefaultFont().height);
  }

  protected int getCurrentY() {
    return cursorY;
  }

  /** 一行を描画して改行する */
  protected void drawLine(DeviceFont font, String str) {
    printLine(font, str);
  }

  /** バーコードフォントで一行を描画する */
  protected void printBarcode(DeviceFont font, String code) {
    startLine();
    // Drawn at x 0, with the line height taken from the barcode font's height.
    printLineAt(font, code, 0, font.height);
  }

  @Override
  public void cutPaper() {
    feedCut();
  }

  /** 紙送りしてカットする */
  public abstract void feedCut();
}
