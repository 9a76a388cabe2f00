/*
 * Wraps a scrollable canvas so that painting goes through the control's event mechanism.
 * createControl must run first, because every other method uses the panel it creates. On each
 * paint, the whole client area is filled with the background color and the foreground color is
 * reset. Then a PaintArgs is fired that carries the GC, the client area and the damaged rectangle.
 * The remaining methods pass canvas size, position and scroll origin to ScrolledCanvas.
 */
package com.cm55.ui;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * ペイントを可能にするパネル。 基本的にswt.Canvasだが、これをスクロール可能にする。
 */
public class PaintPanel extends BaseControl {
  /**
   * ペイント引数
   */
  public static class PaintArgs {
    /** GC */
    public GC gc;
    /** クライアント領域 */
    public Rectangle clientArea;
    /** ペイントエリア */
    public Rectangle paintArea;

    /**
     * Private, so only the paint listener in this class creates these.
     */
    private PaintArgs(GC gc, Rectangle clientArea, Rectangle paint) {
      this.gc = gc;
      this.clientArea = clientArea;
      this.paintArea = paint;
    }

    @Override
    public String toString() {
      return "PaintEvent clientArea:" + clientArea + ", "
          + "paint:" + paintArea;
    }
  }

  /** スクロール可能な、実際のキャンバスを含むパネル */
  protected ScrolledCanvas panel;

  @Override
  public Control createControl(Composite parent) {
    panel = new ScrolledCanvas(parent, 0);
    // Painting is hooked on the inner canvas, not on the scrolling wrapper.
    Canvas canvas = panel.getCanvas();

    canvas.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        Rectangle ca = canvas.getClientArea();

        // clientArea全体の背景を塗りつぶし
        e.gc.setBackground(ColorDefs.BACKGROUND);
        // Clearing the whole client area, not just the damaged part, means handlers start from a
        // blank background.
        e.gc.fillRectangle(ca);

        // 前景色初期化
        e.gc.setForeground(ColorDefs.FOREGROUND);

        // PaintEventを発行
        fireEvent(new PaintArgs(e.gc, ca, new Rectangle(e.x, e.y, e.width, e.height)));
      }
    });
    // The scrolling wrapper is returned, so that is the control the parent lays out.
    return panel;
  }

  /**
   * 実際にキャンバスを配置
   *
   * @param position
   *          キャンバス全体の「オフセット」位置
   */
  public void setLocation(Point position) {
    // Moves the canvas inside the scrolled panel.
    panel.moveCanvas(position);
  }

  /**
   * キャンバスのサイズを設定。つまり仮想的な描画可能領域。
   */
  public void setCanvasSize(Point p) {
    panel.setCanvasSize(p);
  }

  /**
   * キャンバスのサイズを取得
   */
  public Point getCanvasSize() {
    return panel.getCanvasSize();
  }

  /**
   * スクロールパネル内のキャンバス位置を設定
   */
  public void setOffset(Point p) {
    panel.setOrigin(p);
  }
}
