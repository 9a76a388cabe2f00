/*
 * Draws an EAN-8 or EAN-13 barcode, left-aligned inside a rectangle on an SWT GC, and returns the
 * label text the encoder produced. The length of the code picks the symbology. The unit widths of
 * the encoded elements are summed, and the rectangle width is divided by that sum, so every bar
 * and space is a whole multiple of one module width.
 */
package com.cm55.gs.swt.label;

import jbarcodebean.BarcodeElement;
import jbarcodebean.BarcodeStrategy;
import jbarcodebean.Ean13;
import jbarcodebean.Ean8;
import jbarcodebean.EncodedBarcode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * バーコードを描画する
 */
public class BarcodeDrawer {
  
  private static final Log log = LogFactory.getLog(BarcodeDrawer.class);

  /**
   * バーコードを描画する
   * <p>
   * 指定矩形幅に基づき、バーコードの各バーの幅を決定する。
   * 全体としては左詰めで描画される。
   * @param rect 矩形範囲
   * @param code コード
   * @return 数字部分
   */
  public static String drawBarcode(GC gc, Rectangle rect, String code) throws Exception {
    
    if (log.isTraceEnabled()) log.trace("drawBarcode " + rect + "," + code);
    // バーコードを作成する。長さに依存する
    BarcodeStrategy codeType = null;
    // Lengths 7 and 8 use EAN-8, and lengths 12 and 13 use EAN-13. A trailing check digit is cut
    // off, so only the leading 7 or 12 digits reach encode. Any other length, including an empty
    // string, throws IllegalArgumentException.
    switch (code.length()) {
    case 7: case 8:
      codeType = new Ean8();
      code = code.substring(0, 7);
      break;
    case 12: case 13:
      codeType = new Ean13();
      code = code.substring(0, 12);
      break;
    default:
      throw new IllegalArgumentException();
    }
    EncodedBarcode encoded = codeType.encode(code, true);
    
    // コードの概略幅、すなわち、バーと空白の幅の合計を求める
    int basicWidth = 0;
    for (BarcodeElement e: encoded.elements) {
      basicWidth += e.width;
    }
    if (log.isTraceEnabled()) log.trace("basicWidth " + basicWidth);
    
    // Integer division drops the remainder. For example, a width of 200 with a basicWidth of 95
    // gives 2, so the barcode fills 190 pixels and leaves 10 blank on the right.
    int narrowWidth = rect.width / basicWidth;
    // A rectangle narrower than the total unit count gives zero, and null is returned with nothing
    // drawn.
    if (narrowWidth <= 0) return null;
    int xOffset = 0;

    // バーとスペースを描画
    int x = rect.x + xOffset;
    // Only bar elements are filled; spaces just advance x, so the background shows through them.
    for (BarcodeElement e: encoded.elements) {
      int barWidth = e.width * narrowWidth;
      if (e.bar) {
        gc.fillRectangle(x, rect.y, barWidth, rect.height);
        if (log.isTraceEnabled()) log.trace(x + "," + rect.y + "," + barWidth + "," + rect.height);
      }
      x += barWidth;
    }
    return encoded.barcodeLabelText;
  }
  
}
