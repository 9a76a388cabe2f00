/*
 * Prepares and records a return against a supplier order. The constructor builds one ReturnSlot
 * per order line that still has quantity left to return. Each slot totals the line's batches and
 * incoming records, and looks up the line's stock allocation and purchase price. createReturnGroup
 * then works inside one transaction: it inserts a return group, lets every slot write incoming
 * records and update its batches, order line and stock allocation, and finally recalculates the
 * order status. Slots read the outer session and supplier, so those fields are set before any slot
 * is created.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 返品発注に関する情報
 *
 */
@Deprecated
public class ReturnOrder {

  private static final Logger log = LogFactory2.getLogger(ReturnOrder.class);
  
  /**
   * 伝票に基づいて作成する
   * 伝票が返品伝票でなければならない
   */
  public ReturnOrder(SupplierOrder suppOrder) {
    // The order must carry a return reason. The assert checks this only when assertions are
    // enabled.
    assert suppOrder.sor_return_reason_id != null;    
    this.session = suppOrder.getSession();
    this.suppOrder = suppOrder;
    this.supplier = suppOrder.getSupplier();
    
    // Lines whose remaining quantity is zero are left out, so size() and getSlot index only lines
    // that are still open.
    ArrayList<ReturnSlot> slots = new ArrayList<>();
    for (var orderGoods: suppOrder.getOrderGoods()) {
      var slot = new ReturnSlot(orderGoods);
      if (slot.getRemainingQty().isZero()) continue; // 完了しているものは無視する
      slots.add(slot);
    }
    this.slots = slots.toArray(new ReturnSlot[0]);
  }

  /** セッション */
  protected Session session;

  /** 仕入先 */
  protected Supplier supplier;

  /** 仕入伝票 */
  protected SupplierOrder suppOrder;

  /** 返品処理行 */
  protected ReturnSlot[] slots;

  /** 返品処理行の個数を取得する */
  public int size() {
    return slots.length;
  }

  /** 指定した返品処理行を返す */
  public ReturnSlot getSlot(int index) {
    return slots[index];
  }

  public Supplier getSupplier() {
    return supplier;
  }

  public SupplierOrder getSuppOrder() {
    return suppOrder;
  }

  /**
   * 返品処理グループを作成する
   */
  public void createReturnGroup(Trace trace) {

    // All writes below share this transaction. rollback sits in finally, so it is called whether
    // or not commit was reached.
    Transaction pt = session.beginTransaction();
    try {

      // 返品グループ作成
      var siTS = (SupplierIncomingGroup.Store)session.getStore(SupplierIncomingGroup.class);
      var sig = siTS.newRecord();
      sig.sig_trace_id = trace.f_id;
      sig.sig_supplier_id = supplier.f_id;
      sig.sig_return = true;
      // The group is inserted before the slots run because each incoming record the slots write
      // copies sig.f_id.
      sig.insert(null);

      // 返品記録処理
      for (var slot: slots) slot.createIncomings(trace, sig);

      // 返品作成に伴い、仕入伝票ステータスを変更する
      suppOrder.recalcStatus();

      pt.commit();
    } finally {
      pt.rollback();
    }
  }

  /* 行内容 */
  public class ReturnSlot {

    /* 仕入伝票明細 */
    SuppOrderGoods orderGoods;

    /** 注文に対する在庫引き当て情報 */
    StockAlloc stockAlloc;

    /** 関連仕入品リスト */
    BuyingGoods buyingGoods[];

    /** 仕入品に対する受入リスト */
    SupplierIncoming incomings[];

    /** 価格情報 */
    PurchasePrice info;

    /** 仕入数 */
    GsQuantity buyingQty = GsQuantity.ZERO;

    /** 返品数 */
    GsQuantity doneQty = GsQuantity.ZERO;

    /** 残り返品数 */
    GsQuantity remainingQty = GsQuantity.ZERO;

    private ReturnSlot(SuppOrderGoods orderGoods) {

      if (log.isTraceEnabled())  log.trace("Slot creation");
      this.orderGoods = orderGoods;

      // 在庫引き当て情報
      this.stockAlloc = findStockAlloc(orderGoods);

      // 対応する仕入品一覧
      this.buyingGoods = orderGoods.getBatches();

      // 合計仕入数を求める
      this.doneQty = GsQuantity.ZERO;
      // Example: batches with quantity 4 done 1 and quantity 3 done 1 give buyingQty 7 and doneQty
      // 2.
      for (var bg: buyingGoods) {
        if (log.isTraceEnabled())  log.trace(" buyingGoods:"+bg);
        buyingQty = buyingQty.add(bg.sbg_quantity);
        this.doneQty = this.doneQty.add(bg.sbg_done);
      }

      // 合計返品数を求める
      GsQuantity check = GsQuantity.ZERO;
      this.incomings = orderGoods.getDetails();
      for (var incoming: incomings) {
        if (log.isTraceEnabled())  log.trace(" incoming:"+incoming);
        check = check.add(incoming.sin_quantity);
      }

      // The incoming records of the line must add up to the done quantity recorded on its batches.
      assert check.isEqualTo(doneQty);

      // With those totals remainingQty is 7 - 2 = 5. A result of zero makes the outer constructor
      // drop this slot.
      remainingQty = buyingQty.subtract(this.doneQty);

      var infoS = (PurchasePrice.PurchasePriceStore) session.getStore(PurchasePrice.class);
      // Price info is looked up by this supplier and the line's goods id, and kept for getInfo.
      info = infoS.findBySupplierAndGoods(supplier.f_id, orderGoods.sog_goods_id);
    }

    /* 注文行を取得する */
    public SuppOrderGoods getOrderGoods() {      return orderGoods;    }

    /* 在庫引き当て情報 */
    public StockAlloc getStockAlloc() { return stockAlloc; }

    /* 価格情報 */
    public PurchasePrice getInfo() { return info; }

    public Goods getGoods() {
      return orderGoods.getGoods();
    }

    /** 仕入数 */
    public GsQuantity getBuyingQty() { return buyingQty; }

    /** 返品数 */
    public GsQuantity getDoneQty() { return doneQty; }

    /** 残り返品数 */
    public GsQuantity getRemainingQty() { return remainingQty; }

    /* 返品を作成する */
    private void createIncomings(Trace trace, SupplierIncomingGroup sig) {

      // Only a slot with something left to return may be processed; the constructor's filter
      // provides this.
      assert this.remainingQty.isPositive();

      var incS = (SupplierIncoming.SupplierIncomingDao)session.getStore(SupplierIncoming.class);
      GsQuantity q0 = this.remainingQty;
      for (var bg: this.buyingGoods) {

        // 仕入品 iに対する返品処理。 仕入数から、返品済を引いた残りを返品処理する
        // つまり、ある仕入明細に対して、返品明細が複数出来る事がある
        GsQuantity q1 = bg.sbg_quantity.subtract(bg.sbg_done).min(q0);
        // A batch with nothing open gets no incoming record.
        if (q1.isZero()) continue;

        // 入庫処理
        SupplierIncoming inc = incS.newRecord();
        inc.sin_supplier_id = supplier.f_id;
        inc.sin_goods_id = this.orderGoods.sog_goods_id;
        inc.sin_quantity = q1;
        inc.sin_order_goods_id = this.orderGoods.f_id;
        inc.sin_buying_goods_id = bg.f_id;
        inc.sin_group_id = sig.f_id;
        inc.write(null);

        // 明細0-に対する返品数を増やす
        bg.sbg_done = bg.sbg_done.add(q1);
        assert bg.sbg_done.compareTo(bg.sbg_quantity) <= 0;
        bg.write(null);
        bg.recalcStatus(true);

        // 発注明細に対する返品数を増やす
        orderGoods.sog_done = orderGoods.sog_done.add(q1);
        orderGoods.write(null);
        orderGoods.updateOrderGroup();

        q0 = q0.subtract(q1);
      }
      // The open amounts of the batches must cover the whole remaining quantity. This holds when
      // remainingQty was derived from these same batches.
      assert q0.isZero();

      // 注文の在庫引当を更新する
      if (stockAlloc.sal_quantity.isEqualTo(this.remainingQty)) {
        stockAlloc.delete(null); // 該当する在庫が無くなれば削除
      } else { // 在庫引当から一部引く
        if (log.isTraceEnabled()) log.trace(stockAlloc.sal_quantity+", "+this.remainingQty);

        assert stockAlloc.sal_quantity.compareTo(this.remainingQty) > 0;
        stockAlloc.sal_quantity = stockAlloc.sal_quantity.subtract(this.remainingQty);
        stockAlloc.write(null);
      }
    }
  }

  /**
   * Fetches the stock allocation tied to the order line by the line's id. The constructor stores
   * the result on each slot.
   */
  protected StockAlloc findStockAlloc(SuppOrderGoods orderGoods) {
    var saTS = (StockAlloc.StockAllocStore)session.getStore(StockAlloc.class);
    return saTS.getRecordWhere("sal_supp_order_goods_id="+orderGoods.f_id);
  }
}
