/*
 * Chooses the receipt output for the current terminal on each getOutput call. The terminal's
 * ReceiptPrinterSelection preference is read through the session. If it holds a valid printer-name
 * configuration whose printer is installed, the printer class it names is obtained from
 * ServiceLocator and configured with it. Otherwise a Tmt88 printer set is built once from the
 * shell and session and reused.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.ServiceLocator;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.rp.tmt88.Tmt88Printers;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.device.SwtPrinterUtil;

import org.eclipse.swt.widgets.Shell;

public class ReceiptPrinterManager {

  private Shell shell;

  private Session session;

  public ReceiptPrinterManager(Shell shell, Session session) {
    this.shell = shell;
    this.session = session;
  }

  public Session getSession() { return session;  }

  private Tmt88Printers.Tmt88Printer tmt88Printers;

  public ReceiptOutput getOutput() {

    Terminal terminal = Terminal.loadCurrent(session);
    ReceiptPrinterSelection selection = terminal.getPref(ReceiptPrinterSelection.class);

    DeviceConfig deviceConfig = selection.deviceConfig;
    // A null result from validate is what counts as valid here, and a configuration of any other
    // type falls through to the Tmt88 path.
    if (deviceConfig instanceof DeviceConfig.PrinterName && deviceConfig.validate() == null)  {

      DeviceConfig.PrinterName printerNameConfig = (DeviceConfig.PrinterName)deviceConfig;

      String printerName = printerNameConfig.printerName;
      if (SwtPrinterUtil.findPrinter(printerName) != null) {
        ConfigurablePrinter printer = ServiceLocator.get(printerNameConfig.getPrinterClass());
        // The printer is configured again on every call, so it always gets the preference just
        // loaded.
        printer.configure(printerNameConfig);
        return printer;
      }
    }

    // Built lazily and cached, so later fallbacks reuse the same instance.
    if (tmt88Printers == null) {
      tmt88Printers = new Tmt88Printers.Tmt88Printer(shell);
      tmt88Printers.setSession(session);
    }

    return tmt88Printers.getPrinter();
  }



}
