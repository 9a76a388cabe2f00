/*
 * Keeps a live stock summary for one goods id: on-hand, allocated, incoming and reserved
 * quantities, the derived available quantity, and one slot per depot. The constructor subscribes
 * to id events from the depot inventory, stock allocation, supplier order goods and order chain
 * stores. All of these events go to reset, which re-queries every figure from the session. After
 * the first load, each reset posts a ResetMarker on this event bus so listeners can re-read the
 * public fields.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.IdEvent;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 在庫サマリー
 */
public class InventorySummary extends EventBus2 {

  private static final Logger log = LogFactory2.getLogger(InventorySummary.class);

  protected Session session;
  protected Long goodsId;
  public GsQuantity inventory;
  public GsQuantity allocatedQuantity;
  public GsQuantity incomingQuantity;
  public GsQuantity reservedQuantity;
  public GsQuantity availableQuantity;
  public DepotSlot[] slots;
  public GoodsInventory goodsInventory;

  /**
   * False while the constructor's own reset runs, so the initial load posts no ResetMarker.
   */
  private boolean initialized;


  /**
   * Empty event type posted after each reset that an id event triggers.
   */
  public static class ResetMarker {}

  public InventorySummary(Session s, Long goodsId) {
    this.session = s;
    this.goodsId = goodsId;

    // 在庫、引き当て状態が変更された際、
    // 在庫量取得を行う
    DepotInventory.DepotInventoryStore invStore = s.getStore(DepotInventory.class);
    // Registers reset, by name, as the handler for this store's id events; the three stores below
    // are wired the same way.
    invStore.addListener(IdEvent.class, this, "reset");

    // 在庫引当が変更された
    StockAlloc.StockAllocStore saStore = s.getStore(StockAlloc.class);
    saStore.addListener(IdEvent.class, this, "reset");

    // 入荷予定がデータベース上で変わった
    SuppOrderGoods.Store stgStore = s.getStore(SuppOrderGoods.class);
    stgStore.addListener(IdEvent.class, this, "reset");

    // 引抜が変更された
    OrderChain.OrderChainDao cogStore = s.getStore(OrderChain.class);
    cogStore.addListener(IdEvent.class, this, "reset");

    reset();
    initialized = true;
  }

  /** 受信された際、リセット */
  @MethodAnnotation
  public void reset() {
    if (log.isTraceEnabled()) log.trace("reset");
    loadSlots();

    allocatedQuantity = GsQuantity.ZERO;
    // The allocated total is the sum over depot slots, so it needs loadSlots to have run first;
    // with no depots it stays zero.
    for (DepotSlot depotSlot: slots) allocatedQuantity = allocatedQuantity.add(depotSlot.allocatedQuantity);

    // 現在庫量はGoodsInventoryから取得
    GoodsInventory.GoodsInventoryStore invStore = session.getStore(GoodsInventory.class);
    GoodsInventory inv = invStore.getRecordWhere("giv_goods_id="+goodsId);
    // A goods with no GoodsInventory row counts as zero on hand.
    if (inv == null) inventory = GsQuantity.ZERO;
    else inventory = inv.giv_quantity;

    // 入荷予定の取得
    SuppOrderGoods.Store suppOrderStore = session.getStore(SuppOrderGoods.class);
    incomingQuantity = suppOrderStore.getRemainingQtyByGoods(goodsId);

    // 引抜予定
    OrderChain.OrderChainDao custOrderStore = session.getStore(OrderChain.class);
    reservedQuantity = custOrderStore.sumOrderedQuantity(goodsId);

    // Available is on hand plus incoming minus reserved, and allocation is not part of it; for
    // example 10 on hand, 5 incoming and 3 reserved give 12.
    availableQuantity = inventory.add(incomingQuantity).subtract(reservedQuantity);

    // 在庫商品
    GoodsInventory.GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
    goodsInventory = goodsInvStore.getRecordWhere("giv_goods_id="+goodsId);

    if (initialized) {
      post(new ResetMarker());
    }
  }

  /**
   * Builds one slot per depot in dpt_number order, using correlated subqueries that sum that
   * depot's inventory rows and allocation rows for this goods.
   */
  protected void loadSlots() {
    List<DepotSlot> slots = new ArrayList<>();

    String div = "select sum(div_quantity) from gs_depot_inventory where div_depot_id=DPT.f_id and div_goods_id="+goodsId;
    String sal = "select sum(sal_quantity) from gs_stock_alloc where sal_depot_id=DPT.f_id and sal_goods_id="+
      goodsId;
    String s = "select DPT.f_id,("+div+")" + ",("+sal+")"+
      " from gs_depot DPT" +
      " order by dpt_number";

    QueryResult qr = session.query(s);
    try {
      while (qr.next()) {
        Long depotId = (Long)qr.getObject(0);

        Number inventory = qr.getNumber(1);
        Number allocQuantity = qr.getNumber(2);

        // A depot with no matching rows gets SQL NULL from sum, which becomes zero here rather
        // than a null quantity.
        slots.add(new DepotSlot(
          depotId,
          inventory == null ? GsQuantity.ZERO : new GsQuantity(inventory),
          allocQuantity == null ? GsQuantity.ZERO : new GsQuantity(allocQuantity)));
      }
    } finally {
      // Closed in finally so that a failure while reading rows still releases the result.
      qr.close();
    }

    this.slots = slots.toArray(new DepotSlot[0]);
  }

  @Override
  public String toString() {
    StringBuilder builder=new StringBuilder();
    builder.append("GsInventorySummary "+goodsId+"\n");
    builder.append("  有効在庫数："+availableQuantity+"\n");
    builder.append("  実在庫数："+inventory+"\n");
    builder.append("  在庫引当数："+allocatedQuantity+"\n");
    builder.append("  入荷予定数："+incomingQuantity+"\n");
    builder.append("  入荷予約数："+reservedQuantity+"\n");

    for (DepotSlot depotSlot: slots) {
      // Each slot's depot record is fetched from the session here, one lookup per depot.
      builder.append("["+depotSlot.getDepot().dpt_name+"]\n");
      builder.append("  実在庫数："+depotSlot.inventory+"\n");
      builder.append("  在庫引当数："+depotSlot.allocatedQuantity+"\n");
    }
    return builder.toString();
  }

  /**
   * Inner, non-static class: getDepot uses the enclosing summary's session to look up the depot on
   * each call.
   */
  public class DepotSlot {
    public final Long depotId;
    public final GsQuantity inventory;
    public final GsQuantity allocatedQuantity;

    private DepotSlot(Long depotId, GsQuantity inventory, GsQuantity allocatedQty) {
      this.depotId = depotId;
      this.inventory = inventory;
      this.allocatedQuantity = allocatedQty;
    }

    public Depot getDepot() {
      return (Depot)session.getRecord(depotId);
    }
  }
}
