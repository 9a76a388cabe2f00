/*
 * Creates a plain SWT canvas and turns each of its paint events into a `PaintArgs`, which is
 * handed to listeners through the inherited `fire`. Each `PaintArgs` carries the event's GC, the
 * canvas client area read at paint time, and the damaged rectangle the event reports.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Canvas whose painting is handed to listeners through PaintArgs.
 */
public class CanvasItem extends BaseControl {

  @Override
  public Control createControl(Composite parent) {
    Canvas canvas = new Canvas(parent, SWT.NONE);
    canvas.addPaintListener(new PaintListener() {
      
      @Override
      public void paintControl(PaintEvent e) {
        // Read anew on every paint, so listeners always get the canvas's current size rather than
        // its size at creation.
        Rectangle ca = canvas.getClientArea();
        CanvasItem.this.fire(new PaintArgs(e.gc, ca, new Rectangle(e.x, e.y, e.width, e.height)));
      }
    });
    return canvas;
  }
  
  /**
   * The constructor is private, so only the paint listener above creates these. The GC is the
   * event's own, so it is meant for use only during that paint call.
   */
  public static class PaintArgs {
    // 描画
    public GC gc;
    // クライアント領域
    public Rectangle clientArea;
    // 再描画を行うべき領域
    public Rectangle paintArea;
    private PaintArgs(GC gc, Rectangle ca, Rectangle paint) {
      this.gc = gc;
      this.clientArea = ca;
      this.paintArea = paint;     
    }
    
    @Override
    public String toString() {
      return "PaintEvent clientArea:"+clientArea+", paint:"+paintArea;
    }
    
  }
  
  public void redraw() {
    control.redraw();
  }
  
}
