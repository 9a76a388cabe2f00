/*
 * Collects filled JasperPrint outputs into one document. It can optionally replace each text
 * element whose full text is the marker 「#頁番号#」 with "n 頁 / 全 N 頁". addPrint appends pages to a
 * pending print, and resetCounter numbers that pending batch and moves it into the result. Each
 * batch between two resets is therefore numbered on its own. getResult flushes any pending pages
 * first, and print, viewReport and printOrView all output that result.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.swt.panels.GlobalFlag;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ページ番号を付加することが可能なプリント
 *
 */
public class PageNumberingPrinter {
  
  private static final Log log = LogFactory.getLog(PageNumberingPrinter.class);
  /**
   * true:ページ番号を付加する。falseの場合は付加しない
   * 付加するには「#頁番号#」という文字列を含めておく必要がある。
   */
  protected boolean renumbering;
  
  /**
   * 合算処理中のpagingされていてすべて合計されていないPrint。
   * resetCounterが呼ばれたり、getResultするとresultに同期される。
   */
  protected JasperPrint pendingPrint;
  
  /**
   * pagingがつけられ、合算されたPrint
   */
  protected JasperPrint resultPrint;

  /**
   * The flag is fixed here and applies to every batch flushed by resetCounter.
   */
  public PageNumberingPrinter(boolean reNumbering) {
    this.renumbering = reNumbering;
  }

  /**
   * Printを加える。
   */
  @SuppressWarnings("unchecked")
  public void addPrint(JasperPrint newPrint) {    
  
    // まだ何も加えられていない
    if (pendingPrint == null) {
      // The first print added is adopted as the pending print itself, and later prints only
      // contribute their pages to it.
      pendingPrint = newPrint;
      return;
    }
    
    // 順番にJRPrintPageを追加する。
    for (JRPrintPage page: newPrint.getPages()) {
      pendingPrint.addPage(page);
    }
  }

  /**
   * Pending状態を廃止し、すべて合算してResultに同期する。
   * すでにResultにあるものと合算する。
   */
  @SuppressWarnings("unchecked")
  public void resetCounter() {
    if (log.isTraceEnabled()) log.trace("resetCounter");
    if (pendingPrint == null) {
      if (log.isTraceEnabled()) log.trace("no pending, return");
      return;
    }
    
    // ページ番号を付加する必要があるか
    if (renumbering) {
      // Numbers restart at 1 for each pending batch: adding prints of 2 and 3 pages and then
      // resetting gives 1 to 5 of 5, and a later batch of 2 pages is numbered 1 to 2 of 2.
      List<JRPrintPage> pages = pendingPrint.getPages();
      int pageNumber = 0;
      for (JRPrintPage page: pages) {
        pageNumber ++;

        // 番号を付加する
        numberPage(page, pageNumber, pages.size());
      }
    }
    
    // The first flushed batch becomes the result object; later batches are appended to it, so
    // their page labels keep the totals of their own batch.
    if (resultPrint == null) {
      resultPrint = pendingPrint;
    } else {
      for (JRPrintPage page: pendingPrint.getPages()) {
        resultPrint.addPage(page);
      }
    }
    pendingPrint = null;
    if (log.isTraceEnabled()) log.trace("result:"+resultPrint);
  }
  
  @SuppressWarnings("unchecked")
  protected void numberPage(JRPrintPage page, int number, int total) {
    List<JRPrintElement> elementList = page.getElements();
    for (JRPrintElement el: elementList) {
      if (!(el instanceof JRTemplatePrintText)) continue;
      JRTemplatePrintText text = (JRTemplatePrintText)el;
      // Only an exact match of the whole text is replaced; a marker embedded in longer text is
      // left as it is.
      if (!"#頁番号#".equals(text.getFullText())) continue;

      text.setText(formatPageNumber(number, total));
    }
  }
  
  protected String formatPageNumber(int number, int total) {
    // For number 2 and total 5 this gives "2 頁 / 全 5 頁".
    return number+" 頁"+" / "+"全 "+total+" 頁";
  }
  
  public JasperPrint getResult() {
    if (log.isTraceEnabled()) log.trace("getResult entry");
    // Flushing here means pages still pending are numbered and included before the result is
    // returned.
    resetCounter();
    if (log.isTraceEnabled()) log.trace("result:"+resultPrint);
    return resultPrint;
  }
  
  public void viewReport() {
    JasperViewer.viewReport(getResult(), false);
  }

  public void print(boolean showDialog) {
    // プリンタが無ければ画面に表示する。そこから保存もできる
    if (PrintServiceLookup.lookupPrintServices(null, null).length == 0) {
      // Without any print service the report is shown in the viewer instead.
      viewReport();
      return;
    }
    // Without a dialog, printing runs on the calling thread and a failure is only printed to
    // standard error.
    if (!showDialog) {
      try {
        if (log.isTraceEnabled()) log.trace("before printReport");
        JasperPrintManager.printReport(getResult(), showDialog);
        if (log.isTraceEnabled()) log.trace("after printReport");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return;
    }

    // このロックはwindowOpenedが終了するまで有効
    final PrintLock lock = new PrintLock();

    // With a dialog, printing runs inside windowOpened of a tiny undecorated frame on the AWT
    // event thread, while the calling thread blocks until that handler sets done.
    Frame frame = new Frame();
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent we) {
        try {
          JasperPrintManager.printReport(getResult(), showDialog);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        synchronized (lock) {
          if (log.isTraceEnabled()) log.trace("lock passed");
          lock.done = true;
          lock.notifyAll();
        }
        // The frame is disposed only after the waiting thread has been released, whether or not
        // printing failed.
        frame.dispose();
      }
    });
    frame.setUndecorated(true);
    frame.setSize(2, 2);
    frame.setVisible(true);

    // 待機
    synchronized (lock) {
      // Checking done before each wait covers a notify that arrives before the wait starts, and it
      // also covers wakeups that happen while done is still false.
      for (;;) {
        if (lock.done) {
          break;
        }
        if (log.isTraceEnabled()) log.trace("waiting passed");
        try {
          lock.wait();
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * A monitor object shared between the waiting caller and the windowOpened handler.
   */
  private static class PrintLock {
    boolean done = false;
  }

  public void printOrView(boolean dialogIfPrint) {
    // When the global flag is true, the report is always shown on screen and never printed.
    if (GlobalFlag.getValue()) {
      viewReport();
    } else {
      print(dialogIfPrint);
    }
  }

}
