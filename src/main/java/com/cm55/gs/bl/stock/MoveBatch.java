/*
 * Collects goods moves between depots and books them in one transaction. Slots are added with
 * addGoods or addMove and checked with validate. executeMove then writes a trace, one FillUpMove
 * header and one FillUpMoveGoods row per slot, and queues stock operations that run before the
 * commit. When a goods has a breakup rule that applies at its destination, it is booked as the
 * parent leaving the source and its components entering the destination, instead of as a single
 * move.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.FillUpMove.FillUpMoveStore;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.db.inventory.FillUpMoveGoods.FillUpMoveGoodsStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveOperation;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

/*****
 * ストア在庫移動
 */
public class MoveBatch {

  private static final Logger log = LogFactory2.getLogger(MoveBatch.class);

  private Session session;

  /** 移動品目リスト */
  private List<MoveSlot> slots = new ArrayList<>();

  public MoveBatch(Session session) {
    this.session = session;
  }

  /** 品目を指定して追加 */
  public MoveSlot addGoods(Goods goods) {
    MoveSlot slot = new MoveSlot(goods);
    slots.add(slot);
    return slot;
  }

  /** 品目と数量とデポを指定して追加 */
  public MoveSlot addMove(Goods goods, GsQuantity quantity, Depot srcDepot, Depot dstDepot) {
    MoveSlot slot = new MoveSlot(goods, quantity, srcDepot, dstDepot);
    slots.add(slot);
    return slot;
  }

  /**
   * 指定行を削除
   * @param row
   */
  public void delete(int row) {
    slots.remove(row);
  }

  /** スロットを取得 */
  public MoveSlot getSlot(int row) {
    return slots.get(row);
  }

  /** スロット数 */
  public int size() {
    return slots.size();
  }

  /**
   * Returns null when every slot has two different depots, otherwise the message for the first
   * problem found. Depots are compared by reference, and quantities are not checked here.
   */
  public String validate() {
    if (slots.size() == 0)
      return "移動入力がありません";
    for (MoveSlot slot: slots) {
      if (slot.srcDepot == null || slot.dstDepot == null) {
        return "移動元あるいは移動先が設定されていないものがあります";
      }
      if (slot.srcDepot == slot.dstDepot) {
        return "移動元と移動先が同じものがあります";
      }
    }
    return null;
  }

  /**
   * All records and queued operations share one savepoint; if anything throws before commit, the
   * finally block rolls it back. The returned queue holds the operations that were executed.
   */
  public DelayedTrxQueue executeMove(Staff staff) {

    // 遅延仕訳キュー
    DelayedTrxQueue transactions = new DelayedTrxQueue();
    Transaction savept = session.beginTransaction();
    
    try {

      // トレースを作成
      Terminal terminal = Terminal.getCurrent();
      TraceStore traceStore = session.getStore(Trace.class);
      Trace trace = traceStore.newTraceWith(terminal, staff, true);

      // 補充移動のマスター
      FillUpMoveStore moveStore = session.getStore(FillUpMove.class);

      // 補充移動商品ごと
      FillUpMoveGoodsStore moveGoodsStore = session.getStore(FillUpMoveGoods.class);

      // 移動オペレーションマスター
      FillUpMove moveRec = moveStore.newRecord();
      // The header is tied to the trace, and the same trace id is passed to every queued
      // operation.
      moveRec.fum_trace_id = trace.f_id;
      moveRec.insert(null);

      for (MoveSlot slot : slots) {
        
        // 補充移動商品ごと
        FillUpMoveGoods moveGoodsRec = moveGoodsStore.newRecord();
        moveGoodsRec.fmg_move_id = moveRec.f_id;
        moveGoodsRec.fmg_goods_id = slot.goods.f_id;
        moveGoodsRec.fmg_quantity = slot.quantity;
        moveGoodsRec.fmg_src_depot_id = slot.srcDepot.f_id;
        moveGoodsRec.fmg_dst_depot_id = slot.dstDepot.f_id;
        // Stores the breakup decision so the record shows which booking path below was taken.
        moveGoodsRec.fmg_breaked_up = slot.isBreakupRequired();
        moveGoodsRec.insert(null);

        // 商品単位の移動の場合
        if (slot.isBreakupRequired() == false) {
          
          // 商品単位の移動
          transactions.add(new MoveOperation(session, trace.f_id, slot.goods.f_id, slot.quantity, slot.srcDepot.f_id, slot.dstDepot.f_id));
          continue;
        }

        // 構成品単位の移動の場合、親品目は移動元デポから減算
        transactions.add(new SubFromDepot(session, trace.f_id, slot.goods.f_id, slot.quantity, slot.srcDepot.f_id, MoveType.MOVE_PARENT));

        // 構成品を取得
        SetChild[] children = slot.breakupRule.getChildren();
        
        // 親品目の単価を取得
        GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
        // Component costs come from the parent's unit cost, split by the breakup rule as of today,
        // and childCosts is read by the same index as children. Each child adds scd_quantity times
        // the moved quantity, so a child of 2 per parent in a move of 3 adds 6 to the destination.
        PriceSet parentCost = goodsInvStore.getUnitCostByGoods(slot.goods.f_id);
        
        // 価格を親品目ベースで子に分配
        PriceSet[] childCosts = slot.breakupRule.splitCost(new EDate(), parentCost);

        // 構成品に対する入荷仕訳を作成
        for (int i = 0; i < children.length; i++) {
            
            // 構成品のデポへの加算
            transactions.add(new AddToDepot(
              session, children[i].scd_goods_id, children[i].scd_quantity.multiply(slot.quantity),
              null, slot.dstDepot.f_id,
              childCosts[i], MoveType.MOVE_CHILD
            ));
        }
      }
      
      // Stock operations run only after every slot has been recorded, all inside the savepoint.
      transactions.execute(session);
      
      savept.commit();
      return transactions;
    } finally {
      savept.rollback();      
    }
  }

  /**
   * The breakup rule is looked up once from the goods when the slot is created.
   */
  public class MoveSlot {

    public final Goods goods;
    public GsQuantity quantity;
    public Depot srcDepot;
    public Depot dstDepot;
    private SetParent breakupRule;

    private MoveSlot(Goods goods) {
      this.goods = goods;
      SetParentStore SetParentStore = session.getStore(SetParent.class);
      breakupRule = SetParentStore.findByGoodsId(goods.f_id);
    }

    private MoveSlot(Goods goods, GsQuantity quantity, Depot srcDepot, Depot dstDepot) {
      this(goods);
      this.quantity = quantity;
      this.srcDepot = srcDepot;
      this.dstDepot = dstDepot;
    }

    /**
     * Breakup applies only when the goods has a rule, the rule is flagged for stores, and the
     * destination is a display depot. dstDepot is read on each call, so changing the destination
     * after creation can change the result.
     */
    public boolean isBreakupRequired() {
      if (breakupRule == null)
        return false;
      if (breakupRule.spr_breakup_on_store == false)
        return false;
      if (dstDepot == null || !dstDepot.dpt_display)
        return false;
      return true;
    }
  }
}
