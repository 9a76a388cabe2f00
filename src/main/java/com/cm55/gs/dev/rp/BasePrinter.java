/*
 * Provides the shared drawing logic for printers that render through a PrinterDevice. configure
 * creates the driver and sizes the page from it, and text and images are then placed down the page
 * with a vertical cursor. Every print path goes through ensurePageSpace, which ends the page when
 * the next item would not fit, moves the cursor to the top, then asks the driver to start a page
 * and reports paper-empty through onPageFull. configure must run before any printing, and after
 * close a new configure is needed.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.ByteArrayInputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * プリンタドライバの共通実装みたいなもん
 * @param <T>
 */
public abstract class BasePrinter<T extends DeviceConfig.PrinterName> extends ConfigurablePrinter<T> {

  private static final Logger log = LogFactory2.getLogger(BasePrinter.class);

  protected PrinterDevice driver;

  protected Rectangle pageArea;
  /**
   * Vertical position where the next item is drawn; each print moves it down by the item height
   * plus lineSpacing.
   */
  protected int cursorY;
  /**
   * Gap added after each printed item; nothing in this class assigns it, so it stays 0 unless a
   * subclass sets it.
   */
  protected int lineSpacing;
  /**
   * Null until selectFont runs; ensureFont fills it with the NORMAL style on first use.
   */
  protected DeviceFont currentFont;

  @Override
  public void configure(T config) {
    super.configure(config);
    this.driver = createDriver(config.printerName);

    Point pageSize = driver.getPageSize();
    // The printable area starts at the origin and spans the driver's full page size.
    pageArea = new Rectangle(0,  0, pageSize.x, pageSize.y);
  }

  /**
   * プリンタドライバを新規生成する。
   * @param printerName
   * @return
   */
  protected abstract PrinterDevice createDriver(String printerName);

  public Rectangle getPageArea() { return pageArea; }

  public int getCursorY() { return cursorY; }

  @Override
  public void close() {
    if (log.isTraceEnabled()) log.trace("close");

    this.driver.close();
    // With the driver nulled, any later print call fails until configure runs again.
    this.driver = null;
  }

  /**
   * イメージを印字する
   * @param bytes
   * @param shift
   */
  @Override
  public void printImage(byte[] bytes, int shift) {
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    try {
      // Any failure in decoding or drawing is caught below and only logged, so a bad image is
      // skipped and printing can go on.
      try {
        ImageData imageData = new ImageData(in);

        ensurePageSpace(imageData.height);

        ImageDescriptor imageDesc = ImageDescriptor.createFromImageData(imageData);
        Image image = imageDesc.createImage();
        try {
          this.printImage(image);
        } finally {
          // SWT images hold native resources, so the image is disposed even when drawing throws.
          image.dispose();
        }
      } catch (Throwable th) {
        log.error("Could not get ImageData", th);
      }
    } finally {
      try { in.close(); } catch(Exception ex) { }
    }
  }

  /**
   * イメージを印字
   * @param image
   */
  protected void printImage(Image image) {
    int height = image.getBounds().height;
    ensurePageSpace(height);
    driver.drawImage(pageArea.x, cursorY, image);
    cursorY += height + lineSpacing;
  }

  @Override
  public void printBarcode(Barcode barcode, String str) {
    // 何もしない
  }

  /**
   * 現在フォントの高さで１行印字する。
   * @param font
   * @param str
   */
  protected void printLine(DeviceFont font, String str) {
    ensureFont();
    // The cursor advances by the current font's height, not the height of the font argument, and X
    // is fixed at 0.
    printLineAt(font, str, 0, currentFont.height);
  }

  /**
   * １行印字し、指定の高さ分カーソルを進める。
   * @param font
   * @param str
   * @param width 印字するX位置
   * @param height
   */
  protected void printLineAt(DeviceFont font, String str, int width, int height) {
    ensureFont();
    ensurePageSpace(height);
    driver.drawString(str, width, cursorY,  font);
    cursorY += height + lineSpacing;
  }

  /**
   * 文字列の印字幅と印字高さをを取得する
   * @param font
   * @param str
   * @return
   */
  protected Point measureText(DeviceFont font, String str) {
    return driver.measureString(str,  font);
  }

  @Override
  public void selectFont(FontStyle style) {
    DeviceFont font = findFont(style);
    // An unknown style is rejected with NullPointerException, and currentFont keeps its old value.
    if (font == null) throw new NullPointerException();
    currentFont = font;
  }

  /**
   * フォントを探す。
   *
   * @param style
   * @return
   */
  private final DeviceFont findFont(FontStyle style) {
    return driver.getFont(style);
  }

  /**
   * 指定の高さがページ内に入るよう調整する。
   * 入らなければページを改める
   * @param height
   */
  protected void ensurePageSpace(int height) {

    Rectangle area = pageArea;

    // カーソルがページ外なら、カーソルをページ上端とする
    if (cursorY < area.y) cursorY = area.y;

    // pageArea.x is 0 as set in configure, so the limit is the page height. For example, with
    // height 1000 and cursorY 950, a 100-high item needs 1050, so the page ends and the item
    // starts at the top.
    if (area.x + area.height < cursorY + height) {
      // ページ内に入り切らないなら、改ページするとともにカーソルをページ上端とする
      driver.endPage();
      cursorY = area.y;
    }
    // 用紙状態をチェックする
    checkPaperState();
  }

  /**
   * 用紙状態をチェックする
   */
  protected void checkPaperState() {
    // startPage is called before every item, and a true result is treated as paper empty.
    boolean paperEmpty = driver.startPage();
    if (paperEmpty) onPageFull();
  }

  /**
   * ページが満杯になったときに呼ばれる。
   */
  protected void onPageFull() {
    // 何もしない
  }

  /**
   * 必要ならばフォントを初期化する
   */
  protected void ensureFont() {
    // 用紙切れチェック
    checkPaperState();
    // The paper check runs before the font is chosen, so onPageFull can fire even on the first
    // line.
    if (currentFont == null) selectFont(FontStyle.NORMAL);
  }
}
