/*
 * A bordered Label2 without background painting that reports any mouse-button release to at most
 * one selection listener. Painting is handed to onPaint.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * クリック可能なキャンバス。
 */
public class ClickableCanvas extends Label2 {
  private static final Logger LOG = LogFactory2.getLogger(ClickableCanvas.class);

  public ClickableCanvas(Composite parent) {
    // Style bits passed to Label2.
    super(parent, SWT.NO_BACKGROUND | SWT.BORDER);

    addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        // Routes through the overridable mouseUp so subclasses can change how a click is handled.
        ClickableCanvas.this.mouseUp(e);
      }
    });

    addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        onPaint(e);
      }
    });
  }

  protected SelectionListener selectionListener;

  public void addSelectionListener(SelectionListener l) {
    // With assertions enabled, a second registration fails here; otherwise it silently replaces
    // the first listener.
    assert selectionListener == null;
    selectionListener = l;
  }

  protected void mouseUp(MouseEvent e) {
    if (selectionListener != null) {
      // Listeners receive a null event, so they must not read its fields.
      selectionListener.widgetSelected(null);
    }
  }
}
