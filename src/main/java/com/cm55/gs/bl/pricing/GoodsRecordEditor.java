/*
 * Holds one slot per goods id so a caller can view a StapleKind for many goods, assign one to all
 * of them at once, and then save. A slot shows the goods' current StapleKind until setRecord or
 * applyRecord stores a pending one and marks the slot modified. write calls save on each slot in
 * array order, and only modified slots write to the database.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;

public class GoodsRecordEditor {
  
  protected Session session;
  protected GoodsRecordSlot[] slots;
  
  public GoodsRecordEditor(Session session, Long[] goodsIds) {
    this.session = session;
    
    // Each id becomes a slot in the same order, so row indexes match positions in goodsIds.
    slots = new ArrayConverter<Long,GoodsRecordSlot>(GoodsRecordSlot.class) {
      @Override
      public GoodsRecordSlot convert(Long goodsId) {
        return new GoodsRecordSlot(goodsId);
      }
    }.convertToArray(goodsIds);
  }
  
  public int getCount() {
    return slots.length;
  }
  
  public GoodsRecordSlot getSlot(int row) {
    return slots[row];
  }
  
  public void applyRecord(StapleKind rec) {
    for(var slot:slots) {
      slot.setRecord(rec);
    }
  }
  
  public void write() {
    for(GoodsRecordSlot slot:slots) {
      slot.save();
    }
  }
  
  public class GoodsRecordSlot {
    
    public final Long goodsId;
    
    private StapleKind record;
    
    private boolean modified;
    
    private GoodsRecordSlot(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public Goods getGoods() {
      // The goods is looked up through the session on every call, not cached.
      return session.getRecord(goodsId);
    }
    
    public StapleKind getRecord() {
      // Once the slot is modified the pending value wins even when it is null, and getName then
      // shows a placeholder.
      if (modified) return record;
      return getGoods().getStaple();
    }
    
    public void setRecord(StapleKind rec) {
      this.record = rec;
      modified = true;
    }
    
    public String getName() {
      StapleKind rec = getRecord();
      if (rec == null) return "（未設定）";
      return rec.stk_name;
    }
    
    public boolean save() {
      // An unmodified slot is left alone and counts as success.
      if (!modified) return true;
      try {
        Goods goods = getGoods();
        goods.setStaple(record);
        goods.write(null);
        return true;
      } catch (LockException e) {
        return false;
      }
    }
    
  }
  
}
