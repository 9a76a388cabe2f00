/*
 * Draws the top ruler's ticks as vertical lines ending on the strip's bottom row; for example,
 * rulerSize 20 and length 7 span y 12 to 19.
 */
package com.cm55.gs.swt.label;

import org.eclipse.swt.graphics.GC;

final class HorizontalRuler extends RulerCanvas.TickRuler {
  HorizontalRuler(RulerCanvas rulerCanvas) {
    rulerCanvas.super();
    this.rulerCanvas = rulerCanvas;
  }

  final RulerCanvas rulerCanvas;

  @Override
  protected void drawTick(GC gc, int pixel, int ticklen) {
    gc.drawLine(pixel, rulerCanvas.rulerSize - 1- ticklen, pixel, rulerCanvas.rulerSize - 1);
  }
}
