/*
 * Implements ReceiptOutput without sending anything to a device. Each call only writes a trace
 * message, and only when trace logging is on. It holds no state, so calls may come in any order
 * and close has nothing to release.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class LoggingPrinter implements ReceiptOutput  {

  private static final Logger log = LogFactory2.getLogger(LoggingPrinter.class);

  @Override
  public void selectFont(FontStyle font) {
	  if (log.isTraceEnabled()) log.trace("selectFont "+ font);	  
  }

  @Override
  public void printImage(byte[] data, int shift) {
    // Only the call is logged, not the image bytes or the shift.
    if (log.isTraceEnabled()) log.trace("drawImage" );
  }


  @Override
  public void printBarcode(Barcode barCode, String str) {
    if (log.isTraceEnabled()) log.trace("drawBarcode");
  }

  public void print(String s) {
  	  if (log.isTraceEnabled()) log.trace("print "+s);
  }

  @Override
  public void println(String s) {
	  if (log.isTraceEnabled()) log.trace("println "+s);
  }

  @Override
  public void printDividedLine(String left, String right) {
  	  // Both halves are logged as given, with no layout applied.
  	  if (log.isTraceEnabled()) log.trace("dividedLine "+left+", "+right);	  
  }

  @Override
  public void printHorizontalLine() {
    if (log.isTraceEnabled()) log.trace("horizontalLine");
  }

  public void newLine() {
    if (log.isTraceEnabled()) log.trace("newLine");
  }

  @Override
  public void printEmptyLine() {
    if (log.isTraceEnabled()) log.trace("emptyLine");
  }

  @Override
  public void printCentered(String str) {
  	  if (log.isTraceEnabled()) log.trace("centering "+str);
  }

  @Override
  public void cutPaper() {
	  // The trace names the call feedCut even though the method is cutPaper.
	  if (log.isTraceEnabled()) log.trace("feedCut");
  }


  public void openDrawer() {
	  if (log.isTraceEnabled()) log.trace("openDrawer");
  }

  @Override
  public void close() {
	  if (log.isTraceEnabled()) log.trace("close");
  }

}
