/*
 * Maps one supplier purchase slip row in gs_supp_buying_group and links it to its line items,
 * supplier, order, trace and optional deduction, each fetched on demand through the record's
 * session store. recalcStatus rebuilds the stored incoming and billing status codes from the line
 * items and the deduction, then writes the row. delete removes the line items, the row and its
 * deduction inside one savepoint and marks the delivery date for recount. Static comparators order
 * slips by delivery number, delivery date, charged date and serial. BuyingGroupTotals sums amounts
 * over an array of slips and queries how much of them has already been billed.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * 仕入伝票情報
 * 
 */
@TableMapping(
  tableName="gs_supp_buying_group",
  keyClass=BuyingGroup.BuyingGroupDao.class,
  indexColumns= {
    "0:sbp_delivery_number",
    "1:sbp_deleted",
    "2:sbp_supplier_id",
    "3:sbp_charged_date",
    "4:sbp_delivery_date"
  },
  sequenceName="sbp"
  )
public class BuyingGroup extends Record {

  // Used only for trace output, and every call is guarded by isTraceEnabled so the messages are
  // not built when tracing is off.
  private static final Logger log=LogFactory2.getLogger(BuyingGroup.class);
  
  /**
   * トレース
   */
  @Column(referenceClass=Trace.class, description="トレース")
  public Long sbp_trace_id;
  
  
  /**
   * シリアル番号。自社仕入伝票No.
   */
  @Column(description="シリアル番号。自社仕入伝票No.", indexed=true)
  public int sbp_serial;
  
  /**
   * 削除済み
   */
  @Column(description="削除済み")
  public boolean sbp_deleted;
  

  /**
   * 仕入先ID
   */
  @Column(referenceClass=Supplier.class, description="仕入先ＩＤ")
  public Long sbp_supplier_id;

  /**
   * 発注がある場合、発注伝票ＩＤ
   */
  @Column(referenceClass=OrderGroup.class, description="発注のある場合、発注伝票ＩＤ", optional=true)
  public Long sbp_order_group_id; 
  
  /**
   * 仕入先側納品日
   */
  @Column(description="仕入先側納品伝票日付")
  public EDate sbp_delivery_date;

  /**
   * 仕入先側納品伝票番号
   */
  @Column(size=40, description="仕入先側納品伝票番号")
  public String sbp_delivery_number;

  /**
   * 仕入区分
   */
  @Column(description="仕入区分")
  public int sbp_buying_type;
  // sbp_buying_type holds the enum ordinal, so reordering the BuyingType constants would change
  // the meaning of stored rows; a value outside 0..2 throws ArrayIndexOutOfBoundsException.
  public BuyingType getBuyingType() {  return BuyingType.values()[sbp_buying_type]; }
  public void setBuyingType(BuyingType type) {  sbp_buying_type=type.ordinal(); }

  /**
   * 合計仕入額。税がある場合は特殊商品として登録
   */
  @Column(description="税別仕入計。税がある場合は特殊商品として登録", type=Double.class)
  public GsMoney sbp_total_price=GsMoney.ZERO;

  /**
   * 仕入額のうち経費部分。合計には含まれている。
   */
  @Column(description="仕入計のうち経費部分", type=Double.class)
  public GsMoney sbp_biz_expense=GsMoney.ZERO;

  /**
   * 自社計上日
   */
  @Column(description="自社計上日")
  public EDate sbp_charged_date;

  /**
   * 履歴。変更経緯。
   * 
   */
  @Column(description="変更履歴", optional=true)
  public byte[] sbp_history;

  /**
   * メモ
   */
  @Column(size=0, description="メモ", optional=true)
  public String sbp_remarks;

  /**
   * 請求済み状況
   * 請求の状況からdebtCompletedも計算される。
   */
  @Column(description="請求状態")
  public int sbp_debt_completed;

  /**
   * 入荷状況
   */
  @Column(description="入荷状態")
  public int sbp_incoming_completed;

  /**
   * 単価差異
   */
  @Column(referenceClass=SupplierPriceDiff.class, description="仕入単価異常レコード", optional=true)
  public Long sbp_price_diff_id;

  /**
   * 値引レコードID
   */
  @Column(referenceClass=Deduction.class, description="値引レコードID", optional=true)
  public Long sbp_deduction_id;

  /**
   * 値引きを得る。
   * @return Deduction.
   */
  public Deduction getDeduction() {
    // Returns whatever the session finds for sbp_deduction_id; delete and BuyingGroupTotals treat
    // a null result as no deduction.
    return getSession().findDeduction(sbp_deduction_id);
  }

  /**
   * 仕入先を得る。
   * @return 仕入先。
   */
  public Supplier getSupplier() {    
    // With no supplier id there is no lookup and null is returned.
    if (sbp_supplier_id==null) return null;
    var dao=(Supplier.SupplierStore)getSession().getStore(Supplier.class);
    return dao.findById(sbp_supplier_id);
  }
  
  // Same pattern as getSupplier: null when no order is linked, otherwise the order looked up by id
  // through its store.
  public OrderGroup getOrderGroup() {
    if (sbp_order_group_id==null) return null;
    var dao=(OrderGroup.OrderGroupStore)getSession().getStore(OrderGroup.class);
    return dao.findById(sbp_order_group_id);
  }
  
  // Looks up the trace record by sbp_trace_id through the Trace store.
  public Trace getTrace() {
    var dao=(Trace.TraceStore)getSession().getStore(Trace.class);
    return dao.findRecord(sbp_trace_id);
  }
  
  /**
   * 削除する。
   */
  public void delete(Object writter) {
    // All deletions run under one savepoint; if any step throws before commit, the rollback in
    // finally undoes the partial work.
    var tran=getSession().savepoint();
    try {
      // Line items go first, each removed with the same writer.
      for (BuyingGoods pg:getBuyingGoods()) pg.deleteRecord(writter);
      // The deduction is fetched while this row still exists and is deleted only after the row
      // itself.
      var deduction=getDeduction();
      deleteRecord(writter);
      if (deduction!=null) deduction.delete(writter);
      // Marks the delivery date so that counts for that date are recomputed.
      RecountMark.addMark(getSession(), sbp_delivery_date);
      tran.commit();
    } finally {
      tran.rollback();
    }
  }

  // Line items of this slip, found by this record's f_id; recalcStatus and delete both rely on
  // this list.
  public BuyingGoods[] getBuyingGoods() {
    var dao=(BuyingGoods.BuyingGoodsStore)getSession().getStore(BuyingGoods.class);
    return dao.findByBuyingGroup(f_id);
  }

  /**
   * 請求状況を得る。
   * @return 請求状況。
   */
  public CompletedType getDebtCompleted() {
    // Decodes the ordinal stored in sbp_debt_completed, which only recalcStatus sets, through the
    // private setter.
    return CompletedType.values()[sbp_debt_completed];
  }
  
  /**
   * 請求状況を設定する。
   * 
   * @param debtType 請求状況。
   */
  private void setDebtCompleted(CompletedType debtType) {
    sbp_debt_completed=debtType.ordinal();
  }

  /**
   * 入荷状況を得る。
   * @return 入荷状況。
   */
  public CompletedType getIncomingCompleted() {
    // Decodes the ordinal in sbp_incoming_completed; only recalcStatus sets it.
    return CompletedType.values()[sbp_incoming_completed];
  }
  
  /**
   * 入荷状況を設定する。
   * @param incomingType 入荷状態。
   */
  private void setIncomingCompleted(CompletedType incomingType) {
    sbp_incoming_completed=incomingType.ordinal();
  }

  // Recomputes both status columns from the current line items and deduction, then persists the
  // row, so the stored statuses reflect only changes made before the latest call.
  public void recalcStatus() {
    if (log.isTraceEnabled()) log.trace("recalcStatus");
    //--------------------------------------------
    // 仕入ステータスの再設定
    //--------------------------------------------
    if (getBuyingGoods().length>0) {
      // Counts the lines and sums ordered and received quantities in one query; for example, lines
      // of 10 and 5 with 15 received give FULL, 7 received gives HALF, and 0 gives NONE.
      var results = getSession().selectNumbers(
        "select count(*),sum(sbg_quantity),sum(sbg_done) from gs_supp_buying_goods where sbg_buying_group_id="+f_id);
      int count=results[0].intValue();
      if (log.isTraceEnabled()) log.trace("got incoming "+results[0]+","+results[1]+","+results[2]);
      if (count>0) {
        var total=new GsQuantity(results[1]);
        var done=new GsQuantity(results[2]);
        if (done.isZero()) setIncomingCompleted(CompletedType.NONE);
        else if (total.equalTo(done)) setIncomingCompleted(CompletedType.FULL);
        else setIncomingCompleted(CompletedType.HALF);
      } else {
        // Line items were found but the count query saw none of them; this is treated as nothing
        // received.
        setIncomingCompleted(CompletedType.NONE);
      }
    } else {
      setIncomingCompleted(CompletedType.NA);
    }
    
    //-----------------------------------------------
    // 請求ステータスの再計算
    //-----------------------------------------------
    
    // 各BuyingGoodsのdeptCompletedのコレクションからdeptCompletedを計算する
    var goodsStatus=CompletedType.combine(new ArrayConverter<BuyingGoods,CompletedType>(CompletedType.class) {
      // Each line item supplies its own billing status, and combine folds them into one slip-level
      // status.
      @Override
      public CompletedType convert(BuyingGoods sobj) {
        if (log.isTraceEnabled()) log.trace("debt "+sobj.getGoods().getFullName()+"="+sobj.getDebtCompleted());
        return sobj.getDebtCompleted();
      }
    }.convertToArray(getBuyingGoods())); // これらのBuyingGoodsに従い

    if (log.isTraceEnabled()) log.trace(" ... "+goodsStatus);

    // 値引きレコードを得て.
    CompletedType deductionStatus;
    // A deduction counts as billed (FULL) once it carries a debt note id, otherwise NONE; with no
    // deduction linked it takes no part in the combination.
    if (sbp_deduction_id!=null) {
      var d=getDeduction();
      // 請求書番号が設定されていれば値引き項目は請求済みとみなす
      deductionStatus=d.sdd_debt_note_id!=null?CompletedType.FULL:CompletedType.NONE;
    } else {
      deductionStatus=null;
    }
    
    // 品目レベルと値引レベルの両方を考慮して、更新
    CompletedType debtCompleted;
    if (deductionStatus!=null) {
      // 左から、品目、値引きを考慮
      debtCompleted=CompletedType.combine(new CompletedType[] {goodsStatus,deductionStatus});
    } else {
      // 値引きがない場合
      debtCompleted=goodsStatus;
    }
    setDebtCompleted(debtCompleted);
    
    // Persists the recomputed statuses, passing null as the writer.
    write(null);
  }

  /**
   * ソート基準の名前
   */
  public enum SortType {

    /**
     * comparatorFor maps each of these constants to its own comparator chain.
     */
    DELIVERY_NO("納品No."),
    DELIVERY_DATE("納品日"),
    CHARGED_DATE("計上日");

    public final String desc;
    SortType(String desc) { this.desc=desc; }
    
    /**
     * Display labels of the constants, built from values() in declaration order.
     */
    public static final String[] descriptions
      =new ArrayConverter<SortType, String>(String.class) {
      public String convert(SortType type) { return type.desc;}
    }.convertToArray(values());
  }

  /**
   * ソート基準に応じた比較子を得る。
   * @param sortType ソート基準
   * @return 比較子。
   */
  public static SortComparator<BuyingGroup> comparatorFor(SortType sortType) {
    // Ties are broken by delivery number and then by serial; for example, two slips delivered on
    // the same day with numbers "5" and "12" come out 5 then 12.
    var sComparator=serialComparator();
    var ndComparator=deliveryNoComparator();
    var ddComparator=deliveryDateComparator();
    var cdComparator=chargedDateComparator();
    switch(sortType) {
    case DELIVERY_NO: return ndComparator.thenBy(sComparator);
    case DELIVERY_DATE: return ddComparator.thenBy(ndComparator).thenBy(sComparator);
    case CHARGED_DATE: return cdComparator.thenBy(ndComparator).thenBy(sComparator);
    }
    // Reached only if a SortType constant has no case above; with assertions off the caller gets
    // null.
    assert false;
    return null;
  }
  
  public static SortComparator<BuyingGroup> serialComparator() {
    return new SortComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Ascending by the company's own slip serial.
        return a.sbp_serial-b.sbp_serial;
      }
    };
  }

  public static SortComparator<BuyingGroup> deliveryNoComparator() {
    return new SortComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Delivery numbers that parse as long compare numerically, so "9" sorts before "10",
        // whereas a plain string compare would put "10" first.
        Long aNo=null;
        Long bNo=null;
        
        // A null or non-numeric number makes parseLong throw; the catch leaves the value null, so
        // it falls through to the string rules below.
        try { aNo=Long.parseLong(a.sbp_delivery_number); } catch (Exception e) { }
        try { bNo=Long.parseLong(b.sbp_delivery_number); } catch (Exception e) { }
        if (aNo!=null && bNo!=null) {
          return (int)Math.signum(aNo-bNo);
        }
        // 数字列のものが数字列でないものより大きい
        if (aNo==null && bNo!=null) return -1;
        if (bNo==null && aNo!=null) return 1;
        // 文字列どうしは辞書順
        if (a.sbp_delivery_number==null || b.sbp_delivery_number==null) return -1;
        // Two non-numeric numbers compare lexicographically, for example "A12" before "A3".
        return a.sbp_delivery_number.compareTo(b.sbp_delivery_number);
      }
    };
  }

  public static SortComparator<BuyingGroup> deliveryDateComparator() {
    return new SortComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Ascending delivery date; both dates must be non-null.
        return a.sbp_delivery_date.compareTo(b.sbp_delivery_date);
      }
    };
  }

  public static SortComparator<BuyingGroup> chargedDateComparator() {
    return new SortComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Ascending charged date; both dates must be non-null.
        return a.sbp_charged_date.compareTo(b.sbp_charged_date);
      }
    };
  }

  // Stored in sbp_buying_type by ordinal; NORMAL and RETURN decide which billing query a slip's
  // lines fall under in BuyingGroupTotals.
  public enum BuyingType {
    NORMAL("通常"), RETURN("返品"), DEDUCTION("値引");
    public final String desc;
    BuyingType(String desc) { this.desc=desc; }

    public static final String[] descriptions
      =new ArrayConverter<BuyingType, String>(String.class) {
      public String convert(BuyingType type) { return type.desc;}
    }.convertToArray(values());
  }
  
  // Store registered as this table's keyClass.
  public static class BuyingGroupDao extends RecordStore<BuyingGroup> {

    public BuyingGroupDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
  /**
   * Delegates to Counter.nextCounterValue, keyed by this store's table name.
   */
  public int countRows() {
    return Counter.nextCounterValue(session, mapping.getTableName());
  }
  
    
  }

  /**
   * 仕入伝票集計
   * 
   */
  public static class BuyingGroupTotals {
    
    /**
     * Returns and deductions accumulate as negatives by subtracting from zero, so adding
     * totalReturn to totalPurchase yields the net amount.
     */
    protected GsMoney totalPurchase=GsMoney.ZERO;
    protected GsMoney totalPurchaseExpense=GsMoney.ZERO;
    protected GsMoney totalReturn=GsMoney.ZERO;
    protected GsMoney totalReturnExpense=GsMoney.ZERO;
    protected GsMoney totalDeduction=GsMoney.ZERO;
    protected GsPrice totalDebt;
    
    /**
     * Sums the given slips in memory, then runs loadDebts with their ids; progRoot may be null.
     */
    public BuyingGroupTotals(ProgressTracker progRoot, Session session, BuyingGroup[]buyings) {

      // 仕入、値引きの集計
      for (BuyingGroup b:buyings) {
        // Any type other than RETURN, DEDUCTION included, adds to purchases; for example, a NORMAL
        // slip of 1000 and a RETURN slip of 200 give totalPurchase 1000 and totalReturn -200.
        if (b.getBuyingType()!=BuyingType.RETURN) {
          totalPurchase=totalPurchase.add(b.sbp_total_price);
          totalPurchaseExpense=totalPurchaseExpense.add(b.sbp_biz_expense);
        } else {
          totalReturn=totalReturn.subtract(b.sbp_total_price);
          totalReturnExpense=totalReturnExpense.subtract(b.sbp_biz_expense);
        }
        // 値引がある場合は
        Deduction d=b.getDeduction();
        // A deduction of 50 makes totalDeduction -50.
        if (d!=null) {
          totalDeduction=totalDeduction.subtract(d.sdd_deduction);
        }
      }
      
      // 請求済みの金額の集計
      Set<Long> groupIds=new HashSet<>();
      // The set drops duplicate ids, so each group appears once in the queries' id lists.
      for (BuyingGroup b:buyings) groupIds.add(b.f_id);
      loadDebts(progRoot, session, groupIds.toArray(new Long[0]));
    }
    
    /**
     * Billed amount equals billed NORMAL line value, minus billed RETURN line value, minus billed
     * deductions; each part is summed by SQL over the given group ids.
     */
    private void loadDebts(ProgressTracker progRoot, Session session, Long[] groupIds) {
      
      // A missing tracker is replaced by a fresh one.
      if (progRoot==null) progRoot=new ProgressTracker();
      var progArray=progRoot.createChild(null, 3);
      
      //----------------------------------
      // 通常仕入について
      //----------------------------------
      this.totalDebt=GsPrice.ZERO;
      // An empty id list skips every query, leaving totalDebt at zero and done() uncalled.
      if (groupIds.length == 0) return;
      // Billed quantity times unit price for lines of NORMAL slips; lines of DEDUCTION slips match
      // neither this query nor the return query.
      session.query(progArray.createChild(null, 1),
          "select sum(DG.sdg_quantity * BG.sbg_unit_price) from gs_supp_debt_goods DG "
          + " left outer join gs_supp_buying_goods BG on BG.f_id=DG.sdg_buying_goods_id"
          + " left outer join gs_supp_buying_group SBP on SBP.f_id=BG.sbg_buying_group_id"
          + " where BG.sbg_buying_group_id in ([) and SBP.sbp_buying_type="+BuyingType.NORMAL.ordinal(),
          new Object[] {groupIds},new QueryResult.ResultHandler() {
        @Override public void handle(QueryResult qr) {
          var total=qr.getNumber(0);
          // An SQL sum over no rows gives null, which leaves the total unchanged.
          if (total!=null) {
            if (log.isTraceEnabled()) log.trace("debtTotal "+total);
            totalDebt=totalDebt.add(total);
          }
        }
      });
      
      //----------------------------------
      // 返品
      //----------------------------------
      session.query(progArray.createChild(null, 1),
          "select sum(DG.sdg_quantity * BG.sbg_unit_price) from gs_supp_debt_goods DG "
          + " left outer join gs_supp_buying_goods BG on BG.f_id=DG.sdg_buying_goods_id"
          + " left outer join gs_supp_buying_group SBP on SBP.f_id=BG.sbg_buying_group_id"
          + " where BG.sbg_buying_group_id in ([) and SBP.sbp_buying_type="+BuyingType.RETURN.ordinal(),
          new Object[] {groupIds},new QueryResult.ResultHandler() {
        @Override public void handle(QueryResult qr) {
          var total=qr.getNumber(0);
          if (total!=null) {
            if (log.isTraceEnabled()) log.trace("returnTotal "+total);
            // Billed return value is subtracted from the running total.
            totalDebt=totalDebt.subtract(total);
          }
        }
      });

      //----------------------------------
      // 値引について
      //----------------------------------
      session.query(progArray.createChild(null, 1),
          "select sum(D.sdd_deduction) from gs_supp_deduction D"
          + " left outer join gs_supp_buying_group SBP on D.f_id=SBP.sbp_deduction_id"
          + " where D.sdd_debt_note_id is not null and SBP.f_id in ([)",new Object[] {groupIds},new QueryResult.ResultHandler() {
        @Override public void handle(QueryResult qr) {
          var total=qr.getNumber(0);
          if (total!=null) {
            if (log.isTraceEnabled()) log.trace("deductionTotal "+total);
            // Only deductions that carry a debt note are summed, matching recalcStatus, and the
            // sum is subtracted.
            totalDebt=totalDebt.subtract(total);
          }
        }
      });
      
      // Marks the root tracker done after all three queries.
      progRoot.done();
    }
    
    public GsMoney getPurchaseTotal() { return totalPurchase; }
    public GsMoney getPurchaseExpense() { return totalPurchaseExpense; }
    public GsMoney getReturnTotal() { return totalReturn; }
    public GsMoney getReturnExpense() { return totalReturnExpense; }
    public GsMoney getDeductionTotal() { return totalDeduction; }
    public GsPrice getDebtTotal() { return totalDebt; }

    @Override
    public String toString() {
      // Builds a one-line summary in which each segment is appended only when its amount is
      // nonzero, separated by full-width spaces.
      var head="";
      var s=new StringBuilder();
      if (totalPurchase.isNonZero()) {
        s.append(head+"仕入額："+totalPurchase.toString());
        if (totalPurchaseExpense.isNonZero()) {
          s.append("（経費分："+totalPurchaseExpense.toString()+"）");
        }
        s.append("　　");
      }
      if (totalReturn.isNonZero()) {
        s.append(head+"返品額："+totalReturn.toString());
        if (totalReturnExpense.isNonZero()) {
          s.append("（経費分："+totalReturnExpense.toString()+"）");
        }
        s.append("　　");
      }
      // Purchases plus negative returns; for example, 1000 + (-200) = 800.
      var total=totalPurchase.add(totalReturn);
      if (total.isNonZero()) {
        s.append(head+"合計額："+total.toString());
        if (totalPurchaseExpense.add(totalReturnExpense).isNonZero()) {
          s.append("（経費分："+totalPurchaseExpense.add(totalReturnExpense).toString()+"）");
        }
        s.append("　　");
      }
      // Removes expenses from the total; with expenses of 100 and -20, net = 800 - 80 = 720.
      var net=totalPurchase.add(totalReturn).subtract(totalPurchaseExpense.add(totalReturnExpense));
      if (net.isNonZero()) {
        s.append(head+"純仕入額(経費除く)："+net.toString());
        s.append("　　");
      }
      if (totalDeduction.isNonZero()) {
        s.append("値引額："+totalDeduction.toString());
        s.append("　　");
        // The deduction lowers total in place, so the unbilled figure below uses the deducted
        // total: 800 + (-50) = 750.
        total=total.add(totalDeduction);
        s.append("値引済合計額："+total.toString());
        s.append("　　");
      }
      if (totalDebt.isNonZero()) {
        s.append("被請求済額："+totalDebt.toString());
        s.append("　　");
      }
      // Unbilled amount is the total as a price minus the billed amount, appended even when zero;
      // for example, 750 - 300 = 450.
      var notYet=total.toPrice().subtract(totalDebt);
      s.append("未請求額："+notYet.toString());
      return s.toString();
    }
    
  }
  
}
