/*
 * Summarizes one month of customer receipts, grouped by payment method and bank. The model starts
 * at the month before a newly created YearMonth. setYearMonth clears the cached slots, and size or
 * getSlot run the grouped query on first access. Each result row becomes a ReceivingSlot that also
 * looks up its payment method and bank records.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

import java.util.ArrayList;

public class ReceivingModel 
{
  private static final Logger LOG = LogFactory2.getLogger(ReceivingModel.class);  
  
  protected Session session;

  public ReceivingModel(Session session) {
    this.session = session;
    yearMonth = new YearMonth();
    // The default period is one month before the value a new YearMonth holds.
    yearMonth.addMonths(-1);
  }

  public class ReceivingSlot
  {
    public final Long methodId;
    public final CustomerPayMethod payMethod;
    public final Long bankId;
    public final Bank bank;
    public final int amount;
    public final int transferFee;
    public final int discount;
    
    /**
     * Each slot fetches its payment method record and, if a bank id is present, its bank record;
     * bank stays null otherwise.
     */
    private ReceivingSlot(Long methodId, Long bankId, int amount, int transferFee, int discount) {
      
      CustomerPayMethod.CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
      payMethod = methodStore.findById(methodId);
            
      this.methodId = methodId;
      this.bankId = bankId;
      if (bankId != null) {
        Bank.BankFinder bankStore = session.getStore(Bank.class);
        bank = bankStore.findById(bankId);
      } else {
        bank = null;
      }
      this.amount = amount;
      this.transferFee = transferFee;
      this.discount = discount;
    }
  }
  
  protected YearMonth yearMonth;              
  protected Customer customer;
  protected ReceivingSlot[] slots;
    
  public YearMonth getYearMonth() { return yearMonth; }
  
  public void setYearMonth(YearMonth yearMonth) {
    this.yearMonth = yearMonth;
    reset();
  }
    
  public int size() { load(); return slots.length; }
  
  public ReceivingSlot getSlot(int row) {
    load();
    return slots[row];
  }
  
  protected void reset() {
    slots = null;
  }
  
  protected void load()
  {
    // A non-null slots array is the cache; reset clears it so the next access queries again.
    if (slots != null) return;
    
    StringBuilder sql = new StringBuilder();
    sql.append("select crc_method_id,crc_bank_id,sum(crc_amount),sum(crc_transfer_fee),sum(crc_discount)");
    sql.append(" from gs_cust_receiving R");
    sql.append("  left outer join gs_trace T on T.f_id=R.crc_trace_id");
    // BETWEEN covers the month's first and last dates inclusively; receipts whose trace row is
    // missing have a null date and do not match.
    sql.append(" where T.trc_date between ? and ?");
    sql.append(" group by crc_method_id,crc_bank_id");
    QueryResult qr = session.query( 
      sql.toString(),      
      yearMonth.getFirstDate(), yearMonth.getLastDate()
    );
    ArrayList<ReceivingSlot> slotList = new ArrayList<ReceivingSlot>();
    try {
      while (qr.next()) {
        // カラム順
        Long methodId = (Long)qr.getObject(0);
        Long bankId = (Long)qr.getObject(1);
        Number amount = (Number)qr.getObject(2);
        Number fee = (Number)qr.getObject(3);
        Number discount = (Number)qr.getObject(4);
        slotList.add(new ReceivingSlot(methodId, bankId,
            amount.intValue(), fee.intValue(), discount.intValue()
            )); 
      }
    } finally {
      // The result is closed in finally, so it is released even if a cast or slot construction
      // fails.
      qr.close();
    }
    slots = slotList.toArray(new ReceivingSlot[0]);    
  }
}
