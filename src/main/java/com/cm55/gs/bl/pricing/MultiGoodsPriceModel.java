/*
 * Gives an editable view of one price kind across a list of goods: the constructor fetches the
 * latest slot of that kind for each goods in a single query and wraps each in a PriceEditSlot,
 * kept in the order of the given ids. Callers read and change prices through get(index), may
 * change the shared effective date with setDate, and then call write(). write() opens one
 * transaction and asks every edit slot to save itself. A modified slot with no stored record
 * becomes an initial-value record at DateConstants.MIN_DATE; otherwise its later records are
 * replaced by one at the model date.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * 複数商品の単一kindの価格情報を提供する。
 */
public class MultiGoodsPriceModel {  
  
  private static final Logger LOG = LogFactory2.getLogger(MultiGoodsPriceModel.class);
  
  /** セッション */
  protected Session session;
  
  /**
   * Used at construction for the latest-slot query, and later by every PriceEditSlot to query,
   * delete and create records.
   */
  protected PriceSlotDao slotStore;
  
  /** 価格スロットの種別 */
  protected PriceKind kind;
  
  /** slots */
  protected PriceEditSlot[] slots;
    
  /** this date */
  protected EDate date;
  
  public MultiGoodsPriceModel(Session session, Long[] goodsIds, PriceKind kind) {
    if (LOG.isTraceEnabled()) LOG.trace("MultiGoodsPriceModel " + goodsIds.length + "," + kind);
    this.session = session;
    
    // スロットの種別
    this.kind = kind;
    this.slotStore = session.getStore(PriceSlot.class);   
    
    // The ids go through a HashSet, so a repeated id is queried only once; a goods with no slot of
    // this kind gets null here and starts at a zero price.
    Map<Long, PriceSlot> slotMap = slotStore.latestSlotsByGoods(new HashSet<Long>(Arrays.asList(goodsIds)), kind);
    
    slots = new ArrayConverter<Long, PriceEditSlot>(PriceEditSlot.class) {
      @Override
      public PriceEditSlot convert(Long goodsId) {
        return new PriceEditSlot(goodsId, slotMap.get(goodsId));
      } 
    }.convertToArray(goodsIds);
    
    // 初期値は現在日
    date = new EDate(); 
  }
  
  public EDate getDate() {
    return date;
  }
  
  /**
   * The date is read by every slot's write, so it applies to all goods and must be set before
   * write().
   */
  public void setDate(EDate date) {
    this.date = date;
  }
    
  public int size() {
    return slots.length;
  }
    
  public PriceEditSlot get(int index) {
    return slots[index];
  }
  
  public String getTitle() {
    return null;
  }
     
  public void write() {
    if (LOG.isTraceEnabled()) LOG.trace("write");
    
    // If any slot write throws, commit is skipped and the finally block rolls back; rollback also
    // runs after a successful commit.
    Transaction savePt = session.beginTransaction();
    try {
      for (PriceEditSlot slot:slots) slot.write();
      if (LOG.isTraceEnabled())LOG.trace("before commit");
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    if (LOG.isTraceEnabled()) LOG.trace("end write");
  }
  
  /**
   * An inner class: it shares the outer session, slotStore, kind and date.
   */
  public class PriceEditSlot {
    Long goodsId;
    PriceSlot slot;
    GsPrice price = GsPrice.ZERO;
    /**
     * Set only by setPrice, even when the new value equals the old one, and never cleared, so each
     * later write() saves this slot again.
     */
    boolean modified;
    
    private PriceEditSlot(Long goodsId, PriceSlot slot) {
      this.goodsId = goodsId;
      this.slot = slot;
      if (slot != null) price = slot.prs_price;
    }
    
    /** この商品 */
    public Goods getGoods() {
      // Looks the goods up again on every call rather than caching it.
      GoodsStore goodsStore = session.getStore(Goods.class);
      return goodsStore.findRecord(goodsId);
    }
    
    public String getDateLabel() {
      if (slot == null) return "";
      // A slot at DateConstants.MIN_DATE is the initial value and is labelled as such.
      if (slot.prs_valid_date.equals(DateConstants.MIN_DATE)) return "初期値";
      return slot.prs_valid_date.toString();
    }
    
    public GsPrice getPrice() {
      return price;
    }
    
    public void setPrice(GsPrice value) {
      this.price = value;
      modified = true;
    }
    
    public void write() {
      if (!modified) return;
      if (LOG.isTraceEnabled()) LOG.trace("EditSlot#write " + slot);
      try {
        if (slot == null) {
          // スロットが存在しておらず、値がゼロならDB上で同一スロット無しと同じなので何もしない
          if (price.isZero()) {
            if (LOG.isTraceEnabled()) LOG.trace("do nothing");
            return;
          }
          // スロットが存在しておらず、値がゼロでないので、新規にレコードを作成する
          slot = slotStore.newRecord();
          slot.prs_goods_id = goodsId;
          slot.prs_price  = price;
          slot.setKind(kind);
          // A goods that had no slot gets its first price at MIN_DATE rather than at the chosen
          // date, so it becomes the initial value that is valid for all dates.
          slot.prs_valid_date = DateConstants.MIN_DATE;
          slot.insert(null);
          if (LOG.isTraceEnabled()) LOG.trace("replace init");
          return;
        }
        
        // 指定日以降のスロットを削除してから、指定日のスロットを作成する
        PriceSlot[] after = slotStore.queryRecordsWithParams(null
          ,"select f_id from gs_price_slot where prs_goods_id=" + goodsId + " and prs_kind=" + kind.ordinal() + " and prs_valid_date>=?"
          , date
        );
        // With slots on day 10 and day 20 and the model date on day 15, the day-20 slot is
        // deleted, the day-10 slot stays and a new slot is made for day 15. A zero price still
        // creates a slot on this path.
        for (PriceSlot rec:after) {
          if (LOG.isTraceEnabled()) LOG.trace("deleting after");
          rec.deleteRecord(null);
        }
        slot = slotStore.newRecord();
        slot.prs_goods_id = goodsId;
        slot.prs_price  = price;
        slot.setKind(kind);
        slot.prs_valid_date = date;
        slot.insert(null);
        if (LOG.isTraceEnabled()) LOG.trace("record created");
        return;
      } catch (RuntimeException ex) {
        // Rethrows after printing, so the caller's finally block still rolls the transaction back.
        System.err.println("exception "+ ex);
        throw ex;
      } catch (Error err) {
        System.err.println("error " + err);
        throw err;
      } finally {
        if (LOG.isTraceEnabled()) LOG.trace("end EditSlot#write");
      }
    }
  }
}
