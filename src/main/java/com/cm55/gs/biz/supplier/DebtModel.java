/*
 * Builds a debt note from a supplier's buying slips. The constructor loads the slips charged on or
 * before the last charged date whose debt is not complete. It wraps each slip in a GroupSlot, with
 * a GoodsSlot for each of its unbilled goods and a DeductionSlot for a deduction not yet on a
 * note, and arrange flattens these into row arrays in the current sort order. Marking goods and
 * deductions fires events. save totals the marks and writes the payment schedule, note, debt goods
 * and deduction links in one transaction.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.supplier.BuyingGroup.SortType;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.debtnote.DebtGoods;
import com.cm55.gs.db.supplier.debtnote.DebtNote;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 請求書作成のモデル。
 * 仕入先の最終計上日以前で請求が完了していない仕入伝票と、その商品、値引きを保持し、
 * 請求に含める商品と値引きのマークを管理し、それらで請求書を作成する。
 */
public class DebtModel extends EventBus2 {

  /** 合計が変更された */
  public static class TotalChangedEvent {}

  /** ソート順が変更された */
  public static class SortChangedEvent {}

  /** 商品のマークが変更された */
  public static class GoodsChangedEvent {}

  /** 値引きのマークが変更された */
  public static class DeductionChangedEvent {}

  /** 仕入伝票一つ分 */
  public class GroupSlot {
    private final BuyingGroup buyingGroup;
    private final GoodsSlot[] goodsSlots;
    private final DeductionSlot deductionSlot;

    GroupSlot(BuyingGroup buyingGroup) {
      this.buyingGroup = buyingGroup;
      List<GoodsSlot> list = new ArrayList<>();
      for (BuyingGoods goods: buyingGroup.getBuyingGoods()) {
        // Goods already fully on a debt note are left out, so a slip's rows are only what can
        // still be billed.
        if (goods.getDebtCompleted() == CompletedType.FULL) continue;
        list.add(new GoodsSlot(this, goods));
      }
      goodsSlots = list.toArray(new GoodsSlot[0]);
      Deduction deduction = buyingGroup.sbp_deduction_id == null ? null : buyingGroup.getDeduction();
      // Only a deduction not yet on any debt note gets a slot; otherwise deductionSlot stays null
      // and the deduction getters report NA or false.
      deductionSlot = deduction != null && deduction.sdd_debt_note_id == null ? new DeductionSlot(this, deduction) : null;
    }

    public BuyingGroup getBuyingGroup() { return buyingGroup; }

    /** 商品のマーク状態。商品が無ければNA */
    public CompletedType getGoodsType() {
      if (goodsSlots.length == 0) return CompletedType.NA;
      int count = 0;
      for (GoodsSlot slot: goodsSlots) if (slot.marked) count++;
      // With three goods rows, none marked gives NONE, two marked give HALF and all three give
      // FULL.
      if (count == 0) return CompletedType.NONE;
      return count == goodsSlots.length ? CompletedType.FULL : CompletedType.HALF;
    }

    public boolean isGoodsMarked() {
      return getGoodsType().someCompleted;
    }

    /** この伝票の全商品をマークする、あるいはマークを外す */
    public void setGoodsSelected(boolean value) {
      for (GoodsSlot slot: goodsSlots) slot.marked = value;
      // Both events fire because a change of marks also changes the total.
      fireEvent(new GoodsChangedEvent());
      fireEvent(new TotalChangedEvent());
    }

    /** 値引きの状態。値引きが無ければNA */
    public CompletedType getDeductionType() {
      if (deductionSlot == null) return CompletedType.NA;
      return deductionSlot.deducted ? CompletedType.FULL : CompletedType.NONE;
    }

    public boolean isDeductionMarked() {
      return deductionSlot != null && deductionSlot.deducted;
    }

    public void setDeductionApplied(boolean value) {
      // A slip without an open deduction ignores the request and fires nothing.
      if (deductionSlot == null) return;
      deductionSlot.setDeducted(value);
    }
  }

  /** 仕入商品一つ分 */
  public class GoodsSlot {
    private final GroupSlot groupSlot;
    private final BuyingGoods buyingGoods;
    /**
     * False at load, so nothing is billed until it is marked.
     */
    private boolean marked;

    GoodsSlot(GroupSlot groupSlot, BuyingGoods buyingGoods) {
      this.groupSlot = groupSlot;
      this.buyingGoods = buyingGoods;
    }

    public BuyingGroup getBuyingGroup() { return groupSlot.buyingGroup; }

    public BuyingGoods getBuyingGoods() { return buyingGoods; }

    public Goods getGoods() { return buyingGoods.getGoods(); }

    /** 請求に含めるか */
    public CompletedType getGoodsType() {
      return marked ? CompletedType.FULL : CompletedType.NONE;
    }

    public boolean isMarked() { return marked; }

    /** 請求数量 */
    public GsQuantity getPurchaseCount() { return buyingGoods.sbg_quantity; }

    /** 入荷状態 */
    public CompletedType getDeliveryType() {
      // With quantity 10, done 0 gives NONE, done 4 gives HALF, and done 10 or more gives FULL.
      if (buyingGoods.sbg_done.isZero()) return CompletedType.NONE;
      return buyingGoods.sbg_done.compareTo(buyingGoods.sbg_quantity) < 0 ? CompletedType.HALF : CompletedType.FULL;
    }

    /** 請求金額。返品の場合は負値 */
    GsMoney getPrice() {
      // A return slip with a total of 1000 yields -1000, which lowers getTotal and the tax.
      return buyingGoods.getTotalPrice().negateIf(isReturn(groupSlot.buyingGroup));
    }
  }

  /** 値引き一つ分 */
  public class DeductionSlot {
    private final GroupSlot groupSlot;
    public final Deduction deduction;
    /**
     * False at load, like GoodsSlot.marked.
     */
    private boolean deducted;

    DeductionSlot(GroupSlot groupSlot, Deduction deduction) {
      this.groupSlot = groupSlot;
      this.deduction = deduction;
    }

    public BuyingGroup getBuyingGroup() { return groupSlot.buyingGroup; }

    public boolean isDeducted() { return deducted; }

    public void setDeducted(boolean value) {
      // Fires once for each slot, whereas setAllDeductions sets the field directly and fires once
      // in all.
      deducted = value;
      fireEvent(new DeductionChangedEvent());
      fireEvent(new TotalChangedEvent());
    }
  }

  private final Supplier supplier;
  private final EDate lastChargedDate;
  private final EDate paymentDueDate;
  private SortType sortType = SortType.DELIVERY_NO;
  private GroupSlot[] groupSlots;
  private GoodsSlot[] goodsSlots;
  private DeductionSlot[] deductionSlots;

  /**
   * 仕入先の最終計上日以前の、請求が完了していない仕入伝票を読み込む。
   */
  public DebtModel(ProgressTracker progress, Supplier supplier, EDate lastChargedDate, EDate paymentDueDate) {
    // A missing tracker is replaced by a fresh one so that the progress calls need no null checks.
    if (progress == null) progress = new ProgressTracker();
    this.supplier = supplier;
    this.lastChargedDate = lastChargedDate;
    this.paymentDueDate = paymentDueDate;

    Session session = supplier.getSession();
    // The debt status column holds the CompletedType ordinal, so the filter compares it with
    // FULL.ordinal().
    Long[] groupIds = session.queryArray(Long.class,
        "select f_id from gs_supp_buying_group where sbp_supplier_id=? and sbp_charged_date<=? and sbp_debt_completed<>?",
        supplier.f_id, lastChargedDate, CompletedType.FULL.ordinal());
    BuyingGroup.BuyingGroupDao groupStore = session.getStore(BuyingGroup.class);
    ProgressTracker groupProgress = progress.createChild("仕入伝票", groupIds.length);
    List<GroupSlot> list = new ArrayList<>();
    for (Long id: groupIds) {
      groupProgress.reportActivity();
      BuyingGroup group = groupStore.findRecord(id);
      // Ids that no longer resolve, and slips flagged as deleted, are skipped.
      if (group == null || group.sbp_deleted) continue;
      list.add(new GroupSlot(group));
    }
    groupSlots = list.toArray(new GroupSlot[0]);
    // Must run before any row getter, because it fills goodsSlots and deductionSlots.
    arrange();
    progress.done();
  }

  private static boolean isReturn(BuyingGroup group) {
    return group.getBuyingType() == BuyingType.RETURN;
  }

  /** ソート順に従い伝票を並べ、商品と値引きの並びを作り直す */
  private void arrange() {
    Comparator<GroupSlot> comparator;
    // Null keys sort first; DELIVERY_NO and any other sort type use the delivery number.
    switch (sortType) {
      case DELIVERY_DATE:
        comparator = Comparator.comparing((GroupSlot s) -> s.buyingGroup.sbp_delivery_date,
            Comparator.nullsFirst(Comparator.<EDate>naturalOrder()));
        break;
      case CHARGED_DATE:
        comparator = Comparator.comparing((GroupSlot s) -> s.buyingGroup.sbp_charged_date,
            Comparator.nullsFirst(Comparator.<EDate>naturalOrder()));
        break;
      default:
        comparator = Comparator.comparing((GroupSlot s) -> s.buyingGroup.sbp_delivery_number,
            Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        break;
    }
    // Arrays.sort on objects is stable, so slips with equal keys keep their previous relative
    // order.
    Arrays.sort(groupSlots, comparator);
    List<GoodsSlot> goods = new ArrayList<>();
    List<DeductionSlot> deductions = new ArrayList<>();
    for (GroupSlot group: groupSlots) {
      // Goods rows follow slip order, so row indices change whenever the sort type changes.
      goods.addAll(Arrays.asList(group.goodsSlots));
      if (group.deductionSlot != null) deductions.add(group.deductionSlot);
    }
    goodsSlots = goods.toArray(new GoodsSlot[0]);
    deductionSlots = deductions.toArray(new DeductionSlot[0]);
  }

  public Supplier getSupplier() { return supplier; }

  public EDate getLastChargedDate() { return lastChargedDate; }

  public EDate getPaymentDueDate() { return paymentDueDate; }

  public SortType getSortType() { return sortType; }

  public void setSortType(SortType sortType) {
    // Setting the current type again does nothing and fires no event.
    if (this.sortType == sortType) return;
    this.sortType = sortType;
    arrange();
    fireEvent(new SortChangedEvent());
  }

  public int getGroupCount() { return groupSlots.length; }

  public GroupSlot getGroupSlot(int index) { return groupSlots[index]; }

  public int getGoodsCount() { return goodsSlots.length; }

  public GoodsSlot getGoodsSlot(int index) { return goodsSlots[index]; }

  public int getDeductionCount() { return deductionSlots.length; }

  public DeductionSlot getDeductionSlot(int index) { return deductionSlots[index]; }

  /** 指定行の商品をマークする、あるいはマークを外す */
  public void markGoods(ProgressTracker tracker, int[] indices, boolean value) {
    if (tracker == null) tracker = new ProgressTracker();
    for (int index: indices) {
      tracker.reportActivity();
      // Indices are rows in the current sort order; an index out of range throws after the earlier
      // rows have already changed.
      goodsSlots[index].marked = value;
    }
    tracker.done();
    fireEvent(new GoodsChangedEvent());
    fireEvent(new TotalChangedEvent());
  }

  /** 全値引きを反映する、あるいは反映を外す */
  public void setAllDeductions(ProgressTracker tracker, boolean value) {
    if (tracker == null) tracker = new ProgressTracker();
    for (DeductionSlot slot: deductionSlots) {
      tracker.reportActivity();
      // Sets the field directly, so the events fire once after the loop rather than once per slot.
      slot.deducted = value;
    }
    tracker.done();
    fireEvent(new DeductionChangedEvent());
    fireEvent(new TotalChangedEvent());
  }

  /** マークされた商品の合計金額 */
  public GsMoney getTotal() {
    GsMoney total = GsMoney.ZERO;
    for (GoodsSlot slot: goodsSlots) {
      // Return slips add negative prices, so the total can fall below zero.
      if (slot.marked) total = total.addMoney(slot.getPrice());
    }
    return total;
  }

  /** 反映される値引きの合計。請求額から差し引くので負値 */
  public GsMoney getDeductionTotal() {
    GsMoney total = GsMoney.ZERO;
    for (DeductionSlot slot: deductionSlots) {
      // Two applied deductions of 500 and 300 give -800.
      if (slot.deducted) total = total.addMoney(slot.deduction.sdd_deduction.negate());
    }
    return total;
  }

  /**
   * マークされた商品と値引きの消費税額。課税の商品と値引き（いずれも税別）に、それぞれの仕入伝票の計上日の税率をかけ、
   * 合計を四捨五入する
   */
  private GsMoney getTaxTotal() {
    GsConsumptionTax consumptionTax = GsConsumptionTax.forSession(supplier.getSession());
    // Adds up unrounded GsPrice amounts and rounds only once at toMoney, so the fractions of
    // single rows are not each rounded.
    GsPrice tax = GsPrice.ZERO;
    for (GoodsSlot slot: goodsSlots) {
      // Unmarked and nontaxable goods add no tax; the deduction loop below has no nontaxable
      // check.
      if (!slot.marked || slot.buyingGoods.sbg_nontaxable) continue;
      // Each row uses the rate for its own slip's charged date, so slips on either side of a rate
      // change are taxed at their own rates.
      tax = tax.add(consumptionTax.taxAmount(slot.getBuyingGroup().sbp_charged_date, slot.getPrice().toPrice()));
    }
    for (DeductionSlot slot: deductionSlots) {
      if (!slot.deducted) continue;
      // Deduction tax is subtracted, so a deduction lowers the tax as well as the goods amount.
      tax = tax.subtract(consumptionTax.taxAmount(slot.getBuyingGroup().sbp_charged_date, slot.deduction.sdd_deduction.toPrice()));
    }
    return tax.toMoney();
  }

  /** 請求に含める商品か値引きがあるか */
  public boolean hasMarks() {
    for (GoodsSlot slot: goodsSlots) if (slot.marked) return true;
    for (DeductionSlot slot: deductionSlots) if (slot.deducted) return true;
    return false;
  }

  /**
   * マークされた商品と値引きで請求書を作成する。{@link DebtNote#cancelDebt}の逆を一つのトランザクションで行う。
   * 請求書、支払予定日の支払予定、マークされた商品ごとの請求商品、値引きの請求書ＩＤを書き、仕入伝票の状態を再計算する。
   */
  public DebtNote save(Trace trace, String debtNumber, Object sender) {
    Session session = supplier.getSession();
    Transaction trans = session.beginTransaction();
    // Any exception before commit passes through the finally block's rollback, so no partial note
    // is committed.
    try {
      GsMoney goodsPrice = getTotal();
      // getDeductionTotal is negative, so negating it gives a positive discount: 800 of deductions
      // gives 800.
      GsMoney discountPrice = getDeductionTotal().negate();
      GsMoney taxPrice = getTaxTotal();

      PaymentCause.PaymentCauseDao causeStore = session.getStore(PaymentCause.class);
      PaySchedule schedule = ((PaySchedule.Store)session.getStore(PaySchedule.class)).create();
      schedule.psc_customer_id = supplier.getCustomer().f_id;
      schedule.psc_pay_cause_id = causeStore.getOrCreate(PaymentCause.SUPPLIER_DEBT, "仕入先請求書").f_id;
      // Goods of 10000, a discount of 800 and tax of 920 give a payment of 10000 - 800 + 920 =
      // 10120.
      schedule.psc_pay_amount = goodsPrice.subtract(discountPrice).add(taxPrice);
      schedule.psc_scheduled_date = paymentDueDate;
      // Written before the note, which stores schedule.f_id.
      schedule.write(sender);

      DebtNote note = ((DebtNote.DebtNoteStore)session.getStore(DebtNote.class)).newRecord();
      note.sdn_supplier_id = supplier.f_id;
      note.sdn_debt_number = debtNumber;
      note.sdn_last_date = lastChargedDate;
      note.sdn_goods_price = goodsPrice;
      note.sdn_discount_price = discountPrice;
      note.sdn_tax_price = taxPrice;
      note.sdn_total_price = schedule.psc_pay_amount;
      note.sdn_pay_schedule_id = schedule.f_id;
      note.sdn_trace_id = trace.f_id;
      // Written before the goods rows, which store note.f_id.
      note.write(sender);

      // Collects each touched slip once, in the order first touched, so each slip is recalculated
      // a single time.
      Set<BuyingGroup> affectedGroups = new LinkedHashSet<>();
      DebtGoods.DebtGoodsStore debtGoodsStore = session.getStore(DebtGoods.class);
      int sortOrder = 0;
      for (GoodsSlot slot: goodsSlots) {
        if (!slot.marked) continue;
        DebtGoods dg = debtGoodsStore.newRecord();
        dg.sdg_debt_note_id = note.f_id;
        dg.sdg_buying_goods_id = slot.buyingGoods.f_id;
        dg.sdg_quantity = slot.getPurchaseCount();
        // Numbered from 0 in the current display order.
        dg.sdg_sort_order = sortOrder++;
        dg.write(sender);
        // Runs after the DebtGoods row for these goods has been written.
        slot.buyingGoods.recalcStatus(false);
        affectedGroups.add(slot.getBuyingGroup());
      }
      for (DeductionSlot slot: deductionSlots) {
        if (!slot.deducted) continue;
        // Once the deduction carries the note id, later DebtModel loads give it no slot, because
        // the GroupSlot constructor skips deductions that have a note id.
        slot.deduction.sdd_debt_note_id = note.f_id;
        slot.deduction.write(null);
        affectedGroups.add(slot.getBuyingGroup());
      }
      // A slip's status is recomputed only after all of its goods and deductions have been
      // updated.
      for (BuyingGroup group: affectedGroups) group.recalcStatus();

      trans.commit();
      return note;
    } finally {
      trans.rollback();
    }
  }
}
