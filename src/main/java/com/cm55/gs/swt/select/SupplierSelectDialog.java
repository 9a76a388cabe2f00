/*
 * Lets the user pick one supplier in the order findAllSorted returns. The name array is built
 * position by position with the records, so the list index from the dialog selects the matching
 * supplier, and a negative index yields null.
 */
package com.cm55.gs.swt.select;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;

/**
 * 仕入先を名前順に並べて一つ選ばせるモーダルダイアログ。
 */
public class SupplierSelectDialog {

  protected final Control owner;
  protected final String title, groupTitle, message;

  public SupplierSelectDialog(Control owner, String title, String groupTitle, String message) {
    this.owner = owner;
    this.title = title;
    this.groupTitle = groupTitle;
    this.message = message;
  }

  /** 開いて選ばれた仕入先を返す。キャンセルならnull */
  public Supplier select(Session session) {
    Supplier.SupplierStore store = session.getStore(Supplier.class);
    Supplier[] suppliers = store.findAllSorted();
    String[] names = new String[suppliers.length];
    for (int i = 0; i < suppliers.length; i++) names[i] = suppliers[i].getName();
    int index = new ListSelectDialog(owner, title, groupTitle, message, names).open();
    return index < 0? null:suppliers[index];
  }

  /**
   * Same as select.
   */
  public Supplier open(Session session) {
    return select(session);
  }
}
