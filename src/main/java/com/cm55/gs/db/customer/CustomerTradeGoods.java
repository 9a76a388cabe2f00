/*
 * Models one goods line of a customer trade: its prices, quantity, procurement method, gross
 * profit and links to goods, group, bargain and goods extra. Instance methods read related records
 * through the record's own session; the quantity and delivery methods work on the
 * CustomerGoodsState rows that split the ordered quantity into states. deliver moves reserved
 * units into the stock-allocated state and writes a StockAlloc row for the depot. The nested store
 * runs the SQL reports over valid trades (sales maps, last trade dates, recent lines) and builds
 * DeliveryStatus objects. DeliveryStatus turns those rows into a readable status text.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.ReturnGoods.ReturnGoodsStore;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.delivery.DeliveryGoods.DeliveryGoodsStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.inventory.StockAlloc.StockAllocStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayUtil;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 顧客取引 商品明細
 *
 */
@TableMapping(
  tableName="gs_cust_trade_goods",
  keyClass=CustomerTradeGoods.CustomerTradeGoodsStore.class,
  description="顧客取引商品明細",
  sequenceName="ctg"
)
public class CustomerTradeGoods extends Record {

  /**
   * Shared by the outer record, the nested store and DeliveryStatus for trace output; every trace
   * message is built only when tracing is enabled.
   */
  private static final Logger log = LogFactory2.getLogger(CustomerTradeGoods.class);

  /** 顧客取引に所属 */
  @Column(target=CustomerTrade.class, description="顧客取引")
  public Long   ctg_cust_trade_id;

  /** 顧客取引グループに所属。グループに属してい無い場合はnull */
  @Column(target=CustomerTradeGroup.class, nullable=true, description="顧客取引グループID。グループに属していない場合はnull")
  public Long   ctg_cust_trade_group_id;
  
  /** 調達方法 */
  @Column(description="調達方法")
  private int ctg_method;

  /** 商品への参照 */
  @Column(target=Goods.class, description="取引商品")
  public Long   ctg_goods_id;
  
  /**
   * 商品原価(別)
   * 設定されていないこともある（レジ入力など）
   */
  @Column(description="商品原価(別)：設定されていないこともある（レジ入力など）", type=Double.class)
  public GsPrice  ctg_cost_price = GsPrice.ZERO;
  
  /**
   * 商品定価(込) 
   * メーカー希望価格ではなく、店としての標準的な販売価格
   */
  @Column(description="商品定価(込)：メーカー希望価格ではなく、店としての標準的な販売価格", type=Double.class)
  public GsPrice ctg_list_price;
  
  /** 
   * 単品値引額(込)
   * 割引率とのいずれか。設定されていない場合もある
   */
  @Column(description="単品値引額(込)：割引率とのいずれか。設定されていない場合もある", type=Double.class) 
  public GsPrice ctg_discount_price = GsPrice.ZERO;
  
  /**
   * 	単品割引率。
   * 値引額とのいずれか。設定されていない場合もある。
   */
  @Column(description="単品割引率：値引額とのいずれか。設定されていない場合もある")
  public int  ctg_discount_rate;
  
  /**
   * 販売価格(込)
   * 定価から値引・割引を行った後の価格.つまり定価ー値引額
   */
  @Column(description="販売価格(込)：定価から値引・割引を行った後の価格", type=Double.class)
  public GsPrice  ctg_sales_price;
  
  /**
   * 実態価格(込)
   * 表示価格から更に上位で値引・割引を行った後の価格。
   */
  @Column(description="実態価格(込)：表示価格から更に上位で値引・割引を行った後の価格", type=Double.class)
  public GsPrice ctg_real_price;

  /** 商品個数 */
  @Column(description="商品個数", type=Double.class)
  public GsQuantity ctg_quantity;

  /** ソート順序 */
  @Column(description="ソート順序")
  public int ctg_sort_order;

  /** 適用された特売 */
  @Column(target=Bargain.class,description="特売設定適用", nullable=true)
  public Long ctg_bargain_id;
  
  /** 単品粗利 */
  @Column(description="単品粗利", type=Double.class)
  public GsPrice ctg_gross_profit = GsPrice.ZERO;
  
  /** 単品粗利率 */
  @Column(description="単品粗利率")
  public float ctg_gross_profit_rate;
  
  /** 商品内訳へ参照 */
  @Column(target=GoodsExtra.class, nullable=true)
  public Long   ctg_goods_extra_id;

  /** 非課税フラグ 0:課税、1:非課税 */
  @Column(description="0:課税、1:非課税")
  public boolean ctg_nontaxable;
  
  /** 仕入価格の指定。通常は販売取引時に仕入価格を指定する必要はない。特別な場合 */
  @Column(description="仕入価格の指定。通常は販売取引時に仕入価格を指定する必要はない。特別な場合", type=Double.class, nullable=true)
  public GsPrice ctg_purchase_price;
  
  /**
   * Looks the extra up by ID in the session, with no type check beyond the cast; gives whatever
   * the session returns for a null ctg_goods_extra_id.
   */
  public GoodsExtra getGoodsExtra() {
    return (GoodsExtra)getSession().findRecord(ctg_goods_extra_id);
  }
  
  /**
   * Gives null when there is no extra record, so callers such as getGoodsDisplayName can compose
   * the name from the goods alone.
   */
  public String getGoodsExtraName() {
    GoodsExtra rec = getGoodsExtra();
    if (rec != null) return rec.goe_name;
    return null;
  }
  
  

  /**
   * 　この顧客取引明細の粗利を更新する
   * @param date 粗利計上する日付
   */
  public void updateGrossProfit(EDate date) {
    // The profit base must be tax-excluded, because ctg_real_price includes tax while
    // ctg_cost_price is stored without it.
    GsPrice bodyPrice;
    if (ctg_nontaxable) {
      bodyPrice = ctg_real_price;
    } else {
      bodyPrice = GsConsumptionTax.excludeTaxFor(getSession(), date, ctg_real_price);
    }
    // Worked example: a nontaxable line with real price 1000 and cost 700 gives profit 300 and
    // rate 300*100/1000 = 30.0; both values are per unit, not multiplied by ctg_quantity.
    ctg_gross_profit = bodyPrice.subtract(ctg_cost_price);
    // A zero base would divide by zero, so the rate is forced to 0 instead of becoming NaN or
    // infinity.
    if (bodyPrice.isZero()) ctg_gross_profit_rate = 0;
    else ctg_gross_profit_rate = (float)(ctg_gross_profit.getValue() * 100.0 / bodyPrice.getValue());
  }
  
  @Override
  public String toString() {
    return "ctg_cust_trade_id:"+ctg_cust_trade_id+", ctg_cust_trade_group_id:"+ctg_cust_trade_group_id+", ctg_method:"+ctg_method+", ctg_goods_id:"+ctg_goods_id+", ctg_cost_price:"+ctg_cost_price+", ctg_list_price:"+ctg_list_price+", ctg_discount_price:"+ctg_discount_price+", ctg_discount_rate:"+ctg_discount_rate+", ctg_sales_price:"+ctg_sales_price+", ctg_real_price:"+ctg_real_price+", ctg_quantity:"+ctg_quantity+", ctg_sort_order:"+ctg_sort_order+", ctg_bargain_id:"+ctg_bargain_id+", ctg_gross_profit:"+ctg_gross_profit+", ctg_gross_profit_rate:"+ctg_gross_profit_rate;
  }
  
  /** 取引商品定価合計を求める */
  public GsPrice getListPriceTotal() {
    // Multiplies the unit list price by a possibly fractional quantity, then rounds the product
    // before it becomes a GsPrice again.
    return ctg_list_price.multiply(ctg_quantity).round().toPrice();
  }
  
  /** 取引商品販売価格合計を求める */
  public GsPrice getSalesPriceTotal() {
    return ctg_sales_price.multiply(ctg_quantity).round().toPrice();
  }
  
  /** 調達方法を取得する */
  public ProcurementMethod getMethod() {
    // The column holds the enum ordinal, so reordering or inserting ProcurementMethod constants
    // changes the meaning of stored rows; a stored value outside the range throws
    // ArrayIndexOutOfBoundsException.
    return ProcurementMethod.values()[ctg_method];
  }
  
  /** 調達方法を設定する */
  public void setMethod(ProcurementMethod method) {
    // Stored as the ordinal, the counterpart of getMethod.
    ctg_method = method.ordinal();
  }
  
  /** 商品の表示名称を求める */
  public String getGoodsDisplayName() {
    return Goods.composeName(getGoods(), getGoodsExtraName());
  }
  
  /** 商品を求める */
  public Goods getGoods() {
    GoodsStore goodsStore = getSession().getStore(Goods.class);
    return goodsStore.getRecord(ctg_goods_id);
  }
  
  /** 割引をラベルとして取得する。割引がいずれも無い場合は空文字列となる */
  public String getDiscountLabel() {
    // When both a rate and an amount are set, the rate wins and the amount is not shown; a zero
    // rate and a non-positive amount both fall through to the empty label.
    if (ctg_discount_rate > 0) return ctg_discount_rate+"％";
    if (ctg_discount_price.isPositive()) return ctg_discount_price.toString()+"円";
    return "";
  }
  
  /** 割引金額を求める */
  public GsPrice getDiscountAmount() {
    // A unit-level difference, list minus sales price, not multiplied by quantity; it covers the
    // result of a rate discount as well as an amount discount.
    return ctg_list_price.subtract(ctg_sales_price);
  }
  
  /** この注文商品明細に対応する顧客取引を求める */
  public CustomerTrade getCustomerTrade() {
    TradeStore customerTradeStore = getSession().getStore(CustomerTrade.class);
    return customerTradeStore.getRecord(ctg_cust_trade_id);
  }
  
  /**
   * この注文商品明細に対応する、未使用注文個数を求める。
   * 
   */
  public GsQuantity getRemainingQuantity() {
    // Every state row of this line counts as used, whatever its kind, so the remainder is the
    // ordered quantity not yet placed in any state.
    CustomerGoodsStateTable customerGoodsStateTable
      = getSession().getStore(CustomerGoodsState.class);
    CustomerGoodsState[] recs 
      = customerGoodsStateTable.findByTradeGoodsId(f_id);    
    GsQuantity quantity = ctg_quantity;
    for (CustomerGoodsState rec:recs) {
      quantity = quantity.subtract(rec.cgs_quantity);
    }
    // Only checked when assertions are enabled; the state quantities are expected never to exceed
    // ctg_quantity.
    assert quantity.isNonNegative();
    return quantity;
  }

  /** この注文商品明細の、指定された状態にある個数を求める */
  public GsQuantity getQuantityInState(GoodsStateKind state) {
    CustomerGoodsStateTable stateStore = getSession().getStore(CustomerGoodsState.class);
    CustomerGoodsState[] recs 
    = stateStore.findByTradeGoodsId(f_id);    
    
    // 指定状態の個数の合計
    GsQuantity quantity = GsQuantity.ZERO;
    
    // あらゆる状態のレコードを調べる
    for (CustomerGoodsState rec: recs) {
      if (rec.getStateKind() == state) quantity = quantity.add(rec.cgs_quantity);
    }
    return quantity;
  }

  /**
   * この注文商品明細の状態レコードを求める。
   */
  public CustomerGoodsState[] getStates() {
    // Reads the rows fresh from the store on each call; they are not cached on this record.
    CustomerGoodsStateTable stateStore = getSession().getStore(CustomerGoodsState.class);
    return stateStore.findByTradeGoodsId(f_id);
  }

  /**
   * 　仮注文に対して、確保済個数から指定個数を納品する。
   * @param delivered 納品個数
   * @param depot 確保を取り崩す元になった在庫場所
   */
  public void deliver(GsQuantity delivered, Depot depot) {
    // Preconditions, checked only under assertions: the line must be an ASSUMED_ORDER and the
    // delivered count must lie between zero and the currently RESERVED quantity.
    Session session = getSession();
    assert (getMethod() == ProcurementMethod.ASSUMED_ORDER);
    GsQuantity reserving = getQuantityInState(GoodsStateKind.RESERVED);
    assert (delivered.isNonNegative() && delivered.compareTo(reserving) <= 0);

    // The state change comes first so that the reserved quantity has already dropped by the
    // delivered count when the allocation row is written; this record's f_id ties both rows to the
    // line.
    CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
    // 確保済数量の変更
    stateStore.changeState(
      f_id, GoodsStateKind.RESERVED, delivered, GoodsStateKind.STOCK_ALLOC
    );
    if (log.isTraceEnabled()) {
      log.trace("delivered "+delivered+", "+depot);
      for (CustomerGoodsState state: getStates()) log.trace("  state "+state);
    }
    
    // 在庫引当明細を生成
    StockAllocStore allocStore = session.getStore(StockAlloc.class);
    // Each call writes a new allocation row, so delivering a line in two parts produces two
    // StockAlloc rows for it.
    StockAlloc alloc = allocStore.newRecord();
    alloc.sal_cust_trade_goods_id = this.f_id;
    alloc.sal_depot_id            = depot.f_id;
    alloc.sal_goods_id            = this.ctg_goods_id;
    alloc.sal_quantity            = delivered;
    alloc.write(null);
  }
  
  /**
   * 仕入先から到着した商品を、予約済（発注済）の数量から指定個数だけ引き当てる。
   * 仮注文は発注で予約済になるので（OrderBuilder.linkOrder）、確保済個数からの納品と同じ。
   * @param quantity 到着個数
   * @param depot 到着した商品を置く在庫場所
   */
  public void allocate(GsQuantity quantity, Depot depot) {
    // Arrival from the supplier is booked exactly like a delivery from reserved stock, so the same
    // preconditions apply.
    deliver(quantity, depot);
  }

  /** この注文商品明細に対応する顧客注文連鎖を求める */
  public OrderChain[] getOrderChains() {
    // Selects the chain rows whose coc_cust_trade_goods_id is this line's f_id, with no progress
    // tracking.
    OrderChainDao store = getSession().getStore(OrderChain.class);
    return store.queryRecords(
      (ProgressTracker)null, "select f_id from gs_cust_order_chain where coc_cust_trade_goods_id="+f_id
    );
  }
  
  
  /**
   * Stored by ordinal in ctg_method, so the declaration order of the constants is part of the
   * stored data.
   */
  public static enum ProcurementMethod {
    /** 持帰 */
    BRING_BACK("持帰"),
    /** 配送 */
    TO_DELIVER("配送"),
    /** 仮注 */
    ASSUMED_ORDER("仮注");
    
    public final String desc;
    ProcurementMethod(String desc) {
      this.desc = desc;
    }
    
    /**
     * Cycles forward through the constants and wraps after the last, skipping methods whose system
     * function is switched off. The loop always ends, because BRING_BACK takes the default branch
     * and is never skipped. Example: from BRING_BACK with delivery disabled and customer order
     * enabled, TO_DELIVER is skipped and ASSUMED_ORDER is returned.
     */
    public ProcurementMethod getNextAvailable() {
      int v = ordinal();
      for (;;) {
        v++;
        if (v >= values().length) v = 0;
        ProcurementMethod method = values()[v];
        switch (method) {
        case TO_DELIVER:
          if (!SysConfig.isAvailable(SysFunction.DELIVERY)) continue;
          break;
          case ASSUMED_ORDER:
            if (!SysConfig.isAvailable(SysFunction.CUSTOMER_ORDER)) continue;
            break;
            default:
              break;
        }
        return method;
      }
    }
  }
  
  /**
   * 顧客取引商品に対する納品ステータスを表すクラス。
   * 注文数、状態明細、納品明細、返品明細を保有する。
   *
   */
  public static class DeliveryStatus {
    /**
     * The ordered quantity of the line, the starting point from which getStatusText derives the
     * delivered count.
     */
    GsQuantity quantity;
    public ArrayList<CustomerGoodsState>stateList;
    public ArrayList<DeliveryGoods> deliveryList;
    public ArrayList<ReturnGoods>returnList;
    
    /**
     * Only created by CustomerTradeGoodsStore.findByIds, which then fills the three lists.
     */
    private DeliveryStatus(GsQuantity quantity) {
      stateList = new ArrayList<CustomerGoodsState>();
      deliveryList = new ArrayList<DeliveryGoods>();
      returnList = new ArrayList<ReturnGoods>();
      this.quantity = quantity;
    }
    
    /**
     * With no remaining state rows and no returns, the whole line counts as delivered.
     */
    public String getStatusText() {
      if (stateList.size() == 0 && returnList.size() == 0) return "納品完了";
      StringBuilder buf = new StringBuilder();
      // Delivered is what remains after removing units still in some state and units returned.
      // Example: quantity 5, one state row of 2 and no returns give delivered 3, so the text
      // begins with 納品済：3 followed by that state's description and 2.
      GsQuantity delivered = quantity;
      for (CustomerGoodsState state: stateList) {
        delivered = delivered.subtract(state.cgs_quantity);
      }
      for (ReturnGoods ret: returnList) {
        delivered = delivered.subtract(ret.crg_quantity);
      }
      if (delivered.isPositive()) buf.append("納品済："+delivered);

      GsQuantity returnQuantity = GsQuantity.ZERO;
      GsQuantity cancelQuantity = GsQuantity.ZERO;
      for (ReturnGoods retGoods: returnList) {
        // Each return row's canceled part is reported as a cancellation and only the remainder as
        // a real return; the full crg_quantity was already removed from the delivered count above.
        returnQuantity = returnQuantity.add(retGoods.crg_quantity.subtract(retGoods.crg_canceled));
        cancelQuantity = cancelQuantity.add(retGoods.crg_canceled);
      }
      if (log.isTraceEnabled()) log.trace("returnQuantity:"+returnQuantity+", cancelQuantity:"+cancelQuantity);
      if (returnQuantity.compareTo(GsQuantity.ZERO) > 0) {
        if (buf.length() > 0) buf.append("、");
        buf.append("返品済："+returnQuantity);
      }
      if (cancelQuantity.compareTo(GsQuantity.ZERO) > 0) {
        if (buf.length() > 0) buf.append("、");
        buf.append("ｷｬﾝｾﾙ済："+cancelQuantity);
      }
      
      // State rows are listed one by one in list order, without merging rows of the same kind.
      for (CustomerGoodsState stateRec: stateList) {
        if (buf.length() > 0) buf.append("、");
        buf.append(stateRec.getStateKind().desc+"："+stateRec.cgs_quantity);
      }
      return buf.toString();
    }
  }
  
  /**
   * 顧客取引商品のストア
   */
  public static class CustomerTradeGoodsStore extends RecordStore<CustomerTradeGoods> {
    /**
     * Registered through the keyClass of the table mapping on CustomerTradeGoods.
     */
    public CustomerTradeGoodsStore(Session session, EntityMapping em) { 
      super(session, em); 
    }
    
    /**
     * 顧客注文に紐付けられた商品明細のうち、注文群に属するものは除いて、取得する。
     */
    public CustomerTradeGoods[] findByCustTrade(Long cust_trade_id) {
      // Lines that belong to a trade group are excluded; the rest come in sort-order sequence.
      return getRecordsWhere(null,
       "ctg_cust_trade_id="+cust_trade_id+
       " and ctg_cust_trade_group_id is null"+
       " order by ctg_sort_order"                            
      );
    }
    
    /**
     * 指定期間中の商品ごとの粗利益のマップを求める。現状は常に空のマップを返す。
     * @return 商品ID→粗利益のマップ
     */
    public Map<Long,Double> countGrossProfit(DateSpan dateSpan, IntSpan perSpan) { 
      // Both span arguments are ignored and the returned map is new and empty on each call.
      if (log.isTraceEnabled()) log.trace("countGrossProfitByDateSpan");
      return new HashMap<Long,Double>();
    }
    
    /** 販売数で絞りこんだ商品IDと販売数のマップを規定範囲で求める */
    public Map<Long, Integer> getSalesQuantityMap(DateSpan dateSpan, IntSpan qtySpan) {
      if (log.isTraceEnabled()) log.trace("getSalesQuantity");
      
      ArrayList<Object> params = new ArrayList<Object>();

      // The quantity span is appended as literal SQL, while the date predicate adds its values to
      // params as bind parameters.
      String qtyPred = qtySpan.toSqlCondition();
      String datePred = dateSpan.toSqlPredicate(params);
      
      // Only trades flagged valid count; the HAVING clause applies the quantity span to the
      // per-goods sum, not to single lines.
      QueryResult qr = session.query(
        "select GO.ctg_goods_id,sum(GO.ctg_quantity)"+
        " from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on GO.ctg_cust_trade_id=CT.f_id"+
        " left outer join gs_trace TR on CT.ctd_trace_id=TR.f_id"+
        " where TR.trc_date"+datePred+" and CT.ctd_valid=1"+
        // 数量でフィルタする
        " group by GO.ctg_goods_id having sum(GO.ctg_quantity)"+qtyPred,
        params.toArray(new Object[0])
      );
      
      Map<Long,Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          Number quantity = (Number)qr.getObject(1);
          if (log.isTraceEnabled()) log.trace("  "+goodsId+","+quantity);
          // intValue truncates a fractional sum, so a total of 2.5 is stored as 2.
          result.put(goodsId, quantity.intValue());
        }
      } finally {
        qr.close();
      }
      
      return result;
    }

    /** 販売金額で絞りこんだ商品IDと販売金額のマップを規定範囲で求める */
    public Map<Long, Integer> getSalesPriceMap(DateSpan dateSpan, IntSpan priceSpan) {
      if (log.isTraceEnabled()) log.trace("getSalesPrice");
      
      ArrayList<Object> params = new ArrayList<Object>();

      String pricePred = priceSpan.toSqlCondition();
      String datePred = dateSpan.toSqlPredicate(params);

      // The amount is the tax-included real price times quantity summed per goods, and the price
      // span filters that sum.
      QueryResult qr = session.query(
        "select GO.ctg_goods_id,sum(GO.ctg_real_price*GO.ctg_quantity)"+
        " from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on GO.ctg_cust_trade_id=CT.f_id"+
        " left outer join gs_trace TR on CT.ctd_trace_id=TR.f_id"+
        " where TR.trc_date"+datePred+" and CT.ctd_valid=1"+
        // 金額でフィルタする
        " group by GO.ctg_goods_id having sum(GO.ctg_real_price*GO.ctg_quantity)"+pricePred,
        params.toArray(new Object[0])
      );
      
      Map<Long,Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          Number price = (Number)qr.getObject(1);
          if (log.isTraceEnabled()) log.trace("  "+goodsId+","+price);
          // Fractions of the summed amount are dropped by intValue before storing.
          result.put(goodsId, price.intValue());
        }
      } finally {
        qr.close();
      }
      return result;
    }
    
    /** 指定日付範囲に含まれる商品IDを取得する */
    public Set<Long> findGoodsIds(DateSpan dateSpan) {
      ArrayList<Object> params = new ArrayList<Object>();
      // The predicate text is appended after TR.trc_date, and its values go into params for
      // binding.
      String where = dateSpan.toSqlPredicate(params);
      
      QueryResult qr = session.query(
        "select GO.ctg_goods_id"+
        " from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on CT.f_id=GO.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where CT.ctd_valid=1"+
        " and TR.trc_date "+where,
        params.toArray()
      );
      // A set, because the query returns one row per trade line and the same goods may appear in
      // many lines.
      Set<Long> result = new HashSet<Long>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
      } finally {
        qr.close();
      }
      return result;
    }
    
    /** 指定日数前以前の取引について、商品別に最終取引日と今日との日数差を求める */
    public Map<Long, Integer> findLastTradeDates(int dayCount) {
      // Each value is the day count from the goods' latest trade on or before limitDate to today,
      // so it is at least dayCount. Example: dayCount 30 and a latest trade 45 days ago give 45;
      // goods traded only within the last 30 days are absent.
      EDate today = new EDate();
      // Rebuilt from the epoch day count of today.
      EDate limitDate = new EDate(today.getDaysFromEpoch());
      limitDate = limitDate.addDays(-dayCount);
      // The subquery picks the latest valid trade date up to limitDate for each line's own trade,
      // so later trades are ignored. A goods item appears once, with its latest such date.
      QueryResult qr = session.query(
        "select GO.ctg_goods_id,max(TR.trc_date)"+ 
        " from gs_cust_trade_goods GO"+
        " left outer join gs_cust_trade CT on CT.f_id=GO.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where TR.trc_date=("+
        "   select max(TR2.trc_date) from gs_cust_trade CT2"+
        "     left outer join gs_trace TR2 on TR2.f_id=CT2.ctd_trace_id"+
        "     where CT2.f_id=GO.ctg_cust_trade_id and TR2.trc_date<=?"+
        "       and CT2.ctd_valid=1"+
        " )"+
        " group by GO.ctg_goods_id",
        limitDate
      );
      
      Map<Long, Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          EDate date = qr.getEDate(1);
          if (log.isTraceEnabled()) log.trace("  "+goodsId+","+date);
          result.put(goodsId, date.daysTo(today));
        }
      } finally {
        qr.close();
      }
      return result;
    }
    
    /**
     * DeliveryStatusを取得する。
     * 明細からDeliveryStatusを構築する。
     *
     */
    public DeliveryStatus findById(Long id) {
      // Wraps the single ID in a set so the batch lookup is reused; the result is the status
      // stored under that ID.
      Set<Long> idSet = new HashSet<Long>();
      idSet.add(id);
      Map<Long, DeliveryStatus> result = findByIds(idSet);
      return result.get(id);
    }

    /**
     * 複数の顧客取引商品IDに対応するDeliveryStatusのマップを取得する。
     */
    public Map<Long, DeliveryStatus>findByIds(
      Set<Long> idSet
    ) {
      Map<Long, DeliveryStatus> resultMap = new HashMap<Long, DeliveryStatus>();
      // An empty set returns at once, so no query is built with an empty ID list.
      if (idSet.size() == 0) return resultMap;
      
      Long[] idArray = idSet.toArray(new Long[0]);
      
      // 注文数量を設定する
      for (Long id: idArray) {
        // Every requested ID gets an entry before the queries run, so each child row found below
        // has a status to join; the cast relies on each ID naming a CustomerTradeGoods record in
        // the session.
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)session.findRecord(id);
        resultMap.put(id, new DeliveryStatus(tradeGoods.ctg_quantity));
      }
      
      
      // 注文商品の取引状態を設定する
      CustomerGoodsStateTable stateStore 
        = session.getStore(CustomerGoodsState.class);
      // The whole ID array is passed as one parameter for the ([) placeholder in the condition, so
      // one query covers all lines; the same form is used for delivery and return rows.
      for (CustomerGoodsState state:
        stateStore.getRecordsWhere(
          null,
          "cgs_cust_trade_goods_id in ([)", 
          new Object[]{idArray}
        )
      ) {
        // Rows are matched to their status through the owning line ID; the query is limited to the
        // requested IDs, so the entry exists.
        resultMap.get(state.cgs_cust_trade_goods_id).
          stateList.add(state);     
      }
      
      // 取引商品明細の納品明細を設定する
      DeliveryGoodsStore deliveryStore
        = session.getStore(DeliveryGoods.class);
      for (DeliveryGoods delivery: 
        deliveryStore.getRecordsWhere(
          null,
          "dvg_cust_trade_goods_id in ([)",
          new Object[]{idArray}
        )
      ) {
        resultMap.get(delivery.dvg_cust_trade_goods_id).
          deliveryList.add(delivery);
      }
      
      // 取引商品明細の返品を設定する
      ReturnGoodsStore returnStore = 
        session.getStore(ReturnGoods.class);
      for (ReturnGoods retGoods: 
        returnStore.getRecordsWhere(
          null,
          "crg_cust_trade_goods_id in ([)",
          new Object[]{idArray}
        )
      ) {
        resultMap.get(retGoods.crg_cust_trade_goods_id).
          returnList.add(retGoods);
      }
      return resultMap;
    }   
    
    
    /**
     * 与えられた商品IDに対して、直近の一個以上の取引があった日付を求める。
     */
    public Map<Long, EDate>findLastDateByGoods(Set<Long> goodsIds) {
      // A goods ID with no valid trade has no row and is absent from the map.
      Map<Long,EDate> dateMap = new HashMap<Long,EDate>(); 
      // The subquery finds each goods' latest valid trade date across all its lines; rows on that
      // date are kept. Several lines on the same date give several rows, all putting the same date
      // for that goods.
      session.queryEach(null, 
        "select TG.ctg_goods_id,TR.trc_date from gs_cust_trade_goods TG"+
        " left outer join gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id"+
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
        " where TG.ctg_goods_id in ([) and CT.ctd_valid=1"+
        " and TR.trc_date="+
        "("+
        "  select max(TR2.trc_date) from gs_cust_trade_goods TG2"+
        "   left outer join gs_cust_trade CT2 on CT2.f_id=TG2.ctg_cust_trade_id"+
        "   left outer join gs_trace TR2 on TR2.f_id=CT2.ctd_trace_id"+
        "   where TG2.ctg_goods_id=TG.ctg_goods_id and CT2.ctd_valid=1"+
        ")",
        new Object[] {
          goodsIds.toArray(new Long[0])
        }, new QueryResult.ResultHandler() {
          public void handle(QueryResult qr) {
          Long goodsId = (Long) qr.getObject(0);
          EDate date   = qr.getEDate(1);
          dateMap.put(goodsId, date);
        }
      });
      return dateMap;      
    }
    
    /** 
     * 指定された商品に対する直近の取引明細を、指定件数まで求める。
     */
    public CustomerTradeGoods[] findRecentByGoods(Long goodsId, int count) {
      // The query returns every valid line of the goods, oldest first with f_id breaking ties, and
      // the cut to count happens in memory.
      if (log.isTraceEnabled()) log.trace("getlastTradeRecsForGoods "+goodsId+","+count);

      QueryResult qr = session.query(    
        "select TG.f_id from gs_cust_trade_goods TG"+
        " left outer join gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id"+
        " left outer join gs_trace T on T.f_id=CT.ctd_trace_id"+
        " where TG.ctg_goods_id="+goodsId+
        " and CT.ctd_valid=1"+
        " order by T.trc_date,TG.f_id"
      );
            
      ArrayList<Long>list = new ArrayList<Long>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          list.add(id);
        }
      } finally {
        qr.close();
      }
      
      Long []ids = list.toArray(new Long[0]);
      // Reversing gives newest first, so the first count entries are the most recent lines.
      // Example: IDs 4, 7, 9 in date order with count 2 give 9 and 7.
      ArrayUtil.reverse(ids);
      // A count larger than the number of lines is capped, so asking for 10 when only 3 exist
      // returns 3.
      count = Math.min(count, ids.length);
      list = new ArrayList<Long>(count);
      for (int i=0; i<count; i++) list.add(ids[i]);
      return getRecordsByIds((ProgressTracker)null, list);
    }
  }
}
