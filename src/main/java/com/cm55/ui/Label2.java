package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 自前で描画するラベル。
 * SWT's Label cannot be subclassed, so this is a Canvas that draws its text (or image) with the
 * alignment given by setAlignment (SWT.LEFT, SWT.CENTER or SWT.RIGHT), vertically centered.
 */
public class Label2 extends Canvas {

  private static final int INSET = 2;

  /**
   * Never null: setText stores "" for null.
   */
  protected String text = "";
  protected Image image;
  protected int alignment = SWT.LEFT;

  public Label2(Composite parent, int style) {
    super(parent, style);
    addPaintListener(e -> onPaint(e));
  }

  public void setText(String text) {
    checkWidget();
    if (text == null) text = "";
    // Unchanged text skips the relayout and repaint.
    if (text.equals(this.text)) return;
    this.text = text;
    fitText();
    redraw();
  }

  /**
   * Callers set the text and do not lay out after: the rows around the label are laid out again for its
   * new size, and the window of a shown label too narrow for its text grows by what it lacks (within the screen).
   */
  private void fitText() {
    Shell shell = getShell();
    // Lays out the ancestors of this label for its new preferred size.
    shell.layout(new Control[] { this });
    int lack = computeSize(SWT.DEFAULT, SWT.DEFAULT).x - getSize().x;
    // Nothing grows for a label that fits, is hidden, or whose window defers layout.
    if (lack <= 0 || !isVisible() || shell.isLayoutDeferred()) return;
    Rectangle area = getDisplay().getClientArea(), bounds = shell.getBounds();
    int width = Math.min(bounds.width + lack, area.width);
    // Width is capped at the screen, and x moves left so the right edge stays on it: on a 0..1920
    // screen, a window at x 1500, width 400, lacking 100 becomes x 1420, width 500.
    shell.setBounds(Math.max(area.x, Math.min(bounds.x, area.x + area.width - width)), bounds.y, width, bounds.height);
  }

  public String getText() {
    checkWidget();
    return text;
  }

  public void setImage(Image image) {
    checkWidget();
    this.image = image;
    redraw();
  }

  public Image getImage() {
    checkWidget();
    return image;
  }

  public void setAlignment(int alignment) {
    checkWidget();
    this.alignment = alignment;
    redraw();
  }

  public int getAlignment() {
    checkWidget();
    return alignment;
  }

  /** Paints the background and the text or image. */
  protected void onPaint(PaintEvent e) {
    GC gc = e.gc;
    Rectangle area = getClientArea();
    gc.setBackground(getBackground());
    gc.fillRectangle(area);
    gc.setForeground(getForeground());
    gc.setFont(getFont());
    Point size = contentSize(gc);
    int x;
    // RIGHT is tested before CENTER, so a value with both aligns right.
    if ((alignment & SWT.RIGHT) != 0) x = area.x + area.width - size.x - INSET;
    else if ((alignment & SWT.CENTER) != 0) x = area.x + (area.width - size.x) / 2;
    else x = area.x + INSET;
    int y = area.y + (area.height - size.y) / 2;
    if (image != null) gc.drawImage(image, x, y);
    else gc.drawText(text, x, y, true);
  }

  private Point contentSize(GC gc) {
    if (image != null) {
      Rectangle b = image.getBounds();
      return new Point(b.width, b.height);
    }
    return gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    checkWidget();
    // The GC holds a native resource, so it is disposed in finally.
    GC gc = new GC(this);
    try {
      gc.setFont(getFont());
      Point size = contentSize(gc);
      int border = getBorderWidth() * 2;
      int w = (wHint == SWT.DEFAULT ? size.x + INSET * 2 : wHint) + border;
      // Width adds INSET on both sides, height only once: 40x15 text with no border gives 44x17.
      int h = (hHint == SWT.DEFAULT ? size.y + INSET : hHint) + border;
      return new Point(w, h);
    } finally {
      gc.dispose();
    }
  }
}
