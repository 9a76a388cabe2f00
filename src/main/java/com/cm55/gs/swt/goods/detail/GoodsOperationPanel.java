/*
 * Goods operation panel that builds each action with itself as both the owning panel and the
 * enclosing OperationPanel, then lists the chosen actions in the operations array. The actions
 * read session and dialog from this panel when they run.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.swt.tree.OperationPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoodsOperationPanel extends OperationPanel {

  static private final Log log = LogFactory.getLog(GoodsOperationPanel.class);

  public GoodsOperationPanel() {
    super("商品操作", null);
    // Instance field initializers run right after the super call and before this assignment, so
    // every action field is already constructed when the array is filled; the array fixes the
    // order of the operations.
    operations = new Operation[]{
      clipAction, //
      orderSettingAction, //
      salesPriceAction, standardShippingAction, //
      labelPrintAction, fixedCategoryAction, decimalUnitAction, locationAction, //
      mainSupplierAction, //
      expiryAction, //
      sizeSettingAction, //
      userColumnAction, //
      exportAction, //
      deleteGoodsAction, //
    };
  }

  /**
   * Each action gets this twice: once as outer for session and dialog access, once as the
   * enclosing instance for its qualified super call.
   */
  private Operation clipAction = new ClipAction(this, this, "クリップへ");

  private Operation orderSettingAction = new OrderSettingAction(this, this, "発注・補充設定");
  private Operation orderPolicyAction = new OrderPolicyAction(this, this, "発注ポリシー");
  private Operation salesPriceAction = new SalesPriceAction(this, this, "販売価格");
  private Operation standardShippingAction = new StandardShippingAction(this, this, "標準運賃");
  private Operation labelPrintAction = new LabelPrintAction(this, this, "ラベル印刷");
  private Operation replenishPointAction = new ReplenishPointAction(this, this, "補充点設定");
  private Operation fixedCategoryAction = new FixedCategoryAction(this, this, "定番区分設定");
  private Operation decimalUnitAction = new DecimalUnitAction(this, this, "小数点・単位");
  private Operation locationAction = new LocationAction(this, this, "ロケ設定");
  private Operation mainSupplierAction = new MainSupplierAction(this, this, "主仕入先設定");
  private Operation expiryAction = new ExpiryAction(this, this, "期限ﾀｲﾌﾟ設定");
  private Operation sizeSettingAction = new SizeSettingAction(this, this, "サイズ設定");
  private Operation userColumnAction = new UserColumnAction(this, this, "ユーザ列");
  private Operation exportAction = new ExportAction(this, this, "エクスポート");
  private Operation deleteGoodsAction = new DeleteGoodsAction(this, this, "商品削除");
}
