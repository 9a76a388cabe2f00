/*
 * Lists stored price slots of one kind whose valid date falls in a span that starts at a chosen
 * date and is either open-ended or only that day. It starts at today, open-ended, for selling
 * prices. Each setter drops the cached items; size() and get() reload through findSlotsInSpan on
 * first access after a change.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class SlotListModel {
  
  private static final Logger LOG = LogFactory2.getLogger(SlotListModel.class);

  protected Session session;
  
  protected EDate date;
  
  /**
   * True gives the span (date, null) with no end; false gives (date, date), one day only.
   */
  protected boolean openEnded;
  
  protected PriceKind kind = PriceKind.Selling;
  
  protected SlotItem[] items;
  
  public SlotListModel(Session session) {
    this.session = session;
    this.date = new EDate();
    this.openEnded = true;
  }
  
  public EDate getDate() {
    return date;
  }
  
  public void setDate(EDate value) {
    this.date = value;
    reset();
  }
  
  public boolean isOpenEnded() {
    return openEnded;
  }
  
  public void setOpenEnded(boolean value) {
    this.openEnded = value;
    reset();
  }
  
  public PriceKind getKind() {
    return kind;
  }
  
  public void setKind(PriceKind kind) {
    this.kind = kind;
    reset();
  }
  
  public int size() {
    load();
    return items.length;
  }
  
  public SlotItem get(int index) {
    load();
    return items[index];
  }
  
  protected void reset() {
    items = null;
  }
  
  /**
   * Loads only when the cache is empty, so repeated size() and get() calls share one query until a
   * setter resets it.
   */
  protected void load() {
    if (items != null) return;
    PriceSlotDao store = session.getStore(PriceSlot.class);
    DateSpan dateSpan;
    if (openEnded) {
      dateSpan = new DateSpan(date, null);
    } else {
      dateSpan = new DateSpan(date, date);
    }
    PriceSlot[] recs = store.findSlotsInSpan(dateSpan, kind);
    items = new ArrayConverter<PriceSlot, SlotItem>(SlotItem.class) {
      @Override
      public SlotItem convert(PriceSlot input) {
        return new SlotItem(input);
      }
    }.convertToArray(recs);
  }
          
  /**
   * Wraps one slot; its getters read the slot's own fields and goods.
   */
  public class SlotItem {
    PriceSlot slot;
    public Goods getGoods() {
      return slot.getGoods();
    }
    private  SlotItem(PriceSlot slot) {
      this.slot = slot;
    }
    public EDate getDate() {
      return slot.prs_valid_date;
    }
    
    public GsPrice getPrice() {
      return slot.prs_price;
    }
    
    /**
     * Computes the taxed price at the slot's own valid date, not at the model date.
     */
    public GsPrice getTaxedPrice() {
      return slot.priceAt(slot.prs_valid_date).getTaxedPrice();
    }
    
  }

}
