/*
 * Stores one closing batch that groups debit notes, with its close number, the counts of customers
 * with and without receivables, the charged total and the close date. Schema builds a join tree
 * rooted at this record. Trace joins the root, Terminal and Staff join Trace, and Person joins
 * Staff. getTrace and getBinders resolve related rows through the session's stores.
 * Store.getMaxCloseNumber reads the highest close number in the table.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinParent;
import com.cm55.gs.orm.join.JoinSchema;
import com.cm55.gs.orm.join.JoinTree;
import com.cm55.gs.orm.join.TableJoin;
import com.cm55.gs.orm.join.root.RootTable;
import com.cm55.util.EDate;

/**
 * {@link DebitNote}のまとめ単位。
 */
@TableMapping(
  tableName="gs_cust_dn_binder", keyClass=CustomerDnBinder.Store.class, 
  sequenceName="cdb"
)
public class CustomerDnBinder extends Record {

  public static class Schema extends JoinSchema<CustomerDnBinder> {
    public Schema(Session session) {
      super(session, CustomerDnBinder.class);      
      // Each TableJoin receives its parent node, so the array lists parents before children. The
      // public binding fields are assigned inside the array expression, so they hold nodes only
      // after this constructor runs.
      joinTree = new JoinTree(
        session,
        new JoinNode[] {
          rootNode = new RootTable<CustomerDnBinder>(CustomerDnBinder.class),
          tradeBinding = new TableJoin<Trace>(Trace.class, (JoinParent)rootNode),
          serverBinding = new TableJoin<Terminal>(Terminal.class, tradeBinding), 
          customerBinding = new TableJoin<Staff>(Staff.class, tradeBinding),
          paymentBinding = new TableJoin<Person>(Person.class, customerBinding)
        }
      );
    }
    public JoinParent tradeBinding;
    public JoinParent serverBinding;
    public JoinParent customerBinding;
    public JoinParent paymentBinding;
  }
    
  @Column(description="トレース", reference=Trace.class)
  public Long cdb_trace_id;
    
  @Column(description="締め番号", unique=true)  
  public int cdb_close_number;
  
  @Column(description="売掛のある顧客数")
  public int cdb_chargeables;
  
  @Column(description="売掛の無い顧客数")
  public int cdb_non_chargeables;
  
  @Column(description="請求金額合計", type=Integer.class)
  public GsMoney cdb_charged_total;
  
  @Column(description="締日")
  public EDate cdb_closed_date;
  
  /**
   * Returns whatever Trace.TraceStore.findRecord gives for cdb_trace_id, including when that id is
   * null.
   */
  public Trace getTrace() {
    Trace.TraceStore traceStore = getSession().getStore(Trace.class);
    return traceStore.findRecord(cdb_trace_id);
  }
    
  public DebitNote[] getBinders() {
    DebitNote.DebitNoteStore store = getSession().getStore(DebitNote.class);
    // Returns every DebitNote whose cdn_binder_id equals this record's f_id, which is concatenated
    // into the condition.
    return store.getRecordsWhere(null, "cdn_binder_id="+f_id);
  }
  
  public static class Store extends RecordStore<CustomerDnBinder> {
    public Store(Session session, EntityMapping mapping) { super(session, mapping); }
    public int getMaxCloseNumber() {
      // On an empty table max() yields SQL NULL, which the null check below turns into 0.
      QueryResult result = session.executeQuery("select max(cdb_close_number) from gs_cust_dn_binder");
      try {
        result.next();
        Number value = result.getNumber(0);
        if (value == null) return 0;
        return value.intValue();
      } finally {
        // Closing in finally releases the result even when next or getNumber throws.
        result.close();
      }
    }
    
  }
  
}
