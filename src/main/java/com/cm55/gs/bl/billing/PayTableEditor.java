/*
 * Builds one payment under a PayMethod: it holds the customer, pay date, transfer fee, who bears
 * the fee and the source bank, together with that customer's unpaid PaySchedule rows. Save then
 * writes a PayTable, one PaySlot and links the selected schedules in a single transaction. The
 * schedule list is loaded lazily by ensureSlots and dropped by reset on every customer change. The
 * totals on payTable are set only by computeTotals, which runs through getPayTableText, so
 * validate and save see the totals from the last getPayTableText call.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Shell;

/**
 * 支払い表を編集するためのクラス。
 */
public class PayTableEditor {

  private static final Logger log = LogFactory2.getLogger(PayTableEditor.class);

  private Session session;

  /** 支払方法 */
  private PayMethod method;

  /** 支払い日付 */
  private EDate date;

  /** 振込手数料 */
  private GsMoney transferFee;

  /** 費用負担者 true=自社 false=先方 */
  private boolean incurTransferFee;

  /** 顧客 */
  private Customer customer;

  /** 先方の設定 */
  private PayTo payTo;

  private Bank bank;

  /** 債権債務スケジュールのリスト */
  private ScheduleItem[] slots;

  /** 支払表 */
  private PayTable payTable;

  /**
   * The fee starts at the method's standard fee, the session comes from the method, and a new
   * unsaved PayTable is created here to be filled and written by save.
   */
  public PayTableEditor(PayMethod method) {
    this.method = method;
    transferFee = method.pmd_std_tr_fee;

    session = method.getSession();

    // 支払表を作成する
    PayTable.Store store = session.getStore(PayTable.class);
    payTable = store.newRecord();
    date = new EDate();
  }

  /** 支払方法を取得する */
  public PayMethod getMethod() {
    return method;
  }

  /** 顧客を設定する */
  public void setCustomer(Customer customer) {
    // The customer is stored before the null check, so clearing it also makes getCustomer return
    // null. The fee goes back to the method default on every customer change, which discards a
    // value set through setTransferFee.
    this.customer = customer;

    // 基本
    transferFee = method.pmd_std_tr_fee;

    // 支払い先を取得する
    if (customer == null) {
      // With no customer, the fee bearer falls back to the other party, and the cached schedules
      // are dropped so that ensureSlots yields an empty list.
      incurTransferFee = false;
      reset();
      return;
    }

    PayTo [] payTos = customer.getPointCards();
    // The first PayTo is used; it must exist and belong to this editor's method, but this is
    // checked only when assertions are enabled.
    assert payTos.length > 0 && payTos[0].getMethod() == method;
    payTo = payTos[0];
    this.customer = customer;


    // 顧客の設定
    incurTransferFee = payTo.pyt_incur_tr_fee;
    // The cached schedules belong to the previous customer, so they are cleared and reloaded on
    // next access.
    reset();
  }

  /** 顧客を取得する */
  public Customer getCustomer() {
    return customer;
  }

  /** 日付 */
  public EDate getDate() {
    return date;
  }

  /** 日時を設定する */
  public void setDate(EDate date) {
    this.date = date;
  }

  /** 振込手数料 */
  public GsMoney getTransferFee() {
    return transferFee;
  }

  /** 振込手数料を設定する */
  public void setTransferFee(GsMoney value) {
    transferFee = value;
  }

  /** 振込手数料を自社負担かどうか */
  public boolean isIncurTransferFee() {
    return incurTransferFee;
  }

  public void setIncurTransferFee(boolean value) {
    incurTransferFee = value;
  }

  /** 支払元銀行を設定する */
  public void setBank(Bank bank) {
    this.bank = bank;
  }

  public int getSlotCount() {
    ensureSlots();
    return slots.length;
  }

  public ScheduleItem getSlot(int index) {
    ensureSlots();
    return slots[index];
  }

  protected void reset() {
    slots = null;
  }

  /**
   * The list is built once per customer. It holds only this customer's schedules not yet attached
   * to a pay slot, and each one starts selected.
   */
  protected void ensureSlots() {
    if (slots != null)
      return;

    // 顧客が設定されていない場合は空
    if (customer == null) {
      slots = new ScheduleItem[0];
      return;
    }

    PaySchedule.Store store = session.getStore(PaySchedule.class);
    slots = new ArrayConverter<PaySchedule, ScheduleItem>(ScheduleItem.class) {
      @Override
      public ScheduleItem convert(PaySchedule sched) {
        return new ScheduleItem(sched);
      }
    }.convertToArray(
    		store.getRecordsWhere(null, "psc_pay_slot_id is null and psc_customer_id="+customer.f_id));
  }

  /**
   * 合計値を算出する
   */
  protected void computeTotals() {
    ensureSlots();

    // Example: selected amounts 10000 and 5000 with fee 440 borne by the other party give
    // total_price 15000, total_pay 14560 and cust_fee 440. If this company bears the fee,
    // total_pay is 15000 and self_fee is 440.
    GsMoney total = GsMoney.ZERO;
    for (ScheduleItem slot : slots) {
      if (slot.selection) {
        // 支払スロットについては、正味債務総額を加算する
        total = total.add(slot.schedule.psc_pay_amount);
      }
    }
    // 合計金額・手数料合計は支払いに注入されている
    payTable.ptb_total_price = total;
    payTable.ptb_total_pay = total;
    if (incurTransferFee) {
      // 自社負担の場合No!手数料は単なる自社の負担なので、 total_pay には含まれない
      payTable.ptb_self_fee_total = transferFee;
      payTable.ptb_cust_fee_total = GsMoney.ZERO;
    } else {
      // 先方負担の場合
      payTable.ptb_total_pay = payTable.ptb_total_pay.subtract(transferFee);
      payTable.ptb_cust_fee_total = transferFee;
      payTable.ptb_self_fee_total = GsMoney.ZERO;
    }

  }

  /**
   * Pairs one schedule with a selection flag. It is an inner class, so computeTotals and save read
   * its private fields directly.
   */
  public class ScheduleItem {
    private PaySchedule schedule;
    private boolean selection;

    private ScheduleItem(PaySchedule sched) {
      this.schedule = sched;
      selection = true;
    }

    public PaySchedule getSchedule() {
      return schedule;
    }

    public void setSelection(boolean value) {
      selection = value;
    }

    public boolean getSelection() {
      return selection;
    }
  }

  /**
   * This is the path by which computeTotals refreshes the totals on payTable.
   */
  public String getPayTableText() {
    computeTotals();
    return payTable.toString();
  }

  /**
   * 内容をチェックしエラーメッセージを取得する。 エラーがなければnullが返される
   */
  public String validate() {

    // 　支払先が存在しているか
    if (customer == null)
      return "支払先が設定されていません";
    // 合計金額が0以下はNG
    if (payTable.ptb_total_pay.isZeroOrLess())
      return "合計金額が０以下です";
    // 支払元銀行が必要
    if (method.pmd_needs_source_bank && bank == null)
      return "支払元銀行が設定されていません";

    // Reached only with a customer, a positive total_pay from the last computeTotals, and a bank
    // whenever the method requires a source bank.
    return null;
  }

  /**
   * データベースに保存する
   */
  public PayTable save(Shell shell) {

    // 全ての処理はトランザクション下になる
    Transaction savePt = session.beginTransaction();
    // The finally block calls rollback on every exit, so an exception before commit discards the
    // partially written table, slot and schedules.
    try {

      // 支払表にデータを入力して登録
      Trace trace = TerminalTraceFactory.getTerminalTrace(shell, session);
      payTable.ptb_trace_id = trace.f_id;
      payTable.ptb_method_id = method.f_id;

      if (bank != null)
        payTable.ptb_source_bank_id = bank.f_id;

      payTable.ptb_pay_date = date;
      // The pay table is written first so its f_id exists to be copied into the slot.
      payTable.write(null);

      if (log.isTraceEnabled())
        log.trace("payTable:" + payTable.describeFields("", "\n"));

      // 支払スロットを作成して入力
      PaySlot.Store paySlotStore = session.getStore(PaySlot.class);
      PaySlot paySlot = paySlotStore.newRecord();
      paySlot.psl_pay_table_id = payTable.f_id;
      paySlot.psl_customer_id = customer.f_id;
      paySlot.psl_pay_to_id = payTo.f_id;
      // The slot gets the gross total_price, not total_pay, along with its own copy of the fee and
      // the fee bearer.
      paySlot.psl_price = payTable.ptb_total_price;
      paySlot.psl_incur_tr_fee = incurTransferFee;
      paySlot.psl_transfer_fee = transferFee;
      // 支払いスロット内の順番
      paySlot.psl_sort_order = 0;
      paySlot.write(null);

      if (log.isTraceEnabled())
        log.trace("paySlot:" + paySlot.describeFields("", "\n"));

      // 全ての選択された債権・債務のスケジュールに補加する
      for (ScheduleItem slot : slots) {
        // Uses the slots field directly, so the schedules must already be loaded through
        // getSlotCount, getSlot or getPayTableText. Only selected schedules get this slot's id,
        // which removes them from later ensureSlots queries.
        if (slot.selection) {
          slot.schedule.psc_pay_slot_id = paySlot.f_id;
          slot.schedule.write(null);
        }
      }

      // トランザクションをコミットする
      savePt.commit();
      return payTable;

    } finally {
      savePt.rollback();
    }
  }
}
