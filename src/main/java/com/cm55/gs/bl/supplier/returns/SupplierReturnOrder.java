/*
 * Builds return orders to suppliers from a list of slots holding goods, quantity, depot and price.
 * Each slot takes the goods' main supplier and a unit price that is either passed in or looked up.
 * getError validates the list. Inside one transaction, execute removes any order being edited and
 * groups the slots by supplier. For each supplier it writes a trace and one SupplierOrder, split
 * into OrderGroups by that supplier's sheet line limit. Every order line gets a StockAlloc for its
 * quantity at its depot and queues a matching depot subtraction in txs; BuyingGroupReturn later
 * reduces or deletes that allocation when the return is shipped.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.bl.stock.SubtractList;
import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.ReturnReason;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入先返品処理
 *  編集対象の発注書があれば削除
 *  発注書(伝票)、発注グループの作成
 *  引当の削除、在庫の減少あるいは在庫へ加算
 *  
 *  SupplierReturnOrder ...仕入先ごとにグループ化される前の返品リスト
 *   SupplierGroup ...仕入先毎にグループ化された返品リスト
 *   
 */

public class SupplierReturnOrder extends SubtractList<SupplierReturnOrder.ReturnSlot> {

  private final static Logger log = LogFactory2.getLogger(SupplierReturnOrder.class);
  
  /**
   * Set only by the editing constructor; writeOrders deletes this order and puts its allocated
   * stock back before writing new orders.
   */
  private SupplierOrder editTarget;
  
  public SupplierReturnOrder(Session session) {
    super(session);
  }

  /** 編集対象の発注書 */
  public SupplierReturnOrder(SupplierOrder suppOrder) {
    super(suppOrder.getSession());
    editTarget = suppOrder;
    // 発注に基づくものの場合
    for(SuppOrderGoods orderGoods : suppOrder.getOrderGoods()) {
      Goods goods = orderGoods.getGoods();
      GsQuantity quantity = orderGoods.sog_adjust_qty;
      Depot depot = orderGoods.getSalesRecord().getDepot();
      // Releases the adjusted quantity this order holds for the goods, at the depot of its sales
      // record, in the inherited availability before adding the line back as a slot.
      availability.release(goods.f_id, depot.f_id, quantity);
      // The stored unit price is passed, so it overrides the price that the slot constructor looks
      // up.
      addGoods(goods, quantity, depot, orderGoods.sog_unit_price);
    }    
    setReturnReason(suppOrder.getReturnReason());
    setOrderKind(suppOrder.getOrderKind());
  }

  // 返品理由
  private ReturnReason returnReason;
  public ReturnReason getReturnReason() {return returnReason;}
  public void setReturnReason(ReturnReason value) {returnReason = value;}
  
  // 発注形態
  private OrderKind orderKind;
  public OrderKind getOrderKind() {return orderKind;}
  public void setOrderKind(OrderKind value) {orderKind = value;}

  /** スロットを追加する。 */
  public ReturnSlot addGoods(
    Goods goods, GsQuantity quantity, Depot depot, GsPrice unitPrice
  ) {
    // The main supplier may be null; getError then reports the goods as having no return
    // destination.
    Supplier supplier = goods.getMainSupplier();
    return addSlot(new ReturnSlot(supplier, goods ,quantity, depot, unitPrice));
  }
  
  /** 仕入先毎にソートする。 */
  public void sortSlots() {
    // Copies the slots to an array, sorts it and replaces slots with a new list; compare
    // dereferences each supplier, so every slot needs one. Arrays.sort on objects is stable, so
    // slots of one supplier keep their relative order.
    ReturnSlot[] array = slots.toArray(new ReturnSlot[0]);
    Arrays.sort(array, new Comparator<ReturnSlot>() {
      @Override
      public int compare(ReturnSlot o1, ReturnSlot o2) {
        return Long.signum(o1.supplier.f_id - o2.supplier.f_id);        
      }
    });
    slots = new ArrayList<>(Arrays.asList(array));
  }

  public class ReturnSlot extends SubtractList.SubtractSlot {
    private Supplier supplier; 

    private GsPrice unitPrice;
    
    private ReturnSlot(Supplier supplier, Goods goods, GsQuantity quantity, Depot depot, GsPrice unitPrice) {
      super(goods, quantity, depot);
      // setSupplier always overwrites unitPrice with a looked-up price, so a non-null unitPrice
      // argument is applied afterwards and wins; a null one keeps the looked-up price.
      setSupplier(supplier);
      if (unitPrice != null) {
        this.unitPrice = unitPrice;
      }
    }

    /**
     * 仕入先を設定する。
     */
    public void setSupplier(Supplier supplier) {
      this.supplier = supplier;
      // 仕入価格を取得・設定
      unitPrice = GsPrice.ZERO;
      EDate today = new EDate();
      if (supplier != null) {
        // 仕入価格指定があればそれを使う。
        PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
        unitPrice = store.getUnitPrice(supplier.f_id, today, goods.f_id);
      }
      if (unitPrice.isZero()) {
        // そうでない場合、通常の仕入価格を使う
        PriceSlot.PriceSlotDao pstore = session.getStore(PriceSlot.class);
        unitPrice = pstore.priceOfKind(goods, PriceSlot.PriceKind.StdPurchase, today).getPrice();
      }
    }
    
    public Supplier getSupplier() {
      return supplier;
    }
    
    public GsPrice getUnitPrice() {return unitPrice;}
    public void setUnitPrice(GsPrice value) {unitPrice = value;}
    /**
     * Summed into the order total; the group totals in getPartialPrice add unrounded products
     * instead.
     */
    public GsPrice getTotalPrice() {return unitPrice.multiply(quantity).round().normalize();}
    
  }
    
  /**
   * 仕入先の数を返す
   */
  public int countSuppliers() {
    // Counts distinct suppliers by Supplier equality; slots without a supplier count together as
    // one.
    Set<Supplier> supps = new HashSet<>();
    for(ReturnSlot slot: slots) {
      supps.add(slot.supplier);
    }
    return supps.size();
  }
    
  
  /**
   * エラーメッセージ。エラーの無い場合はnull。
   */
  public String getError() {
    // Stops at the first problem: empty list, missing reason, missing kind, then per-slot
    // quantity, supplier and depot, in slot order.
    if (size() == 0) return "商品の登録がありません";
    if (returnReason == null) return "仕入先返品理由が設定されていません";
    if (orderKind == null) return "発注書種類が設定されていません";
    for (ReturnSlot slot: slots) {
      if (slot.getQuantity().compareTo(GsQuantity.ZERO) <= 0) return "仕入先返品数が０以下の商品があります";
      if (slot.supplier == null) return "返品先不明の商品があります";
      if (slot.getDepot() == null) return "デポ指定のされていない商品があります";
    }
    return null;
  }
  
  /** 仕入先注文を実際に作成する */
  public Long[] execute(Terminal terminal, Staff staff, DelayedTrxQueue txs) {
    // If writeOrders throws, the rollback in finally discards the deletion of the edit target and
    // all new records; inventory moves already queued stay in txs.
    Transaction savept = session.beginTransaction();
    try {
      Long[] ret = writeOrders(terminal, staff, txs);
      savept.commit();
      return ret;
    }
    finally {
      savept.rollback();      
    }
  }

  /**
   * 新規注文を登録する。
   */
  protected Long[] writeOrders(
    Terminal terminal, Staff staff, DelayedTrxQueue txs
  ) {
    if (log.isTraceEnabled()) log.trace("write");
    
    // 編集対象があれば、まずそれを削除する。
    if (editTarget != null) clearEditTarget(editTarget, txs);
    // The edit target was already deleted above, so an edit that leaves no slots removes the old
    // order and returns null instead of ids.
    if (slots.size() == 0) {
      if (log.isTraceEnabled()) log.trace("no goodsList");
      return null;
    }
    
    Supplier.SupplierStore suppStore = session.getStore(Supplier.class);
    
    // Supplierでグループ化する
    Map<Supplier, SupplierGroup>supplierMap = new HashMap<>();
    for(ReturnSlot goodsSlot: slots) {
      // Reloads the supplier by id and keys the map by that stored record, so slots are grouped by
      // it.
      Supplier dbSupp = suppStore.findById(goodsSlot.supplier.f_id);
      SupplierGroup proc = supplierMap.get(dbSupp);
      if (proc == null) {
        proc = new SupplierGroup(session, dbSupp);
        supplierMap.put(dbSupp,  proc);
      }
      proc.addSlot(goodsSlot);
    }
    
    // 登録する
    ArrayList<Long> resultList = new ArrayList<>();
    // Each supplier gets its own trace and order; the ids come back in the map's iteration order,
    // not in slot order.
    for(SupplierGroup proc: supplierMap.values()) {
      // 実際にトレースを登録する
      Trace.TraceStore tStore = session.getStore(Trace.class);
      Trace trace = tStore.newTraceWith(terminal, staff, true);
      SupplierOrder suppOrder = proc.createSupplierOrder(trace, returnReason, orderKind, txs);
      resultList.add(suppOrder.f_id);
    }
    return resultList.toArray(new Long[0]);
  }
  
  /**
   * 編集対象を削除
   */
  public static void clearEditTarget(SupplierOrder editTarget, DelayedTrxQueue txs) {
    if (log.isTraceEnabled()) log.trace("removeEditTarget");
    Session session = editTarget.getSession();
    StockAlloc.StockAllocStore allocStore = session.getStore(StockAlloc.class);
   
    // 対象発注書について
    for(SuppOrderGoods sog: editTarget.getOrderGoods()) {
      // 引当を検索
      StockAlloc alloc = allocStore.getRecordWhere("sal_supp_order_goods_id="+sog.f_id);
      
      // 在庫に戻す
      if (log.isTraceEnabled()) log.trace("removing StockAlloc "+alloc.getDepotLocation()+","+alloc.sal_quantity);
      // Every order line of the target must have an allocation. Its depot is read after deletion
      // to add the line's quantity back there as a storage move, reversing the subtraction queued
      // when the order was created.
      alloc.deleteRecord(null);
      
      txs.add(new InventoryMove.AddToDepot( 
        session, 
        sog.sog_goods_id, 
        sog.sog_quantity, 
        null, 
        alloc.sal_depot_id, 
        InventoryMove.MoveType.STORAGE));
      
      // トレース
      if (log.isTraceEnabled()) {
        // Trace logging only: lists every remaining allocation of the same goods after this one
        // was removed.
        for(StockAlloc a: allocStore.queryRecords((ProgressTracker)null,
          "select f_id from gs_stock_alloc "
          +" where sal_goods_id="+sog.sog_goods_id
        )) {
          log.trace(" alloc "+sog.sog_goods_id+"="+a.sal_quantity);
        }
      }
    }
    // 削除
    editTarget.deleteWithAll(null);
  }

  /**
   * 仕入先毎のグループ化
   */
  private static class SupplierGroup {
    private Session session;
    private Supplier supplier;
    
    private SupplierGroup(Session session, Supplier supplier) {
      this.session = session;
      this.supplier = supplier;
    }
    
    /** スロットリスト */
    private ArrayList<ReturnSlot> slots = new ArrayList<>();
        
    private void addSlot(ReturnSlot returnSlot) {
      slots.add(returnSlot);
    }
  
    /** 全スロットの合計金額 */
    private GsPrice getTotalPrice() {
      GsPrice price = GsPrice.ZERO;
      for(ReturnSlot slot: slots) {
        price = price.add(slot.getTotalPrice());
      }
      return price;
    }

    /** スロットのインデックスから指定数の注文書の合計金額を取得 */ 
    private GsPrice getPartialPrice(int start, int count) {
      // Adds unitPrice times quantity for up to count slots from start, stopping at the end of the
      // list; e.g. with 25 slots, start 20 and count 10 add slots 20 to 24.
      GsPrice price = GsPrice.ZERO;
      for (int index = 0; index < count; index++) {
        if (start >= slots.size()) break;
        ReturnSlot slot =  slots.get(start++);
        price = price.add(slot.unitPrice.multiply(slot.getQuantity()));
      }
      return price;
    }
    
    /**
     * 全スロットを、この業者の１つの注文書(伝票)にする。
     * OrderGroup は伝票行の上限毎に作成する。
     */
    private SupplierOrder createSupplierOrder(
      Trace trace, ReturnReason returnReason, OrderKind orderKind, DelayedTrxQueue txs
    ) {
      SupplierOrder.SupplierOrderStore orderStore = session.getStore(SupplierOrder.class);
      OrderGroup.OrderGroupStore gStore = session.getStore(OrderGroup.class);
      SuppOrderGoods.Store goodsStore = session.getStore(SuppOrderGoods.class);
      StockAlloc.StockAllocStore allocStore = session.getStore(StockAlloc.class);
      
      // 業者別の申請伝票行の上限、Supplierから取得する。0の場合には１０万行とする
      int suppMax = supplier.sup_order_sheet_lines;
      // A limit of zero or less falls back to 100000 lines per group.
      if (suppMax <= 0) suppMax = 1000*100;
      // OrderGroupの数を求め、SerialRangeを取得
      int orderGroupCount = (slots.size() + suppMax - 1) / suppMax;
      // Reserves one serial per group; the order keeps the start and end of the range, and each
      // group takes its serial from it below.
      Counter.CounterRange pack = gStore.createCounter(orderGroupCount);
      
      // 注文書をつくる
      SupplierOrder suppOrder = orderStore.newRecord();
      suppOrder.sor_trace_id = trace.f_id;
      suppOrder.sor_supplier_id = supplier.f_id;
      suppOrder.sor_return_reason_id = returnReason.f_id;
      suppOrder.sor_serial_start = pack.start();
      suppOrder.sor_serial_end = pack.end();
      suppOrder.sor_order_kind_id = orderKind.f_id;
      suppOrder.sor_total_price = getTotalPrice();
      // The adjusted price starts equal to the computed total, as do the group and line adjusted
      // values below.
      suppOrder.sor_adjust_price = suppOrder.sor_total_price;
      suppOrder.write(null);
      
      // スロットのインデックス
      int slotIndex = 0;
      int sortOrder = 0;
      // 注文グループ
      for(int groupIndex = 0; groupIndex < orderGroupCount; groupIndex++) {
        
        // グループを作る
        OrderGroup group = gStore.newRecord();
        group.sgr_serial = pack.get();
        group.sgr_supp_order_id = suppOrder.f_id;
        // The group total covers exactly the slots the inner loop takes next, since both start at
        // slotIndex and take at most suppMax slots.
        group.sgr_total_price = getPartialPrice(slotIndex, suppMax);
        group.sgr_adjust_price = group.sgr_total_price;
        group.write(null);
        
        for(int goodsIndex = 0; goodsIndex < suppMax; goodsIndex++) {
          if (slotIndex >= slots.size()) break;
          ReturnSlot goodsSlot = slots.get(slotIndex++);
          // OrderGoodsを作成
          SuppOrderGoods orderGoods = goodsStore.newRecord();
          orderGoods.sog_supp_order_id = suppOrder.f_id;
          orderGoods.sog_order_group_id = group.f_id;
          orderGoods.sog_goods_id = goodsSlot.getGoods().f_id;
          orderGoods.sog_quantity = goodsSlot.getQuantity();
          orderGoods.sog_adjust_qty = goodsSlot.getQuantity();
          orderGoods.sog_unit_price = goodsSlot.unitPrice;
          orderGoods.sog_adjust_price = goodsSlot.unitPrice;
          // sortOrder keeps counting across groups, so lines are numbered through the whole order
          // rather than per group.
          orderGoods.sog_sort_order = sortOrder++;
          orderGoods.write(null);
          
          // 引当
          StockAlloc alloc = allocStore.newRecord();
          // Keyed by the order line id; clearEditTarget and BuyingGroupReturn both find the
          // allocation by this column.
          alloc.sal_supp_order_goods_id = orderGoods.f_id;
          alloc.sal_depot_id = goodsSlot.getDepot().f_id;
          alloc.sal_goods_id = goodsSlot.getGoods().f_id;
          alloc.sal_quantity = goodsSlot.getQuantity();
          alloc.write(null);
         
          // デポの在庫から出庫する
          txs.add(new InventoryMove.SubFromDepot( 
              session, 
              trace.f_id, 
              goodsSlot.getGoods().f_id, 
              goodsSlot.getQuantity(), 
              goodsSlot.getDepot().f_id, 
              InventoryMove.MoveType.DELIVERY));
        }
      }
      // The groups, lines and allocations are already written in the session's transaction when
      // the order is returned.
      return suppOrder;
    }
    
  }
}
