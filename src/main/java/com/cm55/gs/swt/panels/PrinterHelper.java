/*
 * Reads the current terminal's receipt printer preference through the session. If the configured
 * device carries a printer name, it writes a fixed byte sequence to that printer through
 * RawPrinter and flushes it. When no name is found it returns without printing, and any exception
 * during printing is only stack-traced.
 */
package com.cm55.gs.swt.panels;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.rp.ReceiptPrinterSelection;
import com.cm55.gs.dev.rp.tmt88.TMT88Config;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.gs.report.RawPrinter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Shell;

public class PrinterHelper {
  private static final Logger LOG = LogFactory2.getLogger(PrinterHelper.class);

  public static void prepareDialog(Shell shell, Session session) {
    
  }

  public static void printTestReceipt(Shell shell, Session session) {
    Terminal terminal = Terminal.loadCurrent(session);
    ReceiptPrinterSelection printerSelection = terminal.getPref(ReceiptPrinterSelection.class);
    DeviceConfig dc = printerSelection.deviceConfig;
    
    String printerName = null;
    // Only this config type supplies a printer name here. Any other type, or a null config, fails
    // instanceof and leaves printerName null.
    if (dc instanceof TMT88Config) {
      printerName = ((TMT88Config)dc).printerName;
    }
    if (printerName == null) return;
    System.out.println(printerName);
    
    try {
    RawPrinter printer = new RawPrinter(printerName);
    byte[] bytes = {
      0x1b, 0x70, 0, 0x19, (byte)0xff
    };
    printer.writeBytes(bytes);
    // The write is followed by a flush so the bytes are pushed to the printer before the method
    // returns.
    printer.flush();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void closeDialog(Shell shell, Session session) {

  }

}
