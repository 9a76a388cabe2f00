/*
 * Undoes a delivery in progress. For each customer in the delivery, it moves each trade goods
 * quantity from delivering back to stock-allocated. It then re-allocates stock at that goods row's
 * depot and location under the given trace. Finally it deletes the delivery. All of these steps
 * run inside one savepoint.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.inventory.StockAlloc.StockAllocStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * 配送中の配送を破棄する。配送作成（{@link DeliveryBuilder#createDelivery}）の逆で、配送商品の数量を
 * 配送中から引き当て済みに戻し、配送元のロケーションに在庫を引き当て直してから、配送を削除する。
 */
public class DeliveryRemover {

  private static final Logger log = LogFactory2.getLogger(DeliveryRemover.class);

  protected final Session session;

  protected final Delivery delivery;

  public DeliveryRemover(Session session, Delivery delivery) {
    this.session = session;
    this.delivery = delivery;
  }

  /**
   * 破棄する。在庫の引き当てはトレースで記録される。
   */
  public void remove(Trace trace) {
    if (log.isTraceEnabled()) log.trace("remove " + delivery.f_id);
    CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
    StockAllocStore allocStore = session.getStore(StockAlloc.class);

    // Every change below runs under this savepoint. If a step throws before commit, the rollback
    // in finally discards the state changes, allocations and deletion together.
    Transaction savept = session.savepoint();
    try {
      for (DeliveryCustomer customer : delivery.queryCustomers()) {
        // 作成時は一つの取引商品に引き当て元ロケーション毎の配送商品ができ、いずれも配送数量を持つので、
        // 取引商品毎に一度だけ戻す
        Set<Long> restored = new HashSet<>();
        for (DeliveryGoods goods : customer.getGoods()) {
          // Set.add returns false for an id already seen, so only the first goods row for a trade
          // goods id is used, with its quantity, depot and location. The set is rebuilt for each
          // customer, so the check spans one customer's goods only.
          if (!restored.add(goods.dvg_cust_trade_goods_id)) continue;
          stateStore.changeState(goods.dvg_cust_trade_goods_id, GoodsStateKind.DELIVERING, goods.dvg_quantity,
            GoodsStateKind.STOCK_ALLOC);
          allocStore.allocate(trace.f_id, goods.dvg_cust_trade_goods_id, goods.dvg_quantity, goods.dvg_depot_id,
            goods.dvg_depot_loc_id);
        }
      }
      delivery.deleteDelivery(false);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
}
