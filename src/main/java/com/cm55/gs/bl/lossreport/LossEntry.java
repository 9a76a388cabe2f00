/*
 * Collects goods to be written off as loss from depots, with a loss reason and remarks, and turns
 * them into stored records. Each slot reads its goods' inventory unit cost when it is added, and
 * getTotals sums those costs times quantity for display. validate should return null before save
 * is called. save writes one Loss header and one LossGoods per slot in one transaction, and it
 * queues a depot subtraction per slot on the caller's DelayedTrxQueue instead of moving stock
 * itself. restoreToDepot reverses a saved loss: it queues additions back to each lot's depot at
 * the lot's recorded cost and deletes the records.
 */
package com.cm55.gs.bl.lossreport;

import com.cm55.gs.bl.stock.SubtractList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.Loss.LossStore;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossGoods.LossGoodsStore;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

/**
 * ロス入力。
 * ただし、「デポからのロス商品」限定。
 *
 */
public class LossEntry extends SubtractList<LossEntry.LossSlot> {
  private static final Logger log = LogFactory2.getLogger(LossEntry.class);
  private LossReason reason;
  private String remarks;

  public LossEntry(Session s) {
    super(s);
  }

  public void setReason(LossReason reason) {
    this.reason = reason;
  }
  public LossReason getReason() {
    return reason;
  }
  
  public String getRemarks() {
    return remarks;
  }
  public void setRemarks(String remarks) {
    // Blank remarks are kept as null, so save writes null instead of an empty string.
    this.remarks = TextUtil.nullIfBlank(remarks);
  }

  public LossSlot addSlot(Goods goods, GsQuantity quantity, Depot depot) {
    return addSlot(new LossSlot(goods, quantity, depot));
  }
  
  public LossTotal getTotals() {
    LossTotal total = new LossTotal();
    // Each amount is unit price times quantity, added slot by slot; e.g. body price 200 at
    // quantity 3 adds 600 to bodyTotal. An entry with no slots returns all three totals as
    // GsPrice.ZERO.
    for (LossSlot slot: slots) {
      PriceSet unitCost = slot.unitCost;
      GsQuantity quantity = slot.getQuantity();
      total.bodyTotal = total.bodyTotal.add(unitCost.bodyPrice.multiply(quantity));
      total.taxTotal = total.taxTotal.add(unitCost.taxPrice.multiply(quantity));
      total.carfare = total.carfare.add(unitCost.carfare.multiply(quantity));
    }
    return total;
  }
  
  public class LossTotal {
    public GsPrice bodyTotal = GsPrice.ZERO;
    public GsPrice taxTotal = GsPrice.ZERO;
    public GsPrice carfare = GsPrice.ZERO;
  }
  
  /**
   * ロス商品のスロット。
   *
   */
  public class LossSlot extends SubtractSlot {

    /**
     * LossEntryで使う商品単価。ゼロが許容される。
     */
    private PriceSet unitCost;

    private LossSlot(Goods goods, GsQuantity quantity, Depot depot) {
      super(goods, quantity, depot);
      // The unit cost is read only here, when the slot is made, so later changes to the inventory
      // record do not reach this slot. Goods with no GoodsInventory row keep a fresh PriceSet.
      GoodsInventoryStore gis = session.getStore(GoodsInventory.class);
      GoodsInventory gi = gis.findByGoods(goods.f_id);
      unitCost = new PriceSet();
      if (gi != null) {
        unitCost = gi.getUnitCost();
      }
      if (log.isTraceEnabled()) log.trace("unitCost " + unitCost);
    }
    
    public PriceSet getUnitCost() {
      return unitCost;
    }

    private String validate() {
      if (depot == null) return "デポが指定されていない商品があります";
      if (quantity.isZeroOrLess()) return "仕入先返品数が０以下の商品があります";
      return null;
    }
  }

  /**
   * <pre>
   * （１）ロスリストの大きさが、１以上であること
   * （２）ロス理由が指定されていること
   * （３）各スロットの状態が正常であること
   *   </pre>
   * 
   * @return   エラーが発生した場合、文字列が返る。nullの場合は格納しても問題なし。
   */
  public String validate() {

    // Checks run in a fixed order and the first failure is returned: empty list, then each slot in
    // list order, then the reason. A missing reason is reported only once every slot passes.
    if (size() == 0) return "商品の登録がありません";
    
    for (LossSlot slot : slots) {
      String result = slot.validate();
      if (result != null) return result;
    }
    
    if (reason == null) return "ロス理由が設定されていません";
    
    return null;
  }
  
  /**
   * Call only after validate returns null, because save reads the reason's id and every slot's
   * depot id without checking for null.
   */
  public Loss save(Terminal t, Staff staff, DelayedTrxQueue txs) {

    Transaction tx= session.beginTransaction();
    
    try {
      
      TraceStore traceStore = session.getStore(Trace.class);
      // One trace is made per save, and its id links the loss header to every queued inventory
      // move.
      Trace trace = traceStore.newTrace(t, staff);

      // 仕入先ストア
      SupplierStore supStore = session.getStore(Supplier.class);

      // ロス書き込み
      LossStore lossStore = session.getStore(Loss.class);
      LossGoodsStore lotStore = session.getStore(LossGoods.class);

      // ロスデータ作成
      Loss loss = lossStore.newRecord();
      loss.los_reason_id = this.reason.f_id;
      loss.los_trace_id = trace.f_id;
      loss.los_remarks = remarks;

      // 在庫データ取得
      GoodsInventoryStore invStore = session.getStore(GoodsInventory.class);

      // ロスロットを作成。各種計上価格合計も
      LossGoods[] lots = new LossGoods[slots.size()];
      for (int i = 0; i < slots.size(); i++) {
        LossSlot slot = slots.get(i);

        // ロスロット作成
        LossGoods lot = lotStore.newRecord();
        lots[i] = lot;
        lot.lsg_loss_id = loss.f_id;
        lot.lsg_depot_id = slot.getDepot().f_id;
        lot.lsg_goods_id = slot.getGoods().f_id;
        lot.lsg_quantity = slot.getQuantity();
        
        // ロスの在庫登録。デポからの差し引き。遅延実行キューに投げる
        
        txs.add(new InventoryMove.SubFromDepot(session,trace.f_id, slot.getGoods().f_id
            ,slot.getQuantity(), slot.getDepot().f_id, InventoryMove.MoveType.DELIVERY));
        
        // The depot subtraction above is only queued on txs for later execution, not done in this
        // transaction. applyUnitCost then copies the slot's unit cost into the lot's price fields,
        // which the header totals below read.
        lot.applyUnitCost(slot.unitCost);

        // ロスの全体の価格を更新
        loss.los_body_price = loss.los_body_price.add(lot.lsg_body_price.multiply(slot.getQuantity()));
        // Each header total grows by lot price times quantity; e.g. lots with body price 100 × 2
        // and 50 × 4 add 400 to los_body_price, and tax and carfare follow the same rule.
        loss.los_tax_price = loss.los_tax_price.add(lot.lsg_tax_price.multiply(slot.getQuantity()));
        loss.los_carfare = loss.los_carfare.add(lot.lsg_carfare.multiply(slot.getQuantity()));
      }

      // ロス、ロスロット書き出し
      loss.write(null);
      for (LossGoods lot : lots)
        lot.write(null);

      // 明示的コミット
      tx.commit();
      
      // ロスを返す
      return loss;
      
    } finally {
      // rollback runs on every exit, also after a successful commit; an exception thrown before
      // commit reaches it with nothing committed.
      tx.rollback();
    }
  }

  /**
   * 指定ロスデータを削除し、商品をデポに戻す
   * @param loss
   */
  public static void restoreToDepot(Loss loss, DelayedTrxQueue txs) {

    Session session = loss.getSession();
    Transaction tx = session.beginTransaction();
    
    try {

      // ロス中のロット毎に
      for (com.cm55.gs.db.inventory.LossGoods lot : loss.getLots()) {
        // 仕入価格設定
        PriceSet unitCost =lot.getUnitCost();

        //在庫に追加
        txs.add(
          new InventoryMove.AddToDepot(
              session,
              lot.lsg_goods_id,
              lot.lsg_quantity,
              null,
              lot.lsg_depot_id,
              unitCost,
              InventoryMove.MoveType.STORAGE
            ));

        // Each lot is deleted right after its addition is queued, and the header is deleted last.
        // The queued AddToDepot gets the lot's goods, quantity, depot and cost as arguments, with
        // MoveType STORAGE.
        lot.delete(null);
      }
      loss.delete(null);

      tx.commit();
    } finally {
      tx.rollback();
    }
  }
}
