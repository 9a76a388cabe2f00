/*
 * Edit model for one supplier buying slip: it holds a BuyingGroup header and a list of GoodsSlot
 * rows, each wrapping a BuyingGoods record. When the slip comes from an order group, it also holds
 * OrderSlot entries keyed by order-goods id. The nested subclasses only differ in setup: a blank
 * slip for a supplier, a slip prefilled from an order group's unbought quantities, or a saved slip
 * loaded with its rows. Callers change rows with addGoods, addOrderSlot, deleteRow, setRowQuantity
 * and setRowUnitPrice after checking the matching *Error method. They then call write, which
 * validates, swaps the trace, recomputes totals, and writes the header, deduction and rows in that
 * order. Static per-supplier delivery candidates and a shared charged date seed the header of each
 * new slip built afterwards.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.GoodsExtra.GoodsExtraStore;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGoods.BuyingGoodsStore;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingGroupDao;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainDao;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.SupplierIncomingDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 仕入れ伝票の編集モデル
 */
public abstract class BuyingGroupBase extends EventBus2 {

  private static final Logger logger = LogFactory2.getLogger(BuyingGroupBase.class);

  /**
   * Prefix for the errors returned when a row's debt is not CompletedType.NONE; the callers append
   * whether deleting or changing is refused.
   */
  private static final String messageText = "一部またはすべてが被請求済みです。";

  protected Session session;
  protected Supplier supplier;
  protected OrderGroup orderGroup;

  /**
   * Built only by createOrderingMap and left null when there is no order group, so every lookup
   * through it checks for null first.
   */
  protected Map<Long /* 発注商品ID */ , OrderSlot> orderSlots;
  /**
   * Order slots that currently have no row on this slip; addOrderSlot takes a slot out and
   * deleteRow puts it back, so each order goods appears on at most one row.
   */
  protected Set<OrderSlot> pendingOrderSlots;

  protected GsConsumptionTax consumptionTax;
  protected BuyingGroup buyingGroup;
  protected ArrayList<GoodsSlot> goodsSlots;
  /**
   * Delivery date as loaded; only ExistingBuyingGroup sets it, and write compares it with the
   * current date to decide which dates get a recount mark.
   */
  protected EDate deliveryDate;
  protected BuyingModel deduction;

  public BuyingGroupBase(Session session) {
    this.session = session;
    consumptionTax = GsConsumptionTax.forSession(session);
  }

  public boolean isReturn() {
    if (buyingGroup.getBuyingType() == BuyingType.RETURN) return true;
    return false;
  }

  public Supplier getSupplier() {
    return supplier;
  }

  public BuyingGroup getBuyingGroup() {
    return buyingGroup;
  }

  /**
   * Return slips have no deduction. Otherwise the model is built once from the header's deduction
   * and reused, and write only handles a deduction if this method was called beforehand.
   */
  public BuyingModel getDeduction() {
    if (isReturn()) return null;

    if (deduction != null) return deduction;
    deduction = new BuyingModel(getSupplier(), buyingGroup.getDeduction());
    // The listener is bound by the method name string, so renaming deductionValueChanged silently
    // disconnects it.
    deduction.addChildListener(BuyingModel.DeductionChanged.class, this, "deductionValueChanged");
    return deduction;
  }

  @MethodAnnotation
  public void deductionValueChanged() {
    // Re-posts a deduction change as this model's own ValueChangeEvent so that listeners of the
    // slip see it.
    post(new ValueChangeEvent());
  }

  public class ValueChangeEvent {
  }


  public OrderSlot[] getSlotsByGoods(Long goodsId) {
    // Without an order group there is no pending set, so the result is empty rather than null.
    if (pendingOrderSlots == null) return new OrderSlot[0];

    ArrayList<OrderSlot> list = new ArrayList<OrderSlot>();
    for (OrderSlot slot : pendingOrderSlots) {
      if (slot.orderGoods.getGoods().f_id.equals(goodsId)) list.add(slot);
    }
    return list.toArray(new OrderSlot[0]);
  }

  /**
   * Adds a row not tied to an order. A positive unitPrice is used as given; otherwise the
   * supplier's purchase price is looked up at the order's trace date, or at the delivery date when
   * there is no order group. If that price is zero, the standard purchase price slot at the same
   * date is used. Example: unitPrice null, purchase price 0, standard price 120 gives 120.
   */
  public void addGoods(Goods goods, GsQuantity quantity, GsPrice unitPrice, String extraName) {

    GoodsExtra goodsExtra = null;
    // A non-null extraName creates a new GoodsExtra record for this goods; only its id goes on the
    // row now, and the record itself is written by GoodsSlot.write.
    if (extraName != null) {
      GoodsExtraStore extraStore = session.getStore(GoodsExtra.class);
      goodsExtra = extraStore.newRecord();
      goodsExtra.goe_name = extraName;
      goodsExtra.goe_goods_id = goods.f_id;
    }

    BuyingGoodsStore store = session.getStore(BuyingGoods.class);
    BuyingGoods buyingGoods = store.newRecord();
    buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
    buyingGoods.sbg_goods_id = goods.f_id;
    buyingGoods.sbg_nontaxable = goods.gds_nontaxable;
    buyingGoods.sbg_quantity = quantity;
    if (goodsExtra != null) buyingGoods.sbg_goods_extra_id = goodsExtra.f_id;
    if (unitPrice != null && unitPrice.isPositive()) {
      buyingGoods.sbg_unit_price = unitPrice;
    } else {
      PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
      EDate date = buyingGroup.sbp_delivery_date;
      if (orderGroup != null) {
        date = orderGroup.getSuppOrder().getTrace().trc_date;
      }
      buyingGoods.sbg_unit_price = priceStore.getUnitPrice(supplier.f_id, date, goods.f_id);
      if (buyingGoods.sbg_unit_price.isZero()) {
        PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
        buyingGoods.sbg_unit_price = priceSlotStore.priceOfKind(buyingGoods.getGoods(), PriceKind.StdPurchase, date).getPrice();
      }
    }

    goodsSlots.add(new GoodsSlot(buyingGoods, goodsExtra));
  }

  /**
   * Precondition: the slot is pending. The row copies the order's goods, tax flag, extra and
   * adjusted price, and takes the still-unbought quantity.
   */
  public void addOrderSlot(OrderSlot orderSlot) {
    assert pendingOrderSlots.contains(orderSlot);
    BuyingGoodsStore store = session.getStore(BuyingGoods.class);
    BuyingGoods buyingGoods = store.newRecord();
    buyingGoods.sbg_order_goods_id = orderSlot.orderGoods.f_id;
    buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
    buyingGoods.sbg_goods_id = orderSlot.orderGoods.getGoods().f_id;
    buyingGoods.sbg_nontaxable = orderSlot.orderGoods.sog_nontaxable;
    buyingGoods.sbg_goods_extra_id = orderSlot.orderGoods.sog_goods_extra_id;
    buyingGoods.sbg_unit_price = orderSlot.orderGoods.sog_adjust_price;
    buyingGoods.sbg_quantity = orderSlot.getRemainingQuantity();
    goodsSlots.add(new GoodsSlot(buyingGoods));
    // Removing the slot keeps it from being offered or added a second time.
    pendingOrderSlots.remove(orderSlot);
  }

  /**
   * Returns null when deletion is allowed, otherwise a message. Rows already billed, or with any
   * incoming quantity done, cannot be deleted.
   */
  public String deleteRowError(int row) {
    BuyingGoods buyingGoods = getBuyingGoods(row);

    if (buyingGoods.getDebtCompleted() != CompletedType.NONE) {
      return messageText + "削除できません";
    }

    if (buyingGroup != null && buyingGoods.sbg_done.isNonZero()) return "既に入荷済みです。削除できません";

    return null;
  }

  /**
   * Precondition: deleteRowError(row) is null.
   */
  public void deleteRow(int row) {
    assert deleteRowError(row) == null;

    GoodsSlot goodsSlot = goodsSlots.remove(row);
    BuyingGoods buyingGoods = goodsSlot.buyingGoods;

    assert buyingGoods.getDebtCompleted() == CompletedType.NONE;


    // A row made from an order slot hands that slot back to the pending set, so it can be re-added
    // with addOrderSlot.
    if (buyingGoods.sbg_order_goods_id != null) {
      OrderSlot orderSlot = orderSlots.get(buyingGoods.sbg_order_goods_id);
      assert !pendingOrderSlots.contains(orderSlot);
      pendingOrderSlots.add(orderSlot);
    }
    // Only records that already exist are deleted from the database; unsaved new records are
    // simply dropped with the slot.
    goodsSlot.delete();
  }

  public String editRowError(int row) {
    BuyingGoods buyingGoods = getBuyingGoods(row);

    if (buyingGoods.getDebtCompleted() != CompletedType.NONE) {
      return messageText + "変更できません";
    }
    return null;
  }

  public String updateRowError(int row) {
    BuyingGoods buyingGoods = getBuyingGoods(row);

    if (buyingGoods.getDebtCompleted() != CompletedType.NONE) {
      return messageText + "変更できません";
    }
    return null;
  }

  /**
   * Clamps the quantity to at most the order's remaining quantity, then to at least the done
   * quantity, and returns the last warning applied or null. Example: remaining 10 and done 4 gives
   * 12 → 10 with the order warning, and 2 → 4 with the incoming warning. Because the done check
   * runs second, it wins when the two bounds conflict.
   */
  public String setRowQuantity(int row, GsQuantity quantity) {
    assert updateRowError(row) == null;
    String warning = null;

    GoodsSlot goodsSlot = goodsSlots.get(row);
    BuyingGoods buyingGoods = goodsSlot.buyingGoods;
    assert buyingGoods.getDebtCompleted() == CompletedType.NONE;

    // Rows without an order id find no slot, so only the done bound applies to them.
    if (orderSlots != null) {
      OrderSlot orderSlot = orderSlots.get(buyingGoods.sbg_order_goods_id);
      if (orderSlot != null) {
        if (quantity.compareTo(orderSlot.getRemainingQuantity()) > 0) {
          warning = "発注数量以上の値を補正しました";
          quantity = orderSlot.getRemainingQuantity();
        }
      }
    }
    if (buyingGoods.sbg_done.isNonZero()) {
      if (quantity.compareTo(buyingGoods.sbg_done) < 0) {
        warning = "入荷済数量未満の値を補正しました";
        quantity = buyingGoods.sbg_done;
      }
    }

    buyingGoods.sbg_quantity = quantity;
    return warning;
  }

  /**
   * 単価を設定する。発注のある行は、発注の修正単価との差を仕入単価異常値とする（損なら正、得なら負）。
   */
  public void setRowUnitPrice(int row, GsPrice unitPrice) {
    assert editRowError(row) == null;
    BuyingGoods buyingGoods = getBuyingGoods(row);
    buyingGoods.sbg_unit_price = unitPrice;
    SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
    // Only rows linked to an order get sbg_price_diff set. Example: adjusted order price 100 and
    // new price 110 give 10.
    if (orderGoods != null) buyingGoods.sbg_price_diff = unitPrice.subtract(orderGoods.sog_adjust_price);
  }

  /**
   * Does nothing without an order group. It makes one slot per order goods, fills buyingQuantity
   * with what other buying groups already bought, and collects incomings that are unattached or
   * attached to this group. The quantity excludes this group so that its own rows are not counted
   * twice.
   */
  protected void createOrderingMap() {
    if (logger.isTraceEnabled()) logger.trace("createOrderingMap");
    if (orderGroup == null) return;

    orderSlots = new HashMap<Long, OrderSlot>();

    // 発注商品ごとにスロットを作成
    for (SuppOrderGoods orderGoods : orderGroup.getOrderGoods()) {
      OrderSlot orderSlot = new OrderSlot(orderGoods);
      orderSlot.orderGoods = orderGoods;
      // Starts at zero because the query below returns no row for order goods never bought
      // elsewhere: its where clause on the outer-joined column drops rows that have no buying
      // goods.
      orderSlot.buyingQuantity = GsQuantity.ZERO;
      orderSlots.put(orderGoods.f_id, orderSlot);
    }

    // 発注商品毎の仕入れ数を得る
    QueryResult qr = session.query(//
        "select OGO.f_id,sum(BGO.sbg_quantity) from gs_supp_order_goods OGO" //
            + " left outer join gs_supp_buying_goods BGO on OGO.f_id=BGO.sbg_order_goods_id" //
            + " where OGO.sog_order_group_id=" + orderGroup.f_id //
            + "  and BGO.sbg_buying_group_id<>" + buyingGroup.f_id//
            + " group by OGO.f_id");

    try {
      while (qr.next()) {
        Long orderGoodsId = (Long) qr.getObject(0);
        GsQuantity quantity = new GsQuantity(qr.getNumber(1));
        OrderSlot slot = orderSlots.get(orderGoodsId);
        assert slot != null;
        slot.buyingQuantity = quantity;
        assert slot.buyingQuantity.compareTo(slot.orderGoods.sog_adjust_qty) <= 0;
      }
    } finally {
      qr.close();
    }

    // 個々の入荷を得る
    SupplierIncomingDao incStore = session.getStore(SupplierIncoming.class);
    // Incomings for these order goods that are not yet linked to any buying goods; the order-goods
    // ids are passed as the query parameter.
    Long[] ids = session.queryValues(Long.class, "select f_id from gs_supp_incoming where sin_order_goods_id in ([) and sin_buying_goods_id is null", (Object) orderSlots.keySet().toArray(new Long[0]));
    for (SupplierIncoming inc : incStore.getRecordsById((ProgressTracker) null, ids)) {
      // The lookup cannot miss, because the query only returns incomings whose order-goods id is
      // among the map's keys.
      orderSlots.get(inc.sin_order_goods_id).incomings.add(inc);
    }

    // Incomings already linked to this group's buying goods, so that reopening a saved slip still
    // shows them under their order slots.
    ids = session.queryValues(Long.class, //
        "select INC.f_id from gs_supp_incoming INC" //
            + " left outer join gs_supp_buying_goods GO on GO.f_id=INC.sin_buying_goods_id" //
            + " left outer join gs_supp_buying_group GR on GR.f_id=GO.sbg_buying_group_id" //
            + " where GR.f_id=" + buyingGroup.f_id);
    for (SupplierIncoming inc : incStore.getRecordsById((ProgressTracker) null, ids)) {
      // Incomings of this group that have no order goods are not tracked by any slot.
      if (inc.sin_order_goods_id != null) orderSlots.get(inc.sin_order_goods_id).incomings.add(inc);
    }

    // Starts empty, so only slots released by deleteRow become available to addOrderSlot.
    pendingOrderSlots = new HashSet<OrderSlot>();
  }


  /**
   * One slip row: the buying record plus an optional extra-name record used in the display name.
   */
  public static class GoodsSlot {
    public final BuyingGoods buyingGoods;
    public final GoodsExtra goodsExtra;

    /**
     * Used for goods added by hand; goodsExtra is the freshly created record, or null.
     */
    private GoodsSlot(BuyingGoods buyingGoods, GoodsExtra goodsExtra) {
      this.buyingGoods = buyingGoods;
      this.goodsExtra = goodsExtra;
      if (logger.isTraceEnabled()) {
        logger.trace("BuyingGoodsSlot for NEW:" + buyingGoods + ", " + goodsExtra);
      }
    }

    /**
     * Used for existing and order-based rows; the extra is resolved from the row's own extra id.
     */
    private GoodsSlot(BuyingGoods buyingGoods) {
      this.buyingGoods = buyingGoods;
      this.goodsExtra = buyingGoods.getGoodsExtra();
      if (logger.isTraceEnabled()) {
        logger.trace("BuyingGoodsSlot for EXIST:" + buyingGoods + ", " + goodsExtra);
      }
    }


    public String getGoodsName() {
      return Goods.composeName(buyingGoods.getGoods(), goodsExtra != null ? goodsExtra.goe_name : null);
    }

    /**
     * Writes the extra before the row gets its sort order and status, so that the extra id the row
     * refers to exists.
     */
    private void write(int sortOrder) {
      if (logger.isTraceEnabled()) {
        logger.trace("write " + buyingGoods + ", " + goodsExtra);
      }

      if (goodsExtra != null) {
        goodsExtra.write(null);
      }
      buyingGoods.sbg_sort_order = sortOrder;
      buyingGoods.recalcStatus(false);
    }

    private void delete() {
      // Checked before deletion. Rows from an order reuse the order goods' extra id, so that extra
      // is never deleted here.
      boolean ordered = (buyingGoods.getOrderGoods() != null);
      if (buyingGoods.getState() == RecordState.EXISTING) {
        buyingGoods.deleteRecord(null);
        if (logger.isTraceEnabled()) logger.trace("GsSuppBuyingGoods deleted");
      }
      if (goodsExtra != null && !ordered && (goodsExtra.getState() == RecordState.EXISTING)) {
        goodsExtra.deleteRecord(null);
        if (logger.isTraceEnabled()) logger.trace("GsGoodsExtra deleted");
      }

    }
  }

  /**
   * Per order goods: the order record, the quantity bought by other buying groups, and the
   * incomings not yet or already linked to this slip.
   */
  public static class OrderSlot {
    protected SuppOrderGoods orderGoods;
    protected GsQuantity buyingQuantity;
    protected ArrayList<SupplierIncoming> incomings = new ArrayList<SupplierIncoming>();


    private OrderSlot(SuppOrderGoods orderGoods) {
      this.orderGoods = orderGoods;
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }


    public CustomerTradeGoods[] getCustomers() {
      Session session = orderGoods.getSession();
      OrderChainDao store = session.getStore(OrderChain.class);
      return store.findCustTradeGoodsByOrderGoods(orderGoods.f_id);
    }

    /**
     * Sum of the collected incoming quantities, zero when there are none; it is used as the done
     * quantity of prefilled rows.
     */
    public GsQuantity getIncomingQuantity() {
      GsQuantity value = GsQuantity.ZERO;
      for (SupplierIncoming inc : incomings) {
        value = value.add(inc.sin_quantity);
      }
      return value;
    }

    /**
     * 未仕入れ数量
     */
    public GsQuantity getRemainingQuantity() {
      // Example: adjusted order quantity 10 with 7 bought by other groups gives 3.
      return orderGoods.sog_adjust_qty.subtract(buyingQuantity);
    }

    /**
     * 表示用の文字列
     */
    public String toString() {
      return //
      "商品名：" + orderGoods.getDisplayName() //
          + " 未仕入：" + getRemainingQuantity();
    }

  }

  public int getCount() {
    return goodsSlots.size();
  }

  public BuyingGoods getBuyingGoods(int row) {
    return goodsSlots.get(row).buyingGoods;
  }

  public GoodsSlot getGoodsSlot(int row) {
    return goodsSlots.get(row);
  }

  /**
   * Null for rows without an order, or when the slip has no order group.
   */
  public OrderSlot getOrderSlot(int row) {
    if (orderSlots == null) return null;
    return orderSlots.get(getBuyingGoods(row).sbg_order_goods_id);
  }

  /**
   * Each row's unit price × quantity is rounded before being summed, so the total equals the sum
   * of the rounded row amounts. Rows whose goods are flagged as business expense are also summed
   * into sbp_biz_expense.
   */
  public void recalcTotals() {
    buyingGroup.sbp_total_price = GsMoney.ZERO;
    buyingGroup.sbp_biz_expense = GsMoney.ZERO;
    for (GoodsSlot goodsSlot : goodsSlots) {
      BuyingGoods buyingGoods = goodsSlot.buyingGoods;
      GsMoney money = buyingGoods.sbg_unit_price.multiply(buyingGoods.sbg_quantity).toMoney();
      money = money.round();
      buyingGroup.sbp_total_price = buyingGroup.sbp_total_price.add(money);
      if (buyingGoods.getGoods().gds_biz_expense) {
        buyingGroup.sbp_biz_expense = buyingGroup.sbp_biz_expense.add(money);
      }
    }
  }

  /**
   * Returns an error message before changing anything, or null after the save. The order of steps
   * matters: the new trace is assigned before the header is written, and the old trace is deleted
   * only after the header and rows are written.
   */
  public String write(Terminal terminal, Staff staff, Object sender) {
    if (logger.isTraceEnabled()) {
      logger.trace("write");
    }

    switch (buyingGroup.getBuyingType()) {
      case NORMAL:
          if (goodsSlots.size() == 0) return "納品商品がありません";
        break;
      case RETURN:
        if (goodsSlots.size() == 0) return "返品商品がありません";
        break;
      // A deduction slip has no rows and must have had getDeduction called before this point.
      case DEDUCTION:
        assert goodsSlots.size() == 0;
        assert deduction != null;
        if (deduction.getAmount().isZeroOrLess()) {
          return "値引額が指定されていません";
        }
        break;
      default:
        assert false;
        break;
    }
    if (buyingGroup.sbp_delivery_date == null) return "納品日が指定されていません";
    if (buyingGroup.sbp_delivery_number == null) return "納品書番号が指定されていません";

    if (deduction != null) {
      String error = deduction.validate();
      if (error != null) return error;

    }

    // トレースを作成
    Trace oldTrace = buyingGroup.getTrace();
    TraceStore traceStore = session.getStore(Trace.class);
    Trace trace = traceStore.newTrace(terminal, staff);

    // トレースとともに仕入れグループを書き込む
    buyingGroup.sbp_trace_id = trace.f_id;
    // Cleared so that, when createDeduction returns null, the header is left with no deduction id.
    buyingGroup.sbp_deduction_id = null;
    recalcTotals();
    buyingGroup.write(sender);
    if (logger.isTraceEnabled()) logger.trace(" buyingGroup written");

    // The header is written first and written again once the deduction exists, so that it carries
    // the new deduction's id.
    if (deduction != null) {
      Long deductionId = deduction.createDeduction();
      if (deductionId != null) {
        this.buyingGroup.sbp_deduction_id = deductionId;
        buyingGroup.write(sender);
      }
    }

    // 各仕入れ商品を書き込む
    int sortOrder = 0;
    for (GoodsSlot goodsSlot : goodsSlots) {
      goodsSlot.write(sortOrder++);
    }

    // 仕入れグループのステータスを更新
    buyingGroup.recalcStatus();
    if (logger.isTraceEnabled()) logger.trace(" buyingGroup recalcStatus");

    // 古いトレースを削除する
    if (oldTrace != null) oldTrace.deleteRecord(sender);

    if (orderGroup != null) {
      orderGroup.recalcStatus();
      if (logger.isTraceEnabled()) logger.trace(" orderGroup recalcStatus");
    }

    // Remembers this date and number as the defaults for the supplier's next new slip; the charged
    // date becomes the default for every later new slip, whatever its supplier.
    saveDeliveryCandidate(supplier, buyingGroup.sbp_delivery_date, buyingGroup.sbp_delivery_number);
    chargedDate = buyingGroup.sbp_charged_date;


    // An unchanged date is marked once. A changed date marks both the old and the new one; for
    // example, a slip moved from the 5th to the 7th marks both days. New slips have no loaded
    // date, so only their current date is marked.
    if (Objects.equals(deliveryDate, buyingGroup.sbp_delivery_date)) {
      if (deliveryDate != null) RecountMark.addMark(session, deliveryDate);
    } else {
      if (deliveryDate != null) RecountMark.addMark(session, deliveryDate);
      if (buyingGroup.sbp_delivery_date != null) RecountMark.addMark(session, buyingGroup.sbp_delivery_date);
    }

    return null;
  }

  /**
   * Default delivery date and number offered for a supplier's next new slip.
   */
  private static class DeliveryCandidate {
    EDate date;
    String number;

    DeliveryCandidate() {
      date = new EDate();
    }

    /**
     * The next number is the previous one plus one when it parses as an int, otherwise null.
     * Example: "0041" gives "42", while "A-41" gives null.
     */
    DeliveryCandidate(final EDate prevDate, final String prevNumber) {
      date = prevDate;
      String number = null;
      try {
        int value = Integer.parseInt(prevNumber);
        number = "" + (value + 1);
      } catch (Exception e) {
      }
      this.number = number;

    }
  }


  /**
   * Static, so it is shared by every slip in the process. Entries are held weakly by the Supplier
   * key and disappear once that object is no longer referenced elsewhere.
   */
  private static WeakHashMap<Supplier, DeliveryCandidate> deliveryCandidates = new WeakHashMap<Supplier, DeliveryCandidate>();
  private static EDate chargedDate = new EDate();

  private static void saveDeliveryCandidate(Supplier supplier, EDate date, String number) {
    deliveryCandidates.put(supplier, new DeliveryCandidate(date, number));
  }

  private static DeliveryCandidate findDeliveryCandidate(Supplier supplier) {
    DeliveryCandidate result = deliveryCandidates.get(supplier);
    // Suppliers with no saved slip get a fresh EDate and a null number.
    if (result == null) result = new DeliveryCandidate();
    return result;

  }

  /**
   * New slip for a supplier without an order; orderSlots and pendingOrderSlots stay null, so every
   * order-related lookup behaves as if there is no order.
   */
  private static class SupplierBuyingGroup extends BuyingGroupBase {

    private SupplierBuyingGroup(Supplier supplier) {
      super(supplier.getSession());
      this.supplier = supplier;
      DeliveryCandidate dCand = findDeliveryCandidate(supplier);

      BuyingGroupDao groupStore = session.getStore(BuyingGroup.class);
      buyingGroup = groupStore.newRecord();
      buyingGroup.sbp_supplier_id = supplier.f_id;
      // The serial is taken from the store's countRows() when the slip is built.
      buyingGroup.sbp_serial = groupStore.countRows();
      buyingGroup.sbp_delivery_date = dCand.date;
      buyingGroup.sbp_delivery_number = dCand.number;
      buyingGroup.sbp_charged_date = chargedDate;

      goodsSlots = new ArrayList<GoodsSlot>();
    }

  }

  /**
   * Also loads, per goods, the open order quantities from this supplier's order groups that are
   * not fully bought.
   */
  public static class SupplierUnbuyingGroup extends SupplierBuyingGroup {
    protected Map<Long, UnbuyingQuantities> unbuyingByGoods = new HashMap<Long, UnbuyingQuantities>();

    public SupplierUnbuyingGroup(Supplier supplier) {
      super(supplier);
      loadUnbuying();
    }

    public UnbuyingQuantities getUnbuying(Long goodsId) {
      return unbuyingByGoods.get(goodsId);
    }

    private void loadUnbuying() {
      long startTime = System.currentTimeMillis();
      // Groups by order serial and goods and keeps only groups with no buying rows at all. For
      // every row returned, column 3 is therefore null, the bought quantity stays zero, and the
      // unbought quantity equals the ordered quantity.
      QueryResult qr = session.query("select sgr_serial, sog_goods_id, sum(sog_adjust_qty), sum(sbg_quantity) from gs_supp_order_goods SOG"//
          + " left outer join gs_supp_order_group SGR on SGR.f_id=sog_order_group_id"//
          + " left outer join gs_supp_order SOR on SOR.f_id=sog_supp_order_id"//
          + " left outer join gs_supp_buying_goods SBG on sbg_order_goods_id=SOG.f_id"//
          + " where sor_supplier_id=" + supplier.f_id//
          + " and sgr_buying_completed<>" + CompletedType.FULL.ordinal()//
          + " group by sgr_serial, sog_goods_id"//
          + " having sum(sbg_quantity) is null" //
      );
      try {
        while (qr.next()) {
          int serial = qr.getInt(0);
          Long goodsId = (Long) qr.getObject(1);
          GsQuantity orderQuantity = new GsQuantity(qr.getNumber(2));
          GsQuantity buyingQuantity = GsQuantity.ZERO;
          Number bq = qr.getNumber(3);
          if (bq != null) buyingQuantity = new GsQuantity(bq);
          GsQuantity unBuyingQuantity = orderQuantity.subtract(buyingQuantity);
          // Zero or negative remainders are skipped, so goods with nothing open get no entry and
          // getUnbuying returns null for them.
          if (unBuyingQuantity.isZeroOrLess()) continue;
          UnbuyingQuantities unbuying = unbuyingByGoods.get(goodsId);
          if (unbuying == null) {
            unbuying = new UnbuyingQuantities();
            unbuyingByGoods.put(goodsId, unbuying);
          }
          unbuying.map.put(serial, unBuyingQuantity);
        }
      } finally {
        qr.close();
      }
      if (logger.isTraceEnabled()) logger.trace("createUnbuying " + (System.currentTimeMillis() - startTime));
    }

  }

  /**
   * Unbought quantity per order serial for one goods.
   */
  public static class UnbuyingQuantities {
    public Map<Integer, GsQuantity> map = new HashMap<Integer, GsQuantity>();

    public GsQuantity getTotal() {
      GsQuantity total = GsQuantity.ZERO;
      for (GsQuantity qty : map.values()) {
        total = total.add(qty);
      }
      return total;
    }

    /**
     * One line per serial, in HashMap iteration order, which is not sorted.
     */
    public String describe() {
      StringBuilder buf = new StringBuilder();
      for (Map.Entry<Integer, GsQuantity> e : map.entrySet()) {
        buf.append("発注番号：" + e.getKey() + "、未仕入数量：" + e.getValue() + "\n");
      }
      return buf.toString();
    }

  }


  public static class ReturnSupplierBuyingGroup extends SupplierBuyingGroup {
    public ReturnSupplierBuyingGroup(Supplier supplier) {
      super(supplier);
      // The type is set after the base constructor has already created and seeded the header.
      buyingGroup.setBuyingType(BuyingType.RETURN);
    }
  }

  public static class DeductionBuyingGroup extends SupplierBuyingGroup {
    public DeductionBuyingGroup(Supplier supplier) {
      super(supplier);
      buyingGroup.setBuyingType(BuyingType.DEDUCTION);
    }

  }

  /**
   * New slip linked to an order group. It prefills one row for each order goods with a positive
   * remaining quantity, taking the adjusted price and using the incoming total as the done
   * quantity. Fully bought order goods become neither rows nor pending slots.
   */
  private static class OrderGroupBuyingGroup extends BuyingGroupBase {

    private OrderGroupBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup.getSession());
      if (logger.isTraceEnabled()) logger.trace("Assoc");
      this.orderGroup = orderGroup;
      supplier = orderGroup.getSuppOrder().getSupplier();
      DeliveryCandidate dCand = findDeliveryCandidate(supplier);

      BuyingGroupDao groupStore = session.getStore(BuyingGroup.class);
      buyingGroup = groupStore.newRecord();
      buyingGroup.sbp_supplier_id = orderGroup.getSuppOrder().sor_supplier_id;
      buyingGroup.sbp_order_group_id = orderGroup.f_id;
      // Uses the same countRows() serial and delivery candidate as a slip without an order.
      buyingGroup.sbp_serial = groupStore.countRows();
      buyingGroup.sbp_charged_date = chargedDate;
      buyingGroup.sbp_delivery_date = dCand.date;
      buyingGroup.sbp_delivery_number = dCand.number;

      createOrderingMap();

      SuppOrderGoods.Store orderGoodsStore = session.getStore(SuppOrderGoods.class);
      SuppOrderGoods[] orderGoodsArray = orderGoodsStore.findByOrderGroupId(orderGroup.f_id);
      BuyingGoodsStore buyingGoodsStore = session.getStore(BuyingGoods.class);
      goodsSlots = new ArrayList<GoodsSlot>();
      int sortOrder = 0;
      for (SuppOrderGoods orderGoods : orderGoodsArray) {

        OrderSlot orderSlot = orderSlots.get(orderGoods.f_id);

        // 未仕入があるなら仕入レコードを作成
        if (orderSlot.getRemainingQuantity().isZeroOrLess()) continue;

        BuyingGoods buyingGoods = buyingGoodsStore.newRecord();
        buyingGoods.sbg_order_goods_id = orderSlot.orderGoods.f_id;
        buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
        buyingGoods.sbg_goods_id = orderSlot.orderGoods.sog_goods_id;
        buyingGoods.sbg_nontaxable = orderSlot.orderGoods.sog_nontaxable;
        buyingGoods.sbg_quantity = orderSlot.getRemainingQuantity();
        buyingGoods.sbg_goods_extra_id = orderSlot.orderGoods.sog_goods_extra_id;
        buyingGoods.sbg_unit_price = orderSlot.orderGoods.sog_adjust_price;
        buyingGoods.sbg_done = orderSlot.getIncomingQuantity();
        buyingGoods.sbg_sort_order = sortOrder++;
        goodsSlots.add(new GoodsSlot(buyingGoods));
      }

    }

    /**
     * Only after a successful base write, each remaining order row's incomings are linked to the
     * row's id and written. Rows deleted earlier are no longer in goodsSlots, so their incomings
     * stay unlinked.
     */
    @Override
    public String write(Terminal terminal, Staff staff, Object sender) {
      String s = super.write(terminal, staff, sender);
      if (s != null) return s;
      for (GoodsSlot goodsSlot : goodsSlots) {
        BuyingGoods bg = goodsSlot.buyingGoods;
        OrderSlot orderSlot = orderSlots.get(bg.sbg_order_goods_id);
        if (orderSlot == null) continue; // 発注に紐付かない仕入れ商品は飛ばす

        for (SupplierIncoming inc : orderSlot.incomings) {
          assert inc.sin_buying_goods_id == null;
          inc.sin_buying_goods_id = bg.f_id;
          inc.write(null);
        }
      }
      return null;
    }
  }

  public static class OrderBuyingGroup extends OrderGroupBuyingGroup {

    public OrderBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup);
    }

  }

  public static class ReturnOrderBuyingGroup extends OrderGroupBuyingGroup {

    public ReturnOrderBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup);
      // Same prefilled rows as a normal order slip; only the buying type differs.
      buyingGroup.setBuyingType(BuyingType.RETURN);
    }
  }

  /**
   * Edits a saved slip: it loads the order slots when the slip has an order group, wraps each
   * stored row, and records the loaded delivery date for the recount marks in write.
   */
  public static class ExistingBuyingGroup extends BuyingGroupBase {

    public ExistingBuyingGroup(BuyingGroup buyingGroup) {
      super(buyingGroup.getSession());

      this.buyingGroup = buyingGroup;
      this.supplier = buyingGroup.getSupplier();

      this.orderGroup = buyingGroup.getOrderGroup();
      if (orderGroup != null) {
        createOrderingMap();
      }
      BuyingGoodsStore buyingGoodsStore = session.getStore(BuyingGoods.class);
      goodsSlots = new ArrayList<GoodsSlot>();
      for (BuyingGoods buyingGoods : buyingGoodsStore.findByBuyingGroup(buyingGroup.f_id)) {
        goodsSlots.add(new GoodsSlot(buyingGoods));
      }
      deliveryDate = buyingGroup.sbp_delivery_date;
    }
  }

  /**
   * Like ExistingBuyingGroup but without the loaded delivery date, so a write marks only the
   * current date. createOrderingMap is called unconditionally and returns early when there is no
   * order group.
   */
  public static class PlainBuyingGroup extends BuyingGroupBase {
    public PlainBuyingGroup(BuyingGroup buyingGroup) {
      super(buyingGroup.getSession());
      this.buyingGroup = buyingGroup;
      this.supplier = buyingGroup.getSupplier();

      this.orderGroup = buyingGroup.getOrderGroup();
      createOrderingMap();

      BuyingGoodsStore buyingGoodsStore = session.getStore(BuyingGoods.class);
      goodsSlots = new ArrayList<GoodsSlot>();
      for (BuyingGoods buyingGoods : buyingGoodsStore.findByBuyingGroup(buyingGroup.f_id)) {
        goodsSlots.add(new GoodsSlot(buyingGoods));
      }

    }
  }
}
