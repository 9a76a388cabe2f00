/*
 * Static helpers that query SWT for installed printers and the default printer.
 */
package com.cm55.gs.swt.device;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * プリンタに関するユーティリティ。
 *
 */
public class SwtPrinterUtil {
 
  /**
   * Returns the first installed printer whose name exactly equals printerName. Returns null when
   * none matches, including when printerName is null.
   */
  public static PrinterData findPrinter(String printerName) {
    for (PrinterData printerData: Printer.getPrinterList()) {
      if (!printerData.name.equals(printerName)) continue;
      return printerData;
    }
    return null;
  }
  
  public static boolean hasPrinters() {
    PrinterData[] printers = Printer.getPrinterList();
    if (printers.length != 0) return true;
    return false;
  }
  
  
  /**
   * True when SWT reports a default printer.
   */
  public static boolean hasDefaultPrinter() {
    return Printer.getDefaultPrinterData() != null;
  }

}
