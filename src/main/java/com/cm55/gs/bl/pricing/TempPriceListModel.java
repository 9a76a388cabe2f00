/*
 * Lists temporary price records, optionally filtered by staff, terminal and goods. load() builds a
 * where clause from whichever filters are non-null, joins each record to its trace row, sorts by
 * trace date and time, and fetches only record ids. Each item loads its TempPrice record by id
 * when asked. Setters and reset() clear the cached items; size() and getItem() reload lazily.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.price.TempPrice;
import com.cm55.gs.db.price.TempPrice.TempPriceStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.ArrayConverter;

public class TempPriceListModel {
  
  protected Session session;
  
  /** 絞込み用のオプション */
  protected Staff staff;
  /**
   * This and goods are optional filters; null means no filter on that column.
   */
  protected Terminal terminal;
  protected Goods goods;
  
  /** 一覧の表示データ */
  protected TempPriceItem[] items;
  
  public TempPriceListModel(Session session) {
    this.session = session;
  }
    
  public void setStaff(Staff staff) {
    this.staff = staff;
    reset();
  }
  
  public Staff getStaff() {
    return staff;
  }
  
  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    reset();
  }
  
  public Terminal getTerminal() {
    return terminal;
  }
  
  public void setGoods(Goods goods) {
    this.goods = goods;
    reset();
  }
  
  public Goods getGoods() {
    return goods;
  }
  
  public int size() {
    load();
    return items.length;
  }
  
  public TempPriceItem getItem(int index) {
    load();
    return items[index];
  }
  
  
  public TempPrice getPriceAt(int row) {
    return getItem(row).getPrice();
  }
  
  public Goods getGoodsAt(int row) {
    return getItem(row).getGoods();
  }
  
  public Trace getTraceAt(int row) {
    return getItem(row).getTrace();
  }  
  
  /**
   * Public so callers can force a fresh query after the underlying records change.
   */
  public void reset() {
    items = null;
  }
  
  protected void load() {
    if (items != null) return;
    WhereClause where = new WhereClause();
    // The staff and terminal filters test trace columns; under the outer join, a record without a
    // trace row has null there and is dropped whenever either filter is set.
    if (staff != null) where.add("T.trc_staff_id=" + staff.f_id);
    if (terminal != null) where.add("T.trc_terminal_id=" + terminal.f_id);
    if (goods != null) where.add("P.tpr_goods_id=" + goods.f_id);
    // The left outer join keeps temp prices that have no trace row when no trace filter applies.
    String sql = "select P.f_id from gs_temp_price P left outer join gs_trace T on T.f_id=P.tpr_trace_id" + where + " order by T.trc_date, T.trc_time";
    items = new ArrayConverter<Long, TempPriceItem>(TempPriceItem.class) {
      @Override
      public TempPriceItem convert(Long id) {
        return new TempPriceItem(id);
      }
    }.convertToArray(session.queryArray(Long.class, sql));    
  }
  
  /**
   * Holds only the id. getPrice queries the store on every call, so getPriceAt, getGoodsAt and
   * getTraceAt each fetch the record again.
   */
  private class TempPriceItem {
    
    private Long id;
    
    private TempPriceItem(Long id) {
      this.id = id;
    }

    private TempPrice getPrice() {
      TempPriceStore store = session.getStore(TempPrice.class);
      return store.findRecord(id);
    }
      
    private Goods getGoods() {
      return getPrice().getGoods();
    }
    
    private Trace getTrace() {
      return getPrice().getTrace();
    }
           
  } 
  
}
