/*
 * Checks that a location import template has the required columns and reads each row's location
 * number and inventory quantity. A template needs at least one of the goods code, JAN code or
 * supplier item code columns, plus both the location and inventory columns. Each row's setup runs
 * the base setup and then reads the location and inventory cells. A row missing either value is
 * inhibited, and collectWarnings reports what is missing.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;

public class LocationImportModel extends GoodsUpdateImportModel<LocationImportModel.LocationImportRow> {

  private static final Logger log = LogFactory2.getLogger(LocationImportModel.class);

  /**
   * Returns null when the template is usable, otherwise the first failing rule's message.
   */
  @Override public String validateTemplate() {

    if ((template.lacksFunc(GoodsColumnFunc.Code.class)) &&
        (template.lacksFunc(GoodsColumnFunc.JanCode.class)) &&
        (template.lacksFunc(GoodsColumnFunc.SuppCode.class))) {
      return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
    }
    
    if (template.lacksFunc(GoodsColumnFunc.Location.class) ||
        (template.lacksFunc(GoodsColumnFunc.Inventory.class))) {
      return "ロケ番号と在庫数量の指定が必要です";
    }
    return null;

  }
  @Override public LocationImportRow[] newRowArray(int rowSize) {
    return new LocationImportRow[rowSize];
  }
  @Override public LocationImportRow newRow(int size) {
    return new LocationImportRow(this, size);
  }
  
  public static class LocationImportRow extends GoodsUpdateImportModel.UpdateRow<GoodsUpdateImportModel<?>> {
    
    private Integer location;
    private Double inventory;

    public LocationImportRow(GoodsUpdateImportModel<?> model, int size) {
      super(model, size);
    }
    
    /**
     * Stops at the first missing value. If the location cell is empty, the inventory cell is never
     * read and stays null, so collectWarnings then reports both the location and the inventory as
     * missing.
     */
    @Override protected void setup() {
      super.setup();
      model.getTemplate();

      location = getInteger(GoodsColumnFunc.Location.class);
      if (location == null) {
        state = GoodsUpdateImportModel.RowState.INHIBITED;
        return;
      }

      inventory = getDouble(GoodsColumnFunc.Inventory.class);
      if (inventory == null) {
        state = GoodsUpdateImportModel.RowState.INHIBITED;
        return;
      }
    }
    
    @Override public List<String> collectWarnings(GoodsRegistrar.SettingsSnapshot settings) {
      List<String> list = super.collectWarnings(settings);
      if (location == null) list.add("※ロケ番号が取得できません");
      if (inventory == null) list.add("※在庫数量が取得できません");
      return list;
    }
    public Integer getLocation() { return location; }
    public Double getInventory() { return inventory; }
  }
  
}
