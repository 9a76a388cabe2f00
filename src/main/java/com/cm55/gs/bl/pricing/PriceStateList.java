/*
 * Lists price states filtered by a gross profit range, and optionally by having an expiry date,
 * ordered from highest to lowest gross profit. The query runs lazily on the first read after a
 * filter change. Each slot keeps only the ID and fetches and caches its price state and goods when
 * first asked. Stock is read from inventory on each call and defaults to zero.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.goods.PriceState.PriceStateStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 価格状態の一覧をまとめるオブジェクト
 *
 */
public class PriceStateList {

  private static final Logger LOGGER = LogFactory2.getLogger(PriceStateList.class);

  /** データベースセッション */
  protected Session session;

  protected PriceStateStore priceStateStore;
  protected Goods.GoodsStore goodsStore;
  /** 価格状態スロット一覧 */
  protected PriceStateSlot slots[];

  /**
   * Range on pst_gross_profit; a null start or end leaves that side open, and the field starts as
   * a new IntSpan.
   */
  protected IntSpan span;
  protected boolean expiryRequired;

  /**
   * コンストラクタ。
   *
   * @param session データベースセッション
   */
  public PriceStateList(Session session) {
    goodsStore = session.getStore(Goods.class);
    priceStateStore = session.getStore(PriceState.class);
    this.session = session;
    span = new IntSpan();
  }

  public void setExpiryRequired(boolean flag) {
    this.expiryRequired = flag;
    this.reset();
  }
  
  public void setSpan(IntSpan span) {
    this.span = span;
    this.reset();
  }

  public IntSpan getSpan() {
    return span;
  }

  public boolean isExpiryRequired() {
    return expiryRequired;
  }


  /**
   * The setters call this so that the next read runs the query again.
   */
  protected void reset() {
    slots = null;
  }
  
  protected void loadSlots() {
    if (slots != null) return;

    Integer minProfitRate = span.getStart();
    Integer maxProfitRate = span.getEnd();
    WhereClause wh = new WhereClause();
    // Example: start 10, end null and expiryRequired add only "pst_gross_profit >= 10" and
    // "pst_exp_date is not null". Both bounds null with the flag off add no conditions.
    if (minProfitRate != null) { 
      wh.add("pst_gross_profit >= " + minProfitRate);
    }
    if (maxProfitRate != null) {
      wh.add("pst_gross_profit <= " + maxProfitRate);
    }
    if (expiryRequired) {
      wh.add("pst_exp_date is not null");
    }
  
    // IDの一覧を取得
    Long ids[] = session.selectValues(Long.class, 
        "select f_id from gs_price_state " + wh + " " +
        "order by pst_gross_profit desc");
    
    slots = new ArrayConverter<Long, PriceStateSlot>(PriceStateSlot.class) {
      @Override
      public PriceStateSlot convert(Long id) {
        return new PriceStateSlot(id);
      }
    }.convertToArray(ids);
  }

  public int getSlotCount() {
    loadSlots();
    return slots.length;
  }

  public PriceStateSlot getSlot(int index) {
    loadSlots();
    return slots[index];
  }

  /**
   * IDs come in the same gross-profit order as the slots.
   */
  public Long[] getIds() {
    loadSlots();
    return new ArrayConverter<PriceStateSlot, Long>(Long.class) {
      @Override
      public Long convert(PriceStateSlot o) {
        return o.id;
      }
    }.convertToArray(slots);
  }
  
  /**
   * Loads each slot's price state to read its goods ID.
   */
  public Long[] getGoodsIds() {
    loadSlots();
    return new ArrayConverter<PriceStateSlot, Long>(Long.class) {
      @Override
      public Long convert(PriceStateSlot o) {
        return o.getPriceState().pst_goods_id;
      }
    }.convertToArray(slots);
  }
  
  /**
   * 価格状態スロット
   *
   */
  public class PriceStateSlot {
    Long id;
    PriceState priceState;
    Goods goods;

    private PriceStateSlot(Long id) {
      this.id = id;
    }

    /**
     * Fetched once per slot and kept for later calls; getGoods caches in the same way.
     */
    public PriceState getPriceState() {
      if (priceState != null) return priceState;
      return priceState = priceStateStore.get(id);
    }

    public Goods getGoods() {
      if (goods != null) return goods;
      goods = getPriceState().getGoods();
      return goods;
    }
    
    public GsQuantity getStock() {
      GoodsInventoryStore invStore =
        session.getStore(GoodsInventory.class);
      GoodsInventory inv = invStore.findByGoods(getGoods().f_id);
      // Goods with no inventory row report zero stock instead of null.
      if (inv == null) return GsQuantity.ZERO;
      return inv.giv_quantity;
    }
    
  }
}
