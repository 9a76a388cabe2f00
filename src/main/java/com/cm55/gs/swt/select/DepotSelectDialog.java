/*
 * Lets the user pick one depot from every depot record, in store order, through a list dialog. The
 * name array is built index for index with the record array, so the list index that comes back
 * maps straight to a record.
 */
package com.cm55.gs.swt.select;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;

/**
 * デポを並べて一つ選ばせるモーダルダイアログ。陳列用でないデポ（倉庫など）も並べる（棚卸の新規と同じ）。
 */
public class DepotSelectDialog {

  protected final Control owner;
  protected final String title, groupTitle, message;

  public DepotSelectDialog(Control owner, String title, String groupTitle, String message) {
    this.owner = owner;
    this.title = title;
    this.groupTitle = groupTitle;
    this.message = message;
  }

  /** 開いて選ばれたデポを返す。キャンセルならnull */
  public Depot open(Session session) {
    Depot.DepotStore store = session.getStore(Depot.class);
    Depot[] depots = store.getAllRecords(null);
    String[] names = new String[depots.length];
    for (int i = 0; i < depots.length; i++) names[i] = depots[i].dpt_name;
    int index = new ListSelectDialog(owner, title, groupTitle, message, names).open();
    // A negative index means the list dialog was cancelled, so null is returned.
    return index < 0? null:depots[index];
  }

  /**
   * Same as open.
   */
  public Depot select(Session session) {
    return open(session);
  }
}
