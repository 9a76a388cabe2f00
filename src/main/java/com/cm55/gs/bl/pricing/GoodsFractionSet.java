/*
 * Loads goods by id into editable rows that hold the fraction flags and unit, lets a caller set
 * one field on every row at once, and saves only the rows that changed. save reports rows it could
 * not lock by returning a message, and returns null when each row was saved or unchanged.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

/**
 * goodsの端数情報を扱う。
 */
public class GoodsFractionSet {
  
  private static final Logger log = LogFactory2.getLogger(GoodsFractionSet.class);
  
  private Session session;
  
  private GoodsFractionRow[] rows;
  
  public GoodsFractionSet(Session session, Long[] goodsIds) {
    this.session = session;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    
    // Rows follow the order of the records returned by getRecordsById.
    rows = new ArrayConverter<Goods, GoodsFractionRow>(GoodsFractionRow.class) {
      @Override
      public GoodsFractionRow convert(Goods goods) {
        return new GoodsFractionRow(goods);
      }
    }.convertToArray(goodsStore.getRecordsById((ProgressTracker) null,  goodsIds));  
  }
  
  public void setUnit(String value) {
    // Bulk setters overwrite the field on every row, replacing any per-row edit.
    for (GoodsFractionRow slot:rows) slot.unit = value;
  }
  
  public void setFractionSelling(boolean value) {
    for (GoodsFractionRow slot:rows) slot.fracSelling = value;
  }

  public void setFractionQuantity(boolean value) {
    for (GoodsFractionRow slot:rows) slot.fracQuantity = value;
  }
  
  public int size() {
    check();
    return rows.length;
  }
  
  public GoodsFractionRow getRow(int row) {
    check();
    return rows[row];
  }
  
  private void check() {
    assert rows != null;
  }
  
  public String save() {
    boolean result = true;
    // Every row is attempted even after a failure; a single failure is enough to return the
    // message.
    for (GoodsFractionRow slot:rows) if (!slot.save()) result = false;
    if (!result) {
      return "一部の商品について、他の端末がロックしているため書き込みができませんでした";
    }
    return null;
  }
  
  public class GoodsFractionRow {
    public final Goods goods;
    public boolean fracSelling;
    public boolean fracQuantity;
    public String unit;
    private GoodsFractionRow(Goods goods) {
      this.goods = goods;
      this.fracSelling = goods.gds_frac_selling;
      this.fracQuantity = goods.gds_frac_quantity;
      this.unit = goods.gds_unit;
      // A null unit is held as empty text; save turns it back with nullIfBlank, so an untouched
      // null unit compares equal and is not written.
      if (unit == null) unit = "";
    }
    
    public boolean save() {
      unit = TextUtil.nullIfBlank(unit);
      if (goods.gds_frac_selling == fracSelling
          && goods.gds_frac_quantity == fracQuantity
          && ObjectUtil.equals(goods.gds_unit, unit)) return true; 
      
      // 他の端末がロックしている場合は書き込まない
      if (goods.tryLock(null) != null) return false;
      goods.gds_frac_selling = fracSelling;
      goods.gds_frac_quantity = fracQuantity;
      goods.gds_unit = unit;
      goods.write(null);
      return true;
    }
  }
}
