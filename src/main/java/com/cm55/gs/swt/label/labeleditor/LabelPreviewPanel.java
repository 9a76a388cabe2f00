/*
 * Shows a label preview on a ruler canvas by installing RulerCanvas.Drawing objects in a
 * LabelPanel. setErrorMessage installs a drawing with no size that only prints text. preview reads
 * the root element first, and any RuntimeException there turns into that message. Otherwise it
 * installs a drawing sized from the root's width and height, which realizes and paints the label
 * again on each paint.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.RenderingTree;
import com.cm55.gs.swt.label.LabelPanel;
import com.cm55.gs.swt.label.RulerCanvas;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.third.elem.Element;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * ラベルのプレビュー。定規付きのキャンバスに、要素ツリーを処理系のプレビュー用Realizerで描く。
 * ルート要素のwidth/height（mm）がラベルの大きさになる。
 */
public class LabelPreviewPanel extends BasePanel {

  /** 表示倍率 */
  private static final double SCALE = 2.0;

  @FieldMarker public LabelPanel labelPanel;

  public LabelPreviewPanel() {
    panelItem = new ControllerItem(this, new Bind("labelPanel", LabelPanel.class));
  }

  /**
   * プレビューの代わりにメッセージを表示する
   */
  public void setErrorMessage(String message) {
    labelPanel.setDrawing(new RulerCanvas.Drawing() {
      // A null width and height, with scale 1, make the message drawing have no label size. The
      // text is drawn 4 pixels in from the canvas origin.
      @Override public Double getWidth() { return null; }
      @Override public Double getHeight() { return null; }
      @Override public double getScale() { return 1.0; }
      @Override public void draw(GC gc, Point leftTop) {
        gc.drawText(message, leftTop.x + 4, leftTop.y + 4, true);
      }
    });
  }

  /**
   * 要素ツリーをプレビューする
   */
  public void preview(RenderingTree tree) {
    Element root;
    try {
      root = tree.getRoot();
    } catch (RuntimeException ex) {
      setErrorMessage(ex.getMessage());
      return;
    }
    labelPanel.setDrawing(new RulerCanvas.Drawing() {
      // A missing width or height attribute gives 0.
      @Override public Double getWidth() { return root.getDouble("width", 0); }
      @Override public Double getHeight() { return root.getDouble("height", 0); }
      @Override public double getScale() { return SCALE; }
      @Override public void draw(GC gc, Point leftTop) {
        try {
          // A new realizer is built on every paint. If the preview platform does not return a
          // LabelRealizer, the ClassCastException is caught below and its message is drawn.
          LabelRealizer realizer = (LabelRealizer)tree.getPlatform().createPreview();
          Drawer label = realizer.realize(gc.getDevice(), gc, SCALE).createLabel(root);
          // Paints a single copy at the canvas origin.
          label.paint(leftTop.x, leftTop.y, 1);
        } catch (RuntimeException ex) {
          // String.valueOf draws the text "null" for an exception with no message, so drawText is
          // never handed a null string.
          gc.drawText(String.valueOf(ex.getMessage()), leftTop.x + 4, leftTop.y + 4, true);
        }
      }
    });
  }
}
