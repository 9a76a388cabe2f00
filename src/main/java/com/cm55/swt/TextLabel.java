/*
 * Implements a label as a custom Canvas that paints either a text or an image, with the text
 * preferred. TextLabel keeps the text and image so they can be set before the control exists and
 * copies them into the LabelCanvas on creation. LabelCanvas measures its content for layout in
 * computeSize and paints it in paintContent, placing text according to its alignment style bits.
 */
package com.cm55.swt;

import com.cm55.ui2.Label2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

class TextLabel extends ControlWrapper<TextLabel.LabelCanvas> implements Label2 {

  private static final Logger logger = LogFactory2.getLogger(TextLabel.class);
  
  protected String text;

  protected ImageResource image;

  /**
   * Neither text nor image is set, so the canvas paints nothing and measures as 2 by 2.
   */
  public TextLabel() {
    text = null;
  }

  public TextLabel(String str) {
    text = str;
  }

  public TextLabel(ImageResource image) {
    this.image = image;
  }

  @Override
  public LabelCanvas getControl() {
    return super.getControl();
  }

  @Override
  public LabelCanvas createControl(Composite composite, boolean layouting) {
    // Style 0 has no alignment bits, so text is drawn left-aligned.
    control = new LabelCanvas(composite, 0);
    // The text takes precedence. An image-only label comes from the ImageResource constructor.
    if (text != null) {
      control.setText(text);
    } else if (image != null) {
      control.setImage(image);
    }
    return control;
  }

  @Override
  public Label2 setText(String message) {
    text = message;
    if (control != null) {
      control.setText(text);
    }
    return this;
  }
  
  @Override
  public Label2 setAlignment(int align) {

    return this;

  }
  
  public static class LabelCanvas extends Canvas {

    /**
     * Holds the alignment bits that paintContent consults.
     */
    protected int style;

    protected String text;

    protected ImageResource image;

    public LabelCanvas(Composite composite, int style) {
      super(composite, style);
      this.style = style;

      this.addPaintListener(new PaintListener() {
        public void paintControl(final PaintEvent e) {
          paintContent(e);
        }
      });
    }

    public void setAlignment(int alignment) {

      // Only the LEFT, CENTER and RIGHT bits are cleared and replaced; other bits of alignment are
      // dropped. No redraw is requested, so the change appears on the next paint.
      int mask = SWT.LEFT | SWT.CENTER | SWT.RIGHT;
      style &= ~mask;
      style |= (alignment & mask);
    }

    @Override
    public Point computeSize(int widthHint, int heightHint, boolean changed) {

      if (logger.isTraceEnabled()) logger.trace("computeSize " + text + ", " + image);

      int width = 0, height = 0;
      if (text != null) {
        // Measuring text needs a GC on this canvas, which is disposed right after use.
        GC gc = new GC(this);
        Point size = gc.stringExtent(text);
        gc.dispose();
        width += size.x;
        height = Math.max(height, size.y);
      } else if (image != null) {
        Point size = image.getSize();
        width = size.x;
        height = size.y;
        if (logger.isTraceEnabled()) logger.trace("image size " + size);

      }

      // A hint overrides the measured size on its own axis only.
      if (widthHint != SWT.DEFAULT) {
        width = widthHint;
      }
      if (heightHint != SWT.DEFAULT) {
        height = heightHint;
      }
      // Two pixels are added on each axis. Text measuring 40 by 15 gives (42, 17); with widthHint
      // 100, it gives (102, 17).
      return new Point(width + 2, height + 2);
    }

    public void setText(String str) {
      this.text = str;
      // Only a repaint is scheduled; the parent must lay out again for the new text to get a new
      // size.
      this.redraw();
    }

    public void setImage(ImageResource image) {
      this.image = image;
      this.redraw();
    }

    public String getText() {
      return text;
    }

    protected void paintContent(PaintEvent e) {

      Rectangle clientArea = this.getClientArea();
      GC gc = e.gc;

      if (text != null) {
        Point p = gc.stringExtent(text);

        // Text is centred vertically. A client height of 20 and a text height of 14 give dy = 3.
        int dy = (clientArea.height - p.y) / 2;
        // With neither CENTER nor RIGHT set, the text is drawn left-aligned. If both are set,
        // CENTER wins because it is tested first.
        if ((style & (SWT.CENTER | SWT.RIGHT)) == 0) {
          gc.drawString(text, clientArea.x, clientArea.y + dy);
        } else if ((style & SWT.CENTER) != 0) {
          int dx = (clientArea.width - p.x) / 2;
          gc.drawString(text, clientArea.x + dx, clientArea.y + dy);        
        } else /* SWT.RIGHT */ {
          // Right alignment puts the text's right edge at the client width; for example, width 100
          // and text width 40 give dx = 60.
          int dx = clientArea.width - p.x;
          gc.drawString(text, clientArea.x + dx, clientArea.y + dy);
        }
      } else if (image != null) {
        // The image is drawn at the origin with no alignment applied.
        gc.drawImage(image.getImage(), 0, 0);
      }

    }

  }
}
