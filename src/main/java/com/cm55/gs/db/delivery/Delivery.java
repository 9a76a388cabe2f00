/*
 * Stores a delivery with its state, remarks and optional trace link, and runs its life cycle
 * against the customer and goods rows beneath it. loadCustomers fills the customers cache, each
 * entry with its goods, and countTradedCustomers and complete read that cache. complete marks the
 * delivery done, consumes the goods states and refreshes each customer trade touched.
 * deleteDelivery and the store's deleteOlderThan remove deliveries under a savepoint, and the
 * mapping class chains a join query from the delivery through its trace.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinQuery;
import com.cm55.gs.orm.join.JoinedTable;
import com.cm55.gs.orm.join.root.RootNode;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 配送。
 *
 */
@TableMapping(
  tableName="gs_delivery",
  keyClass=Delivery.DeliveryStore.class,
  sequenceName="dvy",
  indexColumns= {"0:dvy_state", "1:dvy_close_number"}
)
public class Delivery extends Record
{

  /**
   * 配送状態列挙
   *
   */
  public static enum DeliveryState
  {

    /** 準備中 */
    PREPARING("準備中"),

    /** 配送中 */
    PROCESSING("配送中"),

    /** 完了 */
    COMPLETED("完了");

    // ==============================================================
    /** 説明文字列 */
    public final String desc;

    /**
     * Each constant carries a display string, but the ordinal is what gets stored in dvy_state, so
     * reordering the constants would reinterpret existing rows.
     */
    DeliveryState(String desc)
    {
      this.desc = desc;
    }
  }

  // ==================================================================

  private final static Logger logger = LogFactory2.getLogger(Delivery.class);

  // ==================================================================

  /** 伝票（トレース）ID */
  @Column(refClass= Trace.class, description = "トレース", nullable = true)
  public Long dvy_trace_id;

  /** 全体備考 */
  @Column(size=0, description = "備考", nullable = true)
  public String dvy_remarks;

  /** 配送状態 */
  @Column(description = "状態")
  public int dvy_state;

  /** 締め番号 NOTUSED */
  @Column(description = "締め番号。使用していない")
  public int dvy_close_number;

  /** 配送顧客をロードしておくためのキャッシュ */
  public transient ArrayList<DeliveryCustomer> customers;

  // =========================================================

  /**
   * 伝票を返す
   */
  public Trace getTrace() {
    Trace.TraceStore traceStore = getSession().getStore(Trace.class);
    return traceStore.findRecord(dvy_trace_id);
  }

  /**
   * ステートを返す
   * 
   */
  public DeliveryState getDeliveryState() {
    // Maps the stored ordinal back through values(): 0 gives PREPARING, 1 PROCESSING and 2
    // COMPLETED, and any other stored number throws an index exception.
    return DeliveryState.values()[dvy_state];
  }

  /**
   * ステートをセットする
   * 
   * @param state ステート
   */
  public void setState(DeliveryState state) {
    // Stores the ordinal, which getDeliveryState and countByState read back; state must not be null.
    this.dvy_state = state.ordinal();
  }

  /**
   * 該当顧客取引を数える
   *
   */
  public int countTradedCustomers()
  {
    // Counts customers whose getTradeIds set is non-empty; customers must already be filled by
    // loadCustomers, with each customer's goods loaded, or the loop fails on null.
    int cnt = 0;
    for (DeliveryCustomer customer: customers) {
      Set<Long> tradeIds = customer.getTradeIds();
      if (tradeIds.size() > 0) cnt++;
    }
    return cnt;
  }

  /**
   * 完了する。引き当て解消を行う
   */
  public void complete() {

    // Reloads the customers and their goods from the database so the cache matches the stored rows
    // before any state is changed.
    this.loadCustomers();

    setState(DeliveryState.COMPLETED);

    // 俺達が持っている商品の引き当て分をすべて解消
    for (DeliveryCustomer customer : customers) {
      for (DeliveryGoods goods : customer.goods) {
        goods.consumeStates();
      }
    }

    // Gathers the distinct trade-goods ids across all customers; two goods rows pointing at the
    // same trade-goods row add it only once.
    Set<Long>custTradeGoodsIds = new HashSet<> ();
    for (DeliveryCustomer customer : customers) {
      for (DeliveryGoods goods : customer.goods) {
        custTradeGoodsIds.add(goods.dvg_cust_trade_goods_id);
      }
    }

    Set<Long> custTradeIds = new HashSet<> ();

    // The Long array is cast to Object so it is passed as the single query argument instead of
    // being spread as varargs; the query maps each trade-goods id to its parent trade id.
    QueryResult qr = getSession().query("select ctg_cust_trade_id from gs_cust_trade_goods where f_id in ([)", (Object)custTradeGoodsIds.toArray(new Long[0]));
    try {
      while (qr.next()) {
        custTradeIds.add((Long)qr.getObject(0));
      }
    } finally {
      qr.close();
    }

    // Each affected trade recomputes its state and receivable from the goods states consumed above
    // and is then written back, so this loop must come after the consume loop.
    CustomerTrade.TradeStore tradeStore = getSession().getStore(CustomerTrade.class);
    CustomerTrade[]custTrades = tradeStore.getRecordsByIds((ProgressTracker)null, custTradeIds);
    for (CustomerTrade custTrade: custTrades) {
      custTrade.updateStateAndReceivable();
      custTrade.write(null);
    }
  }

  // Returns false without touching anything when completedOnly is set and the delivery is not
  // COMPLETED; otherwise deletes the rows inside a savepoint and returns true.
  public boolean deleteDelivery(boolean completedOnly) {
    if (completedOnly) {
      if (getDeliveryState() != DeliveryState.COMPLETED)  return false;
    }


    // All deletes below share one savepoint, which is committed only after the last one; if a
    // delete throws, the finally block rolls back.
    Transaction savept = getSession().savepoint();
    try {

      // まず配送トレードと配送商品を削除
      for (DeliveryCustomer dTrade: queryCustomers()) {
        // Rows are read fresh through queryCustomers and getGoods rather than from the cache, and
        // children go before parents: goods first, then the customer row, and the delivery last.
        for (DeliveryGoods dGoods: dTrade.getGoods()) {
          dGoods.deleteRecord(null);
        }
        dTrade.deleteRecord(null);
      }
      deleteRecord(null);
      savept.commit();
      return true;
    } finally {
      savept.rollback();
    }
  }

  /**
   * 配送対象の各種テーブルをロードしてキャッシュする
   * 
   */
  public void loadCustomers()
  {

    DeliveryCustomer.DeliveryCustomerStore deliveryCustomerStore = getSession().getStore(DeliveryCustomer.class);
    // Selects this delivery's customer rows sorted by dvt_delivery_order and replaces any earlier
    // cache with a new list.
    DeliveryCustomer[] customers = deliveryCustomerStore.getRecordsWhere(null, "dvt_delivery_id=" + f_id + " order by dvt_delivery_order");
    this.customers =new ArrayList<> (Arrays.asList(customers));

    for (DeliveryCustomer rec : customers)
    {
      rec.loadGoods();
    }
  }

  /**
   * 配送対象の配送顧客を配送順に取得する
   * 
   */
  public DeliveryCustomer[] queryCustomers()
  {
    DeliveryCustomer.DeliveryCustomerStore deliveryCustomerStore = getSession().getStore(DeliveryCustomer.class);
    return deliveryCustomerStore.getRecordsWhere(null, "dvt_delivery_id=" + f_id + " order by dvt_delivery_order");
  }

  // ================================================================
  //
  // DeliveryStore
  //
  // ================================================================

  public static class DeliveryStore extends RecordStore<Delivery> {

    public DeliveryStore(Session session, EntityMapping entityMapping) {
      super(session, entityMapping);

    }

    public int countByState(DeliveryState state) {
      // The ordinal is concatenated into the SQL, which matches how setState stores it; state must
      // not be null.
      QueryResult qr = session.query("select count(*) from gs_delivery where dvy_state="+state.ordinal());
      try {
        qr.next();
        Number n = qr.getNumber(0);
        if (n == null) return 0;
        return n.intValue();
      } finally {
        qr.close();
      }
    }

    public void deleteOlderThan(EDate date) {
      Transaction savept = session.savepoint();
      try {
        // Only deliveries whose trace date is before the given date are picked; a delivery without
        // a trace gets a null trc_date, fails the comparison and is kept.
        Set<Long> ids = session.queryIds("select DVY.f_id from gs_delivery DVY left outer join gs_trace TRC on TRC.f_id=dvy_trace_id where trc_date < ?", date);
        for (Long id: ids) {
          Delivery delivery = (Delivery)session.getRecord(id);
          // Passing true means only completed deliveries are removed; any other delivery among the
          // ids returns false and stays.
          delivery.deleteDelivery(true);
        }
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }

  // ================================================================
  //
  // Mapping
  //
  // ================================================================

  public static class DeliveryMapping {

    public JoinQuery mapping;
    public RootNode<Delivery> deliveryMapping;
    public JoinedTable traceMapping;
    public JoinedTable customerTradeMapping;
    public JoinedTable tradeGoodsMapping;

    public DeliveryMapping(Session session) {
      // Builds the join chain of the root delivery, then Trace, then the Staff table off the
      // trace, then Person off that, with each node joined to the one before.
      mapping = new JoinQuery(session, new JoinNode[] {
        deliveryMapping = new RootNode<Delivery> (Delivery.class),
        traceMapping = new JoinedTable<Trace> (Trace.class, deliveryMapping),
        customerTradeMapping = new JoinedTable<> (com.cm55.gs.db.staff.Staff.class, traceMapping),
        tradeGoodsMapping = new JoinedTable<> (Person.class, customerTradeMapping) });
    }
  }
}
