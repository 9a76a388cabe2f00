/*
 * Copies text to the system clipboard as plain text and hands requests for the selected customers
 * to CustomerClipboard; getInstance returns one shared instance.
 */
package com.cm55.gs.swt.clip;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;

/**
 * システムのクリップボードへ文字列を写す。顧客クリップからの取り出しもここから呼べる。
 */
public class ClipboardUtil {

  private static final ClipboardUtil instance = new ClipboardUtil();

  public static ClipboardUtil getInstance() {
    return instance;
  }

  /** 文字列をシステムのクリップボードに写す（表計算に貼れるタブ区切り等） */
  public void copy(Session session, String text) {
    Display display = Display.getCurrent();
    // Display.getCurrent is null off the UI thread, and then nothing is copied, as with null text;
    // the session argument is not used.
    if (display == null || text == null) return;
    Clipboard clipboard = new Clipboard(display);
    try {
      // The native Clipboard handle is disposed in finally, even if setContents throws.
      clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    } finally {
      clipboard.dispose();
    }
  }

  /** 顧客クリップで選ばれている顧客 */
  public static Customer[] getCustomers(Session session) {
    return CustomerClipboard.getSelectedCustomers(session);
  }
}
