/*
 * Handles arrivals for a single supplier through one UndeliveredModel, which the constructor
 * builds from the required default supplier. Callers pick the undelivered info themselves in
 * addGoods, or add everything still due for a buying group. getWarning reports slots that are
 * suspended or have no buying goods.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ArrivalSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.SuspendedSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 単一の仕入先に対する入荷処理を行うためのクラス。
 */
public class SingleSupplierArrival extends ArrivalBase {

  private static final Logger log = LogFactory2.getLogger(SingleSupplierArrival.class);

  /** 未配送情報 */
  protected UndeliveredModel model;

  /**
   * 仕入先の未配送情報を取得する
   */
  public UndeliveredInfo[] getUndeliveredInfos(Goods goods) {
    return model.getGoodsUndelivered(goods.f_id).infos;
  }

  /**
   * 仕入先を指定するコンストラクタ
   */
  public SingleSupplierArrival(Session session, Supplier defaultSupplier) {
    super(session, defaultSupplier);
    if (log.isTraceEnabled())
      log.trace("IncomingModelOne");
    assert defaultSupplier != null;
    // This one model serves every call, so undelivered remaining amounts carry over between
    // successive adds.
    this.model = new UndeliveredModel(defaultSupplier, arrivalModel);
  }

  /**
   * 商品をセットする
   */
  public void addGoods(Goods goods, boolean registered, UndeliveredInfo undInfo, GsQuantity quantity, EDate limitDate) {

    if (log.isTraceEnabled())
      log.trace("add " + goods + "," + registered + "," + undInfo + "," + quantity + "," + limitDate);

    // Passing a null undInfo creates a suspended slot.
    addInternal(model, undInfo, goods, registered, quantity, limitDate);
  }

  /**
   * 仕入情報に誤りが無いかチェックする。 誤りが無ければ空文字列, あればメッセージを返す
   */
  public String getWarning() {
    int suspendedCount = 0;
    int undeliveredCount = 0;

    for (ArrivalSlot slot : slots) {
      if (slot instanceof SuspendedSlot) {
        suspendedCount++;
        continue;
      }
      // A non-suspended slot without buying goods is counted as not bought, for example one linked
      // only to order goods.
      if (slot.getBuyingGoods() != null)
        continue;
      undeliveredCount++;
    }

    StringBuilder msg = new StringBuilder();
    if (suspendedCount > 0)
      msg.append("発注・仕入共に存在しない商品（保留商品）があります。");
    if (undeliveredCount > 0)
      msg.append("仕入のされていない商品があります。");
    // Returns an empty string when both counts are zero; otherwise the message is prefixed with
    // "※".
    if (msg.length() != 0)
      msg.insert(0, "※");

    return msg.toString();
  }

  /**
   * 未配送情報のある仕入グループを取得する
   */
  public BuyingGroup[] getBuyingGroups() {
    return model.getBuyingGroups();
  }

  /**
   * 仕入グループの未配送分を全て入荷する
   */
  public void addBuyingGroup(BuyingGroup buyingGroup) {
    for (UndeliveredInfo undInfo : model.getInfosForGroup(buyingGroup)) {
      // Each info is added with its full remaining quantity and no limit date.
      this.addGoods(undInfo.getGoods(), false, undInfo, undInfo.getRemaining(), null);
    }
  }
}
