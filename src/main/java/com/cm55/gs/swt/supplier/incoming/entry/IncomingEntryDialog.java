/*
 * Opens the incoming editor titled for new entry on a fresh IncomingModel built from the session
 * and supplier, and returns whatever the editor's edit call gives back. The stored parent control
 * is used only to anchor that editor.
 */
package com.cm55.gs.swt.supplier.incoming.entry;

import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingPanel.IncomingEditorPart;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先を指定した新規入荷の入力。空の入荷モデルを入荷編集画面で編集する。
 */
public class IncomingEntryDialog {

  private final Control parent;

  public IncomingEntryDialog(Control parent) {
    this.parent = parent;
  }

  /**
   * 入荷入力を行う。
   * @return 入荷が確定された場合そのモデル、取消ならnull
   */
  public IncomingModel open(Session session, Supplier supplier) {
    HelpPage helpPage = new HelpPage("window/buying/IncomingList.html#New");
    return new IncomingEditorPart(parent, "入荷入力", helpPage).edit(session, new IncomingModel(session, supplier));
  }
}
