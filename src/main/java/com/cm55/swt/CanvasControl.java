/*
 * Creates the Canvas in createControl and forwards each paint through fireEvent, so drawing
 * happens in bus listeners rather than in a subclass.
 */
package com.cm55.swt;

import com.cm55.ui2.Container2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas whose paint callbacks are fired again as PaintArgs, carrying the GC, client area and
 * damaged rectangle.
 */
public class CanvasControl extends ControlWrapper<Canvas> implements Container2
{
	@Override
	public Canvas createControl(Composite parent, boolean own) {
		// The assertion is only checked when assertions are enabled; the canvas always becomes a
		// direct child of parent.
		assert own;
		control = new Canvas(parent, SWT.NONE);
		control.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Rectangle ca = control.getClientArea();
				// The GC belongs to SWT's paint event and is only valid during this callback, so
				// listeners must draw synchronously and not keep it.
				fireEvent(new PaintArgs(e.gc, ca, new Rectangle(e.x, e.y, e.width, e.height)));
			}
		});
		return control;
	}

	public Canvas getControl() {
		return super.getControl();
	}
	
	public static class PaintArgs {
		public GC gc;
		public Rectangle clientArea;
		public Rectangle paint;
		
		/**
		 * Private, so only the paint listener above creates these.
		 */
		private PaintArgs(GC gc, Rectangle clientArea, Rectangle paint) {
			this.gc = gc; this.clientArea = clientArea; this.paint = paint;
		}
		
		public String toString() {
			return "PaintEvent clientArea:" + clientArea + ", paint:" + paint;
		}
	}
	
}
