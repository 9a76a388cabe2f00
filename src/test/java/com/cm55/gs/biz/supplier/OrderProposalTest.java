/*
 * Checks OrderPolicy.getSuggestedOrder with small policies built from an order point, an adequate
 * stock and an order unit. Each case gives a valid stock and whether an order is still pending.
 */
package com.cm55.gs.biz.supplier;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.value.GsQuantity;

/**
 * 発注点による推奨発注数（{@link UnderOrderPointPlan}が商品ごとに使う規則）。
 */
public class OrderProposalTest {

  private static OrderPolicy policy(int orderPoint, int adequate, int unit) {
    OrderPolicy policy = new OrderPolicy();
    policy.gop_order_point = new GsQuantity(orderPoint);
    policy.gop_adequate_stock = new GsQuantity(adequate);
    policy.gop_order_unit = new GsQuantity(unit);
    return policy;
  }

  private static int suggested(OrderPolicy policy, int valid, boolean underAction) {
    return policy.getSuggestedOrder(new GsQuantity(valid), underAction).intValue();
  }

  @Test
  public void orderPointAdequateStockAndUnit() {
    OrderPolicy policy = policy(5, 20, 6);
    // 発注点を上回る間は発注しない
    assertEquals(0, suggested(policy, 6, false));
    // 発注点に達したら適正在庫までの15を発注単位6に切り上げて18
    assertEquals(18, suggested(policy, 5, false));
    // 発注済で未入荷のときは発注点を下回るまで発注しない
    assertEquals(0, suggested(policy, 5, true));
    // At 4 the stock is below the point: 20 − 4 = 16, rounded up to three units of 6, gives 18.
    assertEquals(18, suggested(policy, 4, true));

    // 発注単位1ならそのまま、有効在庫がマイナスならその分も加える
    OrderPolicy single = policy(5, 20, 1);
    assertEquals(20, suggested(single, 0, false));
    // 20 − (−3) = 23.
    assertEquals(23, suggested(single, -3, false));

    // 適正在庫が有効在庫以下なら発注しない
    assertEquals(0, suggested(policy(5, 3, 1), 4, false));
  }
}
