/*
 * Records goods losses against a return supplier order that is not yet fully bought or received.
 * The constructor builds one slot per order line that still has a positive loss capacity. The
 * caller then adjusts each slot's loss quantity, sets a loss reason, checks validate(), and calls
 * writeLoss. writeLoss creates a Loss, and each slot reduces its sales record, writes a LossGoods
 * row priced at inventory unit cost, lowers the order line's adjust quantity and recalculates its
 * order group. The Loss is then written again with the accumulated cost.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReturnLossWriter {

  private static final Logger log = LogFactory2.getLogger(ReturnLossWriter.class);

  private Session session;
  private SupplierOrder suppOrder;
  private ReturnGoodsSlot[] goodsSlots;
  private LossReason lossReason;
  public ReturnLossWriter(SupplierOrder suppOrder) {
    // These preconditions are checked only when assertions are enabled.
    assert suppOrder.sor_return_reason_id != null;
    assert (suppOrder.getBuyingState() != CompletedType.FULL) &&
    (suppOrder.getIncomingState() != CompletedType.FULL);

    this.session =  suppOrder.getSession();
    this.suppOrder = suppOrder;

    // 商品スロット生成
    List<ReturnGoodsSlot> list = new ArrayList<>();
    for (SuppOrderGoods orderGoods : suppOrder.getOrderGoods()) {
      ReturnGoodsSlot goodsSlot = new ReturnGoodsSlot(orderGoods);

      // Lines whose remaining capacity is zero or negative get no slot, so size() counts only
      // lines that can still take a loss.
      if (goodsSlot.maxLoss.compareTo(GsQuantity.ZERO) <= 0) continue;
      list.add(goodsSlot);

    }
    goodsSlots = list.toArray(new ReturnGoodsSlot[0]);
  }

  public Supplier getSupplier() { return suppOrder.getSupplier(); }

  public int size() {
    return goodsSlots.length;
  }

  public ReturnGoodsSlot getGoodsSlot(int row) {
    return goodsSlots[row];
  }

  public void setLossReason(LossReason value) {
    this.lossReason =  value;
  }
  public LossReason getLossReason() { return this.lossReason; }

  public class ReturnGoodsSlot {

    private SuppOrderGoods orderGoods;
    private StockAlloc sale;
    private BuyingGoods[] buyingGroups;

    private GsQuantity totalBought =  GsQuantity.ZERO; // 総購入数
    private GsQuantity maxLoss =  GsQuantity.ZERO; // 最大口ス数
    private GsQuantity lossQuantity = GsQuantity.ZERO; // 実際のロス数

    private ReturnGoodsSlot(SuppOrderGoods orderGoods) {
      this.orderGoods = orderGoods;
      this.sale =  orderGoods.getSalesRecord();
      this.buyingGroups = orderGoods.getBatches();
      for (BuyingGoods bg: buyingGroups) totalBought = totalBought.add(bg.sbg_quantity);
      // The capacity is the smaller of the not-yet-bought quantity and the not-yet-done quantity.
      // For example, adjust 10, bought 3 and done 5 give min(7, 5) = 5. The loss defaults to that
      // full capacity.
      maxLoss = orderGoods.sog_adjust_qty.subtract(totalBought).min(orderGoods.sog_adjust_qty.subtract(orderGoods.sog_done));
      lossQuantity = maxLoss;
    }

    public Goods getGoods() {
      return this.orderGoods.getGoods();
    }

    public GsQuantity getMaxLoss() { return maxLoss; }
    public GsQuantity getLossQuantity() { return lossQuantity; }
    /**
     * Values above maxLoss are clamped, and true is returned so the caller can report the change.
     * Values of zero or below are stored unchanged, and writeLossGoods later skips them.
     */
    public boolean trySetLossQuantity(GsQuantity value) {
      boolean adjusted =  false;
      if (value.compareTo(maxLoss) > 0) {
        value = maxLoss;
        adjusted = true;
      }
      this.lossQuantity =  value;
      return adjusted;
    }

    /**
     * Zero gives NONE and exactly maxLoss gives FULL. Any other value, including a negative one,
     * gives HALF.
     */
    public CompletedType getCompletion() {
      if (lossQuantity.isZero()) return CompletedType.NONE;
      else if (lossQuantity.compareTo(maxLoss) == 0) return CompletedType.FULL;
      return CompletedType.HALF;
    }

    /**
     * 1. ロス記録に追加
     * 2. 合算原価算出
     * 3. 販売記録訂正
     * 4. 仕入注文明細訂正
     * 5. 仕入注文集計更新
     */
    private void writeLossGoods(Loss loss) {

      if (log.isTraceEnabled()) log.trace("GoodsSlot.write");

      // ロス指定がされていない場合はスキップ
      if (lossQuantity.isZeroOrLess()) return;

      // 1. 販売記録訂正

      // 減じる商品数
      sale.sal_quantity = sale.sal_quantity.subtract(lossQuantity);
      assert sale.sal_quantity.isZeroOrMore();

      // A sales record reduced to zero is deleted rather than kept with zero quantity.
      if (sale.sal_quantity.isZero()) sale.delete(null);
      else sale.write(null); // 削除/更新

      // 2. ロス商品記録。在庫から減算も行う。

      GoodsInventory.GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);

      // If the goods has no inventory record, this default PriceSet is used as the unit cost.
      PriceSet unitCost =  new PriceSet();

      GoodsInventory goodsInv = goodsInvStore.findByGoods(orderGoods.sog_goods_id);
      if (goodsInv != null) {
        unitCost = goodsInv.getUnitCost();
      }

      // ロス商品数量
      LossGoods.LossGoodsStore lossGoodsStore = session.getStore(LossGoods.class);
      LossGoods lossGoods = lossGoodsStore.newRecord();
      lossGoods.lsg_loss_id = loss.f_id;
      lossGoods.lsg_goods_id = orderGoods.sog_goods_id;
      lossGoods.lsg_supp_order_goods_id =  orderGoods.f_id;
      lossGoods.lsg_depot_id = sale.sal_depot_id;
      lossGoods.lsg_quantity = lossQuantity;
      lossGoods.applyUnitCost(unitCost);
      lossGoods.write(null);

      // ロスへ原価追加
      loss.addCost(unitCost, lossQuantity);

      // 4. 仕入注文明細訂正
      orderGoods.sog_adjust_qty = orderGoods.sog_adjust_qty.subtract(lossQuantity);
      // The slot's maxLoss was fixed in the constructor and is not recomputed after this change.
      orderGoods.write(null);

      if (log.isTraceEnabled()) {
        log.trace("sog_adjust_qty:"+orderGoods.sog_adjust_qty+", totalPrice:"+orderGoods.getAdjustAmount());
      }

      // 5. 仕入注文集計更新
      orderGoods.getOrderGroup().recalcStatus();

      return;
    }
  }

  /**
   * 返品ロスを記録し、作成したロスを返す。
   */
  public Loss writeLoss(Trace trace) {
    Loss.LossStore lossStore = session.getStore(Loss.class);
    LossGoods.LossGoodsStore lossGoodsStore = session.getStore(LossGoods.class);
    GoodsInventory.GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);

    Loss loss = lossStore.newRecord();
    loss.los_trace_id = trace.f_id;
    // A null lossReason throws NullPointerException here. validate() reports that case.
    loss.los_reason_id = lossReason.f_id;
    loss.los_supp_order_id = suppOrder.f_id;

    // 一旦書き込んでIDを生成する
    loss.write(null);

    // ロス商品スロットに従ってロス記録
    for (ReturnGoodsSlot slot : goodsSlots) slot.writeLossGoods(loss);

    // 最終的な原価が出ているのでより再度書き込む。
    loss.write(null);

    return loss;
  }

  /**
   * 検証する。問題があるとき、問題文字列を、無ければnullを返す。
   */
  public String validate() {

    // The slots pass validation only when at least one has a positive loss and a reason is set.
    boolean lossExists =  false;
    for (ReturnGoodsSlot slot: goodsSlots) {
      if (slot.lossQuantity.compareTo(GsQuantity.ZERO) > 0) lossExists =  true;
    }

    if (!lossExists) return "書込みべき情報がありません";

    if (lossReason ==null) return "ロス理由が設定されていません";

    return null;
  }

}
