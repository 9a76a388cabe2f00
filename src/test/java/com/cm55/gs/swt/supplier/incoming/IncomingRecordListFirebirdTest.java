/*
 * Creates an order line and one incoming record linked to it, then opens an IncomingRecordList
 * inside a RecordSelectDialog with the session. It fires a changed-record notice for the order
 * line to check that the list follows it: the list must then hold that order line, and its
 * incoming query must show one row. Closing the dialog must dispose its shell. The owner shell,
 * the session and the fresh database are released in finally.
 */
package com.cm55.gs.swt.supplier.incoming;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.lock.RecordPanel;

/**
 * 伝票検索の入荷情報：セッションを与えて開いた入荷リストは、選ばれた発注商品の入荷を示し、閉じられる（Xvfb上で動かす）。
 */
public class IncomingRecordListFirebirdTest {

  @Test
  void listOpenedWithASessionFollowsTheChosenOrderLineAndCloses() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("incoming");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      Goods goods = DatabaseCreatorTest.FreshDatabase.goods(session, 1);
      SuppOrderGoods.Store orderStore = session.getStore(SuppOrderGoods.class);
      SuppOrderGoods orderGoods = orderStore.newRecord();
      orderGoods.sog_goods_id = goods.f_id;
      orderGoods.sog_quantity = new GsQuantity(10);
      orderGoods.write(null);
      SupplierIncoming.SupplierIncomingDao incomingStore = session.getStore(SupplierIncoming.class);
      SupplierIncoming incoming = incomingStore.newRecord();
      incoming.sin_goods_id = goods.f_id;
      // The incoming record points at the order line through sin_order_goods_id, which is the link
      // the list needs to find it for that line.
      incoming.sin_order_goods_id = orderGoods.f_id;
      incoming.sin_quantity = new GsQuantity(10);
      incoming.write(null);

      // as IncomingRecordListFactory joins them, opened as OrderGoodsPanel.incomingList opens it
      IncomingRecordList list = new IncomingRecordList();
      RecordPanel.RecordSelectDialog<SuppOrderGoods> dialog =
        new RecordPanel.RecordSelectDialog<SuppOrderGoods>(owner, "入荷リスト", SuppOrderGoods.class, list);
      // The dialog is opened with the session before the notice is fired, so the list is already
      // open when the change arrives.
      dialog.open(session);
      // a row chosen in the slip's grid
      orderStore.fireChangedRecord(null, orderGoods);

      assertSame(orderGoods, list.record);
      // One row: the single incoming record written above.
      assertEquals(1, list.incomingQuery.getRowCount());
      dialog.close();
      assertTrue(dialog.getShell().isDisposed());
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
