/*
 * Creates a composite that draws a coloured frame by painting twice on each paint event, and the
 * returned composite fills its parent.
 */
package com.cm55.gs.swt.border;

import com.cm55.ui.ColorDefs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class BorderFrame {
  
  private static final int WIDTH = 4;
  
  public static Composite createBorderedComposite(Composite parent) {
    // Replaces the parent's layout, so the framed composite stretches over the whole parent.
    parent.setLayout(new FillLayout());
    
    Composite composite = new Composite(parent, SWT.NONE);
    composite.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Rectangle ca = composite.getClientArea();
        e.gc.setBackground(ColorDefs.borderColor);
        e.gc.fillRectangle(ca);
        e.gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        // Insets the area by WIDTH on every side. For example, a 100x60 area at (0,0) becomes
        // 92x52 at (4,4), which leaves a 4-pixel band of border colour around the edge.
        ca.x += WIDTH;
        ca.y += WIDTH;
        ca.width -= WIDTH * 2;
        ca.height -= WIDTH * 2;
        e.gc.fillRectangle(ca);
      }
    });
    return composite;
  }
}
