/*
 * Checks that a buying-price import template has the required columns and turns each row's buying
 * price and quantity cells into value objects. validateTemplate requires at least one of the goods
 * code, JAN code or supplier item code columns, plus both the price and quantity columns. Each
 * row's setup reads the two cells after the base setup has run. A row missing either cell is
 * inhibited, and collectWarnings reports it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;

public class BuyingPriceImportModel extends GoodsUpdateImportModel<BuyingPriceImportModel.BuyingPriceImportRow> {

  private static final Logger log = LogFactory2.getLogger(BuyingPriceImportModel.class);

  @Override
  public String validateTemplate() {
    // Returns null when the template is usable, otherwise the message to show; the
    // identifying-column check runs before the price/quantity check, so a template lacking both
    // reports only the first.
    if ((template.lacksFunc(GoodsColumnFunc.Code.class)) &&
        (template.lacksFunc(GoodsColumnFunc.JanCode.class)) &&
        (template.lacksFunc(GoodsColumnFunc.SuppCode.class))) {
      return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
    }
    if (template.lacksFunc(GoodsColumnFunc.BuyingPrice.class) ||
        (template.lacksFunc(GoodsColumnFunc.BuyingQuantity.class))) {
      return "仕入価格及び仕入数量の指定が必要です";
    }
    return null;
  }

  @Override public BuyingPriceImportRow[] newRowArray(int rowSize) {
    return new BuyingPriceImportRow[rowSize];
  }
  @Override public BuyingPriceImportRow newRow(int size) {
    return new BuyingPriceImportRow(this, size);
  }  

  public static class BuyingPriceImportRow extends GoodsUpdateImportModel.UpdateRow<GoodsUpdateImportModel<?>> {
    
    private GsPrice price;
    private GsQuantity quantity;

    public BuyingPriceImportRow(GoodsUpdateImportModel<?> model, int size) {
      super(model, size);    
    }
    
    /**
     * The base setup runs first. The price is read as an amount and the quantity as an integer,
     * and both objects are built only when both cells are present. Otherwise the row is marked
     * INHIBITED and both fields stay null.
     */
    @Override protected void setup() {
      super.setup();
      Double priceValue      = getAmount(GoodsColumnFunc.BuyingPrice.class);
      Integer quantityValue = getInteger(GoodsColumnFunc.BuyingQuantity.class);
      if (priceValue != null && quantityValue != null) {
        price = new GsPrice(priceValue);
        quantity = new GsQuantity(quantityValue);
      } else {
        state = GoodsUpdateImportModel.RowState.INHIBITED;
      }
    }
    
    @Override public List<String> collectWarnings(GoodsRegistrar.SettingsSnapshot settings) {
      List<String> list = super.collectWarnings(settings);
      // Both fields are null exactly when setup inhibited the row, so this warning accompanies
      // every inhibited row.
      if (price == null || quantity == null) {
        list.add("※仕入価格あるいは仕入数量が取得できません。");
      }
      return list;
    }
    public GsPrice getPrice() { return price; }
    public GsQuantity getQuantity() { return quantity; }
  }
  
}
