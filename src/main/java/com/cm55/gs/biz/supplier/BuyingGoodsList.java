/*
 * Lists purchase line records that are not fully used up, leaving out returns, for an optional
 * supplier and an order-link filter, and wraps each record in a BuyingGoodsItem. Rows load lazily:
 * size() and get() call load(), which runs one SQL query for the matching IDs and then fetches the
 * records for those IDs. setFilter and setSupplier drop the cached array, so the next access
 * reruns the query with the new conditions. Each item reads its quantities from the record and its
 * delivery and supplier data from the record's buying group.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class BuyingGoodsList {

  private static final Logger logger = LogFactory2.getLogger(BuyingGoodsList.class);

  /**
   * Session used by load() for both the ID query and the record fetch.
   */
  protected Session session;

  public BuyingGoodsList(Session session) {
    this.session = session;
  }

  /**
   * Cached rows. Null means not loaded yet; load() fills it and reset() clears it.
   */
  protected BuyingGoodsItem[] items;

  /**
   * Chooses which rows load() keeps by the record's order link: UNORDERED needs sbg_order_goods_id
   * to be null, ORDERED needs it to be set, and ALL adds no condition.
   */
  public enum OrderFilter {
    UNORDERED("発注無し・仕入済み"),
    ORDERED("発注済み・仕入済み"),
    ALL("すべて"),
    ;
    public final String desc;

    /**
     * Display labels built from each constant's desc by converting values().
     */
    public static final String[] descriptions = new ArrayConverter<OrderFilter,
      String>(String.class) {
      @Override public String convert(OrderFilter type) {
        return type.desc;
      }
    }.convertToArray(values());

    OrderFilter(String desc) {
      this.desc = desc;
    }
  }

  protected OrderFilter filter = OrderFilter.UNORDERED;

  /**
   * Clearing the cache here makes the next size() or get() reload under the new filter.
   */
  public void setFilter(OrderFilter value) {
    filter = value;
    reset();;
  }

  public OrderFilter getFilter() {
    return filter;
  }

  protected Supplier supplier;
  
  /**
   * A null supplier adds no supplier condition in load(), so rows for every supplier are listed.
   */
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }
  
  public Supplier getSupplier() {
    return supplier;
  }

  public int size() {
    load();
    return items.length;
  }

  public class BuyingGoodsItem {

    protected BuyingGoods buyingGoods;
    protected BuyingGroup buyingGroup;

    /**
     * The buying group is read once here and kept, so the group getters below do not fetch it
     * again.
     */
    private BuyingGoodsItem(BuyingGoods buyingGoods) {
      this.buyingGoods = buyingGoods;
      this.buyingGroup = buyingGoods.getBuyingGroup();;
    }

    public BuyingGroup getBuyingGroup() {
      return buyingGroup;
    }

    public GsQuantity getQuantity() {
      return buyingGoods.sbg_quantity;
    }

    public GsQuantity getRemaining() {
      // Example: quantity 10 with 4 done gives 6. load() keeps only rows where done is less than
      // quantity, so this is positive for rows when they are loaded.
      return getQuantity().subtract(buyingGoods.sbg_done);
    }

    public Supplier getSupplier() {
      return buyingGroup.getSupplier();
    }

    public Goods getGoods() {
      return buyingGoods.getGoods();
    }

    public EDate getDeliveryDate() {
      return buyingGroup.sbp_delivery_date;
    }

    public String getDeliveryNumber() {
      return buyingGroup.sbp_delivery_number;
    };

    public EDate getOrderDate() {
      // Returns null when the record has no linked order line; otherwise it returns the order's
      // trace date.
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      if (orderGoods == null) {
        return null;
      }
      return orderGoods.getSuppOrder().getTrace().trc_date;
    }

    /** 注文数 */
    public GsQuantity getOrderedQuantity() {
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      if (orderGoods == null) {
        return GsQuantity.ZERO;
      }
      OrderChain[] chains = orderGoods.getChains();
      // 発注済みのチェーンの数量を合計する
      GsQuantity quantity = GsQuantity.ZERO;
      // Chains in other states are skipped. Example: an ORDERED chain of 3 and a chain of 2 in
      // another state give 3.
      for (OrderChain chain : chains) {
        if (chain.getOrderState() == OrderChain.OrderChainState.ORDERED) {
          quantity = quantity.add(chain.coc_quantity);
        }
      }
      return quantity;
    }
  }

  /**
   * row must be in 0..size()-1; any other value makes the array access throw.
   */
  public BuyingGoodsItem get(int row) {
    load();
    return items[row];
  }

  protected void reset() {
    items = null;
  }

  protected void load() {
    // A non-null array is reused as is until reset() runs.
    if (items != null) {
      return;
    }

    {
      StringBuilder sb = new StringBuilder();;
      Session.WhereClause where = new Session.WhereClause();

      // 返品は除外
      where.add("GR.sbp_buying_type<>" + BuyingGroup.BuyingType.RETURN.ordinal());
      // 消化しきっていないもののみ
      where.add("GO.sbg_done < GO.sbg_quantity");

      // フィルター条件
      switch (filter) {
        case UNORDERED:
          where.add("GO.sbg_order_goods_id is null");
          break;
        case ORDERED:
          where.add("GO.sbg_order_goods_id is not null");
          break;
        default:
          assert filter == OrderFilter.ALL;
          break;
      }
      
      // 仕入先
      if (supplier != null) {
        where.add("GR.sbp_supplier_id=" + supplier.f_id);
      }
      // ID列取得
      Long[] ids = session.selectArray(Long.class, "select GO.f_id from gs_supp_buying_goods GO "
          + "left outer join gs_supp_buying_group GR on GR.f_id=GO.sbg_buying_group_id"
          + where, new Object[] {});

      // IDから実体
      BuyingGoods.BuyingGoodsStore store = session.getStore(BuyingGoods.class);
      // The items array is sized from the returned records, and each record becomes one item in
      // the same order.
      BuyingGoods[] buyingGoods = store.findRecords(null, ids);
      items = new BuyingGoodsItem[buyingGoods.length];
      for (int i = 0; i < buyingGoods.length; i++) {
        items[i] = new BuyingGoodsItem(buyingGoods[i]);
      }
    }
  }
}
