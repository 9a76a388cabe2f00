/*
 * Collects arrival slots for goods received from suppliers and saves them as incoming records.
 * Subclasses call addInternal to add slots, either built from undelivered info or, when no info
 * matched, a suspended slot. delete removes a row together with the child rows that follow a
 * parent. save first writes back the adjusted quantities of existing suspended incomings. It then
 * creates a group only if some slot needs a new record, writes one incoming per slot, updates the
 * linked buying and order goods, and finally runs the queued division transactions.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ArrivalSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ChildSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.ParentSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.SlotKind;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.SuspendedSlot;
import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class ArrivalBase {

  private static final Logger log = LogFactory2.getLogger(ArrivalBase.class);

  protected Session session;

  protected Supplier defaultSupplier;

  protected IncomingSetting incomingSetting;

  /**
   * Each parent slot is followed directly by its child slots; delete depends on that order to find
   * the children.
   */
  protected ArrayList<ArrivalSlot> slots = new ArrayList<ArrivalSlot>();

  /**
   * Shared with every UndeliveredModel that subclasses build, so all suppliers split arrivals with
   * the same settings.
   */
  protected IncomingDivider arrivalModel;

  /** 中断入庫アイテムに対して残り数量を格納する */
  protected Map<SupplierIncoming, GsQuantity> suspendedQuantities = new HashMap<SupplierIncoming, GsQuantity>();

  protected ArrivalBase(Session session, Supplier defaultSupplier) {
    this.session = session;
    this.defaultSupplier = defaultSupplier;
    // Settings are loaded once per instance, so both the divider and the models use the values
    // read here.
    this.incomingSetting = IncomingSetting.load(session);
    this.arrivalModel = new IncomingDivider(session, incomingSetting);
  }

  /**
   * デフォルト仕入先を取得する
   */
  public Supplier getDefaultSupplier() {
    return defaultSupplier;
  }

  /**
   * 入荷スロット数を取得する
   */
  public int getSlotCount() {
    return slots.size();
  }

  /**
   * 入荷スロットを取得する
   */
  public ArrivalSlot getSlot(int index) {
    return slots.get(index);
  }

  protected ArrivalSlot addInternal(UndeliveredModel undeliveredModel, UndeliveredInfo undInfo, Goods goods,
      boolean registered, GsQuantity quantity, EDate limitDate) {

    // Precondition: the model and goods are non-null and the quantity is above zero; asserts are
    // only checked when assertions are enabled.
    assert undeliveredModel != null && goods != null && quantity.isPositive();

    if (log.isTraceEnabled())
      log.trace("internalAdd " + goods.getFullName() + "," + registered + "," + undInfo + "," + quantity + ","
          + limitDate);

    // undeliveredInfoが決められなかった場合
    if (undInfo == null) {
      if (log.isTraceEnabled())
        log.trace("No UndInfo suspending");
      // When there is no undelivered info, the quantity goes into a suspended slot for the model's
      // supplier. The method returns early, so no parent or child expansion happens.
      ArrivalSlot aInfo = undeliveredModel.new SuspendedSlot(undeliveredModel.getSupplier(), goods, quantity);
      aInfo.setEarliestLimit(limitDate);
      slots.add(aInfo);
      return aInfo;
    }

    // The quantity may not exceed what is still undelivered; for example, a remaining quantity of
    // 5 allows at most 5.
    assert quantity.compareTo(undInfo.getRemaining()) <= 0;

    // 入荷スロットを生成する
    ArrivalSlot arrivalInfo = undInfo.createArrival(quantity, true);
    if (log.isTraceEnabled())
      log.trace("arrivalInfo:" + arrivalInfo);
    arrivalInfo.setEarliestLimit(limitDate);

    slots.add(arrivalInfo);

    // DivisionInfoの親子関係を分離する
    if (arrivalInfo.getKind() == SlotKind.PARENT) {
      // Children are added right after their parent to keep the parent-then-children order. Both
      // branches return the same slot.
      ParentSlot parentArrival = (ParentSlot) arrivalInfo;
      for (ChildSlot childArrival : parentArrival.getChildren()) {
        slots.add(childArrival);
      }
      return arrivalInfo;
    }
    return arrivalInfo;
  }

  public void delete(int row) {
    // The removed slot's quantity is reset to zero, because callers may still hold a reference to
    // it.
    ArrivalSlot info = slots.remove(row);
    info.setQuantity(GsQuantity.ZERO);

    // DivisionInfoの親子関係を分離する
    if (info.getKind() != SlotKind.PARENT)
      return;

    // parentInfoの場合は、childInfoを次々と削除する
    while (true) {
      // After the parent is removed, its children move up into the same row. This loop removes
      // consecutive ChildSlot entries until it reaches a non-child or the end. For example, [P,
      // C1, C2, N] after delete(0) becomes [N].
      if (row >= slots.size())
        return;
      info = slots.get(row);
      if (!(info instanceof ChildSlot))
        return;
      slots.remove(row);
    }
  }

  /**
   * 入荷スロットの内容を入荷レコードとして保存する
   */
  public DelayedTrxQueue save(Trace trace) {

    // まず中断入庫の値を設定する
    for (Iterator<Map.Entry<SupplierIncoming, GsQuantity>> itr = suspendedQuantities.entrySet().iterator(); itr.hasNext();) {
      // An unchanged quantity needs no write. A quantity of zero deletes the record. Any other
      // value overwrites sin_quantity.
      Map.Entry<SupplierIncoming, GsQuantity> entry = itr.next();
      SupplierIncoming rec = entry.getKey();
      GsQuantity quantity = entry.getValue();
      assert quantity.isNotNegative();

      if (rec.sin_quantity.isEqual(quantity)) {
        // 変更の必要なし
        continue;
      }

      // 削除が必要
      if (quantity.isZero()) {
        rec.delete(null);
        continue;
      }

      // 値を変更
      rec.sin_quantity = quantity;
      rec.write(null);
    }

    // 入荷対象があるかどうか判定する
    boolean groupNeeded = false;
    // A group is needed as soon as one slot will create a new record. Suspended slots that come
    // from an existing suspended incoming do not create one, and the loop stops at the first slot
    // that does.
    for (ArrivalSlot aInfo : slots) {
      switch (aInfo.getKind()) {
        case SUSPEND:
          if (aInfo.getSuspending() == null)
            groupNeeded = true;
          break;
        case NORMAL:
        case PARENT:
        case CHILD:
          groupNeeded = true;
          break;
        default:
          assert false;
          break;
      }
      if (groupNeeded)
        break;
    }
    // Returns null when nothing new is written; the suspended quantities above are still saved in
    // that case.
    if (!groupNeeded)
      return null;

    // 対象がある場合だけ、Groupは生成
    SupplierIncomingGroup.Store groupStore = session.getStore(SupplierIncomingGroup.class);
    SupplierIncomingGroup group = groupStore.newRecord();
    // The group has a supplier only when a default supplier exists.
    if (defaultSupplier != null)
      group.sig_supplier_id = defaultSupplier.f_id;
    group.sig_trace_id = trace.f_id;
    group.write(null);

    // Incomingの登録
    DelayedTrxQueue transactions = new DelayedTrxQueue();
    for (ArrivalSlot aInfo : slots) {
      writeArrival(group, aInfo, transactions);
    }

    // Division transactions run only after all incomings and the group have been written.
    transactions.execute(session);
    return transactions;
  }

  /**
   * Writes one slot as an incoming in the group. A non-suspended slot adds its quantity to the
   * done counts of its buying and order goods and links to them, and any division is queued for
   * save to run.
   */
  private void writeArrival(SupplierIncomingGroup group, ArrivalSlot arrivalInfo, DelayedTrxQueue transactions) {
    if (log.isTraceEnabled())
      log.trace("writeIncoming " + group + "," + arrivalInfo);

    // 既存の中断入庫は除く
    if (arrivalInfo.getKind() == SlotKind.SUSPEND && arrivalInfo.getSuspending() != null) {
      // Slots from an existing suspended incoming are skipped, because that record is updated
      // through suspendedQuantities.
      return;
    }

    SupplierIncoming.SupplierIncomingDao incStore = session.getStore(SupplierIncoming.class);
    SupplierIncoming incoming = incStore.newRecord();
    incoming.sin_supplier_id = arrivalInfo.getSupplier().f_id;
    incoming.sin_goods_id = arrivalInfo.getGoods().f_id;
    incoming.sin_quantity = arrivalInfo.getQuantity();
    incoming.sin_group_id = group.f_id;
    incoming.sin_goods_extra_id = arrivalInfo.getGoodsExtraId();
    incoming.sin_suspended = true;
    incoming.sin_earliest_limit = arrivalInfo.getEarliestLimit();

    // 保留入庫の場合
    if (arrivalInfo.getKind() == SlotKind.SUSPEND) {
      // A suspended slot is stored with only supplier, goods, quantity and limit; it gets no type
      // and no buying or order links.
      incoming.sin_suspended = true;
      incoming.write(null);
      return;
    }

    // 保留入庫でない場合、セットする
    incoming.sin_suspended = false;
    incoming.setType(arrivalInfo.getIncomingType());

    if (arrivalInfo.getKind() == SlotKind.NORMAL || arrivalInfo.getKind() == SlotKind.PARENT) {
      BuyingGoods buyingGoods = arrivalInfo.getBuyingGoods();
      SuppOrderGoods orderGoods = arrivalInfo.getOrderGoods();

      assert buyingGoods != null || orderGoods != null;
      if (buyingGoods != null) {
        if (log.isTraceEnabled())
          log.trace("buyingGoods sbg_done" + buyingGoods.sbg_done + ", sbg_quantity" + buyingGoods.sbg_quantity);

        // The slot quantity is added to the done count, which must stay at or below the bought
        // quantity; for example, done 3 plus 2 against 6 gives 5.
        buyingGoods.sbg_done = buyingGoods.sbg_done.add(arrivalInfo.getQuantity());
        assert buyingGoods.sbg_done.compareTo(buyingGoods.sbg_quantity) <= 0;
        buyingGoods.write(null);

        // BuyingGroupとBuyingGoodsのステータスを更新
        buyingGoods.recalcStatus(true);

        incoming.sin_buying_goods_id = buyingGoods.f_id;
      }
      if (orderGoods != null) {
        if (log.isTraceEnabled())
          log.trace("orderGoods sog_done:" + orderGoods.sog_done + ", sog_adjust_qty:" + orderGoods.sog_adjust_qty);

        // The same rule applies to order goods, where the done count must stay at or below
        // sog_adjust_qty.
        orderGoods.sog_done = orderGoods.sog_done.add(arrivalInfo.getQuantity());
        assert orderGoods.sog_done.compareTo(orderGoods.sog_adjust_qty) <= 0;
        orderGoods.write(null);

        orderGoods.updateOrderGroup();

        incoming.sin_order_goods_id = orderGoods.f_id;
      }
    }
    // The record is written here and again after setDivisionInfo, so the division info is stored
    // as well.
    incoming.write(null);

    // 分配情報があれば、そのトランザクションを登録する
    IncomingDivider.Division divisionSet = arrivalInfo.getDivision();
    if (divisionSet != null) {
      incoming.setDivisionInfo(divisionSet.getDivisionInfo());
      // The transaction is queued here and executed later in save, after every slot has been
      // written.
      transactions.add(divisionSet.createTransaction(incoming, arrivalInfo));
    }

    if (log.isTraceEnabled())
      log.trace("incoming.write");
    incoming.write(null);
  }
}
