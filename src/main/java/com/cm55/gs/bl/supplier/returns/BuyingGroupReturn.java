/*
 * Prepares and carries out a return shipment to a supplier for one purchase group. The constructor
 * builds one slot per purchased item, each preset to that item's remaining quantity and bound
 * either to the stock allocation of its supplier order line or, when there is no order line, to a
 * depot. Callers may adjust quantities and, for groups without a supplier order, set one depot for
 * all slots. They then check getError and getStockError before calling createIncomingGroup. That
 * call writes a return incoming group, lets each slot record its incoming row and reduce either
 * the allocation or depot stock, and recalculates the supplier order status.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 返品仕入の引き当て。
 * 
 *   この商品のもといになる発注・仕入情報を保持している発注書グループのリスト。
 *   返品はこの発注書のグループを指定して行う。
 *
 */


public class BuyingGroupReturn {
  
  private final static Logger log = LogFactory2.getLogger(BuyingGroupReturn.class);
  
  private Session session;
  private Supplier supplier;
  /**
   * Null when the group has no supplier order; this decides isNew, whether setDepot is allowed and
   * whether getStockError checks anything.
   */
  private OrderGroup supplierOrder;
  private BuyingGroup buyingGroup;
  /**
   * Fixed at construction, in the order getBuyingGoods returns the items; size and getSlot index
   * into this array.
   */
  private BuyingGroupSlot[] slots;

  public BuyingGroupReturn(BuyingGroup buyingGroup) {
    session = buyingGroup.getSession();
    this.buyingGroup = buyingGroup;
    supplierOrder = buyingGroup.getOrderGroup();
    supplier = buyingGroup.getSupplier();
    ArrayList<BuyingGroupSlot> slotList = new ArrayList<>();
    for(BuyingGoods bGoods: buyingGroup.getBuyingGoods()) {
      BuyingGroupSlot slot = new BuyingGroupSlot(bGoods);
      slotList.add(slot);
    }
    slots = slotList.toArray(new BuyingGroupSlot[0]);
  }
  
  /**
   * 新規ならtrue。
   * 返品仕入な新規の場合、在庫デポを先に指定する必要がある。
   */
  public boolean isNew() {
    if (supplierOrder == null) return true;
    return false;
  }
  
  /** 仕入先 */
  public Supplier getSupplier() {
    return supplier;
  }
  
  public BuyingGroup getBuyingGroup() {return buyingGroup;}  
  
  /** 仕入注文グループ */
  public OrderGroup getSupplierOrder() {return supplierOrder;}
  
  /**
   * 情報出力用の文字列  
   */
  public String getInfoString() {
    StringBuilder sb = new StringBuilder();
    sb.append("仕入先："+supplier.getName()+"　");
    if (supplierOrder != null) {
      sb.append("返品申請伝票：."+supplierOrder.sgr_serial+"　");
    }
    sb.append("返品仕入伝票："+buyingGroup.sbp_serial+"　仕入先納品番号:"+buyingGroup.sbp_delivery_number+"　計上日："+buyingGroup.sbp_charged_date);
    return sb.toString();
  }
    
  /**
   * スロット数
   */
  public int size() {
    return slots.length;
  }
  
  /** スロットを取得する */
  public BuyingGroupSlot getSlot(int index) {
    return slots[index];
  }
  
  /**
   * 全スロットのデポを設定する。
   */
  public void setDepot(Depot depot) {
    if (supplierOrder != null) {
      // 発注形態経てデポが指定されている場合には不可。
      throw new UnsupportedOperationException("");
    }
    // A slot that has an order line throws from its own setDepot, so this stops with that
    // exception after the earlier slots have already been changed.
    for(BuyingGroupSlot slot: slots) {
      slot.setDepot(depot);
    }     
  }
  
  /**
   * エラーメッセージ。
   * エラーの無い場合はnull。
   */
  public String getError() {   
    // スロットが０でないことを確認
    boolean hasQuantity = false;
    // Scans every slot and returns the first slot error at once; only when no slot has an error
    // does the all-zero case report that nothing is to be sent, e.g. two slots at quantity 0 give
    // that message.
    for(BuyingGroupSlot slot: slots) {
      if (slot.getQuantity().isPositive()) hasQuantity=true;
      
      // スロットが正当か、個々にチェック
      String err = slot.getError();
      if (err != null) return err;      
    }
    if (!hasQuantity) return "発送すべき商品はありません";
    return null;
  }
  
  /**
   * Returns the first warning about a return quantity above the depot's stock, or null; per the
   * message, the return may still be shipped and the excess is recorded as underflow.
   */
  public String getStockError() {
    for(BuyingGroupSlot slot: slots) {
      String err = slot.checkReturnQuantity();
      if (err != null) return err;
    }
    return null;
  }
  

  /**
   * このオブジェクトをもとに、実際に仕入を進める。
   * 入庫グループを作成して返す。
   */
  public SupplierIncomingGroup createIncomingGroup(Trace trace, DelayedTrxQueue txs) {    
    // All record writes below share one transaction; depot stock moves are only added to txs here,
    // not carried out.
    Transaction savept = session.beginTransaction();
    try {
      // 仕入グループを作る
      SupplierIncomingGroup.Store ingStore = session.getStore(SupplierIncomingGroup.class);
      SupplierIncomingGroup incGroup = ingStore.newRecord();
      incGroup.sig_trace_id = trace.f_id;
      incGroup.sig_supplier_id = supplier.f_id;
      incGroup.sig_return = true;
      incGroup.insert(null);
      
      // Slots with zero quantity return early inside deliver, so the group is still written when
      // some slots send nothing.
      for (BuyingGroupSlot slot: slots) {
          slot.deliver(trace, incGroup, txs); 
      }
      // 発注形態から指定された場合、注文のリカルク
      if (supplierOrder != null) {
        supplierOrder.getSuppOrder().recalcStatus();
      }
      
      savept.commit();
      return incGroup;
    }
    finally {
      // Runs on every exit, so an exception thrown before commit discards the group and the slot
      // writes.
      savept.rollback();
    }
  }

  /**
   * 返品発送の各商品毎のスロット
   */
  public class BuyingGroupSlot {
    
    /** 返品の元になる一つの仕入商品 */
    private BuyingGoods buyingGoods;
    
    /** 今回返品数 */
    private GsQuantity quantity;
    
    /** 仕入情報 */
    private PurchasePrice supplierInfo;
    
    /** 返品元になる一つの発注商品。発注形態を経ていない場合、null。 */
    private SuppOrderGoods supplierOrderGoods;
    
    /** 引き当て。発注形態を経ていない場合、null */
    private StockAlloc stockAlloc;
    
    /** デポ。発注形態を経ている場合、null */
    private Depot depot;
    
    /**
     * Runs inside the outer constructor and uses its session and supplier, so those must already
     * be set.
     */
    private BuyingGroupSlot(BuyingGoods bg) {
      if (log.isTraceEnabled()) log.trace("Slot creation");
  
      buyingGoods = bg;
      
      // 仕入商品の残分のみ
      quantity = bg.getRemainingQuantity();
      
      // 仕入情報をとってくる
      PurchasePrice.PurchasePriceStore pps = session.getStore(PurchasePrice.class);
      supplierInfo = pps.findBySupplierAndGoods(supplier.f_id, bg.sbg_goods_id);
      
      // 仕入商品に対応する発注商品を見つけるの試みる
      supplierOrderGoods = bg.getOrderGoods();
      if (supplierOrderGoods != null) {
        
        // 直接在庫ではなく、引当から減少させる
        StockAlloc.StockAllocStore store = session.getStore(StockAlloc.class);
        // Looks up the allocation by order line id, the same column SupplierReturnOrder fills when
        // it writes the return order lines and their allocations.
        stockAlloc = store.getRecordWhere("sal_supp_order_goods_id="+supplierOrderGoods.f_id);
        depot = null;
      } else {
        stockAlloc = null;
        
        // 必要ないが、予備としてデポを設定しておく。
        // 当然在庫数が１番多いデポにしておく。
        QueryResult qr = session.executeQuery(
          "select f_id from gs_depot_inventory where div_goods_id=" + bg.sbg_goods_id
          + " and div_quantity = (select max(div_quantity) from gs_depot_inventory where div_goods_id="+bg.sbg_goods_id+")"
        );
        // The subquery finds the largest quantity for this goods, so the query can return several
        // rows tied at that maximum; only the first row read is used. With no inventory rows the
        // depot stays null, and getError then reports the missing depot.
        try {
          if (qr.next()) {
            Long f_id = (Long)qr.getObject(0);
            DepotInventory di = (DepotInventory)session.loadRecord(f_id);
            depot = di.getDepot();           
          }
        } finally {qr.close();}
      }
    }

    public boolean hasStockAlloc() {
      if (stockAlloc != null) return true;
      return false;
    }
    
    public BuyingGoods getBuyingGoods() {
      return buyingGoods;
    }
    
    public Goods getGoods() {
      return buyingGoods.getGoods();
    }

    public PurchasePrice getSupplierInfo() {
      return supplierInfo;
    }
    
    public GsQuantity getQuantity() {
      return quantity;
    }
    
    public void setQuantity(GsQuantity value) {
      // A negative value is caught only when assertions are enabled; larger values are clamped,
      // e.g. remaining 4 and value 6 give 4.
      assert(value.isNotNegative());
      // 仕入商品残以上は不可
      quantity = value.min(buyingGoods.getRemainingQuantity());
    }
    
    public Depot getDepot() {
      return depot;
    }
    
    public void setDepot(Depot depot) {
      // 引き当てがある場合。変更不可
      if (supplierOrderGoods != null) throw new UnsupportedOperationException("Could not set depot to allocated");
      this.depot = depot;
    }
    
    /**
     * 現在のデポの在庫数を得る
     */
    public GsQuantity getDepotStock() {
      // Having no depot or no inventory row counts as zero stock, so any positive quantity then
      // exceeds it in checkReturnQuantity.
      if (depot == null) return GsQuantity.ZERO;
      DepotInventory.DepotInventoryStore invStore = session.getStore(DepotInventory.class);
      DepotInventory inv = invStore.findByDepotAndGoods(depot.f_id, buyingGoods.sbg_goods_id);
      if (inv == null) return GsQuantity.ZERO;
      return inv.div_quantity;
    }
    
    private String getError() {
      // Zero or negative quantities are not sent and so never raise an error; an allocation alone
      // is enough, otherwise a depot is required.
      if (quantity.compareTo(GsQuantity.ZERO) <= 0) return null; // 無視
      if (stockAlloc != null) return null;  // 引き当てがあれば発送可能     
      if (depot == null) return "在庫減少デポが指定されていません"; // デポがないものはエラー
      return null;
    }

    /**
     * 返品数量のチェック。  
     */
    private String checkReturnQuantity() {
      // 仕入先への発注形態を経ていない商品で、在庫数を超えるものはエラー。
      if (supplierOrder == null) {
        if (quantity.isZero()) return null;
        // Example: quantity 5 against depot stock 3 gives the warning, while 3 against 3 passes.
        if (quantity.compareTo(getDepotStock()) > 0) return 
            "返品発送数量が在庫減少デポの数量を超えています。\n"
            +"返品発送は可能ですが、超過分は出庫アンダーフローに記録されます。";
      }
      return null;
    }
    
    /**
     * シングルの仕入処理。
     * グループ、トレースは仕入を実行する毎に別
     */
    private void deliver(Trace trace, SupplierIncomingGroup ig, DelayedTrxQueue txs) {  
      // 数量が０以下の場合はスルー
      if (quantity.compareTo(GsQuantity.ZERO) <= 0) return;
      // 引当かデポのどちらかが無いといけない
      assert((stockAlloc != null) != (depot != null));
     
      // 発注形態を経た場合、引当が無いとおかしい
      if (supplierOrder != null) assert(stockAlloc != null);
      
      // 仕入単品情報を作る
      SupplierIncoming.SupplierIncomingDao siiStore = session.getStore(SupplierIncoming.class);
      // Each sent slot gets its own incoming row in group ig, linked to the purchased item and to
      // its order line.
      SupplierIncoming incoming = siiStore.newRecord();
      incoming.sin_supplier_id = supplier.f_id;
      incoming.sin_goods_id = buyingGoods.sbg_goods_id;
      incoming.sin_quantity = quantity;
      incoming.sin_order_goods_id = buyingGoods.sbg_order_goods_id;
      incoming.sin_buying_goods_id = buyingGoods.f_id;
      incoming.sin_group_id = ig.f_id;
      incoming.write(null);
      
      // 仕入商品の更新。即時入庫済数に加算
      buyingGoods.sbg_done = buyingGoods.sbg_done.add(quantity);
      // Holds because the constructor and setQuantity cap quantity at the remaining quantity of
      // the purchased item.
      assert(buyingGoods.sbg_done.compareTo(buyingGoods.sbg_quantity) <= 0);
      buyingGoods.write(null);
      
      // 仕入商品のリカルク
      buyingGoods.recalcStatus(true);
      
      // 発注形態を経ていない場合
      if (supplierOrderGoods == null) {
        // デポの在庫より出庫
        txs.add(new InventoryMove.SubFromDepot(
          session, trace.f_id, buyingGoods.sbg_goods_id, quantity, depot.f_id, InventoryMove.MoveType.DELIVERY
        ));
      } else {
        // 購入済み数を更新
        supplierOrderGoods.sog_done = supplierOrderGoods.sog_done.add(quantity);
        supplierOrderGoods.write(null);
        
        // 発注グループの更新
        supplierOrderGoods.updateOrderGroup();
        
        // 引き当ての在庫を減らす
        if (stockAlloc.sal_quantity.sameAs(quantity)) stockAlloc.deleteRecord(null);
        else {
          // Otherwise the allocation must hold more than is returned; e.g. an allocation of 10 and
          // a return of 3 leave 7, while a return of exactly 10 deletes the allocation row.
          assert(stockAlloc.sal_quantity.compareTo(quantity) > 0);
          stockAlloc.sal_quantity = stockAlloc.sal_quantity.subtract(quantity);
          stockAlloc.write(null);
        }
      }
    }
  }
}
