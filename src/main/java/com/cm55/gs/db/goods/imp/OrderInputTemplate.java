/*
 * Defines an import layout for order input and its rows. validateTemplate accepts a template only
 * when it has a goods identifier column plus both an order price and an order quantity column.
 * Each OrderInputRow reads those two columns during setup and keeps them as GsPrice and
 * GsQuantity. When either is absent, the row marks itself INHIBITED, and collectWarnings then
 * reports it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;

/**
 * 発注入力用のテンプレート。
 */
public class OrderInputTemplate extends GoodsUpdateImportModel<OrderInputTemplate.OrderInputRow> {

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(OrderInputTemplate.class);

  @Override
  public String validateTemplate() {
    
    // 商品,JANコード,仕入先品番のいずれかが指定されていること
    if (template.lacksFunc(GoodsColumnFunc.Code.class)
        && template.lacksFunc(GoodsColumnFunc.JanCode.class)
        && template.lacksFunc(GoodsColumnFunc.SuppCode.class)) {
      return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
    }

    // 発注単価、発注数量は指定されていること
    if (!template.lacksFunc(GoodsColumnFunc.OrderPrice.class)
        && !template.lacksFunc(GoodsColumnFunc.OrderQuantity.class)) {
      return null;
    }
    return "発注価格及び発注数量の指定が必要です";
  }
  
  @Override
  public OrderInputRow[] newRowArray(int sz) {
    return new OrderInputRow[sz];
  }

  @Override
  public OrderInputRow newRow(int numCol) { return new OrderInputRow(this, numCol); }

  /**
   * 行
   */
  public static class OrderInputRow extends GoodsUpdateImportModel.UpdateRow<GoodsUpdateImportModel<?>> {
    
    /** 発注単価 */
    private GsPrice price;
    
    /** 数量 */
    private GsQuantity quantity;

    public OrderInputRow(GoodsUpdateImportModel<?> model, int numCol) {
      super(model, numCol);
    }

    /**
     * 単価と数量をグローバルオブジェクトに変換する。
     */
    @Override
    protected void setup() {

      super.setup();

      Double orderPrice = getDouble(GoodsColumnFunc.OrderPrice.class);
      Integer orderQuantity = getInteger(GoodsColumnFunc.OrderQuantity.class);
      // Both values must be present before either is stored. For example, a row with price 120.0
      // and a blank quantity keeps both fields null and becomes INHIBITED.
      if (orderPrice != null && orderQuantity != null) {
        price = new GsPrice(orderPrice);
        quantity = new GsQuantity(orderQuantity);
      } else {
        state = RowState.INHIBITED;
      }
    }

    @Override
    public List<String> collectWarnings(GoodsRegistrar.SettingsSnapshot settings) {
      List<String> result = super.collectWarnings(settings);
      // Price and quantity are set together in setup, so a null in either means setup found a
      // missing value and the row was inhibited.
      if (price == null || quantity == null) result.add("※発注価格あるいは発注数量が取得できません。");
      return result;
    }

    public GsPrice getPrice() { return price; }
    
    public GsQuantity getQuantity() { return quantity; }
  }
}
