/*
 * Checks that saving order-policy edits through OrderPolicyList creates a policy only for goods
 * that were edited. On a fresh database, two goods without policies are loaded, and only the first
 * gets an adequate stock. After the save, the first has a stored policy with that stock and order
 * point 0, and the second still has none.
 */
package com.cm55.gs.biz.supplier;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 発注ポリシー編集の保存。ポリシーの無い商品は既定値（発注点・適正在庫0、発注単位1）で始まる。
 */
public class OrderPolicyListFirebirdTest {

  @Test
  void goodsWithoutPolicySaves() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("policy");
    Session session = fresh.database.getSession();
    try {
      Goods apple = goods(session, 10), orange = goods(session, 11);
      // Slots follow the order of the id array, so slot 0 is the first goods and slot 1 the
      // second.
      OrderPolicyList list = new OrderPolicyList(session, new Long[] { apple.f_id, orange.f_id });
      // りんごにだけ適正在庫を入れ、発注点は入れない。みかんは何も入れない
      list.getSlot(0).adequateStock = new GsQuantity(20);
      // The test requires save to return null for this edit.
      assertNull(list.save(null));
      OrderPolicy.OrderPolicyStore store = session.getStore(OrderPolicy.class);
      OrderPolicy policy = store.findByGoods(apple.f_id);
      assertEquals(20, policy.gop_adequate_stock.intValue());
      assertEquals(0, policy.gop_order_point.intValue());
      assertNull(store.findByGoods(orange.f_id));
    } finally {
      session.close();
      // The database is dropped only after the session on it has been closed.
      fresh.drop();
    }
  }
}
