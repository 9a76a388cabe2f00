/*
 * Records one payment received from a customer: the amount, change, transfer fee, discount, point
 * amounts, state and close count, with links to trace, pay method, customer and bank. Schema joins
 * the receiving to its trace (then terminal, staff and person), to its pay method, to its customer
 * (extended by CustomerInfoTable) and to its bank. Store counts rows by state, creates on-sales
 * receivings that replace any earlier row for the same trace and method, and deletes receivings
 * whose trace date is before a given date. The getters load referenced rows through the session's
 * stores. crc_state holds a ReceivingState ordinal.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinParent;
import com.cm55.gs.orm.join.JoinSchema;
import com.cm55.gs.orm.join.JoinTree;
import com.cm55.gs.orm.join.TableJoin;
import com.cm55.gs.orm.join.root.RootTable;
import com.cm55.util.EDate;

import java.util.Set;

/**
 * 顧客からの入金。
 * 
 * crc_customer_idはnullのことも有り 
 */

@TableMapping(
  tableName="gs_cust_receiving", description="顧客入金", 
  keyClass=CustomerReceiving.Store.class, 
  indexColumns="0:crc_state", 
  sequenceName="crc")
public class CustomerReceiving extends Record {

  public static class Schema extends JoinSchema<CustomerReceiving> {
    public Schema(Session session) {
      super(session, CustomerReceiving.class);      
      joinTree = new JoinTree(
        session,
        new JoinNode[] {
          rootNode = receivingBinding = new RootTable<CustomerReceiving>(CustomerReceiving.class),
          traceBinding = new TableJoin<Trace>(Trace.class, (JoinParent)rootNode),
          serverBinding = new TableJoin<Terminal>(Terminal.class, traceBinding), 
          customerBinding = new TableJoin<Staff>(Staff.class, traceBinding),
          paymentBinding = new TableJoin<Person>(Person.class, customerBinding),
          methodBinding = new TableJoin<CustomerPayMethod>(CustomerPayMethod.class, (JoinParent)rootNode),
          customerRefBinding = new TableJoin<Customer>(Customer.class, (JoinParent)rootNode),
          allocationBinding = new CustomerInfoTable(customerRefBinding),
          bankBinding = new TableJoin<Bank>(Bank.class, (JoinParent)rootNode)
        }
      );
    }
    public RootTable<CustomerReceiving> receivingBinding;
    public TableJoin<Trace> traceBinding;
    public TableJoin<Staff> customerBinding;
    public TableJoin<Person> paymentBinding;
    public TableJoin<Terminal> serverBinding;
    public TableJoin<CustomerPayMethod> methodBinding;
    public TableJoin<Customer> customerRefBinding;
    public CustomerInfoTable allocationBinding;
    public TableJoin<Bank> bankBinding;
  }
  
  public static class Store extends RecordStore<CustomerReceiving> {
    
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    

    /**
     * The ordinal is inlined into the SQL, so it matches crc_state as written by setState. A null
     * state fails at ordinal(), and a NULL count becomes 0.
     */
    public int countByState(ReceivingState state) {
      QueryResult result = session.executeQuery("select count(*) from gs_cust_receiving where crc_state=" + 
        state.ordinal());
      try {
        result.next();
        Number value = result.getNumber(0);
        if (value == null) return 0;
        return value.intValue();
      } finally {
        result.close();
      }
    }
    
    public CustomerReceiving create(Long trace_id, CustomerPayMethod.PayMethodSystem system, GsMoney amount) {
      CustomerPayMethod.CustomerPayMethodStore methodStore = 
        session.getStore(CustomerPayMethod.class);
      // The overload below reads method.f_id, so the method found for this system must be
      // non-null.
      CustomerPayMethod method = methodStore.findBySystem(system);
      return create(trace_id, method, amount);
    }
    
    public CustomerReceiving create(Long trace_id, CustomerPayMethod method, GsMoney amount) {
      // Any earlier row for the same trace and method is deleted first, so after the call there is
      // at most one such row. For example, creating 500 and then 0 for one trace and method leaves
      // no row, and the second call returns null.
      deleteWhere(null, "crc_trace_id="+trace_id+" and crc_method_id="+method.f_id);
      if (amount.isZero()) return null;
      
      CustomerReceiving rec = newRecord();
      rec.crc_amount = amount;      
      rec.crc_method_id = method.f_id;
      rec.crc_trace_id = trace_id;
      // findByTrace asserts this flag on every row it returns.
      rec.crc_on_sales = true;
      rec.insert(null);
      return rec;
    }
        
    public CustomerReceiving[] findByTrace(Long trace_id) {
      CustomerReceiving [] recs = getRecordsWhere(null, "crc_trace_id="+trace_id);
      for (CustomerReceiving rec: recs) {
        // The check runs only when assertions are enabled in the JVM; otherwise the rows are
        // returned unchecked.
        assert(rec.crc_on_sales);
      }
      return recs;      
    }
        
    public void removeBefore(EDate date) {
      Transaction savept = session.savepoint();
      try {
        // Because of the left outer join, a receiving without a matching trace has a NULL
        // trc_date. The comparison excludes that row, so it is never deleted here.
        Set<Long> ids = session.queryIdSet(
          "select CRC.f_id from gs_cust_receiving CRC left outer join gs_trace TRC on TRC.f_id=crc_trace_id where trc_date < ? ",
          date
        );
        for (Long id: ids) {
          CustomerReceiving rec = (CustomerReceiving)session.loadRecord(id);
          // A row that fails with DbException is skipped, so the remaining rows are still deleted
          // and committed together.
          try {
            rec.deleteRecord(null);
          } catch (DbException t) {
            // 削除できないものは無視する
          }
        }
        savept.commit();
      } finally {
        // If anything before commit throws, this rollback undoes the deletions done since the
        // savepoint.
        savept.rollback();
      }
    }
    
    
  }
  
  @Column(description="トレース", reference=Trace.class)
  public Long crc_trace_id;
  
  @Column(description="販売と同時に入金されたことを示す。たいていは現金、ポイント、商品券などの場合")
  public boolean crc_on_sales;

  @Column(description="支払顧客への参照。不明の場合もある。また支払顧客と割当顧客は異なる", reference=Customer.class, nullable=true)  
  public Long crc_customer_id;
  
  /** 入金金額 */
  @Column(description="入金金額", type = Integer.class)
  public GsMoney crc_amount;
  
  /**
   * お釣り。入金金額とお釣り額を加算したものがお預かり金額。
   */
  @Column(description="お釣り。入金金額とお釣り額を加算したものがお預かり金額", type = Integer.class)
  public GsMoney crc_change = GsMoney.ZERO;
  
  @Column(reference=CustomerPayMethod.class, description="顧客支払方法")
  public Long crc_method_id;
  
  /** 
   * こちらが負担した場合の振込手数料  
   */
  @Column(description="こちらが負担した場合の振込手数料", type = Integer.class)
  public GsMoney crc_transfer_fee = GsMoney.ZERO;
  
  /** 入金時値引き。請求金額とのわずかな差のある場合の値引き */
  @Column(description="入金時値引き。請求金額とのわずかな差のある場合の値引き", type = Integer.class)
  public GsMoney crc_discount = GsMoney.ZERO;
  
  /**
   * Positive value means points were earned by this receiving but not yet added.
   */
  @Column(type = Integer.class, description="この入金でポイントが発生したが付加されていない場合に正値として表現する")
  public GsMoney crc_suspended_point = GsMoney.ZERO;
  
  
  @Column(description="この入金でポイントを付加した場合は正値、削除した場合は負値\n", type = Integer.class)
  public GsMoney crc_point_amount = GsMoney.ZERO;
  
  /** （銀行入金などの場合の）振込日。処理日とは異なる場合がある。 */
  @Column(description="（銀行入金などの場合の）振込日。処理日とは異なる場合がある。", nullable=true)
  public EDate crc_remit_date;
  
  @Column(description="備考", size=0, nullable=true)  
  public String crc_remarks;
  
  /** 状態。{@link ReceivingState}の序数 */
  @Column(description="状態")
  public int crc_state;

  /**
   * 支払銀行。nullのこともある。
   */
  @Column(description="支払銀行", nullable=true, reference=Bank.class)
  public Long crc_bank_id;
    
  /**
   * 締め数。この入金にぶらさがる割当てのうち、締められているものの数。
   */
  @Column(description="締め数。この入金にぶらさがる割当てのうち、締められているものの数")
  public int crc_close_count;
  
  @Column(description="売掛入金")
  public boolean crc_receivable;

  /**
   * Ordinals 0 to 3 are what crc_state stores. Reordering or inserting constants changes the
   * meaning of existing rows. INVALID is ordinal 0, the default int value of crc_state in a new
   * record.
   */
  public static enum ReceivingState {
    INVALID("無効"),
    RECONCILED("○消込済"),
    /** 保留*/
    SUSPENDED("△保留中"),
    /** 削除済み*/
    DELETED("×削除済");    
    ReceivingState(String desc) {
      this.desc = desc;
    }
    public final String desc;  
  }
  
  
  @Override
  public String toString() {
    return 
      getReceivingState().desc+
      ", on_sales:"+crc_on_sales+
      ", amount:"+crc_amount+
      ", change:"+crc_change;
  }

  /**
   * 入金金額に振込手数料と入金時値引きを加えた金額を返す。
   */
  public GsMoney getNetAmount() {
    return crc_amount.add(crc_transfer_fee).add(crc_discount);
  }
  
  public ReceivingState getReceivingState() {
    // A crc_state outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    return ReceivingState.values()[crc_state];
  }
  
  public void setState(ReceivingState state) {
    crc_state = state.ordinal();
  }
    
  public Trace getTrace() {
    Trace.TraceStore traceStore = getSession().getStore(Trace.class);
    return traceStore.findRecord(crc_trace_id);
  }
  
  public CustomerPayMethod getMethod() {
    CustomerPayMethod.CustomerPayMethodStore methodStore = getSession().getStore(CustomerPayMethod.class);
    return methodStore.findRecord(crc_method_id);
  }
  
  public Bank getBank() {
    // A null bank id returns null without querying the store.
    if (crc_bank_id == null) return null;
    Bank.BankFinder bankStore = getSession().getStore(Bank.class);
    return bankStore.findRecord(crc_bank_id);
  }
  
  public PayAllocation[] loadAllocations() {
    PayAllocation.PayAllocationStore store = getSession().getStore(PayAllocation.class);
    // Returns all allocations whose cpa_cust_receiving_id equals this record's f_id.
    return store.getRecordsWhere(null, "cpa_cust_receiving_id="+f_id);
  }
  
  
  public Customer getCustomer() {
    if (crc_customer_id == null) return null;
    Customer.CustomerStore store = getSession().getStore(Customer.class);
    return store.findRecord(crc_customer_id);
  }
    
  
  public GsMoney getAmountWithChange() {
    // Amount plus change is the sum handed over. For example, an amount of 800 with change of 200
    // gives 1000.
    return crc_amount.add(crc_change);
  }
      
  /**
   * Counts the closed allocation rows of this receiving, then writes the record back immediately.
   */
  public void updateCloseCount() {
    // Only allocations with a nonzero cpa_close_number count as closed.
    crc_close_count = getSession().queryInt(
      "select count(*) from gs_cust_pay_alloc where cpa_cust_receiving_id="+f_id+" and cpa_close_number<>0"
    );    
    write(null);
  }

  
}
