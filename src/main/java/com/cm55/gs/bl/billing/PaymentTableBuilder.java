/*
 * Collects unassigned payment schedules for one pay method and groups them, by customer and payee,
 * into pay slots that belong to one PaymentTable. The constructor loads every schedule whose
 * psc_pay_slot_id is null. Schedules whose customer's first pay-to uses the given method move into
 * per-customer outputs, and the rest stay in inputs. Callers then move rows between the two lists
 * with assignInput and revertOutput, reorder outputs, and read summaries and warnings. Finally
 * save, inside one transaction, writes the table, then its slots in their current order, and links
 * each schedule to its slot.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * 支払い表作成のためのクラス。
 */
public class PaymentTableBuilder {

  protected Session session;

  /** 現在有効な支払い方法 */
  protected PayMethod payMethod;

  /** 現在の支払い期日 */
  protected EDate payDate;
  
  /** 未割り当ての入力リスト */
  protected ArrayList<PaymentInput> inputs;

  /** 個々の支払い先リスト */
  protected ArrayList<PaymentOutput> outputs;

  /** 支払いテーブル自体 */
  protected PayTable paymentTable;

  /**
   * コンストラクタ。
   * @param session
   * @param payMethod
   */
  public PaymentTableBuilder(Session session, PayMethod payMethod) {    
    this.session = session;
    this.payMethod = payMethod;
    // The pay date defaults to a new EDate until setPayDate is called; save stores whatever value
    // is current at that point.
    this.payDate = new EDate();
    
    //    通常の入力
    //    phase1:　支払いスライス内の得意先と同一の得意先が存在して、かつ支払い先も同じ場合、得意先をマージ

    // 支払い予定のストア
    PaySchedule.Store paySlotStore = session.getStore(PaySchedule.class);
    // 未割り当てのもののみとする
    inputs = new ArrayConverter<PaySchedule, PaymentInput>(PaymentInput.class) {
      @Override
      public PaymentInput convert(PaySchedule s) {
        return new PaymentInput(s);
      }
    }.convertToArrayList(paySlotStore.find(null, "psc_pay_slot_id is null"));


    // 得意先ごとの支払いスライスを作る
    Map<Customer, PaymentOutput> source2Slot = new HashMap<Customer, PaymentOutput>();

    // An index loop is used because matching inputs are removed in place; i-- re-examines the
    // element that shifted into position i. E.g. with [A,B] and A matching, A is removed, i
    // becomes -1, and the next pass reads B at index 0.
    for (int i = 0; i < inputs.size(); i++) {
      PaymentInput input = inputs.get(i);

      PayTo to = input.getPayTo();
      // 現在有効な支払い方法のもののみ出力へ移す
      if (to != null && to.getPayMethod() == payMethod) {
        // リストから除外
        inputs.remove(i);
        i--;

        // フェイズ１．同一得意先、同一支払い先のもの同士をまとめる
        PaymentOutput existsSlot = source2Slot.get(input.customer);
        // Outputs are keyed by the customer object in a HashMap, so here each customer gets at
        // most one output, created with the pay-to of its first matching input.
        if (existsSlot == null) {
          // まだないときは作る
          existsSlot = new PaymentOutput(input.customer, to);
          source2Slot.put(input.customer, existsSlot);
        }
        existsSlot.addInput(input);

      } // 現在有効な支払い方法の場合
    } // ループ
    
    // HashMap iteration order gives outputs no defined order until one of the sort methods is
    // called.
    outputs = new ArrayList<PaymentOutput>(source2Slot.values());
        
    //  統計初期化
    PayTable.Store tableStore = session.getStore(PayTable.class);
    // The table record is only created here; updateTotals fills its totals and save writes it.
    paymentTable =  tableStore.create();
  }

  /**
   * 現在の支払い方法。入力はこの支払い方法のもののみとする
   * @return
   */
  public PayMethod getPayMethod() {
    return payMethod;
  }

  /**
   * 支払い期日を設定する
   * @param payDate
   */
  public void setPayDate(EDate payDate) {
    this.payDate = payDate;
  }

  /**
   * 支払い期日を取得する
   * @return
   */
  public EDate getPayDate() {
    return payDate;
  }
  
  /**
   * 入力項目クラス
   */
  public class PaymentInput {    
    
    public  PaySchedule paySlot; 
    public  Customer customer;

    private PaymentInput(PaySchedule paySlot) {
      this.paySlot = paySlot;
      this.customer = paySlot.getCustomer(); 
    }

    public Customer getCustomer() {
      return customer;
    }

    public PaySchedule getPaySlot() {
      return paySlot;
    }

    /**
     * この入力に対する、現在の支払い先が取得される。
     * @return 
     */
    public PayTo getPayTo() {
      // Takes the first entry of the customer's getPointCards array as the current pay-to, or null
      // when the array is empty; callers treat null as not payable with the current method.
      PayTo[] payTos = customer.getPointCards();
      if (payTos.length == 0) {
        return null;
      }
      return payTos[0];
    }

  }

  /**
   * 入力数
   * @return
   */
  public int getInputCount() {
    return inputs.size();
  }

  /**
   * 入力取得
   */
  public PaymentInput getInput(int row) {
    return inputs.get(row);
  }

  /**
   * 出力行に割り当てる
   * @param inputRow 入力行
   * @return 割り当てた出力行、割り当てられない場合は-1
   */
  public int assignInput(int inputRow) {   
    // Existing outputs are matched by comparing customer and PayTo by reference, not by equals.
    // The result is the output row that received the input: the matching index, or else the new
    // last index, e.g. with three outputs and no match it returns 3.
    PaymentInput input = inputs.get(inputRow); 
    PayTo payTo = input.getPayTo();
    
    // 現在選択されている支払い方法に対応する支払い先クレカでなければ追加できない
    if (payTo == null || payTo.getPayMethod() != payMethod) return -1;
    
    // 同一得意先、同一支払い先に対応する支払いがあるかどうか
    for (int i = 0; i < outputs.size(); i++) {
      PaymentOutput out = outputs.get(i);
      if (out.paySlot.getCustomer() != input.getCustomer()) continue;
      if (out.paySlot.getPayTo() != payTo) continue;
      // そのようなものがあるのでここに入れて良い
      out.addInput(input);
      // 未割り当ての入力リストから除く
      inputs.remove(inputRow);
      return i;
    }
    // なかった場合は新たに作る
    inputs.remove(inputRow);
    PaymentOutput out = new PaymentOutput(input.getCustomer(), payTo);
    out.addInput(input);
    outputs.add(out);
    return outputs.size() - 1;
  }
  
  /**
   * 入力サマリ
   * @return
   */
  public String getSummary() {
    // 入力がなければ省略
    if (inputs.size() ==0) return "";
    
    // Sums psc_pay_amount over the still unassigned inputs and counts distinct customers through
    // the HashSet, so two rows for one customer count once.
    GsMoney total = GsMoney.ZERO;
    Set<Customer> customerSet = new HashSet<Customer>();
    for (PaymentInput input: inputs) {
      customerSet.add(input.customer);
      total = total.add(input.paySlot.psc_pay_amount);
    }
    
    return "支払先：" + customerSet.size() + "　　行数：" + inputs.size() + "　　金額：" + total.toString();
  }
 
  /**
   * 個別の支払い出力
   */
  public class PaymentOutput {

    /**
     * 対応する出力
     */
    protected  PaySlot paySlot;

    /**
     * 対応する入力
     */
    protected ArrayList<PaymentInput> inputs = new ArrayList<PaymentInput>();
    
    /**
     * Creates a new PaySlot with price zero. The fee-bearing flag comes from the PayTo, and the
     * transfer fee is the standard fee of the PayTo's pay method. The slot is written only in
     * save.
     */
    private PaymentOutput(Customer customer, PayTo to) {
      PaySlot.Store paySlotStore = session.getStore(PaySlot.class); 
      paySlot = paySlotStore.create();
      paySlot.psl_customer_id = customer.f_id;
      paySlot.psl_pay_to_id = to.f_id;
      paySlot.psl_price = GsMoney.ZERO;
      paySlot.psl_incur_tr_fee = to.pyt_incur_tr_fee;
      paySlot.psl_transfer_fee = to.getPayMethod().pmd_std_tr_fee;      
    }

    /**
     * 入力追加
     * @param input
     */
    private void addInput(PaymentInput input) {
      // When assertions are enabled, the assert rejects an input already held by this output; each
      // accepted input adds its psc_pay_amount to psl_price.
      assert(inputs.indexOf(input) < 0);
      inputs.add(input);
      paySlot.psl_price = paySlot.psl_price.add(input.paySlot.psc_pay_amount);
    }
    
    public PaySlot getPaySlot() {
      return paySlot;
    }
  
  
  }

  /**
   * 支払い先件数
   * @return
   */
  public int getOutputCount() {
    return outputs.size();
  }

  /**
   * 支払い先取得
   * @param row
   * @return
   */
  public PaymentOutput getOutput(int row) {
    return outputs.get(row);
  }
  
  /**
   * 割り当てを戻す
   * @param row
   */
  public void revertOutput(int row) {
    // The removed output's inputs go back to the end of the unassigned list; its PaySlot is no
    // longer in outputs, so save does not write it.
    PaymentOutput outputSlot = outputs.remove(row);
    inputs.addAll(outputSlot.inputs);
  }
  
  /**
   * サマリを取得する
   * @return
   */
  public String getTableSummary() {
    // Totals are recomputed from the current outputs before formatting, so the summary reflects
    // any assignments and reverts made since the last call.
    updateTotals();
    if (outputs.size() ==0) return "";    
    return "支払先数：" + outputs.size() + "　" + paymentTable.toString();
  }

  /**
   * 各支払いスライスから合計を算出
   */
  protected void updateTotals() {
    // All four totals are reset and rebuilt from the outputs on each call rather than adjusted
    // incrementally.
    paymentTable.ptb_total_pay = GsMoney.ZERO;
    paymentTable.ptb_total_price = GsMoney.ZERO;
    paymentTable.ptb_cust_fee_total = GsMoney.ZERO;
    paymentTable.ptb_self_fee_total = GsMoney.ZERO;

    for (PaymentOutput slot: outputs) {
      PaySlot paySlot = slot.paySlot;
      // Example with price 10000 and transfer fee 440: when the slot bears the fee, total_pay
      // grows by 10000 and self_fee_total by 440. Otherwise total_pay grows by 9560 and
      // cust_fee_total by 440. total_price grows by 10000 in both cases.
      if (paySlot.psl_incur_tr_fee) {
        // 手数料自社負担モード
        paymentTable.ptb_total_pay = paymentTable.ptb_total_pay.add(paySlot.psl_price);
        paymentTable.ptb_self_fee_total = paymentTable.ptb_self_fee_total.add(paySlot.psl_transfer_fee);
      } else {
        // 手数料先方負担モード
        paymentTable.ptb_total_pay = paymentTable.ptb_total_pay.add(paySlot.psl_price.subtract(paySlot.psl_transfer_fee));
        paymentTable.ptb_cust_fee_total = paymentTable.ptb_cust_fee_total.add(paySlot.psl_transfer_fee);
      }
      paymentTable.ptb_total_price = paymentTable.ptb_total_price.add(paySlot.psl_price);
    }
  }
  
  public void sortByCustomerYomi() {
    sortOutputs(new Comparator<PaymentOutput>() {
      public int compare(PaymentOutput a, PaymentOutput b) {
        return a.paySlot.getCustomer().getYomi().compareTo(b.paySlot.getCustomer().getYomi());
      }
    });
  }
  
  public void sortByPrice() {
    sortOutputs(new Comparator<PaymentOutput>() {
      public int compare(PaymentOutput a, PaymentOutput b) {
        return a.paySlot.psl_price.compareTo(b.paySlot.psl_price);
      }
    });
  }
  
  protected void sortOutputs(Comparator<PaymentOutput> comparator) {
    // Sorting builds a fresh list, so output row numbers handed out earlier no longer point at the
    // same outputs; Arrays.sort on objects is stable, so ties keep their previous order.
    PaymentOutput [] slots = outputs.toArray(new PaymentOutput[0]);
    Arrays.sort(slots, comparator);
    outputs = new ArrayList<PaymentOutput>(Arrays.asList(slots));    
  }
  
  /**
   * 警告を取得する
   * @return 警告がなければnull
   */
  public String getWarnings() {
    StringBuilder buf = new StringBuilder();
    for (PaymentOutput slot : outputs) {
      PaySlot paySlot = slot.paySlot;
      
      GsMoney payAmount = paySlot.getPayAmount();

      // 入金金額が正のものは省く
      if (payAmount.isPositive()) continue;
      
      
      // 手数料相殺モードで、入金金額が０よりも少ない
      if (paySlot.psl_transfer_fee.isPositive()) {
        if (!paySlot.psl_incur_tr_fee) {
          // 手数料先方負担モード
          if (payAmount.add(paySlot.psl_transfer_fee).isNotPositive()) {
            buf.append(paySlot.getCustomer().getName() + "：入金金額が０か負値です。仮に手数料自社負担としても入金できません" + "\n");
          }
        }
      }
      
      buf.append(paySlot.getCustomer().getName() + "：入金金額が０か負値です。" + "\n");
    }
    // An empty buffer means no slot needed a warning, which is reported as null rather than as an
    // empty string.
    if (buf.length() ==0) return null;
    return buf.toString();
  }

  /**
   * 支払いテーブルを保存する
   * @return
   */
  public PayTable save(Shell shell, Bank bank) {
    // The finally block calls rollback on every exit, so an exception anywhere before commit
    // leaves the transaction rolled back.
    Transaction pt = session.beginTransaction();
    try {
     
      Trace trace = TerminalTraceFactory.getTerminalTrace(shell, session);
      // Totals are recomputed so that the written table matches the current outputs.
      updateTotals();
      
      paymentTable.ptb_trace_id = trace.f_id;
      paymentTable.ptb_method_id = payMethod.f_id;
      paymentTable.ptb_pay_date = payDate;
      if (bank != null) paymentTable.ptb_source_bank_id = bank.f_id;
      else paymentTable.ptb_source_bank_id = null;            
      // Records are written in dependency order: the table first, then each slot holding the
      // table's f_id, then each schedule holding its slot's f_id.
      paymentTable.write(null);
      
      int sortOrder = 0;

      for (PaymentOutput out: outputs) {
        PaySlot slot = out.paySlot;
        slot.psl_pay_table_id = paymentTable.f_id;
        // Sort order numbers follow the current outputs list from 0 upward, so a sort applied
        // before save fixes the stored order.
        slot.psl_sort_order = sortOrder++;
        slot.write(null);
        
        for (PaymentInput input: out.inputs) {        
          // Setting psc_pay_slot_id makes the schedule fail the null test in the constructor's
          // query, so a later builder no longer picks it up as unassigned.
          input.paySlot.psc_pay_slot_id = slot.f_id;
          input.paySlot.write(null);
        } 
      }
      
      pt.commit();
      return paymentTable;
    } finally {
      pt.rollback();
    }
  }
 
}
