/*
 * Lists the most recent supplier incoming records for one goods, capped at maxCount. Setting the
 * goods or the cap clears the slots. ensureLoaded queries the incoming ids in trace date and time
 * order and keeps only the last maxCount of them. Each IncomingSlot holds one id and fetches its
 * SupplierIncoming record, supplier and trace from the session when asked.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class SupplierIncomingList {
  
  private static final Logger LOG = LogFactory2.getLogger(SupplierIncomingList.class);

 
  protected Session session;
  
  protected Goods goods;
  
  /**
   * Defaults to keeping 10 records.
   */
  protected int maxCount = 10;
  
  protected IncomingSlot[] slots;
  
  public SupplierIncomingList(Session session) {
    this.session = session;
 
  }
  
  public Goods getGoods() {
    return goods;
  }
  
  public void setGoods(Goods goods) {
    this.goods = goods;
    // Clears the slots so that the next count or getSlot reads the new goods' records.
    reset();
  }
  
  /**
   * 許容件数を得る
   * @return　許容件数
   */
  public int getMaxCount() {
    return maxCount;
  }
  
  /**
   * 許容件数を設定する。
   * @param value　許容件数
   */
  public void setMaxCount(int value) {
    // Only checked when assertions are enabled; otherwise zero or a negative value is stored, and
    // ensureLoaded then works with that value.
    assert value > 0;
    maxCount = value;
    reset();
  }
  
  /**
   * 件数を得る
   * @return 件数
   */
  public int count() {
    // ensureLoaded has no guard of its own, so every count call queries the database again.
    ensureLoaded();
    return slots.length;
  }
  
  
  public IncomingSlot getSlot(int index) {
    // Unlike count, this reloads only when no slots are held yet.
    if (slots == null) ensureLoaded();
    return slots[index];
  }
  
  protected void reset() {
    slots = null;
  }
  
  protected void ensureLoaded() {
    if (LOG.isTraceEnabled()) LOG.trace("ensure " + goods + "," + maxCount);
    // With no goods set the list is empty rather than null, so count returns 0.
    if (goods == null) {
      slots = new IncomingSlot[0];
      return;
    }
    
    // The outer joins keep incomings that lack a group or trace, and the order is ascending, so
    // the newest records come last.
    Long[]ids = session.selectValues(Long.class,
        "select SI.f_id from gs_supp_incoming SI "
        + "left outer join gs_supp_inc_group IG on IG.f_id=SI.sin_group_id "
        + "left outer join gs_trace TR on TR.f_id=IG.sig_trace_id "
        + "where SI.sin_goods_id=" + goods.f_id + " "
        + "order by TR.trc_date,TR.trc_time",
        new Object[0]
    );
    if (LOG.isTraceEnabled()) LOG.trace("ids:" + ids.length);
    
    // Keeps the newest entries: with 15 ids and maxCount 10, count is 10 and offset is 5, so slots
    // hold ids[5] through ids[14]. With 3 ids, count is 3 and offset is 0.
    int count = Math.min(maxCount, ids.length);
    int offset = ids.length - count;
    assert(count >= 0);
    assert(offset >= 0);
    slots = new IncomingSlot[count];
    for (int i = 0; i < count; i++) {
      slots[i] = new IncomingSlot(ids[offset + i]);
    }
  }
  
  public class IncomingSlot {
    
    Long id;
    
    private IncomingSlot(Long id) {
      this.id = id;
    }
    
    public SupplierIncoming getSupplier() {
      return (SupplierIncoming) session.getRecord(id);
    }
    
    public Supplier getSupplierProfile() {
      return getSupplier().getSupplier();
    }
    
    public Trace getSupplierTrace() {
      // Goes through the incoming record's group to reach its trace, so each call fetches the
      // records again.
      return getSupplier().getGroup().getTrace();
    }
    
  }
}
