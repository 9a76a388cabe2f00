/*
 * Order group record that rolls its order goods lines and their buying batches up into done,
 * adjusted and buying totals, plus a buying completion state. recalcStatus reads the lines, the
 * batches and their amounts, writes this record, then has the owning supplier order recalculate. A
 * change to a line should therefore be followed by update or recalcStatus. The nested store lists
 * groups by order in serial order and keeps the serial counter in step with the table.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 発注グループ。一つの発注書に属する発注商品のグループ。
 *
 */
@TableMapping(tableName="gs_supp_order_group", keyClass=OrderGroup.OrderGroupStore.class,
sequenceName="sgr")
public class OrderGroup extends Record {
  private static final Logger log = LogFactory2.getLogger(OrderGroup.class);
  public OrderGroup() {

  }
  @Column(comment="シリアル番号。発注番号", serial=true)
  public int sgr_serial;

  @Column(foreignKey=SupplierOrder.class, comment="発注書ＩＤ")
  public Long sgr_supp_order_id;

  @Column(comment="発注計。発注時の伝票合計金額。発注以降は変更されることは無い", type=Double.class)
  public GsPrice sgr_total_price = GsPrice.ZERO;

  @Column(comment="修正伝票計。修正した伝票合計金額。仕入処理等によって変更される。", type=Double.class)
  public GsPrice sgr_adjust_price = GsPrice.ZERO;

  /** 入荷、キャンセル計 */
  @Column(comment="入荷（あるいはキャンセル）計。入荷した商品の合計金額。入荷処理によって変更される。発注商品がすべて入荷しても発注金額とは一致するはず。", type=Double.class)
  public GsPrice sgr_done_price = GsPrice.ZERO;

  /** この発注伝票に対する仕入金額合計 */
  @Column(comment="この発注伝票に対する仕入金額合計。仕入が分割されていると、発注合計金額とは一致しない場合がある。", type=Double.class)
  public GsPrice sgr_buying_price = GsPrice.ZERO;

  @Column(comment="この発注伝票に対する仕入の完了状態")
  public int sgr_buying_completed;

  public SupplierOrder getSuppOrder() {
    return findById(sgr_supp_order_id);
  }

  public SuppOrderGoods[] listOrderGoods() {
    SuppOrderGoods.Store store = getSession().getStore(SuppOrderGoods.class);
    return store.findByOrderGroupId(f_id);
  }

  /**
   * Flattens the chains of every order goods line into one array, in line order.
   */
  public OrderChain[] getOrderChains() {
    List<OrderChain> l = new ArrayList<>();
    for (var orderGoods: getOrderGoods()) {
      for (var orderChain:orderGoods.getChains()) l.add(orderChain);
    }
    return l.toArray(new OrderChain[0]);
  }

  /**
   * A HashSet drops repeats when several chains lead to the same customer; the order of the result
   * is unspecified.
   */
  public Customer[] getCustomers() {
    Set<Customer> s = new HashSet<>();
    for (var orderChain:getOrderChains()) s.add(orderChain.getCustTradeGoods().getCustomerTrade().getCustomer());
    return s.toArray(new Customer[0]);
  }

  public void recalcStatus() {
    if (log.isTraceEnabled()) log.trace("recalcStatus ... ");
    var orderGoodsArray = getOrderGoods();

    if (log.isTraceEnabled()) {
      for (var orderGoods:orderGoodsArray) {
        log.trace(" --- "+orderGoods.f_id+","+System.identityHashCode(orderGoods)+", "+orderGoods.sog_quantity+","+orderGoods.sog_adjust_qty+","+orderGoods.sog_done);
      }
    }

    // 入荷金額合計を計算
    sgr_done_price = GsPrice.ZERO;
    for (var orderGoods:orderGoodsArray) {
      sgr_done_price = sgr_done_price.plus(orderGoods.getDoneAmount());
    }

    // 修正伝票計
    sgr_adjust_price = GsPrice.ZERO;
    for (var orderGoods:orderGoodsArray) {
      sgr_adjust_price = sgr_adjust_price.plus(orderGoods.getAdjustAmount());
    }

    if (log.isTraceEnabled()) log.trace("sgr_adjust_price:"+sgr_adjust_price+", sgr_done_price:"+sgr_done_price);

    var anyBuying = false;
    var anyNonBuying = false;
    sgr_buying_price = GsPrice.ZERO;
    // The remaining quantity of each line is its adjusted quantity minus each batch quantity. For
    // example, adjusted 10 with batches of 4 and 6 leaves 0, while a single batch of 4 leaves 6
    // and marks the group as not fully bought.
    for (var orderGoods:orderGoodsArray) {
      var nonBuying = orderGoods.sog_adjust_qty;
      if (log.isTraceEnabled()) log.trace("orderGoods:"+nonBuying);
      for (var buyingGoods:orderGoods.getBatches()) {
        if (log.isTraceEnabled()) log.trace("buyingGoods:"+buyingGoods.sbg_quantity);
        nonBuying = nonBuying.minus(buyingGoods.sbg_quantity);
        sgr_buying_price = sgr_buying_price.plus(buyingGoods.getTotalPrice());
        anyBuying = true;
      }
      if (nonBuying.isPositive()) anyNonBuying = true;
    }

    // FULL when no line has a positive remainder, which includes a group with no lines. HALF when
    // some quantity remains and any line has a batch. NONE when nothing has been bought.
    if (!anyNonBuying) {
      setCompletion(CompletedType.FULL);
    } else if (anyBuying) {
      setCompletion(CompletedType.HALF);
    } else {
      setCompletion(CompletedType.NONE);
    }

    if (log.isTraceEnabled()) log.trace("sgr_buying_completed:"+sgr_buying_completed+", sgr_buying_price:"+sgr_buying_price);

    // This record is written before the owning supplier order recalculates, so the parent's
    // recalculation runs after these totals are stored.
    write(null);
    getSuppOrder().recalcStatus();
  }

  /** 明細の変更（入荷数など）を取り込み、合計と状態を計算し直して書き込む。発注伝票も計算し直す */
  public void update() {
    recalcStatus();
  }

  public SuppOrderGoods[] getOrderGoods() {
    SuppOrderGoods.Store store = getSession().getStore(SuppOrderGoods.class);
    return store.findByOrderGroupId(f_id);
  }

  /**
   * Buying groups whose sgr_order_group_id equals this group's id.
   */
  public BuyingGroup[] getDetails() {
    BuyingGroup.BuyingGroupDao store = getSession().getStore(BuyingGroup.class);
    return store.findWhere(null, "sgr_order_group_id="+f_id);
  }


  /**
   * The column stores the enum ordinal, so reordering CompletedType changes the meaning of stored
   * values, and a value outside 0..3 throws ArrayIndexOutOfBoundsException.
   */
  public CompletedType getCompletion() {
    return CompletedType.values()[sgr_buying_completed];
  }

  private void setCompletion(CompletedType type) {
    sgr_buying_completed = type.ordinal();
  }

  public static class OrderGroupStore extends RecordStore<OrderGroup> {

    public OrderGroupStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public OrderGroup[] findByOrder(SupplierOrder o) {
      OrderGroup result[] = getRecordsWhere(null,"sgr_supp_order_id="+o.f_id);
      // Sorts ascending by serial, so groups come out in order-number order.
      Arrays.sort(result,new Comparator<OrderGroup>(){
        public int compare(OrderGroup a, OrderGroup b) {
          return a.sgr_serial - b.sgr_serial;
        }
      });
      return result;
    }

    public OrderGroup findBySerial(int serial) {
      return getRecordWhere("sgr_serial="+serial);
    }

    /**
     * Reserves count values from the counter named after this table.
     */
    public Counter.CounterRange createCounter(int count) {
      return Counter.allocateCounterRange(session, mapping.getTableName(), count);
    }

    /** シリアル最大のものを取ってきて、その次の値をカウンタに設定する。 */
    public void allocateSerial() {
      QueryResult qr = session.executeQuery("select max(sgr_serial) from gs_supp_order_group");
      qr.next();
      var n = (Number) qr.getObject(0);
      // max returns null on an empty table, so the counter then starts at 1; otherwise, for
      // example, a max of 41 sets it to 42.
      int v = (n == null) ? 1 : (n.intValue()+1);
      Counter.setCounterValue(session, mapping.getTableName(), v);
    }
  }

}
