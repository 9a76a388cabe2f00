/*
 * Edits one supplier deduction: its amount and the price differences it settles. The constructor
 * loads the links that already exist and the supplier's unlinked differences that are notified or
 * confirmed. addDiff and removeDiff move differences between the linked and available lists and
 * fire DeductionChanged. Nothing reaches the database until createDeduction, which first resets
 * the unlinked differences, then writes the deduction and marks each linked difference completed.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.SupplierPriceDiff.ProcStatus;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;

import java.util.ArrayList;
import java.util.List;

/**
 * 仕入伝票の値引。値引額と、その値引で解消する仕入単価異常（了承済の差額）の組。
 * 結びつけられるのは申請（通知済）・了承済の差額。確定すると値引レコードを書き、結びつけた差額を完了に、外した差額を了承済に戻す。
 */
public class BuyingModel extends EventBus2 {

  /** 値引額あるいは結びつけた差額が変わった */
  public static class DeductionChanged {
  }

  private final Session session;
  private final Deduction deduction;
  private GsMoney deductionValue = GsMoney.ZERO;
  /**
   * Differences linked to this deduction, in display row order.
   */
  private final List<SupplierPriceDiff> diffs = new ArrayList<>();
  /**
   * Differences that were stored as linked but have since been unlinked; createDeduction resets
   * them.
   */
  private final List<SupplierPriceDiff> removedDiffs = new ArrayList<>();
  /**
   * Candidates that can be linked, shown through the available-diff getters.
   */
  private final List<SupplierPriceDiff> available = new ArrayList<>();

  /**
   * @param supplier 仕入先
   * @param deduction 既存の値引。新規ならnull
   */
  public BuyingModel(Supplier supplier, Deduction deduction) {
    this.session = supplier.getSession();
    this.deduction = deduction;
    if (deduction != null) {
      deductionValue = deduction.sdd_deduction;
      // Starts from the differences already linked in the database.
      for (SupplierPriceDiff diff: deduction.getSpdDeductions()) diffs.add(diff);
    }
    SupplierPriceDiff.SupplierPriceDiffStore store = session.getStore(SupplierPriceDiff.class);
    for (SupplierPriceDiff diff: store.findBySupplier(supplier, false)) {
      // 申請（通知済）・了承済で、まだ値引に結びついていないもの
      if (diff.spd_deduction_id == null && (diff.getProcType() == ProcStatus.NOTIFIED || diff.getProcType() == ProcStatus.CONFIRMED)) available.add(diff);
    }
  }

  /** 値引が請求書に反映済ならFULL。反映済の値引は変えられない */
  public CompletedType getCompletedType() {
    // A deduction counts as fully done once it carries a debt note id; a new deduction never does.
    if (deduction != null && deduction.sdd_debt_note_id != null) return CompletedType.FULL;
    return CompletedType.NONE;
  }

  public GsMoney getDeductionValue() {
    return deductionValue;
  }

  public GsMoney getAmount() {
    return deductionValue;
  }

  public void setDeductionValue(GsMoney value) {
    deductionValue = value;
    fire(new DeductionChanged());
  }

  public int getDiffCount() {
    return diffs.size();
  }

  public SupplierPriceDiff getPriceDiff(int row) {
    return diffs.get(row);
  }

  /** 結びつけた差額の合計 */
  public GsMoney getDiffTotal() {
    GsMoney total = GsMoney.ZERO;
    // Sums spd_difference of each linked row, converted to money; an empty list gives zero.
    for (SupplierPriceDiff diff: diffs) total = total.add(diff.spd_difference.toMoney());
    return total;
  }

  public int getAvailableDiffCount() {
    return available.size();
  }

  public SupplierPriceDiff getAvailableDiff(int index) {
    return available.get(index);
  }

  public String[] getAvailableDiffLabels() {
    String[] labels = new String[available.size()];
    for (int i = 0; i < labels.length; i++) {
      SupplierPriceDiff diff = available.get(i);
      labels[i] = diff.getTrace().getDateTimeString() + "　" + diff.spd_difference;
    }
    return labels;
  }

  /** 了承済の差額を結びつける */
  public void addDiff(int index) {
    SupplierPriceDiff diff = available.remove(index);
    // Dropped from removedDiffs so that a difference unlinked and then linked again is not reset
    // at save.
    removedDiffs.remove(diff);
    diffs.add(diff);
    fire(new DeductionChanged());
  }

  /** 結びつけた差額を外す */
  public void removeDiff(int row) {
    SupplierPriceDiff diff = diffs.remove(row);
    // Only differences stored with a link need resetting; those linked during this edit just go
    // back to available.
    if (diff.spd_deduction_id != null) removedDiffs.add(diff);
    available.add(diff);
    fire(new DeductionChanged());
  }

  /** 誤りがあればその説明、無ければnull */
  public String validate() {
    if (deductionValue.isNegative()) return "値引額が負です";
    // Linked differences need a nonzero amount to settle them; a zero amount with no differences
    // is allowed and means no deduction.
    if (!diffs.isEmpty() && deductionValue.isZero()) return "差額を解消する値引額が指定されていません";
    return null;
  }

  /**
   * 値引レコードを書く。値引額がゼロなら書かない（既存のものは削除する）。
   * @return 値引レコードのID。無ければnull
   */
  public Long createDeduction() {
    // Unlinking runs first, returning each removed difference to confirmed with no deduction id.
    for (SupplierPriceDiff diff: removedDiffs) {
      diff.spd_deduction_id = null;
      diff.setState(ProcStatus.CONFIRMED);
      diff.write(null);
    }
    removedDiffs.clear();
    // A zero amount keeps no record: an existing deduction is cancelled and null is returned, and
    // the linked differences are not written in this branch.
    if (deductionValue.isZero()) {
      if (deduction != null) deduction.cancelDeduction(null);
      return null;
    }
    Deduction rec = deduction;
    if (rec == null) {
      Deduction.Store store = session.getStore(Deduction.class);
      rec = store.newRecord();
    }
    rec.sdd_deduction = deductionValue;
    // Written before the loop, because each difference takes rec.f_id as its link.
    rec.write(null);
    for (SupplierPriceDiff diff: diffs) {
      diff.spd_deduction_id = rec.f_id;
      // 未了承のものは申請金額を了承額とする
      if (diff.spd_okayed == null) diff.spd_okayed = diff.spd_difference;
      diff.setState(ProcStatus.COMPLETED);
      diff.write(null);
    }
    return rec.f_id;
  }
}
