/*
 * Checks that a supplier picked from the filter panel's popup becomes the panel's selected
 * supplier. It creates one supplier in a fresh database and builds the panel on a test shell. It
 * then fires the events a user would cause, drains the event queue and compares the panel's state
 * with the created record.
 */
package com.cm55.gs.swt.supplier;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.ui.Binder;

/**
 * 表示対象商品の「仕入先ごと」：ポップアップで選んだ仕入先が選ばれ、ラベルに出る（Xvfb上で動かす）。
 */
public class SupplierFilterPanelFirebirdTest {

  @Test
  void supplierPickedFromPopupIsSelected() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("supplierfilter");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      Supplier supplier = DatabaseCreatorTest.FreshDatabase.supplier(session, "青葉商事");

      SupplierFilterPanel panel = new SupplierFilterPanel();
      panel.createControl(new Binder(), owner, null);
      panel.initSelector(owner, session);
      // The selector list below is read only after this event reaches the supplier button.
      panel.supplierButton.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
      org.eclipse.swt.widgets.List list = panel.supplierSelector.getList();
      // The assertions rely on row 0 being the supplier created above.
      list.select(0);
      list.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
      Display display = owner.getDisplay();
      // This loop ends once readAndDispatch finds no queued event.
      while (display.readAndDispatch()) {}

      assertEquals(supplier.f_id, panel.getSelectedSupplier().f_id);
      assertEquals("青葉商事", panel.supplierLabel.getText());
      assertFalse(panel.allButton.getSelection());
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
