/*
 * One label layout that can be realized in two ways. rawRealize gives a Drawer that emits SBPL
 * commands for each child element. realize gives a Drawer that paints the same layout on an SWT
 * GC. Both walk the children in order, branch on the element name (text or barcode), and add each
 * child's x and y to the paint offset. The screen path converts dots to pixels using the device
 * DPI, the root's dpmm and the realizer's scale. It puts back the GC's colours and font after
 * painting.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.swt.label.BarcodeDrawer;
import com.cm55.third.elem.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * SBPLラベルのルート要素。
 * <p>
 * 子要素の位置と大きさはプリンタのドット単位で記述する（ルートのwidth/heightはミリ）。
 * </p>
 * <pre>{@code
 * <label width="40" height="30" dpmm="8">
 *   <text x="10" y="20" font="K9" xsize="2" ysize="2">${record.fullName}</text>
 *   <barcode x="10" y="120" height="50" narrow="2" type="B3">${record.janString}</barcode>
 * </label>
 * }</pre>
 * プリンタ向けにはSBPLコマンドを送り、画面向けには同じ配置をGCに描く。
 */
public interface SbplLabelRoot {

  /**
   * 画面（GC）向けのラベルを作成する
   * @param realizer 描画先を保持するRealizer
   * @param foreground 描画色、nullならGCの現在の色
   * @param background 背景色、nullなら背景を塗らない
   */
  Drawer realize(SbplGraphicsRealizer realizer, Color foreground, Color background);

  /**
   * プリンタ向けのラベルを作成する。描画するとSBPLコマンドが送られる。
   */
  Drawer rawRealize(SbplPrinterRealizer realizer);

  /**
   * SBPLラベルのビュークラス
   */
  public static class ControlElement extends Element implements SbplLabelRoot {

    /** 1mmあたりのドット数、既定は8（203dpi） */
    private double dotsPerMm() {
      // Read on each call and 8 when dpmm is absent; realize reads it once to build its conversion
      // factors.
      return getDouble("dpmm", 8);
    }

    @Override
    public Drawer rawRealize(SbplPrinterRealizer realizer) {
      return new Drawer() {
        @Override
        public void paint(int offsetX, int offsetY, int copies) {
          // One label is framed by begin and end on the realizer's sbplCommands, and the copy
          // count is set right after begin.
          SbplCommands commands = realizer.sbplCommands;
          commands.begin();
          commands.setCopies(copies);
          for (Element e: getChildren()) {
            // Children's x and y are integer dots, added directly to the dot offsets from the
            // renderer; a missing attribute counts as 0.
            int x = offsetX + e.getInt("x", 0);
            int y = offsetY + e.getInt("y", 0);
            if ("text".equals(e.getName())) {
              // font must exactly match a FontKind constant name and defaults to K8; an unknown
              // name makes valueOf throw IllegalArgumentException.
              SbplCommands.FontKind kind = SbplCommands.FontKind.valueOf(e.getAttribute("font", "K8"));
              commands.drawText(kind, x, y, e.getText(), e.getInt("xsize", 1), e.getInt("ysize", 1));
            } else if ("barcode".equals(e.getName())) {
              // Only type B4 selects the B4 command; any other value, or a missing type, uses B3.
              // Height defaults to 50 dots and narrow bar width to 2 dots.
              if ("B4".equals(e.getAttribute("type", "B3")))
                commands.drawBarcodeB4(x, y, e.getText(), e.getInt("height", 50), e.getInt("narrow", 2));
              else
                commands.drawBarcodeB3(x, y, e.getText(), e.getInt("height", 50), e.getInt("narrow", 2));
            } else {
              // Any child other than text or barcode stops the paint with a RuntimeException that
              // names the element.
              throw new RuntimeException("Unknown SBPL element:" + e.getName());
            }
          }
          commands.end();
        }
      };
    }

    @Override
    public Drawer realize(SbplGraphicsRealizer realizer, Color foreground, Color background) {
      GC gc = realizer.gc;
      // dpi/25.399 gives pixels per mm, and dividing by dots per mm gives pixels per dot. For
      // example, 96 dpi, dpmm 8 and scale 1 give about 0.472 pixels per dot.
      Point dpi = realizer.device.getDPI();
      // ドットを画面のピクセルに換算する
      double toPixelX = dpi.x / 25.399 / dotsPerMm() * realizer.scale;
      // The vertical factor uses the device's vertical DPI, so non-square pixels scale correctly.
      double toPixelY = dpi.y / 25.399 / dotsPerMm() * realizer.scale;
      return new Drawer() {
        @Override
        public void paint(int offsetX, int offsetY, int copies) {
          // The GC's foreground, background and font are saved here so the finally blocks can put
          // them back after painting.
          Color saveFore = gc.getForeground();
          Color saveBack = gc.getBackground();
          Font saveFont = gc.getFont();
          if (foreground != null) gc.setForeground(foreground);
          if (background != null) {
            gc.setBackground(background);
            // The root's width and height are in millimetres, so they convert with dpi/25.399 and
            // scale only, without dpmm. For example, 40 mm at 96 dpi and scale 1 fills about 151
            // pixels.
            gc.fillRectangle(offsetX, offsetY,
                (int)Math.round(getDouble("width", 0) * dpi.x / 25.399 * realizer.scale),
                (int)Math.round(getDouble("height", 0) * dpi.y / 25.399 * realizer.scale));
          }
          try {
            for (Element e: getChildren()) {
              // Unlike the printer path, x and y are read as doubles and rounded only after
              // scaling to pixels.
              int x = offsetX + (int)Math.round(e.getDouble("x", 0) * toPixelX);
              int y = offsetY + (int)Math.round(e.getDouble("y", 0) * toPixelY);
              if ("text".equals(e.getName())) {
                SbplCommands.FontKind kind = SbplCommands.FontKind.valueOf(e.getAttribute("font", "K8"));
                // Pixel height is the font kind's dot height times ysize times pixels per dot. For
                // example, a height of 24 dots with ysize 2 at 0.472 gives 23 pixels, which
                // becomes 23*72/96 = 17 points by integer division, and at least 1.
                int pixels = (int)Math.round(kind.height * e.getInt("ysize", 1) * toPixelY);
                // ピクセル高さをポイントに
                Font font = new Font(realizer.device, "", Math.max(1, pixels * 72 / dpi.y), SWT.NORMAL);
                // Each text element creates its own Font. The saved font is set back before that
                // Font is disposed in finally.
                try {
                  gc.setFont(font);
                  gc.drawText(e.getText(), x, y, true);
                } finally {
                  gc.setFont(saveFont);
                  font.dispose();
                }
              } else if ("barcode".equals(e.getName())) {
                String code = e.getText();
                // The module count depends on code length: 8 characters or fewer use 67 modules,
                // longer codes use 95. The width is modules times narrow dots; for example, 13
                // digits with narrow 2 give 190 dots.
                int modules = code.length() <= 8 ? 67 : 95;
                Rectangle rect = new Rectangle(x, y,
                    (int)Math.round(modules * e.getInt("narrow", 2) * toPixelX),
                    (int)Math.round(e.getInt("height", 50) * toPixelY));
                // The background is set to the current foreground before the barcode is drawn, and
                // the saved background is restored in finally.
                gc.setBackground(gc.getForeground());
                try {
                  // 幅が足りなければコードの文字を描く
                  if (BarcodeDrawer.drawBarcode(gc, rect, code) == null) gc.drawText(code, x, y, true);
                } catch (Exception ex) {
                  // Any exception from the barcode drawer falls back to drawing the code as text
                  // at the same position, just as a null result does.
                  gc.drawText(code, x, y, true);
                } finally {
                  gc.setBackground(saveBack);
                }
              } else {
                throw new RuntimeException("Unknown SBPL element:" + e.getName());
              }
            }
          } finally {
            // The font is restored for each text element, so only the colours are restored here.
            gc.setForeground(saveFore);
            gc.setBackground(saveBack);
          }
        }
      };
    }
  }
}
