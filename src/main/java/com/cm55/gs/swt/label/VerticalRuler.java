/*
 * Draws the left ruler's ticks as horizontal lines ending on the strip's right column; for
 * example, rulerSize 20 and length 10 span x 9 to 19.
 */
package com.cm55.gs.swt.label;

import org.eclipse.swt.graphics.GC;

final class VerticalRuler extends RulerCanvas.TickRuler {
  VerticalRuler(RulerCanvas rulerCanvas) {
    rulerCanvas.super();
    this.rulerCanvas = rulerCanvas;
  }

  final RulerCanvas rulerCanvas;

  @Override
  protected void drawTick(GC gc, int pixel, int ticklen) {
    gc.drawLine(rulerCanvas.rulerSize - 1-ticklen, pixel, rulerCanvas.rulerSize - 1, pixel);
  }
}
