/*
 * Maps a cash movement outside sales: a trace, an optional item kind, a payment method, a
 * direction ordinal, an amount and an active flag, with getters that fetch related rows through
 * the session. Records is a join query rooted at these rows. It joins the trace, the trace's staff
 * and that staff's person, the item kind and the payment method. load takes SQL that picks
 * movement ids, and get returns any joined row of a given row by class.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinQuery;
import com.cm55.gs.orm.join.JoinedTable;
import com.cm55.gs.orm.join.root.RootNode;

/**
 * レジの入出金。売上以外でレジに入れた・レジから出した金額。
 * 取り消すとrac_activeがfalseになり、残高からも戻される。
 */
@TableMapping(tableName="gs_regi_activity", keyClass=CashTransaction.Store.class, description="レジ入出金", sequenceName="rac")
public class CashTransaction extends Record {

  @Column(refClass=Trace.class, description="日時・端末・担当者のトレース")
  public Long rac_trace_id;

  @Column(refClass=ActivityKind.class, description="入出金項目", nullable=true)
  public Long rac_kind_id;

  @Column(refClass=CustomerPayMethod.class, description="金種(支払方法)")
  public Long rac_method_id;

  /**
   * Held as an ordinal; getType indexes values() with it, so an out-of-range value throws.
   */
  @Column(description="入出金の種類(CashTransactionTypeの序数)")
  public int rac_type;

  @Column(description="金額", type=Integer.class)
  public GsMoney rac_amount = GsMoney.ZERO;

  @Column(description="有効。取り消すとfalse")
  public boolean rac_active = true;

  public CashTransactionType getType() { return CashTransactionType.values()[rac_type]; }
  public void setType(CashTransactionType type) { rac_type = type.ordinal(); }

  public Trace getTrace() { return getSession().findById(rac_trace_id); }

  public ActivityKind getKind() {
    // A null kind returns null without a session lookup.
    if (rac_kind_id == null) return null;
    return getSession().findById(rac_kind_id);
  }

  /** 金種 */
  public CustomerPayMethod getCashKind() { return getSession().findById(rac_method_id); }

  /** 残高を更新する端末のID */
  public Long getBalanceTarget() { return getTrace().trc_terminal_id; }

  public static class Store extends RecordStore<CashTransaction> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }

  /**
   * 入出金の一覧。入出金にトレース、スタッフの個人、入出金項目、金種を結合する。
   */
  public static class Records extends JoinQuery {
    public final RootNode<CashTransaction> activityTable;
    public final JoinedTable<Trace> traceTable;
    public final JoinedTable<Staff> staffRecordTable;
    public final JoinedTable<Person> staffTable;
    public final JoinedTable<ActivityKind> kindTable;
    public final JoinedTable<CustomerPayMethod> methodTable;
    /** 行のレコードの取得先 */
    public final Records records = this;

    public Records(Session session) {
      // Java allows no statements before this(...). So the nodes are built by a static helper and
      // passed in, which lets the private constructor give the same array both to super and to the
      // typed fields.
      this(session, nodes());
    }

    @SuppressWarnings("unchecked")
    private Records(Session session, JoinNode[] nodes) {
      super(session, nodes);
      // These indices must follow the order in which nodes() builds the array.
      activityTable = (RootNode<CashTransaction>)nodes[0];
      traceTable = (JoinedTable<Trace>)nodes[1];
      staffRecordTable = (JoinedTable<Staff>)nodes[2];
      staffTable = (JoinedTable<Person>)nodes[3];
      kindTable = (JoinedTable<ActivityKind>)nodes[4];
      methodTable = (JoinedTable<CustomerPayMethod>)nodes[5];
    }

    /**
     * Trace, kind and method join to the movement, staff joins to the trace, and person joins to
     * the staff.
     */
    private static JoinNode[] nodes() {
      RootNode<CashTransaction> activity = new RootNode<>(CashTransaction.class);
      JoinedTable<Trace> trace = new JoinedTable<>(Trace.class, activity);
      JoinedTable<Staff> staff = new JoinedTable<>(Staff.class, trace);
      return new JoinNode[] {
        activity, trace, staff,
        new JoinedTable<>(Person.class, staff),
        new JoinedTable<>(ActivityKind.class, activity),
        new JoinedTable<>(CustomerPayMethod.class, activity)
      };
    }

    /** 入出金のf_idを返すSQLで読み込む */
    public void load(String sql, Object... params) {
      // The SQL is set on the root node only, and then the inherited no-argument load runs.
      activityTable.setSql(sql, params);
      load();
    }

    /** row行目の、指定クラスの表のレコード */
    @SuppressWarnings("unchecked")
    public <T extends Record> T get(int row, Class<T> recordClass) {
      // Classes are compared by identity, so a subclass of a listed class does not match and ends
      // in IllegalArgumentException.
      if (recordClass == CashTransaction.class) return (T)activityTable.getRecord(row);
      if (recordClass == Trace.class) return (T)traceTable.getRecord(row);
      if (recordClass == Staff.class) return (T)staffRecordTable.getRecord(row);
      if (recordClass == Person.class) return (T)staffTable.getRecord(row);
      if (recordClass == ActivityKind.class) return (T)kindTable.getRecord(row);
      if (recordClass == CustomerPayMethod.class) return (T)methodTable.getRecord(row);
      throw new IllegalArgumentException(recordClass.getName());
    }
  }
}
