/*
 * Checks that deleting a supplier still used as a goods record's main supplier leaves it in the
 * database and in the list. It sets up that link and commits it, binds the list panel to a shell
 * and the session, and selects the first grid row. It then deletes while two message boxes get
 * answered automatically, the second carrying the refusal.
 */
package com.cm55.gs.swt.supplier;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.ui.Binder;

/**
 * 仕入先リストの削除（Xvfb上で動かす）。
 */
public class SupplierListPanelFirebirdTest {

  /** その名のグループの仕入先 */
  /** 商品の主仕入先で削除できなかった仕入先はリストに残る */
  @Test
  void supplierInUseStaysListed() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("supplierlist");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      Supplier supplier = DatabaseCreatorTest.FreshDatabase.supplier(session, "青葉商事");
      Goods goods = DatabaseCreatorTest.FreshDatabase.goods(session, 1);
      // This link to the supplier is what the deletion below must refuse.
      goods.gds_main_supplier_id = supplier.f_id;
      goods.write(null);
      session.commit();

      SupplierListPanel panel = new SupplierListPanel();
      Shell shell = new Shell(owner);
      new Binder().createControl(shell, panel, panel.getPanelItem());
      panel.bindSession(session, shell);
      panel.supplierGrid.setSelection(0, 0);
      // This is set up before the deletion so the boxes that deleteSupplier opens get answered.
      // The returned strings are checked afterwards.
      List<String> answered = AloneStartProbe.answerMessageBoxesLater(owner.getDisplay(), 2);
      panel.deleteSupplier(null);

      assertEquals(2, answered.size(), answered.toString());
      assertTrue(answered.get(1).contains("削除できません"), answered.get(1));
      assertNotNull(((Supplier.SupplierStore) session.getStore(Supplier.class)).findRecord(supplier.f_id));
      // A count of 1 means the refused supplier kept its row.
      assertEquals(1, panel.supplierGrid.getRowCount());
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
