/*
 * Holds an editable price sheet for a fixed list of goods, with one inner PriceSlot per good. The
 * constructor loads each good's registered value for every price kind as of recordDate. Edits go
 * only into a separate per-slot array, so the registered values stay as loaded. getPrice prefers
 * the edited value, then the registered one, then a new empty PriceValue. Table-wide operations
 * loop over the slots, and countSaveFailures writes each slot's edited kinds into price history at
 * the table's date, which defaults to the day after construction and can be changed with setDate
 * before saving.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.PriceSlot.PriceHistory;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.DbException;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 価格リスト編集のための基本クラス
 */
public class GoodsPriceTable {

  private static final Logger log = LogFactory2.getLogger(GoodsPriceTable.class);
  private Session session;
  private PriceSlot[] slots;
  private EDate date;

  public GoodsPriceTable(Session session, Long[] goodsIds) {
    this.session = session;
    // The set lets each store query below run once per price kind for all goods together. Slots
    // are still built from the array, so a duplicated id gets two slots.
    Set<Long> goodsIdSet = new HashSet<Long>(Arrays.asList(goodsIds));
    // 各商品に対するPriceSlot初期化
    slots = new ArrayConverter<Long, PriceSlot>(PriceSlot.class) {
      @Override
      public PriceSlot convert(Long goodsId) {
        return new PriceSlot(goodsId);
      }
    }.convertToArray(goodsIds);

    date = new EDate().addDays(1); // 登録時の適用時最初の日付
    // store初期化
    priceStore = (PriceSlotDao)session.getStore(com.cm55.gs.db.goods.PriceSlot.class);

    // 各商品の現在日時点の登録済価格を取得
    recordDate = new EDate(); // 登録済価格を取得する時点
    int kindNum = PriceKind.values().length; // 価格種別数
    @SuppressWarnings("unchecked")
    Map<Long, PriceValue>[] priceValueMap = new Map[kindNum];
    // There is one bulk lookup per kind, indexed by ordinal, so the loop below can fill
    // slot.prices by the same index. A good with no registered price of a kind gets null there.
    for (int i = 0; i < kindNum; i++) {
      priceValueMap[i] = priceStore.priceValuesByGoods(goodsIdSet, PriceKind.values()[i], recordDate);
    }
    for (PriceSlot slot : slots) {
      for (int pkind = 0; pkind < kindNum; pkind++) {
        slot.prices[pkind] = priceValueMap[pkind].get(slot.goodsId);
      }
    }
    // Queried with a null kind and the day after recordDate; hasKnownGoods only checks membership
    // in this set.
    knownGoodsIds = priceStore.goodsWithSlots(goodsIdSet, null, recordDate.addDays(1));
  }


  public int size() {
    return slots.length;
  }

  public PriceSlot getSlot(int index) {
    return slots[index];
  }

  public EDate getDate() {
    return date;
  }

  public void setDate(EDate date) {
    this.date = date;
  }



  public void copyPrice(PriceKind srcKind, PriceKind dstKind) {
    for (PriceSlot slot: slots) {
      slot.copyPrice(srcKind, dstKind);
    }
  }
  public void applyRate(int mrate) {
    for (PriceSlot slot: slots) {
      slot.applyRate(mrate);
    }
  }

  public boolean isModified(PriceKind ok) {
    for (PriceSlot slot: slots) {
      if (slot.isModified(ok)) return true;
    }
    return false;
  }

  public boolean isAnyModified() {
    for (PriceSlot slot: slots) {
      if (slot.isAnyModified()) return true;
    }
    return false;
  }


  protected PriceSlotDao priceStore;
  protected EDate recordDate;

  protected Set<Long> knownGoodsIds;

  /**
   * Each slot saves in its own transaction, so one failure does not stop the rest. The count is 0
   * when every save succeeds or the table is empty.
   */
  public int countSaveFailures() {
    int errCount = 0;
    for (PriceSlot slot: slots) {
      boolean success = slot.save();
      if (!success) errCount++;
    }
    return errCount;
  }

  public class PriceSlot {

    private PriceSlot(Long goodsId) {
      this.goodsId = goodsId;
      int kindNum = PriceKind.values().length; // 価格種別数
      // Both arrays are indexed by PriceKind ordinal: prices holds the registered values and
      // modifiedPrices the pending edits, where null means unchanged.
      prices = new PriceValue[kindNum];
      modifiedPrices = new PriceValue[kindNum];
    }

    private Long goodsId;

    public com.cm55.gs.db.goods.Goods getGoods() {
      return (com.cm55.gs.db.goods.Goods)session.find(goodsId);
    }


    private PriceValue[] prices;
    private PriceValue[] modifiedPrices;

    /**
     * An empty fallback is created on each call and never stored, so changing it does not affect
     * the slot.
     */
    public PriceValue getPrice(PriceKind pkind) {
      int kindIndex = pkind.ordinal();
      PriceValue value = modifiedPrices[kindIndex];
      if (value == null) {
        value = prices[kindIndex];
        if (value == null) {
          value = new PriceValue();
        }
      }
      return value;
    }

    /**
     * A zero amount is stored as null, which clears the edit. A value equal to the registered
     * price also clears any earlier edit.
     */
    public void setPrice(PriceKind pkind, PriceValue value) {
      int kindIndex = pkind.ordinal();
      if (value.getAmount().isZero()) {
        value = null;
      }
      // 元々値があって、修正後の値がも同じなら変更したことにならないので
      if (prices[kindIndex] != null && value != null && prices[kindIndex].getPrice().sameAs(value.getPrice())) {
        value = null;
      }
      modifiedPrices[kindIndex] = value;
    }

    public boolean isModified(PriceKind pkind) {
      if (log.isTraceEnabled()) log.trace("isModified "+pkind.desc);
      if (modifiedPrices[pkind.ordinal()] != null) return true;
      return false;
    }

    public boolean isAnyModified() {
      for (PriceKind kind: PriceKind.values()) {
        if (!kind.sales) continue;
        if (isModified(kind)) return true;
      }
      return false;
    }

    /**
     * Kinds are walked from the highest expected price to the lowest, and true is returned when a
     * positive price is below the next one. Display 1000 with Selling 1200 gives true, while
     * Display 0 with Selling 1200 does not. After the loop prevPrice is the Discount value, which,
     * if positive, is finally compared with cost.
     */
    public boolean isPriceInverted() {
      PriceValue prevPrice = null;
      for (PriceKind kind: new PriceKind[]{
        PriceKind.Maker,
        PriceKind.Display,
        PriceKind.Selling,
        PriceKind.Discount
      }) {
        PriceValue thisPrice = getPrice(kind);
        if (prevPrice != null && prevPrice.getPrice().isPositive()) {
          if (prevPrice.getPrice().compareTo(thisPrice.getPrice()) < 0) return true;
        }
        prevPrice = thisPrice;
      }
      if (prevPrice.getPrice().isPositive()) {
        if (prevPrice.getPrice().compareTo(getCost().getPrice()) < 0) return true;
      }
      return false;
    }

    /**
     * Both parts are read through getPrice, so pending edits to StdPurchase or Carfare are already
     * included.
     */
    public PriceValue getCost() {
      PriceValue result = getPrice(PriceKind.StdPurchase);
      result = result.add(getPrice(PriceKind.Carfare));
      return result;
    }

    public GsPrice getMarginPrice() {
      return getPrice(PriceKind.Selling).getPrice().subtract(getCost().getPrice());
    }

    /**
     * Selling 1000 and cost 700 give (1000 - 700) / 1000 * 100 = 30; Math.round takes a fraction
     * such as 29.6 to 30.
     */
    public int getMarginRate() {
      double sell = getPrice(PriceKind.Selling).getPrice().doubleValue();
      double cost = getCost().getPrice().doubleValue();
      return (int)Math.round((sell - cost) / sell * 100);
    }

    /**
     * A zero source leaves the target as it is. Otherwise the same PriceValue object goes through
     * setPrice, which drops it as an edit when it equals the target's registered price.
     */
    public void copyPrice(PriceKind pkSrc, PriceKind pkDst) {
      PriceValue srcPrice = getPrice(pkSrc);
      if (srcPrice.getPrice().isZero()) return;
      PriceValue dstPrice = srcPrice;
      setPrice(pkDst, dstPrice);
    }

    public void applyRate(int mrate) {
      // This is the inverse of getMarginRate: cost 700 with mrate 30 gives 700 * 100 / 70 = 1000,
      // whose margin rate is 30.
      GsPrice mprice = getCost().getPrice().multiply(100.0 / (100.0 - mrate));
      com.cm55.gs.db.goods.Goods goods = getGoods();
      PriceValue bprice = GsConsumptionTax.applyTax(session, getGoods(), recordDate, mprice, !goods.gds_frac_selling);
      setPrice(PriceKind.Selling, bprice);
    }


    public boolean hasKnownGoods() {
      return knownGoodsIds.contains(goodsId);
    }

    /**
     * True when this kind takes part in an inversion that isPriceInverted finds: it is below the
     * next lower kind of Maker, Display, Selling, Discount (a positive higher price only), or it is
     * the lowest of them and below cost.
     */
    public boolean isInvalid(PriceKind kind) {
      PriceKind[] order = new PriceKind[] {
        PriceKind.Maker,
        PriceKind.Display,
        PriceKind.Selling,
        PriceKind.Discount
      };
      for (int i = 0; i < order.length; i++) {
        if (order[i] != kind) continue;
        GsPrice thisPrice = getPrice(kind).getPrice();
        if (i > 0) {
          GsPrice upper = getPrice(order[i - 1]).getPrice();
          if (upper.isPositive() && upper.compareTo(thisPrice) < 0) return true;
        }
        if (i < order.length - 1) {
          GsPrice lower = getPrice(order[i + 1]).getPrice();
          if (thisPrice.isPositive() && thisPrice.compareTo(lower) < 0) return true;
        } else {
          if (thisPrice.isPositive() && thisPrice.compareTo(getCost().getPrice()) < 0) return true;
        }
      }
      return false;
    }

    /**
     * Only edited kinds are written, at the table's date rather than recordDate. A DbException
     * anywhere in the block returns false. Edits stay in modifiedPrices after saving, so
     * isModified still reports them.
     */
    public boolean save() {

    Transaction tx = session.beginTransaction();
    try {
      PriceSlotDao store = session.getStore(com.cm55.gs.db.goods.PriceSlot.class);
      for (PriceKind kind: PriceKind.values()) {
        // 変更のある種別のみ保存する
        if (!isModified(kind)) continue;
        PriceHistory ph = store.historyOf(goodsId, kind);
        ph.forcePrice(date, getPrice(kind).getPrice(), false);
      }
      tx.commit();
    } catch (DbException dbe) {
      return false;
    } finally {
      tx.rollback();
    }
    return true;
  }
  }

}
