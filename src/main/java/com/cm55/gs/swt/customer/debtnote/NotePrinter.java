/*
 * Collects the report data of debit notes into a PageNumberingPrinter and either opens it in a
 * viewer or sends it to the printer. printNotes walks every note of a binder, filters them by
 * PrintKind according to whether the new charge is zero, and shows a notice if nothing was
 * collected. printNote and previewNote do the same for a single note. A WaitCursor is shown while
 * the data is collected and is disposed in finally. GlobalFlag chooses between viewer and printer
 * for both printing methods, while previewNote always opens the viewer.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.db.customer.CustomerDnBinder;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.swt.panels.GlobalFlag;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Shell;

/**
 * 請求書印刷を行う。
 */
public class NotePrinter {

  private static final Logger logger = LogFactory2.getLogger(NotePrinter.class);

  /** 印刷種別 */
  public enum PrintKind {
    NONE, RECEIVABLE_ONLY, NON_RECEIVABLE_ONLY, BOTH
  }
  
  public static void printNotes(Shell shell, CustomerDnBinder binder, PrintKind kind) throws Exception {
    // NONE is what the selection dialog returns on cancel. If assertions are off, NONE falls
    // through to default below and every note is printed.
    assert kind != PrintKind.NONE;
    if (logger.isTraceEnabled()) logger.trace("print " + kind);
    
    // The notes are read from the binder below (getBinders), each time fresh from the store.
    // 印刷ビューア
    PageNumberingPrinter printBinder = new PageNumberingPrinter(false);
    // 印刷準備カーソル
    WaitCursor cursor = new WaitCursor(shell);
    try {
      // 請求書の印刷データを集める
      DebitNote []notes = binder.getBinders();
      for (int i = 0; i < notes.length; i++) {
        DebitNote n = notes[i];
        if (logger.isTraceEnabled()) {
          logger.trace("note " + i + "/" + notes.length);
        }
        
        switch(kind) {
          // RECEIVABLE_ONLY skips notes whose new charge is zero, and NON_RECEIVABLE_ONLY skips
          // notes that have an amount; BOTH keeps every note. Here continue moves on to the next
          // note.
          case RECEIVABLE_ONLY: if (n.cdn_new_charge.isZero()) continue; break;
          case NON_RECEIVABLE_ONLY:  if (n.cdn_new_charge.hasAmount()) continue; break;
          default: break;
        }
        DebitNote.Data data = n.getData();
        // A note without reportPrint is skipped without a message, even when the kind matches.
        if (data.reportPrint != null) printBinder.addPrint(data.reportPrint);
      }
    } finally {
      cursor.dispose();
    }

    // 印刷対象がない場合
    if (printBinder.getResult() == null) {
      SwtUtils.showNotice(shell, "印刷対象がありません");
      return;
    }

    if (GlobalFlag.getValue()) printBinder.viewReport();
    else printBinder.print(true);    
  }
  
  public static void printNote(Shell shell, DebitNote note) throws Exception {
    // 印刷準備カーソル
    WaitCursor cursor = new WaitCursor(shell);
    PageNumberingPrinter printBinder;
    try {
      // 印刷ビューア
      printBinder = new PageNumberingPrinter(false);
      DebitNote.Data data = note.getData();
      // There is no null check here; the callers in NoteListPage check reportPrint before calling.
      printBinder.addPrint(data.reportPrint);
    } finally {
      cursor.dispose();
    }

    if (GlobalFlag.getValue()) printBinder.viewReport();
    else printBinder.print(true);    
  }
  
  
  public static void previewNote(Shell shell, DebitNote note) throws Exception {
    // 印刷準備カーソル
    WaitCursor cursor = new WaitCursor(shell);
    PageNumberingPrinter printBinder;
    try {
      // 印刷ビューア
      printBinder = new PageNumberingPrinter(false);
      DebitNote.Data data = note.getData();
      printBinder.addPrint(data.reportPrint);
    } finally {
      cursor.dispose();
    }
    // Unlike printNote, this ignores GlobalFlag and always opens the viewer.
    printBinder.viewReport();
  }
}
