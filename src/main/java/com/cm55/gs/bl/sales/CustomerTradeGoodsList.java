/*
 * Lists the trade goods lines of one customer as lazily loaded handles. setCustomer and
 * setOnlyWithState clear the cached array. size and get call load, which runs one SQL query for
 * the trade goods ids of the customer's valid trades and wraps each id in a CustomerTradeGoods.
 * The ids come back ordered by trade id, then by sort order within the trade. Each handle keeps
 * only its id and looks up its row, trade, trace, suppliers, state and deliveries through the
 * session on every call.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 顧客に対する全取引商品リスト
 */
public class CustomerTradeGoodsList
{
  private static final Logger logger = LogFactory2.getLogger(CustomerTradeGoodsList.class);

  private Session session;

  private Customer customer;

  private CustomerTradeGoods[] tradeGoods;

  /**
   * True by default: only trade goods with at least one row in gs_cust_goods_state are listed.
   */
  private boolean onlyWithState = true;

  public CustomerTradeGoodsList(Session session)
  {
    this.session = session;
  }

  /**
   * 顧客を設定する
   * @param customer
   */
  public void setCustomer(Customer customer)
  {
    this.customer = customer;
    reset();
  }

  public void setOnlyWithState(boolean value)
  {
    this.onlyWithState = value;
    reset();
  }

  public boolean isOnlyWithState() { return onlyWithState; }

  /**
   * サイズ
   * @return
   */
  public int size()
  {
    load();
    return tradeGoods.length;
  }

  /**
   * 取引
   * @param index
   * @return
   */
  public CustomerTradeGoods get(int index)
  {
    load();
    // The index must lie between 0 and size()-1; any other value makes the array access throw.
    return tradeGoods[index];
  }

  /**
   * リセットする
   */
  private void reset()
  {
    this.tradeGoods = null;
  }

  /**
   * ロードする
   */
  private void load()
  {
    // ロード済みならなにもしない
    if (tradeGoods != null) return;

    // 顧客がないなら内容なし
    if (customer == null) {
      // With no customer the list loads as empty, so size returns 0 without a query.
      tradeGoods = new CustomerTradeGoods[0];
      return;
    }

    // 条件を作る
    Session.WhereClause where = new Session.WhereClause();
    where.add("CST.f_id="+customer.f_id);
    where.add("ctd_valid=1");
    if (onlyWithState) where.add("exists(select * from gs_cust_goods_state where cgs_cust_trade_goods_id=CTG.f_id)");

    List<Long> slotList = new ArrayList<>();

    long startTime = System.currentTimeMillis();
    QueryResult qr = session.query(
        "select CTG.f_id" +
        " from" +
        " gs_customer CST" +
        " left outer join gs_cust_trade CTD on ctd_customer_id=CST.f_id" +
        " left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id" +
    where.toString() +
        " order by CTD.f_id, ctg_sort_order"
    );

    try {
      while(qr.next()) {
        Long id = (Long)qr.getObject(0);
        // A valid trade without goods still gives a joined row whose CTG.f_id is null; such rows
        // are skipped rather than becoming handles.
        if (id == null) continue; // 顧客はあるけど取引なし
        slotList.add(id);
      }
    } finally { qr.close(); }

    if (logger.isTraceEnabled()) logger.trace("time "+(System.currentTimeMillis() - startTime));

    this.tradeGoods = new ArrayConverter<Long, CustomerTradeGoods>(CustomerTradeGoods.class) {

      @Override
      public CustomerTradeGoods convert(Long id)
      {
        return new CustomerTradeGoods(id);
      }
    }.convertCollection(slotList);
  }

  /**
   * A handle on one trade goods id. Each getter reads fresh from the session, and getTrace chains
   * three lookups: row, then trade, then trace.
   */
  public class CustomerTradeGoods
  {
    private Long custTradeGoodsId;

    private CustomerTradeGoods(Long custTradeGoodsId)
    {
      this.custTradeGoodsId = custTradeGoodsId;
    }

    public com.cm55.gs.db.customer.CustomerTradeGoods getCustTradeGoodsRow()
    {
      return session.find(custTradeGoodsId);
    }

    public Goods getGoods()
    {
      return getCustTradeGoodsRow().getGoods();
    }

    public CustomerTrade getCustTrade()
    {
      return session.find(getCustTradeGoodsRow().ctg_cust_trade_id);
    }

    public Trace getTrace()
    {
      return session.find(getCustTrade().ctd_trace_id);
    }

    public OrderChain[] getSuppliers()
    {
      return getCustTradeGoodsRow().getOrderChains();
    }

    public SuppOrderGoods[] getSupplierEntries() {
      // Maps each order chain to its supplier order goods, in the same order as getSuppliers.
      return new ArrayConverter<OrderChain, SuppOrderGoods>(SuppOrderGoods.class) {
        @Override public SuppOrderGoods convert(OrderChain orderChain) {
          return orderChain.getSuppOrderGoods();
        }
      }.convertToArray(getSuppliers());
    }

    public com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryStatus getGoodsState()
    {
      com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore store =
          (com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore)session.getStore(com.cm55.gs.db.customer.CustomerTradeGoods.class);
      return store.findById(custTradeGoodsId);
    }

    public DeliveryGoods[] getDeliveries()
    {
      DeliveryGoods.DeliveryGoodsStore store = session.getStore(DeliveryGoods.class);
      // Deliveries are found by SQL on dvg_cust_trade_goods_id, not through the trade goods row.
      return store.findBySql(null, "select f_id from gs_delivery_goods where dvg_cust_trade_goods_id="+custTradeGoodsId);
    }

  }




}
