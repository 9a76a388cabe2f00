/*
 * Builds the reason selector's choices from every stored reason, sorted by udr_order.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.select.SelectorDialog;

import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;

/**
 * 持ち帰り理由の選択肢。表示順序の順に並べる。
 */
public class UndeliveryReasonMenu extends SelectorDialog.SelectMenu<UndeliveryReason> {

  public UndeliveryReasonMenu(Shell shell, Session session) {
    super(shell, loadReasons(session));
  }

  private static UndeliveryReason[] loadReasons(Session session) {
    UndeliveryReason.UndeliveryReasonStore store = session.getStore(UndeliveryReason.class);
    UndeliveryReason[] all = store.getAllRecords(null);
    // Arrays.sort on objects is stable, so reasons with the same udr_order keep the order the
    // store returned them in.
    Arrays.sort(all, (a, b) -> Integer.compare(a.udr_order, b.udr_order));
    return all;
  }
}
