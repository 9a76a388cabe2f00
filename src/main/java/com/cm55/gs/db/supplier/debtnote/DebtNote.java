/*
 * Holds a supplier's debt note with its totals and its links to the pay schedule and trace created
 * for it, and navigates from a note to its debt goods, buying goods, buying groups and deductions.
 * cancelDebt undoes the booking inside one transaction. It removes each debt goods row and
 * recalculates that row's buying goods, then detaches each deduction. After that it recalculates
 * each touched buying group once, and finally deletes the note, its pay schedule and its trace.
 */
package com.cm55.gs.db.supplier.debtnote;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * 請求書。
 */
@TableMapping(keyClass=DebtNote.DebtNoteStore.class, tableName="gs_supp_debt_note",sequenceName="sdn")
public class DebtNote extends Record {

  public static class DebtNoteStore extends RecordStore<DebtNote> {
    public DebtNoteStore(Session session, EntityMapping mapping) { super(session, mapping); }
  }

  @Column(comment="仕入先ＩＤ", ref=Supplier.class)
  public Long sdn_supplier_id;

  @Column(comment="仕入先請求書番号", size=50)
  public String sdn_debt_number;

  @Column(comment="タイトル", size=50)
  public String sdn_title = "";

  @Column(comment="支払済")
  public boolean sdn_payed;

  @Column(comment="集計期間最終日")
  public EDate sdn_last_date;

  @Column(comment="税別請求商品金額", type=Integer.class)
  public GsMoney sdn_goods_price;

  @Column(comment="税別値引き額", type=Integer.class)
  public GsMoney sdn_discount_price;

  @Column(comment="税額", type=Integer.class)
  public GsMoney sdn_tax_price;

  @Column(comment="税込合計金額", type=Integer.class)
  public GsMoney sdn_total_price;

  @Column(comment="支払予定レコード。自動的に作成される", ref=PaySchedule.class)
  public Long sdn_pay_schedule_id;

  @Column(ref=Trace.class)
  public Long sdn_trace_id;

  @Override
  public String describe() {
    // Builds a one-line summary with full-width space separators; it loads the supplier, so
    // sdn_supplier_id must resolve to a record.
    StringBuilder sb = new StringBuilder();
    sb.append(getSupplier().getName()).append("　最終計上日：").append(sdn_last_date);
    sb.append("　請求書No.：").append(sdn_debt_number);
    sb.append("　商品総額(別)：").append(sdn_goods_price);
    sb.append("　値引総額(別)：").append(sdn_discount_price);
    sb.append("　税額：").append(sdn_tax_price);
    sb.append("　税込合計：").append(sdn_total_price);
    return sb.toString();
  }

  /** この請求書に紐づく支払い予定情報 */
  public PaySchedule getPaySchedule() {
    return (PaySchedule)findById(sdn_pay_schedule_id);
  }

  /** この請求書に対応する仕入先情報 */
  public Supplier getSupplier() {
    return (Supplier)findById(sdn_supplier_id);
  }

  /** この請求書に対応するＴｒａｃｅを返す */
  public Trace getTrace() {
    return (Trace)findById(sdn_trace_id);
  }

  /** この請求書に属する請求商品を抽出 */
  public DebtGoods[] getDebtGoods() {
    DebtGoods.DebtGoodsStore store = getSession().getStore(DebtGoods.class);
    return store.findByDebtNoteId(f_id);
  }

  /** この請求書に属する仕入商品を抽出 */
  public BuyingGoods[] getBuyingGoods() {
    // The result keeps the order from getDebtGoods, one buying goods per debt goods row.
    DebtGoods[] dgs = getDebtGoods();
    BuyingGoods[] bgs = new BuyingGoods[dgs.length];
    for (int i = 0; i < dgs.length; i++) {
      BuyingGoods bg = dgs[i].getBuyingGoods();
      bgs[i] = bg;
    }
    return bgs;
  }

  /** この請求書に含まれる値引レコード */
  public Deduction[] getDeductions() {
    Deduction.Store dbs = getSession().getStore(Deduction.class);
    // Deductions point at a note through sdd_debt_note_id, matched here against this note's own
    // id.
    return dbs.getRecordsWithParams(null, "sdd_debt_note_id=" + f_id);
  }

  /**
   * 請求書を計上キャンセルする
   * <p>
   * この処理では、請求書に定義されている各商品についての処理を行う。
   * </p>
   * <ul>
   * <li>請求商品の状態更新</li>
   * <li>仕入商品と値引の状態更新</li>
   * <li>仕入グループの状態更新</li>
   * </ul>
   */
  public void cancelDebt(ProgressTracker progRoot, Object sender) {
    // A null tracker is replaced so the progress calls below need no null checks.
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker prog = progRoot.createChild(null, 4);
    // Every delete and write below runs in this transaction; if anything throws before commit, the
    // finally block rolls it back.
    Transaction trans = getSession().beginTransaction();
    try {
      // A set, so a group touched by several goods or deductions is recalculated only once, after
      // all of them have changed.
      Set<BuyingGroup> affectedGroups = new HashSet<>();
      {
        DebtGoods[] debtGoodsList = getDebtGoods();
        ProgressTracker subProg = prog.createChild("請求商品削除", debtGoodsList.length);
        // Each buying goods is fetched before its link row is deleted, and its status is
        // recalculated after the deletion so it no longer counts this note.
        for (DebtGoods dg: debtGoodsList) {
          // 請求商品レコードからその親レコードである仕入商品レコードを取得
          BuyingGoods bg = dg.getBuyingGoods();
          // 請求商品レコード -> 削除
          dg.delete(sender);
          // 仕入商品のステータスを再計算
          bg.recalcStatus(false);
          // 同一グループに属する仕入商品は何回もループされるが、ループが終わったあとに処理する
          affectedGroups.add(bg.getBuyingGroup());
          subProg.inc();
        }
        subProg.done();
      }

      {
        Deduction[] deductionList = getDeductions();
        ProgressTracker subProg = prog.createChild("値引レコード変更", deductionList.length);
        for (Deduction deduction: deductionList) {
          // 値引レコードの値引伝票ＩＤをnullにして、持ち主伝票を解除
          deduction.sdd_debt_note_id = null;
          affectedGroups.add(deduction.getSbpDeduction());
          // 値引レコード -> 更新
          deduction.write(null);
          subProg.inc();
        }
        subProg.done();
      }

      // 影響の出たグループを再計算する
      {
        // Groups are recalculated only after every goods status and deduction has been updated, so
        // each group sees the final state.
        ProgressTracker subProg = prog.createChild("仕入伝票変更", affectedGroups.size());
        for (BuyingGroup bg: affectedGroups) {
          // 仕入グループ -> 更新
          bg.recalcStatus();
          subProg.inc();
        }
        subProg.done();
      }

      // 対応する請求書も削除する
      delete(sender);

      // 対応する支払い予定も削除
      getPaySchedule().delete(null);

      // 対応する請求処理を削除する
      getTrace().delete(sender);

      trans.commit();
      progRoot.done();
    } finally {
      trans.rollback();
    }
  }

  public BuyingGroup[] getBuyingGroups() {
    // The set drops duplicate groups, so the returned array does not follow the debt goods sort
    // order.
    Set<BuyingGroup> bgs = new HashSet<>();
    for (BuyingGoods bg: getBuyingGoods()) {
      bgs.add(bg.getBuyingGroup());
    }
    return bgs.toArray(new BuyingGroup[0]);
  }
}
