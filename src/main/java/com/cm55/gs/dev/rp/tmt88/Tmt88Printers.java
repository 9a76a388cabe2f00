/*
 * Fallback used when a terminal has no receipt printer configured. getPrinter scans the OS printer
 * list for the first printer whose name contains NAME_PART. It returns a package-level
 * Tmt88Printer configured with that printer's name, or a LoggingPrinter when no printer matches.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.gs.dev.rp.LoggingPrinter;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * 端末にレシートプリンタが設定されていない時に使うTM-T88
 */
public class Tmt88Printers {

  /** OSのプリンタ名にこれを含むものをTM-T88とみなす */
  static final String NAME_PART = "TM-T88";

  /**
   * OSのプリンタからTM-T88を探して使う。見つからなければ印字内容をログに出すだけ
   */
  public static class Tmt88Printer {

    private final Shell shell;
    private Session session;

    public Tmt88Printer(Shell shell) {
      this.shell = shell;
    }

    public void setSession(Session session) {
      this.session = session;
    }

    public ReceiptOutput getPrinter() {
      for (PrinterData data : org.eclipse.swt.printing.Printer.getPrinterList()) {
        // Entries without a name are skipped. The match is a case-sensitive substring test, so
        // only the exact spelling in NAME_PART counts.
        if (data.name == null || !data.name.contains(NAME_PART)) continue;
        TMT88Config config = new TMT88Config();
        config.printerName = data.name;
        // This is the package-level Tmt88Printer class, not the nested class of the same name, so
        // the fully qualified name is needed here.
        com.cm55.gs.dev.rp.tmt88.Tmt88Printer printer = new com.cm55.gs.dev.rp.tmt88.Tmt88Printer();
        printer.configure(config);
        return printer;
      }
      return new LoggingPrinter();
    }
  }
}
