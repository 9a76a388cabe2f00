/*
 * Lists one customer's valid trades whose received-on-sale amount is below the sales price, oldest
 * trace first. Optionally the list keeps only trades with positive receivable money. Both setters
 * clear the cache, and size, getItem and getTotalReceivable load it on first use. Loading also
 * sums the receivable money of the listed trades. Each TradeEntry keeps only the trade id and
 * fetches the record from the session on every getTrade call.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/** 
 * 取引未払一覧
 */
public class TradeReceivableModel
{
  private static final Logger LOG = LogFactory2.getLogger(TradeReceivableModel.class);
  
  protected Session session;
  
  /**
   * 顧客
   */
  protected Customer customer;
  
  /**
   * 未収のみの選択肢
   */
  protected boolean receivableOnly = true;
  
  /**
   * 取引項目
   */
  protected TradeEntry[] items;
  
  /**
   * 未払金の合計
   */
  protected GsMoney totalReceivable;
  
  public TradeReceivableModel(Session session)
  {
    this.session = session;
  }
  
  public void setCustomer(Customer customer)
  {    
    this.customer = customer;
    reset();
  }
  
  public Customer getCustomer()
  {
    return customer;
  }

  public void setReceivableOnly(boolean receivableOnly) {
    this.receivableOnly = receivableOnly;
    reset();
  }
  
  public boolean isReceivableOnly() { return receivableOnly; }
  
  /**
   * 取引項目数
   */
  public int size()
  {
    load();
    return items.length;
  }
  
  /**
   * 取引項目を得る
   */
  public TradeEntry getItem(int index)
  {
    load();
    return items[index];
  }
  
  /**
   * 未払金の合計を得る
   */
  public GsMoney getTotalReceivable()
  {
    load();
    return totalReceivable;
  }
  
  protected void reset() {
    items = null;
  }
  
  /**
   * プリロード。
   */
  protected void load()
  {
    // A null items array marks the cache as empty; the total is restarted at zero before each
    // load.
    if (items != null) return;
    
    totalReceivable = GsMoney.ZERO;
    
    if (customer == null) {
      items = new TradeEntry[0];
      return;
    }           
    // A trade is listed while ctd_on_sales_receiving is less than ctd_sales_price; the customer id
    // is placed directly into the SQL text.
    String sql = "select CT.f_id from gs_cust_trade CT"+
      " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"+
      " where CT.ctd_valid=1 and CT.ctd_customer_id="+customer.f_id+
      " and CT.ctd_on_sales_receiving < CT.ctd_sales_price";
    // With receivableOnly off, trades with zero or negative receivable money are listed as well.
    if (receivableOnly) {
      sql += " and CT.ctd_receivable_money > 0";
    }
    sql += " order by TR.trc_date, TR.trc_time";      
    items = new ArrayConverter<Long, TradeEntry>(TradeEntry.class) {

      @Override
      protected TradeEntry convert(Long field) {
        return new TradeEntry(field);
      }      
    }.convertToArray(session.queryArray(Long.class, sql));

    // The total covers every listed trade. Example: receivables 300 and 200 give a total of 500.
    for (TradeEntry slot: items) {
      totalReceivable = totalReceivable.plus(slot.getTrade().getReceivableMoney());        
    }
  }
  
  public class TradeEntry
  {      
    private Long tradeId;      
    
    private TradeEntry(Long tradeId) {
      this.tradeId = tradeId;
    }
    
    /**
     * Each call looks the record up again through the session by its id.
     */
    public CustomerTrade getTrade() { return session.getRecord(tradeId); }
  }
}
