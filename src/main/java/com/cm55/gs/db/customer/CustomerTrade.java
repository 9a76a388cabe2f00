/*
 * Persists one customer trade row in gs_cust_trade and holds the rules that keep its cached
 * totals, state and receivable consistent. Its store closes and reopens trades by close number,
 * sums and lists open receivables, runs free-text trade search and purges completed trades. Two
 * query classes build the same joined view for listing trades. The trade state and invoice type
 * are stored as enum ordinals, so the enum order is part of the stored data. Methods that change
 * fields without calling write leave persisting to the caller; calcGrossProfit and changeOwners
 * write the record themselves.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.view.DefaultNestedViewerBuilder;
import com.cm55.gs.orm.view.JoinedTable;
import com.cm55.gs.orm.view.RecordQuery;
import com.cm55.gs.orm.view.ViewElement;
import com.cm55.gs.orm.view.ViewNode;
import com.cm55.gs.orm.view.table.RootTable;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;
import com.cm55.util.TrailingNumberScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客取引データ。どの端末で、誰が、いつ、売買したか。
 */
@TableMapping(
  tableName="gs_cust_trade",
  keyClass=CustomerTrade.TradeStore.class,
  description="顧客取引データ",
  indexColumns={
    "0:ctd_trade_state","1:ctd_close_number",
    "2:ctd_gross_profit_rate"
  },
  sequenceName="ctd"
)
public class CustomerTrade extends Record {

	// Every trace call below is guarded by isTraceEnabled, so the string concatenation only runs
	// when tracing is on.
	private static final Logger LOG = LogFactory2.getLogger(CustomerTrade.class);
	
  // Not filled by the database: TradeStore.newRecord assigns it from Counter, and search and the
  // in-store JAN code both look trades up by it.
  @Column(description="シリアル番号", serial=true)
  public int ctd_serial;
  
  /**
   * 粗利。ctd_cost_priceとctd_sales_priceから算出されるが、キャッシュしておく。
   */
  @Column(description="粗利", type=Double.class) public GsPrice ctd_gross_profit = GsPrice.ZERO;
  
	/**
	 * 粗利率。ctd_cost_priceとctd_sales_priceから算出されるが、キャッシュしておく。
	 */
  @Column(description="粗利率") public float ctd_gross_profit_rate;
	/**
   * 取引顧客ID。
   */
  @Column(description="取引顧客", nullable=true, referenceClass=Customer.class)
  public Long ctd_customer_id;
  
  /**
   * 担当者ID。
   */
  @Column(description="担当者", nullable=true, referenceClass=Person.class)
  public Long ctd_in_charge_id;
  
  /**
   * 担当者を取得する。
   */
  public Person getInCharge() {
  	// A null id returns null without touching the session; otherwise the Person store resolves the
  	// id.
  	if (ctd_in_charge_id == null) return null;
    Person.PersonStore st = getSession().getStore(Person.class);
    return st.findRecord(ctd_in_charge_id);
  }
  
  // A null person clears the reference, which changeOwners relies on when it removes the person in
  // charge.
  public void setInCharge(Person person) {
  	if (person == null) ctd_in_charge_id = null;
  	else ctd_in_charge_id = person.f_id;
  }
  
  /**
   * 売買区分IDを利用する。NULLなら売買区分なし
   */
  @Column(description="販売区分", referenceClass=SalesCategory.class) public Long ctd_category_id;
  
  /** 
   * 取引の状況。最後のステータス。
   */
  @Column(description="取引の状態") private int ctd_trade_state;
  
  /**
   * 取引の状態を設定する。
   */
  public void setTradeState(TradeState state) {
  	// The ordinal is what gets stored, so getTradeState reads it back through TradeState.values().
  	// ctd_valid is derived here: only FIXED and COMPLETED make it true, and closeTrades selects on
  	// ctd_valid=1. Write ctd_trade_state only through this method so the two fields stay in step.
  	ctd_trade_state = state.ordinal();
  	switch (state) {
  	case FIXED: case COMPLETED:
  		ctd_valid = true;
  		break;
  	default:
  		ctd_valid = false;
  		break;
  	}
  }
  
  // Left null until calcGrossProfit fills it, and clear resets it to zero.
  @Column(description="原価合計金額(別)：原価の合計", nullable=true, type=Double.class) public GsPrice ctd_cost_price;
  
  /** 
   * 定価。
   */
  @Column(description="定価合計金額(込)：メーカー希望価格ではなく、標準的な販売価格の合計。\n明細行ごとに切り上げた値ではないので、税込販売価格が小数点を含む場合は小数点数になる。", type=Double.class)
  public GsPrice ctd_list_price = GsPrice.ZERO;
  
  /** 
   * 割引後の定価。税込！
   */
  @Column(description="販売合計金額(込)：値引き後の販売価格合計", type=Integer.class) public GsMoney ctd_sales_price = GsMoney.ZERO;
 
  @Column(description="販売時入金額", type=Integer.class) public GsMoney ctd_on_sales_receiving = GsMoney.ZERO;
  
  /**
   * 備考。
   */
  @Column(size=0, description="備考", nullable=true) public String ctd_remarks;
  
  /**
   * 雑多なデータ。
   */
  @Column(description="雑多なデータ", nullable=true) public byte[] ctd_other_data;
  
  /**
   * トレース情報。
   */
  @Column(description="トレース",referenceClass=Trace.class) public Long ctd_trace_id;
  
  /**
   * 〆番号。0なら未締め。
   */
  @Column(description="締め番号") public int ctd_close_number;
  
  /**
   * 有効。この値はTradeStateから算出されるのでキャッシュしておく。
   */
  @Column(description="有効") public boolean ctd_valid;
  
  /**
   * 有効な売掛残高。
   * 基本的には「ctd_sales_price - ctd_received_amount - ctd_returned_amount」であるが、
   * 小額の場合には無視するため０とする
   */
  @Column(description="有効な売掛残高。\n基本的には「ctd_sales_price - ctd_received_amount - ctd_returned_amount」であるが、小額の場合には無視するため０とする", type=Double.class)
  public GsMoney ctd_receivable_money = GsMoney.ZERO;
  
  /**
   * 受領金額。入金で増加するが返金（返品ではない）で減少する
   */
  @Column(description="受領金額。入金で増加するが返金（返品ではない）で減少する", type=Integer.class)
  public GsMoney ctd_received_amount = GsMoney.ZERO;
  
  /**
   * 返品及びキャンセルされた商品金額(返金額ではない)。
   */
  @Column(description="返品及びキャンセルされた商品金額(返金額ではない)", type=Double.class) public GsPrice ctd_returned_amount = GsPrice.ZERO;
  
  /**
   * 返品対象取引ID。
   */
  @Column(description="返品対象取引",nullable=true, referenceClass=CustomerTrade.class) public Long ctd_return_trade_id;

  /**
   * 顧客返品理由ID。
   */
  @Column(description="顧客返品理由",nullable=true, referenceClass=CustomerReturnReason.class)
  public Long ctd_return_reason_id;
  
  /**
   * 請求書タイプ。
   */
  @Column(description="販売時納品書・納品請求書タイプ") public int ctd_invoice_type;
  
  /**
   * 回収方法ID。
   */
  @Column(description="掛売の場合の回収方法", nullable=true,referenceClass=RecoveryMethod.class)
  public Long ctd_recovery_method_id;
    
  /**
   * 入金予定日。
   */
  @Column(description="掛売の場合の入金予定日",nullable=true) public EDate ctd_recovery_date;
  
  /**
   * 備考（掛売の場合）
   */
  @Column(description="掛売の場合の備考", size=0, nullable=true) public String ctd_credit_remarks;
  
  /**
   * 配達日。
   */
  @Column(description="配送期日", nullable=true) public EDate ctd_delivery_date;
  
  /**
   * 配達時間帯ID。
   */
  @Column(description="配送時間帯", referenceClass=TimeSlot.class, nullable=true) public Long ctd_delivery_time_id;
  
  /**
   * 備考（配達）
   */
  @Column(description="配送備考", nullable=true, size=0) public String ctd_delivery_remarks;

  // Recomputes cost, gross profit and profit rate from the trade goods, then writes the record.
  // getTrace must resolve to a trace, because its trc_date selects the tax rate.
  public void calcGrossProfit() {
  	// Reset before the sum so a second call does not add the goods twice.
  	ctd_cost_price = GsPrice.ZERO;
  	for (CustomerTradeGoods tg: getTradeGoods()) {
  		ctd_cost_price = ctd_cost_price.add(
  			tg.ctg_cost_price.multiply(tg.ctg_quantity)
  		);
  	}
  	// ctd_sales_price includes tax, so tax is removed with the rate for the trade date before cost
  	// is subtracted. Both sides are then tax-exclusive.
  	GsPrice bodyPrice = GsConsumptionTax.excludeTaxFor(getSession(), getTrace().trc_date, ctd_sales_price.toPrice());
  	ctd_gross_profit = bodyPrice.subtract(ctd_cost_price);
  	// Stored as a percentage: if ratio returns 0.3 (profit 300 on a base of 1000), the rate is
  	// 30.0. A zero base gives rate 0 instead of dividing by zero.
  	if (bodyPrice.isNonZero()) ctd_gross_profit_rate = (float)(ctd_gross_profit.ratio(bodyPrice) * 100);
  	else ctd_gross_profit_rate = 0;
  	// Writes the record, unlike updateStateAndReceivable, which leaves writing to its caller.
  	write(null);
  }
  
  // Outstanding amounts below this value count as no receivable in updateStateAndReceivable and
  // getReceivableMoneyIfReturning.
  private static final GsPrice ZERO_PRICE = new GsPrice(Integer.valueOf(10));
  
  // Recomputes ctd_receivable_money and picks FIXED or COMPLETED. It returns true when either one
  // changed. The new values are set on the fields but not written.
  public boolean updateStateAndReceivable() {
  	if (LOG.isTraceEnabled()) LOG.trace("calcCompleted");
  	
  	// The assertion only runs with assertions enabled. Callers should only pass trades that are
  	// already FIXED or COMPLETED, since the method never returns any other state.
  	TradeState oldTradeState = getTradeState();
  	// 完了か否かのみを判定する
  	assert oldTradeState == TradeState.COMPLETED || oldTradeState == TradeState.FIXED;
  	
  	// Kept so the result can be compared with the new value and the method can report whether
  	// anything changed.
  	GsMoney oldReceivable = ctd_receivable_money;
    GsMoney newReceivable = GsMoney.ZERO;
    // Outstanding is sales minus returned goods minus money received. For example, 1000 - 200 -
    // 800 leaves 0, so the receivable becomes zero. Anything under ZERO_PRICE is also treated as
    // zero.
    GsPrice diff = ctd_sales_price.toPrice().subtract(ctd_returned_amount).subtract(ctd_received_amount.toPrice());
    if (diff.compareTo(ZERO_PRICE) < 0) newReceivable = GsMoney.ZERO;
    else newReceivable = diff.toMoney();
    
    // Starts as COMPLETED and drops to FIXED while goods-state rows for this trade remain, or
    // while a receivable is left. Goods-state rows are checked first.
    TradeState newState = TradeState.COMPLETED;
    Session sess = getSession();
    
    // 商品状態レコードが残っている場合は進行中にする
    if (sess.queryInt("select count(*) from gs_cust_goods_state GS where GS.cgs_cust_trade_id="+f_id) > 0) {      
      newState = TradeState.FIXED;
    }
    // 売掛が残っている場合は進行中にする
    else if (newReceivable.hasAmount()) {
      newState = TradeState.FIXED;
    }
    
    
    // 状態も売高掛も変化しないなら何もしない。
    if (oldTradeState == newState && oldReceivable.isSameAs(newReceivable)) return false;
    
    // 状態と売掛を登録する
    setTradeState(newState);
    ctd_receivable_money = newReceivable;
    
    // True only when state or receivable differs; the caller must write the record to persist
    // both.
    return true;
  }
  
  public CustomerTrade(  ) {
  }
  
  /**
   * 税込返品済み金額。マイナス。
   */
  public GsMoney getReceivedByReturns() {
  	// Return trades point at this one through ctd_return_trade_id. Their trace ids are collected,
  	// and the receipts booked under those traces are summed.
  	Session sess = getSession();
  	
  	// この取引で返品された取引群を取得する
  	Set<Long> returnTrades = sess.queryIds("select ctd_trace_id from gs_cust_trade where ctd_return_trade_id="+f_id);
  	// With no return trades there is nothing to sum, and an empty array never reaches the IN list.
  	if (returnTrades.size() == 0) return GsMoney.ZERO;
  	
  	// 返品された金額を算出 (マイナスになる)
  	Number returnMoneyNumber = (Number)sess.queryScalar("select sum(crc_amount) from gs_cust_receiving where crc_trace_id in ([)", (Object)returnTrades.toArray(new Long[0]));
		// SUM over no rows gives null, which becomes zero; otherwise the total is truncated to int
		// by intValue.
		if (returnMoneyNumber == null) return GsMoney.ZERO;
  	return new GsMoney(returnMoneyNumber.intValue());	
  }
  
  /**
   * この取引を編集できるか。できればnull、できなければ利用者に示す理由。
   * 削除された取引、締め処理済みの取引、返品取引、返品された取引は編集できない。
   */
  public Object checkEditable(Object sender) {
    // The cheap field checks come first; only the last check runs a query, to find trades that
    // return against this one.
    if (!ctd_valid) return "削除された取引です";
    if (ctd_close_number != 0) return "締め処理済みの取引です";
    if (ctd_return_trade_id != null) return "返品取引は編集できません";
    if (getReturningTrades().length > 0) return "返品のある取引は編集できません";
    return null;
  }

  /**
   * この取引を返品対象とする取引を取得する。
   */
  public CustomerTrade[] getReturningTrades() {
  	TradeStore store = (TradeStore)getStore();
  	return store.getRecordsWhere(null, "ctd_return_trade_id="+f_id);
  }
  
  /**
   * 取引取得
   */
  public Trace getTrace( ) {
    Trace.TraceStore st = getSession().getStore(Trace.class);
    return st.findRecord(ctd_trace_id);
  }
  
  /**
   * 顧客を取得する。なければNULL
   */
  public Customer getCustomer() {
  	if (ctd_customer_id == null) return null;
  	Customer.CustomerStore st = getSession().getStore(Customer.class);
  	return st.findRecord(ctd_customer_id);
  }
  
  // Builds the customer name, followed by the person in charge in full-width parentheses. The name
  // is added only when the customer belongs to a group and a person is set; with no customer the
  // result is an empty string.
  public String getCustomerLabel() {
  	StringBuilder buf = new StringBuilder();
    if (ctd_customer_id != null) {
    	buf.append(getCustomer().getName());
      // The same customer is loaded again through getRecord to read cst_group_id. Both lookups
      // assume the id still resolves to a record.
      Customer customer = (Customer)getSession().getRecord(ctd_customer_id);
      if (customer.cst_group_id != null && ctd_in_charge_id != null) {
        buf.append("（").append(getInCharge().psn_name).append("）");
      }
    }
    return buf.toString();
  }
  
  /**
   * 顧客IDを設定する。
   */
  public void setCustomer(Customer customer) {
  	if (customer == null) {
  		ctd_customer_id = null; return;
  	}
  	ctd_customer_id = customer.f_id;
  }
  
  /**
   * 回収方法を取得する。なければnull
   */
  public RecoveryMethod getRecoveryMethod() {
  	if (ctd_recovery_method_id == null) return null;
  	RecoveryMethod.RecoveryMethodStore rmst = getSession().getStore(RecoveryMethod.class);
  	return rmst.findRecord(ctd_recovery_method_id);
  }
  
  /**
   * 売買区分を取得する。
   */
  public SalesCategory getSalesCategory() {
  	SalesCategory.SalesCategoryStore scst = getSession().getStore(SalesCategory.class);
  	return scst.findRecord(ctd_category_id);
  }
  
  // A return trade is classed by the trade it returns. If that trade cannot be found the result is
  // RETURN, otherwise CASH_RETURN or CREDIT_RETURN depending on whether it had a recovery method.
  // A normal trade is CREDIT when a recovery method is set and CASH when none is.
  public PaymentType getPaymentType() {
  	if (ctd_return_trade_id != null) {
  		CustomerTrade ret = getReturnTrade();
  		if (ret == null) return PaymentType.RETURN;
  		if (ret.ctd_recovery_method_id == null) return PaymentType.CASH_RETURN;
  		return PaymentType.CREDIT_RETURN;
  	}
  	if (ctd_recovery_method_id == null) return PaymentType.CASH;
  	return PaymentType.CREDIT;
  }
  
  public CustomerTrade getReturnTrade() {
  	if (ctd_return_trade_id == null) return null;
  	TradeStore rst = getSession().getStore(CustomerTrade.class);
  	return rst.findRecord(ctd_return_trade_id);
  }
  
  /**
   * 納品タイプを取得する。
   */
  public DeliveryType getInvoiceType() {
  	// The stored int indexes DeliveryType.values(), so a value outside the enum range throws
  	// ArrayIndexOutOfBoundsException.
  	return DeliveryType.values()[ctd_invoice_type];
  }
  
  /**
   * 納品タイプを設定する。
   */
  public void setInvoiceType(DeliveryType invoiceType) {
  	this.ctd_invoice_type = invoiceType.ordinal();
  }
  
  /**
   * 取引状態を取得する。
   */
  public TradeState getTradeState() {
  	// Same ordinal decoding as setTradeState stores. Inserting or reordering TradeState constants
  	// would change the meaning of rows already stored.
  	return TradeState.values()[ctd_trade_state];
  }
  
  // Resets customer, cost, list, sales, received amount and credit remarks only. Returned amount,
  // receivable, state and the other fields keep their values.
  public void clear() {
  	ctd_customer_id = null;
  	ctd_cost_price = GsPrice.ZERO;
  	ctd_list_price = GsPrice.ZERO;
  	ctd_sales_price = GsMoney.ZERO;
  	ctd_received_amount = GsMoney.ZERO;
  	ctd_credit_remarks = null;
  }
  
  /**
	 * 正味販売価格を取得する。
	 */
	public GsPrice getNetSalesPrice() {
		// Tax-inclusive sales less returned goods. Money already received is not subtracted,
		// unlike the receivable formula.
		return ctd_sales_price.toPrice().subtract(ctd_returned_amount);
	}

  
  /**
   * この取引の取引商品レコードを取得する。
   */
  public CustomerTradeGoods[] getTradeGoods() {
  	CustomerTradeGoods.CustomerTradeGoodsStore ctgst = getSession().getStore(CustomerTradeGoods.class); 
    return ctgst.getRecordsWhere(null, "ctg_cust_trade_id="+f_id);
  }
  
  /**
   * この取引の返品/チャージレコードを取得する。
   */
  public ReturnGoods[] getCharges() {
    ReturnGoods.ReturnGoodsStore crgst = getSession().getStore(ReturnGoods.class); 
    return crgst.getRecordsWhere(null, "crg_cust_trade_id="+f_id);
  }
  
  /**
   * この取引の有効な売掛残高を取得する。計算済みの値を返す。
   */
  public GsMoney getReceivableMoney() {
    return ctd_receivable_money;
  }
  
  /**
   * この取引に対して返品をおこなったときに、ctd_receivable_moneyがどう変化するかをシミュレーションする。
   */
  public GsMoney getReceivableMoneyIfReturning(GsPrice returnPrice) {
    // Same formula as updateStateAndReceivable with returnPrice also taken off. Nothing is stored,
    // so callers can preview a return. For example, 1000 sales, 0 returned, 300 proposed, 500
    // received gives 200.
    GsPrice calcPrice = ctd_sales_price.toPrice().subtract(ctd_returned_amount).subtract(returnPrice).subtract(ctd_received_amount.toPrice());
    GsMoney result;
    if (calcPrice.compareTo(ZERO_PRICE) < 0) result = GsMoney.ZERO;
    else result = calcPrice.toMoney();
    
    if (LOG.isTraceEnabled()) LOG.trace(
      "getReceivableMoneyIfReturning " + returnPrice + ", ctd_sales_price:" +  ctd_sales_price +", ctd_returned_amount:" +  ctd_returned_amount + ", ctd_received_amount:" + ctd_received_amount +", result:" + result
      );
    
    return result;
  }
  
  /**
   * 表示名
   */
  public String toString() {
    // Needs a resolvable trace record. The label is the serial, trace date and time, then the
    // customer label.
    Trace trade = getTrace();
    StringBuilder buf = new StringBuilder();
    buf.append("No."+ctd_serial+"："+trade.trc_date+" "+trade.trc_time+"　");
    buf.append(this.getCustomerLabel());
    
    return buf.toString();
  }
  
  /**
   * 取引ストア
   */
  public static class TradeStore extends RecordStore<CustomerTrade> {
    public TradeStore (Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Every record created through the store gets the next counter value for this table as its
     * serial before the caller fills it.
     */
    @Override
    public CustomerTrade newRecord() {
      CustomerTrade rec = super.newRecord();
      rec.ctd_serial = Counter.nextCounterValue(session, getTableName());
      return rec;
    }

    /**
     * Stamps closeNumber on open trades of the given customers and writes each one, all in one
     * transaction. Trades without a customer are excluded by the query. progressInfo gets one
     * activity report per candidate row.
     */
    public void closeTrades(ProgressTracker progressInfo, int closeNumber, Set<Long> customerIds, EDate closingDate) {

      Transaction tx = session.beginTransaction();
      try {
        // Only unclosed (ctd_close_number=0) valid trades are read. The join to gs_trace supplies
        // the date compared with closingDate.
        QueryResult qr= session.query("select CTD.f_id, ctd_customer_id, trc_date, ctd_return_trade_id from gs_cust_trade CTD " +
          "left outer join gs_trace TRC on TRC.f_id=ctd_trace_id " +
          "where ctd_customer_id is not null and ctd_close_number=0 and ctd_valid=1");
        try {
          while (qr.next()) {
            progressInfo.reportActivity();
            
            Long tradeId = (Long)qr.getObject(0);
            Long customerId = (Long)qr.getObject(1);
            EDate tradeDate = qr.getDate(2);
            Long returnTradeId = (Long)qr.getObject(3);
            
            // 顧客が一致
            if (!customerIds.contains(customerId)) continue;
            
            // 返品でない場合、なおかつ〆日以降の取引は除く。
            if (returnTradeId == null) {
              // Only normal trades dated after closingDate are skipped. Return trades are closed
              // whatever their date, so a return dated after the closing date is still closed.
              if (closingDate.compareTo(tradeDate) < 0) continue;
            }
              
            // クローズする
            CustomerTrade trade = (CustomerTrade)session.getRecord(tradeId);
            trade.ctd_close_number = closeNumber;
            trade.write(null);
          }
        } finally {
          qr.close();
        }
        
        // The rollback in finally runs on every path, so an exception thrown before commit ends
        // with the changes rolled back.
        tx.commit();
      } finally {
        tx.rollback();
      }
    }
    
    /**
     * 〆取消。
     */
    public void reopenBook(int number) {
      // Undoes closeTrades for one close number by setting each matching trade back to 0. The loop
      // runs without the explicit transaction that closeTrades uses.
      Set<Long> ids = session.queryIds("select f_id from gs_cust_trade where ctd_close_number="+number);
      if (LOG.isTraceEnabled()) LOG.trace("uncloseBook closeNumber:"+number+", " + ids.size());
      for (Long id: ids) {
        CustomerTrade rec = (CustomerTrade)session.getRecord(id);
        rec.ctd_close_number = 0;
        rec.write(null);
      }
    }
    
    /**
     * 集計対象となるべき取引を取得する。
     * @param customer_id nullなら全部
     */
    public CustomerTrade[] findFixedTrades(Long customer_id, int closeNumber) {
    	// Returns trades for one close number in FIXED, COMPLETED or DELETED state, in trace date
    	// and time order. A null customer_id returns all customers.
    	StringBuffer sql = new StringBuffer();
    	// The ([) marker is filled from the Object[] of state ordinals passed to session.query;
    	// the customer id is inlined into the SQL text.
    	sql.append("select C.f_id from gs_cust_trade C "+
    			" left outer join gs_trace T on C.ctd_trace_id=T.f_id "+
    			" where C.ctd_close_number="+closeNumber+" and C.ctd_trade_state in ([)");

      if (customer_id != null) {
  	    sql.append(" and C.ctd_customer_id="+customer_id);
      }
  	  sql.append(" order by T.trc_date,T.trc_time");
  	  
  		// 取引を取得する
  		QueryResult qr = session.query(sql.toString(),
  			new Object[]{TradeState.FIXED.ordinal(),TradeState.COMPLETED.ordinal(), TradeState.DELETED.ordinal()}, customer_id
  		);
  		try {
  			ArrayList<CustomerTrade> result = new ArrayList<>();
  			while (qr.next()) {
  				Long id = (Long)qr.getObject(0);
  				// Each id is loaded separately through findRecord, so the order from the SQL is
  				// kept in the returned array.
  				result.add(findRecord(id));
  			}
  			return result.toArray(new CustomerTrade[0]);
  		} finally {
  			qr.close();
  		}
    }
    
    /**
     * Wraps the single id in a set so it takes the IN-list path of sumReceivable.
     */
    public int sumReceivableByCustomer(Long customerId) {
    	Set<Long> set = new HashSet<>();
    	set.add(customerId);
    	return sumReceivable(set);
    }
    
    /**
     * 掛売上。
     */
    public int sumReceivable(Set<Long> customerIds) {
      if (LOG.isTraceEnabled()) LOG.trace("getReceivableAmount");

      Object[] param = null;

      StringBuilder sqlBuf = new StringBuilder();
      // Only FIXED trades with a positive raw outstanding amount are counted. The ZERO_PRICE
      // threshold used for ctd_receivable_money is not applied here.
      sqlBuf.append(
        " ctd_trade_state="+TradeState.FIXED.ordinal()+" and ctd_sales_price - ctd_returned_amount - ctd_received_amount > 0"
      );
      // A null or empty set leaves param null and the filter off, so all customers are summed.
      if (customerIds != null && customerIds.size() > 0) {
        sqlBuf.append(" and ctd_customer_id in ([)");
        param = new Object[]{customerIds.toArray(new Long[0])};
      }
      
      // The sum is computed from the raw columns rather than ctd_receivable_money.
      String sql = "select sum(ctd_sales_price - ctd_returned_amount - ctd_received_amount)" +
        " from gs_cust_trade" +
        " where " + sqlBuf.toString();
      
      if (LOG.isTraceEnabled()) {
        LOG.trace("sql:" + sql);

        if (customerIds != null)
          for (Long i: customerIds) {
            LOG.trace("  id:" + i);
          }
      }
  
      // 集計する
      QueryResult qr = session.query(sql.toString(), param);
      try {
        qr.next();
        Object obj = qr.getObject(0);
        // No matching rows gives a null sum, reported as 0; otherwise the total is truncated to
        // int.
        if (obj == null) return 0;
        return ((Number)obj).intValue();
      } finally {
        qr.close();
      }      
    }
    
    /**
     * 掛売残のある取引を取得する。
     */
    public CustomerTrade[] findReceivables(Set<Long> customerIds) {
    	if (LOG.isTraceEnabled()) LOG.trace("getReceivable " + customerIds);

      Object[] param = null;

      StringBuilder sqlBuf = new StringBuilder();
      // Every state except INVALID and COMPLETED qualifies, so ESTIMATING, APPROVAL, FIXED and
      // DELETED trades with positive raw outstanding are all returned.
      sqlBuf.append(" (ctd_trade_state<>"+TradeState.INVALID.ordinal()+" and ctd_trade_state<>"+TradeState.COMPLETED.ordinal()+")" +
        " and ctd_sales_price - ctd_returned_amount - ctd_received_amount > 0"
      );
      if (customerIds != null && customerIds.size() > 0) {
        sqlBuf.append(" and ctd_customer_id in ([)");
        param = new Object[]{customerIds.toArray(new Long[0])};
      }
      
      // param stays null when no customer filter is given, and all customers are searched.
      CustomerTrade[] result = getRecordsWithParams(null, sqlBuf.toString(), param);
      if (LOG.isTraceEnabled()) LOG.trace(" " + result.length);
      return result;
    }
    
    /**
     * 有効な取引を全取得。
     */
    public CustomerTrade[] findActiveByCustomer(Long customer_id) {
      // Same state filter as findReceivables, without the outstanding-amount condition;
      // customer_id is concatenated into the SQL.
      CustomerTrade[] recs = getRecordsWhere(null,
        "ctd_customer_id="+customer_id + 
        " and (ctd_trade_state<>"+TradeState.INVALID.ordinal()+" and ctd_trade_state<>"+TradeState.COMPLETED.ordinal()+")"+  // 無効・完了以外の取引を取得する。
        " order by ctd_start_date"
      );
      return recs;
    }
  
    /**
     * 端末での無効な取引を選択。
     */
    public CustomerTrade[] findInvalidByTerminal(Long terminalId) {
      
      ArrayList<Long> result = new ArrayList<>();
      
      // Trades are matched to the terminal through their trace and limited to INVALID state. The
      // ids are collected first, ordered by f_id, and then loaded in one call.
      QueryResult qr = session.query("select C.f_id"+
        " from gs_cust_trade C"+
        " left outer join gs_trace T on C.ctd_trace_id=T.f_id where T.trc_terminal_id="+terminalId+" "+
        "and ctd_trade_state="+TradeState.INVALID.ordinal()+
        " order by C.f_id"
      );
      try {
        while (qr.next()) {
          result.add((Long)qr.getObject(0));
        }
      } finally {
        qr.close();
      }
      
      return getRecordsByIds((ProgressTracker)null, result);
    }
    
    /**
     * 取引を検索する。
     * @param searchString 
     */
    public CustomerTrade[] searchTrades(ProgressTracker progRoot, String searchString, int limit) {

      if (LOG.isTraceEnabled()) LOG.trace("selectTradeFromString " + searchString + "," + limit);
      
      if (progRoot == null) progRoot = new ProgressTracker();
      // Six progress units: date-time, serial, in-store JAN, goods JAN, record loading, and one
      // more step after sorting.
      ProgressTracker progArray = progRoot.createChild(null, 6);
      
      // A set merges the results, so a trade found by more than one interpretation appears once.
      Set<Long> customerTradeIds = new HashSet<>();

      // 日時指定としてみる
      customerTradeIds.addAll(selectByDateTime(searchString));
      
      progArray.inc();

      // 取引番号指定としてみる
      customerTradeIds.add(selectByTradeSerial(searchString));
      progArray.inc();
      
      // インストアJAN指定としてみる
      customerTradeIds.add(selectByInstoreJan(searchString));
      progArray.inc();
      
      // 商品を取り出す
      if (limit > 0) {
      	customerTradeIds.addAll(selectByGoodsJan(progArray.createChild("JAN検索", 1), searchString, limit));
      } else {
      	progArray.inc();
      }
      
      // The serial and in-store JAN lookups return null when they find nothing, and that null is
      // removed here.
      customerTradeIds.remove(null);
      
      // 取引を集める
      if (LOG.isTraceEnabled()) LOG.trace("idSet size " + customerTradeIds.size());

      // Only the goods-JAN search is capped by limit; the other lookups add every match they find.
      CustomerTrade[] result = getRecordsByIds(progArray.createChild("レコード取得", 1), customerTradeIds);
      sortByDate(result);
      progArray.inc();
      progRoot.done();
      if (LOG.isTraceEnabled()) LOG.trace("result length " + result.length);
      return result;
    }
    
  	/**
  	 * Sorts newest first by trace date, then by time. getTrace is called for both trades in every
  	 * comparison, so each comparison loads trace records.
  	 */
  	private void sortByDate(CustomerTrade[] result) {
  		Arrays.sort(result, new Comparator<CustomerTrade>() {
  			@Override
  			public int compare(CustomerTrade o1, CustomerTrade o2) {
  				int r = o1.getTrace().trc_date.compareTo(o2.getTrace().trc_date);
  				if (r != 0) return -r;
  				r = o1.getTrace().trc_time.compareTo(o2.getTrace().trc_time);
  				return -r;
  			}
      }); 	  		
  	}
    
    /**
     * 日時表現(YYYYMMDDHHMMSS, MMDDHHMMSS, DDHHMMSS, HHMMSS)で検索。当月日時（または直近過去日時）のものを選択。
     */
    private Set<Long> selectByDateTime(String str)  {

      // A string that does not parse as a date-time gives null, and this interpretation adds
      // nothing.
      Pair<EDate, ETime> dateTime = parseDateTime(str);
      if (LOG.isTraceEnabled()) LOG.trace("selectAsDateTime " + str + " ... " + dateTime);
      if (dateTime == null) return Collections.EMPTY_SET;
      
      // Requires an exact date and second match and only FIXED or COMPLETED trades; getOpenStates
      // fills the ([) marker.
      Set<Long> result = session.queryIds("select CT.f_id from gs_cust_trade CT" +
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id" +
        " where TR.trc_date=? and TR.trc_time=? and CT.ctd_trade_state in ([)", dateTime.first, dateTime.second, TradeState.getOpenStates()
      );
      if (LOG.isTraceEnabled()) LOG.trace(" result " + result.size());
      return result;
    }

    private Long selectByTradeSerial(String str) {
      if (LOG.isTraceEnabled()) LOG.trace("selectAsTradeNo " + str);

      TradeStore cst = session.getStore(CustomerTrade.class);
      try {
        // A non-numeric string makes parseInt throw; the catch below turns that, or any lookup
        // failure, into null.
        CustomerTrade rec = cst.getRecordWhere("ctd_serial="+Integer.parseInt(str));
        if (rec == null) {
          if (LOG.isTraceEnabled()) LOG.trace (" none");
          return null;
        }
        if (LOG.isTraceEnabled()) LOG.trace (" got it");
        return rec.f_id;
      } catch (Exception ex) {
          if (LOG.isTraceEnabled()) LOG.trace (" none");
      }
      return null;
    }

    private Long selectByInstoreJan(String str) {
      if (LOG.isTraceEnabled()) LOG.trace("selectASInstoreJan " + str);

      InstoreJan instoreJan = InstoreJan.getInstance(session);
      // A null code means the string does not decode in the trade format, so there is no serial to
      // look up.
      Integer code = instoreJan.getTradeFormat().decode(str);
      if (LOG.isTraceEnabled()) LOG.trace(" got " + code);
      if (code == null) return null;
      // The decoded number is treated as a serial, so an in-store JAN printed by getSerialJanCode
      // leads back to its trade.
      return selectByTradeSerial(code+"");
    }
 
    
    private static Pair<EDate, ETime> parseDateTime(String str) {
      try {
        // Any exception from the strict parser, such as an invalid time or day, is turned into
        // null.
        return parseDateTimeStrict(str);
      } catch (Exception ex) {}
      return null;
    }
    
    /**
     * 末尾からHHMMSS、DD、MM、YYYYの順に解析して日時を特定する。
     */
    private static Pair<EDate, ETime> parseDateTimeStrict(String str) {
      // Fewer than six characters cannot hold HHMMSS, so the method returns null without throwing.
      if (str.length() < 6) return null;
      TrailingNumberScanner tns = new TrailingNumberScanner(str);
      // Digits are read from the end in pairs: seconds, then minutes, then hours. If any of the
      // three reads yields null, a RuntimeException is thrown, which parseDateTime turns into
      // null.
      Integer ss = tns.readTrailingInt(2);
      Integer mm = tns.readTrailingInt(2);
      Integer hh = tns.readTrailingInt(2);
      if (ss == null || mm == null || hh == null) throw new RuntimeException();
      ETime ts = new ETime(hh, mm, ss);
      // Missing date parts are filled from today's date.
      EDate ds = new EDate();         // 現在の日付
      Integer dd = tns.readTrailingInt(2);
      // With only HHMMSS, for example "103000", the time is matched on today's date.
      if (dd == null) return new Pair<>(ds, ts);

      Integer janMonth = tns.readTrailingInt(2);
      if (janMonth == null) {
        // DD with no month picks the most recent such day. For "15103000" on the 10th of a month,
        // the 15th of the previous month is used.
        if (ds.getDay() < dd) ds = ds.addMonths(-1);
        return new Pair<>(new EDate(ds.getYear(), ds.getMonth(), dd), ts);
      }
      Integer janYear = tns.readTrailingInt(4);
      if (janYear == null) {
        // A month later than the current one means the previous year, so a date in the future is
        // never chosen.
        if (ds.getMonth() < janMonth) ds = ds.addYears(-1);
        return new Pair<>(new EDate(ds.getYear(), janMonth, dd), ts);
      }
      // A full four-digit year is used as given.
      return new Pair<>(new EDate(janYear, janMonth, dd), ts);
    }
    
    /**
     * 商品JANでの取引検索。
     */
    private Set<Long> selectByGoodsJan(ProgressTracker progRoot, String janCode, int max) {
      // Resolves the string to goods ids (in-store code, alternate in-store code, then JAN), then
      // returns up to max trades containing those goods.
      if (LOG.isTraceEnabled()) LOG.trace("selectByGoodsJan " + janCode + "," + max);

      if (progRoot == null) progRoot = new ProgressTracker();
      assert(max >= 0);

      if (max == 0) {
      	progRoot.done();
      	return Collections.EMPTY_SET;
      }
      
      // Four progress units for the lookup stages; the trade query gets its own child tracker
      // later.
      ProgressTracker progArray =progRoot.createChild(null, 4);
      InstoreJan instoreJan = InstoreJan.getInstance(session);
      Long[] goodsIds = null;
      
      Goods.GoodsStore gst = session.getStore(Goods.class);
      
      //　インストアJanですか？
      Integer code = instoreJan.getGoodsFormat().decode(janCode);
      
      // An in-store code that decodes but has no goods record falls through to the next format.
      if (code != null) {
        Goods goods = gst.findByCode(code);
        if (LOG.isTraceEnabled()) LOG.trace (" goods code " + code+","+goods);
        if (goods != null) {
          goodsIds = new Long[]{goods.f_id};
        }
      }
      
      progArray.inc();
      
      // 別形式のインストアJanですか？
      if (goodsIds == null) {
        // The alternate format is only tried when the first one found no goods.
        code = instoreJan.getAltGoodsFormat().decode(janCode);
        
        if (code != null) {
          Goods goods = gst.findByCode(code);
          if (LOG.isTraceEnabled()) LOG.trace (" goods code " + code+","+goods);
          if (goods != null) {
            goodsIds = new Long[]{goods.f_id};
          }
        }
        progArray.inc();
      }
      
      // 商品マスタ
      if (goodsIds == null) {
        // The plain JAN lookup can match several goods records; all their ids are searched, and no
        // match ends with an empty set.
        Goods[] foundGoodsArray = gst.findByJan(janCode);
        if (LOG.isTraceEnabled()) LOG.trace(" getByJanCode " + foundGoodsArray.length);
        if (foundGoodsArray == null || foundGoodsArray.length == 0) return Collections.EMPTY_SET;
        goodsIds = (new ArrayConverter<Goods,Long>(Long.class) {@Override
          public Long convert(Goods value) {
            return value.f_id;
          }
        }).convertToArray(foundGoodsArray);
      } 

      progArray.done();
      
      if (goodsIds == null) {
      	progRoot.done();
      	return Collections.EMPTY_SET;
      }
      
      return selectByGoodsIds(progArray.createChild("商品検索", 1), goodsIds, max);
    }

    public CustomerTrade[] findByGoods(ProgressTracker progRoot, Goods goods, int max) {
    	if (progRoot == null) progRoot = new ProgressTracker();
    	ProgressTracker progArray = progRoot.createChild(null, 3);
    	// The same goods-to-trade query as the JAN search, for one known goods record, sorted
    	// newest first.
    	Set<Long> ids = selectByGoodsIds(progArray.createChild("レコード件数", 1), new Long[]{goods.f_id}, max);
    	CustomerTrade[] result = getRecordsByIds(progArray.createChild("レコード取得", 1), ids);
    	sortByDate(result);
  		progRoot.done();
    	return result;
    }
    
    private Set<Long> selectByGoodsIds(ProgressTracker prog, Long[] goodsIds, int max) {

    	if (LOG.isTraceEnabled()) LOG.trace("doSelectByGoodsIds " + goodsIds.length + "," + max);
    	
    	if (prog == null) prog = new ProgressTracker();
          
      Set<Long> result = new HashSet<>();
      // Each matching goods line yields a row, so one trade can appear several times. The query
      // reads at most 2*max rows, the set drops repeats, and ids stop being added once max are
      // held. For max 50 that means up to 100 rows and at most 50 trades.
      QueryResult qr = session.query(
        "select first "+ 2*max+" CT.f_id, TR.trc_date from gs_cust_trade CT" +
        " left outer join gs_cust_trade_goods TGO on TGO.ctg_cust_trade_id=CT.f_id" +
        " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id" +
        " where CT.ctd_trade_state in ([) and TGO.ctg_goods_id in ([)"+
        " order by TR.trc_date desc, TR.trc_time desc", TradeState.getOpenStates(), goodsIds      		
      );
      try {
        while (qr.next()) {
          prog.reportActivity();
          Long id = (Long)qr.getObject(0);
          qr.getDate(1);
          // The loop keeps reading after the set is full, so every fetched row still reports
          // progress.
          if (result.size() < max) result.add(id);
        }
      } finally {
        qr.close();
      }
      prog.done();
      if (LOG.isTraceEnabled()) LOG.trace(" result " + result.size());
      return result;
    }
 
    /**
     * 指定日より前の完了済み取引を削除する。
     */
    public void deleteBefore(EDate startDate) {
      // Deletes COMPLETED trades whose trace date is before startDate, in one transaction. Trades
      // in any other state are kept.
      if (LOG.isTraceEnabled()) LOG.trace("deleteAllBefore " + startDate);
      Transaction savept = session.beginTransaction();
      try {
        // Return trades go first because they point at normal trades through ctd_return_trade_id.
        Set<Long> returnTradeIds = session.queryIds("select CTD.f_id from gs_cust_trade CTD" +
           " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id" +
           " where trc_date < ? and ctd_return_trade_id is not null",
          startDate
        );
        
        if (LOG.isTraceEnabled()) LOG.trace("return trade count " + returnTradeIds.size());
        
        int count = 0;
        for (Long id: returnTradeIds) {
          CustomerTrade goodsReceiptReturn = (CustomerTrade)session.getRecord(id);
          // Non-completed trades found by the date query are skipped.
          if (goodsReceiptReturn.getTradeState() != TradeState.COMPLETED) continue;
          goodsReceiptReturn.deleteCascade(null);
          count++;
          if (LOG.isTraceEnabled()) LOG.trace("return-trade " + count+"/"+returnTradeIds.size());
        }
        
        Set<Long> normalTradeIds = session.queryIds("select CTD.f_id from gs_cust_trade CTD" +
            " left outer join gs_trace TRC on TRC.f_id=ctd_trace_id" +
            " where trc_date < ? and ctd_return_trade_id is null",
           startDate
           );
        
        if (LOG.isTraceEnabled()) LOG.trace("normal trade count " + normalTradeIds.size());
        
        count = 0;
        for (Long id: normalTradeIds) {
          CustomerTrade goodsReceiptSales = (CustomerTrade)session.getRecord(id);
          if (goodsReceiptSales.getTradeState() != TradeState.COMPLETED) continue;
          // A DbException while deleting one normal trade is printed to stderr and the loop
          // continues, so the remaining trades are still processed and count still advances.
          try {
            goodsReceiptSales.deleteCascade(null);
          }catch (DbException ex) {
            System.err.println(ex.getMessage());
          } 
          count++;
        
          if (LOG.isTraceEnabled()) LOG.trace("normal-trade " + count+"/"+normalTradeIds.size());
        }
        
        
        // Same commit-then-rollback pattern as closeTrades.
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }
  
  /**
   * 取引を読み取るためのクエリ。
   */
  public static class TradeQuery extends RecordQuery<CustomerTrade> {
  	public CustomerInfoTable joins;
    public ViewNode traceJoin;
    public ViewNode serverJoin;
    public ViewNode terminalJoin;
    public ViewNode personJoin;
    public ViewNode customerJoin;
    
    public TradeQuery(Session session) {
      super(session, CustomerTrade.class);
      // The view joins the trade to its trace. Terminal and Staff hang off the trace, Person hangs
      // off the Staff join, and Customer plus CustomerInfoTable hang off the trade. The fields
      // keep handles to these nodes.
      viewBuilder = new DefaultNestedViewerBuilder(session,
      	new ViewElement[]{
          rootTable = new RootTable<>(CustomerTrade.class),
          traceJoin = new JoinedTable<>(Trace.class, (ViewNode)rootTable),
          serverJoin = new JoinedTable<>(Terminal.class, traceJoin),
          terminalJoin = new JoinedTable<>(Staff.class, traceJoin),
          personJoin = new JoinedTable<>(Person.class, terminalJoin),
          customerJoin = new JoinedTable<>(Customer.class, (ViewNode)rootTable),
          joins = new CustomerInfoTable(customerJoin)
        }
      );
    }
  }
  
  public static class ReturnTradeQuery extends RecordQuery<CustomerTrade> {
  	public CustomerInfoTable joins;
    public ViewNode traceJoin;
    public ViewNode serverJoin;
    public ViewNode terminalJoin;
    public ViewNode personJoin;
    public ViewNode customerJoin;
    
    public ReturnTradeQuery(Session session) {
      super(session, CustomerTrade.class);
      // Builds the same joined view as TradeQuery; only the row selection set by setReturnTradeId
      // differs.
      viewBuilder = new DefaultNestedViewerBuilder(session,
      	new ViewElement[]{
          rootTable = new RootTable<>(CustomerTrade.class),
          traceJoin = new JoinedTable<>(Trace.class, (ViewNode)rootTable),
          serverJoin = new JoinedTable<>(Terminal.class, traceJoin),
          terminalJoin = new JoinedTable<>(Staff.class, traceJoin),
          personJoin = new JoinedTable<>(Person.class, terminalJoin),
          customerJoin = new JoinedTable<>(Customer.class, (ViewNode)rootTable),
          joins = new CustomerInfoTable(customerJoin)
        }
      );      
    }
    
    /**
     * Selects the trades that return against the given trade, ordered by id. A null id clears the
     * query.
     */
    public void setReturnTradeId(Long returnTradeId) {
    	if (returnTradeId == null) {
    		clear(); return;
    	}
    	setSql("select f_id from gs_cust_trade where ctd_return_trade_id="+returnTradeId+" order by f_id");
    }
    
  }
    
  // Returns a new RecoveryInfo bound to this trade. Edits to it reach the trade only through
  // setRecoveryInfo.
  public RecoveryInfo getRecoveryInfo() {
  	return new RecoveryInfo(ctd_recovery_method_id, ctd_recovery_date, ctd_credit_remarks);
  }
  
  // Copies all three values, so a RecoveryInfo with null fields clears the recovery data on the
  // trade.
  public void setRecoveryInfo(RecoveryInfo recoveryInfo) {
  	this.ctd_recovery_method_id = recoveryInfo.methodId;
  	this.ctd_recovery_date = recoveryInfo.date;
  	this.ctd_credit_remarks = recoveryInfo.remarks;
  }
  
  public DeliveryInfo getDeliveryInfo() {
  	return new DeliveryInfo(ctd_delivery_date, ctd_delivery_time_id, ctd_delivery_remarks);
  }
  
  // Copies all three delivery values over the trade's fields; the record is not written here.
  public void setDeliveryInfo(DeliveryInfo deliveryInfo) {
  	ctd_delivery_date = deliveryInfo.date;
  	ctd_delivery_time_id = deliveryInfo.timeId;
  	ctd_delivery_remarks = deliveryInfo.remarks;
  }

  /**
   * 所有顧客と担当者を変更する。クローズされている場合などは変更不可。
   */
  public void changeOwners(Customer toCustomer, Person inCharge) {
  	// Checks run before any change. A closed trade always fails. With a new customer, a person in
  	// charge is only allowed when that customer has no cst_person_id. With no customer, inCharge
  	// must also be null.
  	if (ctd_close_number != 0) throw new IllegalArgumentException();
  	if (toCustomer != null) {
  		if (toCustomer.cst_person_id != null) {
  			
  			if (inCharge != null) {
  				throw new IllegalArgumentException();
  			}
  		}
  	}
  	else {
  		if (inCharge != null) throw new IllegalArgumentException();
  	}

  	// 現在の所有顧客を取得
  	RewardsModel fromRewards = null;
    // The old owner's rewards are taken from the customer currently set, before setCustomer
    // replaces it.
    if (getCustomer() != null) {
    	fromRewards = new RewardsModel(getCustomer());
    }

    // 新しい所有顧客/所有者を取得
  	Long newCustomerId = null;
  	RewardsModel toRewards = null;
  	if (toCustomer != null) {
  		newCustomerId = toCustomer.f_id;
  		toRewards = new RewardsModel(toCustomer);
  	}
  
  	// 設定を読み出す
    CustomerReward.Setting setting = CustomerReward.Setting.load(getSession()); 
  	
    // 受領を取得
  	CustomerReceiving.Store recvstore = getSession().getStore(CustomerReceiving.class);
  	// Every receipt booked under this trade's trace moves to the new customer, with any points
  	// granted on it.
  	for (CustomerReceiving recv: recvstore.findByTrace(ctd_trace_id)) {
  		// A null newCustomerId leaves the receipt without a customer, matching a trade with no
  		// owner.
  		recv.crc_customer_id = newCustomerId; // 顧客変更

  		// ポイント処理:取引にポイントが付与されていたか？
  		if (recv.crc_point_amount.hasAmount()) {
  			// 付与ポイントを保存退避
  			GsMoney rewards = recv.crc_suspended_point = recv.crc_point_amount;
  			
  			// 付与ポイントをリセット
  			recv.crc_point_amount = GsMoney.ZERO;
  			
  			// 顧客から減ずる
  			try {
  				// A LockException while taking points back from the old customer stops the change, so
  				// the points are not granted to the new customer; the caller shows it as a DbException.
  				if (fromRewards != null) fromRewards.redeem(rewards);
  			} catch (LockException ex) {
  				// ポイント減算に失敗した場合は中断する
  				throw ex;
  			}
  		}
  		
  		// ポイント加算
  		if (recv.crc_suspended_point.hasAmount() && toRewards != null && setting.isEligible(toCustomer)) {
  			// Points are granted again only when the new customer passes setting.isEligible.
  			// Otherwise they stay in crc_suspended_point. For example, 50 points moved to an
  			// ineligible customer stay suspended and are granted on a later change to an eligible
  			// one.
  			GsMoney rewards = recv.crc_suspended_point;
  			toRewards.addRewards(rewards);
  			recv.crc_suspended_point = GsMoney.ZERO;
  			recv.crc_point_amount = rewards;
  		}
  		// Each receipt is written as it is processed; this method opens no transaction of its own.
  		recv.write(null);
  	}
  	
  	// 取引の顧客、担当者を変更
  	this.setCustomer(toCustomer);
  	// Set after the receipts so getCustomer above still returned the previous owner.
  	this.setInCharge(inCharge);
  	write(null);
  }
  
  /**
   * インストアJANの取得。シリアル番号をもとにJANを生成する。
   * ダメならnull
   */
  public String getSerialJanCode() {
  	// Encodes the serial with the trade format, which selectByInstoreJan decodes when searching.
  	// An invalid format gives null.
  	InstoreJan instoreJan = InstoreJan.getInstance(getSession());
  	InstoreJan.Format head = instoreJan.getTradeFormat();
  	String janCode = null;
  	if (head.isValid()) janCode = head.encode(this.ctd_serial);
  	if (LOG.isTraceEnabled()) LOG.trace("getSerialJanCode " + janCode);
  	return janCode;
  }
  
  /**
   * 回収情報クラス
   */
  public class RecoveryInfo implements Cloneable {

  	/**
  	 * Inner, not static, class: getRecoveryMethod uses the session of the enclosing trade.
  	 */
  	private Long methodId;
		private EDate date;
  	private String remarks;
  	
  	/**
  	 * Only the method id counts; date and remarks without a method still count as empty.
  	 */
  	public boolean isEmpty() {
  		if (methodId == null) return true;
  		return false;
  	}
  	
  	/**
  	 * Object.clone makes a shallow copy, and the clone still belongs to the same enclosing trade.
  	 */
  	@Override
  	public Object clone() {
  		try {
  			return super.clone();
  		} catch (Exception ex) {
  			throw new InternalError();
  		}
  	}
  	
  	public RecoveryInfo(
  		RecoveryMethod recoveryMethod,
  		EDate date, String remarks
  	) {
  		// Takes the id from the method record, so recoveryMethod must not be null.
  		this(recoveryMethod.f_id, date, remarks);
  	}
  	
  	public RecoveryInfo(
  		Long methodId, EDate date, String remarks
  	) {
  	  this.methodId = methodId;
  	  this.date = date;
  	  this.remarks = remarks;
  	}
  	
  	public RecoveryMethod getRecoveryMethod() {
  		RecoveryMethod.RecoveryMethodStore recoveryMethodStore = getSession().getStore(RecoveryMethod.class);
  		return recoveryMethodStore.findRecord(methodId);
  	}
  	
  	public Long getMethodId() {
  		return methodId;
  	}
  	
  	public EDate getDate() {
  		return date;
  	}
  	
  	public String getRemarks() {
  		return remarks;
  	}
  	
  	public void setMethodId(Long methodId) {
  		this.methodId = methodId;
  	}
  	
  	public void setDate(EDate date) {
  		this.date = date;
  	}
  	
  	public void setRemarks(String value) {
  		// Blank input goes through TextUtil.nullIfBlank; the constructor stores remarks as given.
  		this.remarks = TextUtil.nullIfBlank(value);
  	}

  	public void clear() {
  		methodId = null;
  		date = null;
  		remarks = null;
  	}
  	
  	public String toString() {
  		StringBuilder buf = new StringBuilder();
  		// getRecoveryMethod is called twice, so the method record is looked up twice.
  		if (getRecoveryMethod() != null) buf.append("回収方法：").append(getRecoveryMethod().rmd_name).append("　　");
  		if (getDate() != null) buf.append("回収日：").append(getDate().toString()).append("　　");
  		if (getRemarks() != null) buf.append("備考：").append(getRemarks()).append("　　");
  		return buf.toString();
  	}
  }

  /**
   * 納品情報クラス
   */
  public class DeliveryInfo implements Cloneable {

  	/**
  	 * Inner class like RecoveryInfo; getTimeSlot uses the enclosing trade's session.
  	 */
  	private EDate date;
  	private Long timeId;
  	private String remarks;
  	
  	@Override
  	public Object clone() {
  		try {
  			return super.clone();
  		} catch (Exception ex) {
  			throw new InternalError();
  		}
  	}
  	
  	public DeliveryInfo() {
  	}
  	
  	public DeliveryInfo(EDate date, Long timeId, String remarks) {
  	  this.date = date;
  	  this.timeId = timeId;
  	  this.remarks = remarks;
  	}
  	
  	public EDate getDate() {
  		return date;
  	}
  	
  	public Long getTimeId() {
  		return timeId;
  	}
  
  	public TimeSlot getTimeSlot() {
      // No time slot id means no lookup and a null result, which toString uses to leave the slot
      // out.
      if (timeId == null) return null;
  		TimeSlot.TimeSlotFinder tsf = getSession().getStore(TimeSlot.class);
  		return tsf.findRecord(timeId);  		
  	}
  	
  	public String getRemarks() {
  		return remarks;
  	}
  	
  	public void setDate(EDate date) {
  		this.date = date;
  	}
  	
  	public void setTimeId(Long timeId) {
  		this.timeId = timeId;
  	}
  	
  	/**
  	 * Same blank handling as RecoveryInfo.setRemarks.
  	 */
  	public void setRemarks(String value) {
  		this.remarks = TextUtil.nullIfBlank(value);
  	}

  	public void clear() {
  		date = null;
  		timeId = null;
  		remarks = null;
  	}
  	
  	public String toString() {
  		StringBuilder buf = new StringBuilder();
  		if (getDate() != null) buf.append("配送日：").append(getDate().toString()).append("　　");
  		if (getTimeSlot() != null) buf.append("時間帯：").append(getTimeSlot().tsl_name).append("　　");
  		if (getRemarks() != null) buf.append("備考：").append(getRemarks()).append("　　");
  		return buf.toString();
  	}
  }
  
  // Receipts are linked by trace id, not trade id, the same lookup changeOwners uses.
  public CustomerReceiving[] getReceivings() {
  	CustomerReceiving.Store recst = getSession().getStore(CustomerReceiving.class);
  	return recst.findByTrace(ctd_trace_id);
  }
  
	// Deletes charges, goods lines and groups before the trade row, so no child row is left
	// pointing at a removed trade. Opens its own transaction, nested inside the one when called
	// from deleteBefore.
	public void deleteCascade(Object bit) {
		Transaction tx = getSession().beginTransaction();
		try {
			
			// チャージ項目を削除
			for (ReturnGoods charge: getCharges()) charge.deleteRecord(bit);
			
			// 商品項目を削除
			for (CustomerTradeGoods item: getTradeGoods()) item.deleteRecord(bit);
			
			// グループを削除
			for (CustomerTradeGroup group: getGroups()) group.deleteRecord(bit);
			
			// 取引を削除
			deleteRecord(bit);
			// Same commit-then-rollback pattern as TradeStore.closeTrades.
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	/**
	 * 取引グループを取得する。
	 */
	public CustomerTradeGroup[] getGroups() {
		CustomerTradeGroup.Store tgst = getSession().getStore(CustomerTradeGroup.class);
		// Returned in ctp_sort_order order rather than by id.
		return tgst.getRecordsWhere(null, "ctp_cust_trade_id="+f_id+" order by ctp_sort_order");
	}
	
	public PayAllocation[] getRelatedItems() {
		PayAllocation.PayAllocationStore st = getSession().getStore(PayAllocation.class);
		return st.findByTradeId(this.f_id);
	}
	
	// desc is a short label for each payment kind; getPaymentType picks the constant.
	public static enum PaymentType {
		CASH("現計"), CREDIT("掛売"), RETURN("返品"), CASH_RETURN("現返"), CREDIT_RETURN("掛返");
		
		public final String desc;
		
		private PaymentType(String desc) {
			this.desc = desc;
		}
	}
	
	/**
	 * 取引状態enum。
	 */
	public static enum TradeState {
		/** 無効(作成途中) */
		INVALID("無効"),
		/** 見積中 */
		ESTIMATING("見積中"),
		/** 数量と請求書を承認 */
		APPROVAL("承認済"),
		/** 確定された。 */
		FIXED("進行中"),
		/** 完了した */
		COMPLETED("完了"),
		/** 削除済 */
		DELETED("削除済");
				
		/**
		 * A display label only; rows store the ordinal, not this text.
		 */
		public final String desc;
		private TradeState(String desc) {
			this.desc = desc;
		}
		
		/**
		 * Ordinals are boxed in an Object[] so the ORM can expand them into a ([) IN list, as the
		 * search queries do.
		 */
		public static Object[] getOpenStates() {
			return new Object[] {FIXED.ordinal(), COMPLETED.ordinal()};
		}
		
	};
	
}
