/*
 * Draws a label element tree onto an SWT GC, converting millimetres to device pixels. realize
 * stores the device, the GC and the scale and returns this object, so it must be called before
 * createLabel, which reads the device DPI. The Drawer that createLabel returns walks the root's
 * children and handles text and barcode elements; any other element name aborts the paint with a
 * RuntimeException. The GC's font and background are restored after each element.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.swt.label.BarcodeDrawer;
import com.cm55.third.elem.Element;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 一般ラベルを画面あるいはSWTのプリンタのGCに描く。位置と大きさはミリ単位。
 * <pre>{@code
 * <label width="33" height="22">
 *   <text x="0" y="0" size="2" font="ＭＳ 明朝">${record.fullName}</text>
 *   <barcode x="0" y="11" width="33" height="8.5">${record.janString}</barcode>
 * </label>
 * }</pre>
 * textの改行は行として描かれる。
 */
public class SwtLabelRealizer extends LabelRealizer {

  /**
   * Used both for the millimetre-to-pixel factors and for the millimetre-to-point font size.
   */
  private static final double MM_PER_INCH = 25.399;

  /**
   * Shared between realize and the drawers. The drawers read gc and device at paint time, so
   * calling realize again redirects drawers that already exist.
   */
  private Device device;
  private GC gc;
  private double scale;

  @Override
  public SwtLabelRealizer realize(Device device, GC gc, double scale) {
    this.device = device;
    this.gc = gc;
    this.scale = scale;
    return this;
  }

  @Override
  public Drawer createLabel(Element view) {
    Point dpi = device.getDPI();
    // For example, at 96 dpi and scale 2, 96 / 25.399 × 2 ≈ 7.56 pixels per mm, so x = 10 mm lands
    // about 76 pixels from the offset.
    double toX = dpi.x / MM_PER_INCH * scale;
    double toY = dpi.y / MM_PER_INCH * scale;
    return new Drawer() {
      @Override
      public void paint(int offsetX, int offsetY, int copies) {
        Font saveFont = gc.getFont();
        Color saveBack = gc.getBackground();
        for (Element e: view.getChildren()) {
          // Only the millimetre position is rounded, and the integer offset is then added.
          int x = offsetX + (int)Math.round(e.getDouble("x", 0) * toX);
          int y = offsetY + (int)Math.round(e.getDouble("y", 0) * toY);
          if ("text".equals(e.getName())) {
            // ミリをポイントに
            int points = (int)Math.max(1, Math.round(e.getDouble("size", 3) / MM_PER_INCH * 72 * scale));
            // A missing font attribute gives an empty name, and style 0 is plain. The font is
            // disposed in the finally block.
            Font font = new Font(device, e.getAttribute("font", ""), points, 0);
            try {
              gc.setFont(font);
              for (String line: e.getText().split("\n")) {
                gc.drawText(line.trim(), x, y, true);
                // Lines are stepped by the height of "A" in the element's font, and each line is
                // trimmed before drawing.
                y += gc.stringExtent("A").y;
              }
            } finally {
              gc.setFont(saveFont);
              font.dispose();
            }
          } else if ("barcode".equals(e.getName())) {
            // The width defaults to 33 mm and the height to 8 mm.
            Rectangle rect = new Rectangle(x, y,
                (int)Math.round(e.getDouble("width", 33) * toX),
                (int)Math.round(e.getDouble("height", 8) * toY));
            // バーは背景色で塗られる
            gc.setBackground(gc.getForeground());
            try {
              // Falls back to drawing the raw text when drawBarcode returns null or throws. The
              // background is restored either way.
              if (BarcodeDrawer.drawBarcode(gc, rect, e.getText()) == null) gc.drawText(e.getText(), x, y, true);
            } catch (Exception ex) {
              gc.drawText(e.getText(), x, y, true);
            } finally {
              gc.setBackground(saveBack);
            }
          } else {
            // Elements already drawn stay on the GC. LabelPreviewPanel catches this exception and
            // shows its message.
            throw new RuntimeException("Unknown label element:" + e.getName());
          }
        }
      }
    };
  }
}
