/*
 * One stock-take line from the handheld, adding a depot location and a quantity to PotLine's data.
 * The setters parse raw text, and a row counts as valid only when PotLine's check passes and its
 * location is valid too.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.TypeMarker;

/**
 * 棚卸し一行(ハンディから読み込まれる)
 */
@TypeMarker
public class StockItem extends PotLine {
  
  /**
   * ロケーション情報
   */
  public DepotLocation location;
  
  /**
   * 数量
   */
  public GsQuantity quantity;
           
  protected StockItem(DataGridBase dataGrid) {
    super(dataGrid);

  }

  /**
   * ロケーションをセット
   */
  public void setLocation(String locationString) {
    location = parseDepotLocation(locationString);
  }

  /**
   * 数量をセット
   */
  public void setQuantity(String quantityString) {
    try {
      // Any parse failure, null text included, is ignored and leaves quantity as it was.
      quantity = new GsQuantity(Double.parseDouble(quantityString.trim()));
    } catch (Exception e) {}
  }

  /**
   * 有効行か
   */
  @Override
  public boolean isValid() {
    if (super.isValid()) {
      if (location.isValid()) return true;      
    }
    return false;
  }
  
  @Override
  public String toString() {
    return date + "," + time + "," + janCode + "," +  quantity + "," + location;
  }
}
