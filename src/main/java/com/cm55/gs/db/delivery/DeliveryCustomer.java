/*
 * Records one customer trade's place within a delivery, by delivery id, trade id and delivery
 * order, and reaches the related trade, customer, delivery and goods rows through the session.
 * loadGoods fills the goods cache that getTradeIds needs. getTradeIds narrows the trades behind
 * those goods to those whose goods states are all DELIVERING and caches the answer on the
 * instance. The mapping classes join these rows to the trade, the customer and customer info, and
 * CustomerStore loads them for one delivery in delivery order.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.customer.CustomerInfoTable;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.join.JoinMapping;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinQuery;
import com.cm55.gs.orm.join.JoinedTable;
import com.cm55.gs.orm.join.ParentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 配送先取引配数。<br/>
 * 「配送」内に含まれる「顧客取引」に対して、配送商品と数量のセットと指定備考を持っている。<br/>
 * <br/>
 * 親：配送、顧客取引。
 * 子：配送商品。
 * 孫：配送商品状態。
 * 
 *
 */
@TableMapping(
    tableName = "gs_delivery_customer",
    keyClass=DeliveryCustomer.DeliveryCustomerStore.class,
    sequenceName="dvt"
)

public class DeliveryCustomer extends Record
{

  /**
   * 配送ID
   */
  @Column(refClass=Delivery.class, description = "配送レコードID")
  public Long dvt_delivery_id;

  /**
   * 取引
   */
  @Column(refClass=CustomerTrade.class, description="配送対象取引")
  public Long dvt_cust_trade_id;

  /**
   * Sort key for the queries that list a delivery's customers, both in Delivery and in
   * selectByDeliveryId.
   */
  @Column(description="配送順序")
  public int dvt_delivery_order;

  // ================================================================

  public transient ArrayList<DeliveryGoods> goods;

  // ================================================================
  
  private transient Set<Long>tradeIdCache;

  // ================================================================

  /**
   * 取引を取得する
   * 
   * @return 取引
   */
  public CustomerTrade getCustTrade()
  {
    CustomerTrade.TradeStore custTradeStore = getSession().getStore(CustomerTrade.class);
    return custTradeStore.findRecord(dvt_cust_trade_id);
  }

  /**
   * 顧客を取得する
   * 
   * @return 顧客
   */
  public Customer getCustomer()
  {
    CustomerTrade trade = getCustTrade();
    // 顧客を返す
    return trade.getCustomer();
  }

  /**
   * 配送を取得する
   * 
   * @return 配送
   */
  public Delivery getDelivery()
  {
    return (Delivery)getSession().getRecord(dvt_delivery_id);
  }

  /**
   * Reads the goods rows fresh on each call and leaves the goods cache untouched, unlike
   * loadGoods.
   */
  public DeliveryGoods[]getGoods() {
    DeliveryGoods.DeliveryGoodsStore deliveryGoodsStore = getSession().getStore(DeliveryGoods.class);
    return deliveryGoodsStore.getRecordsWhere(null, "dvg_delivery_customer_id=" + f_id);
  }

  public void loadGoods() {
    DeliveryGoods.DeliveryGoodsStore deliveryGoodsStore = getSession().getStore(DeliveryGoods.class);
    DeliveryGoods[] goods = deliveryGoodsStore.getRecordsWhere(null, "dvg_delivery_customer_id=" + f_id);
    this.goods = new ArrayList<> (Arrays.asList(goods));
  }

  // ================================================================

  public Set<Long> getTradeIds ()
  {
    // The result is computed once per instance, so calls that hit the cache do not see later
    // changes to goods or their states.
    if (tradeIdCache != null) return tradeIdCache;

    // goods must already be loaded by loadGoods; the first query turns the goods' trade-goods ids
    // into the distinct ids of their trades and skips nulls from the outer join.
    Set<Long> tradeGoodsIds = new HashSet<> ();
    for (DeliveryGoods goodsItem: goods) tradeGoodsIds.add(goodsItem.dvg_cust_trade_goods_id);
    Set<Long> tradeIds = new HashSet<> ();
    QueryResult qr = getSession().query("select T.f_id from gs_cust_trade_goods G left outer join gs_cust_trade T on T.f_id=G.ctg_cust_trade_id where G.f_id in ([) group by T.f_id", (Object)tradeGoodsIds.toArray(new Long[0]));
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        if (id != null) {
          tradeIds.add(id);
        }
      }
    } finally {
      // The second query removes each trade that has any goods state other than DELIVERING: a
      // trade with one DELIVERING state and one of another kind is dropped, while a trade whose
      // states are all DELIVERING stays.
      qr.close();
    }    qr = getSession().query("select T.f_id from gs_cust_trade T left outer join gs_cust_trade_goods G on T.f_id=G.ctg_cust_trade_id left outer join gs_cust_goods_state S on G.f_id=S.cgs_cust_trade_goods_id where T.f_id in ([) and S.cgs_state<>? group by T.f_id", (Object)tradeIds.toArray(new Long[0]), GoodsStateKind.DELIVERING.ordinal());
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        tradeIds.remove(id);
      }
    } finally {
      qr.close();
    }

    tradeIdCache = tradeIds;
    return tradeIds;
  }
  
  // ================================================================

  /**
   * 配送顧客ストア
   * 
   * 
   */
  public static class DeliveryCustomerStore extends RecordStore<DeliveryCustomer> {

    public DeliveryCustomerStore(Session session, EntityMapping entityMapping)
    {
      super(session, entityMapping);
    }
  }

  // ================================================================

  /**
   * マッピング
   * 
   */
  public static class DeliveryCustomerMapping extends JoinMapping<DeliveryCustomer> {

    public JoinedTable customerTradeMapping;
    public JoinedTable customerMapping;
    public CustomerInfoTable customerRelationMapping;

    public DeliveryCustomerMapping(Session session) {
      super(session, DeliveryCustomer.class);
      // The root node from JoinMapping heads the chain, with the trade joined off the root, the
      // customer off the trade and the customer info table off the customer.
      joinedQuery = new JoinQuery(session, new JoinNode[] {
          (JoinNode)rootNode, customerTradeMapping = new JoinedTable<CustomerTrade> (CustomerTrade.class, (ParentNode)rootNode),
          customerMapping = new JoinedTable<Customer> (Customer.class, customerTradeMapping),
          customerRelationMapping = new CustomerInfoTable(customerMapping) });
    }

    public void selectByDeliveryId(Long deliveryId) {
      // The delivery id is concatenated into the SQL text, so the root node's rows become that
      // delivery's customer rows in delivery order.
      rootNode.setSql("select f_id from gs_delivery_customer where dvt_delivery_id="+deliveryId+" order by dvt_delivery_order");
    }
  }
  /**
   * 配送の顧客の一覧。配送を指定して読み込む。
   */
  public static class CustomerStore extends DeliveryCustomerMapping {

    /** 結合された表の並び */
    public final JoinQuery mapping;

    public CustomerStore(Session session) {
      super(session);
      mapping = joinedQuery;
    }

    /** 配送の顧客を配送順に読み込む */
    public void loadDelivery(Long deliveryId) {
      // The root SQL must be set before load runs the join.
      selectByDeliveryId(deliveryId);
      load();
    }

    /** 空にする */
    public void clear() {
      // An empty id array makes load produce no rows.
      rootNode.setIds(new Long[0]);
      load();
    }
  }
}
