/*
 * Holds an editable limit type and window time for each of a set of goods, with bulk setters for
 * all rows, and writes back only the rows whose values differ from their goods, all inside one
 * savepoint.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressTracker;

public class GoodsWindowSet {
  
  protected Session session;
  
  protected GoodsWindowRow[] rows;
  
  public GoodsWindowSet(Session session, Long[] goodsIds) {
    this.session = session;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Rows are sized by the id array and filled by index from getRecordsById, so the result has to
    // hold at least one record per id, in the same order.
    rows = new GoodsWindowRow[goodsIds.length];
    Goods[] goodsArray = goodsStore.getRecordsById((ProgressTracker) null, goodsIds);
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new GoodsWindowRow(goodsArray[i]);
    }
  }
  
  public int size() {
    return rows.length;
  }
  
  public GoodsWindowRow getRow(int row) {
    return rows[row];
  }
  
  public void setType(Goods.LimitType type) {
    // Bulk setters replace the value on each row, overriding any per-row setting.
    for (GoodsWindowRow slot:rows) slot.setType(type);
  }
  
  public void setWindowTime(int value) {
    for (GoodsWindowRow slot:rows) slot.setWindowTime(value);
  }
  
  public void write() {
    Transaction savept = session.savepoint();
    try {
      for (GoodsWindowRow slot:rows) {
        slot.write();
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  public class GoodsWindowRow {
    Goods goods;
    Goods.LimitType type;
    int windowTime;
    private GoodsWindowRow(Goods goods) {
      this.goods = goods;
      this.type = goods.getLimitType();
      this.windowTime = goods.gds_window_time;
    }
    
    public Goods getGoods() {
      return goods;
    }
    
    public Goods.LimitType getType() {
      return  type;
    }
    
    public void setType(Goods.LimitType type) {
      this.type = type;
    }
    
    public int getWindowTime() {
      return windowTime;
    }
    
    public void setWindowTime(int value) {
      this.windowTime = value;
    }
    
    public void write() {
      // Rows equal to the goods' current values are skipped, so write only touches changed goods.
      if (goods.getLimitType() == type && goods.gds_window_time == windowTime) return;
      
      goods.setLimitType(type);
      goods.gds_window_time = windowTime;
      try {
        goods.write(null);
      } catch (DbException ex) {
        // The unchecked rethrow leaves the set's write loop before its commit.
        throw new RuntimeException(ex);
        
      }
    }  
  }
}
