/*
 * Customer records hold a customer code, a rank, a closing day and flags, and belong to one Person
 * or one Group2 through cst_person_id or cst_group_id. CustomerStore finds customers by code,
 * owner, closing day, phone ids or free-text input. It creates missing rows with the NORMAL rank
 * and codes drawn from the Counter named after the table. Instance methods resolve the owner, rank
 * and related records through the session's stores on each call. Deleting with the owner and
 * replacing references both run inside a savepoint that is committed only after every step
 * succeeds.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.Counter;
import com.cm55.gs.db.br.ChangeReason;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.CustomerSalesSum;
import com.cm55.gs.db.pay.PayTo;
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
import com.cm55.gs.orm.meta.MetaElement;
import com.cm55.gs.orm.meta.MetaGroup;
import com.cm55.gs.orm.meta.RecordMeta;
import com.cm55.gs.orm.meta.column.RecordColumns;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客を表すクラスです。 直接ではないが、Person や Groupに不可分の関係にあります。
 */
@TableMapping(
  tableName="gs_customer",
  keyClass=Customer.CustomerStore.class,
  indexColumns="0:cst_closing_day",
  sequenceName = "cst"
)
public class Customer extends Record {

  /**
   * Lookups build their SQL by joining numeric ids into the query text. Creation paths give each
   * new row the NORMAL rank and, unless a usable code is passed, the next value of the table's
   * counter.
   */
  public static final class CustomerStore extends RecordStore<Customer> {

    public CustomerStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Returns null when no row has the code. cst_code is declared unique, so at most one row is
     * expected, and only an assertion checks this.
     */
    public Customer findByCode(int code) {
      Customer[] recs;
      recs = getRecordsWhere(null, "cst_code=" + code);
      if (recs.length == 0) return null;
      assert (recs.length == 1);
      return recs[0];
    }

    /**
     * 個人用顧客を作成する。
     */
    public Customer createForPerson(Long personId) {

      // Always takes a fresh counter code and uses insert rather than write. The caller must be
      // sure the person has no customer row yet, because cst_person_id is declared unique.
      Customer customer = newRecord();
      customer.cst_person_id = personId;
      customer.cst_code = newCustomerCode();

      // ランクを決定。通常には「普通」
      CustomerRank.CustomerRankStore rankStore = session.getStore(CustomerRank.class);
      // getOrCreate guarantees that a NORMAL rank row exists, so cst_rank_id is never left unset
      // here.
      CustomerRank rank = rankStore.getOrCreate(CustomerRank.CustomerRankSystem.NORMAL);
      customer.cst_rank_id = rank.f_id;
      customer.insert(null);

      return customer;
    }

    /**
     * Returns false without any change when the person has no customer row, and true after
     * deleting it.
     */
    public boolean deleteForPerson(Long personId) {
      Customer rec = getRecordWhere("cst_person_id=" + personId);
      if (rec == null) return false;
      rec.deleteRecord(null);
      return true;
    }

    /**
     * 指定されたPersonに対応する顧客レコードを探し、なければ作成します。
     * 
     * 新規作成時の顧客コードはシーケンスに従う。
     */
    public Customer findOrCreateForPerson(Person person) {
      return findOrCreateForPersonWithCode(person, (Integer) null);
    }

    /**
     * When a row already exists it is returned unchanged and customerCode is ignored. Only a newly
     * created row tries the given code.
     */
    public Customer findOrCreateForPersonWithCode(Person person, Integer customerCode) {
      // 該当レコードを取得してみる
      Customer customer = getRecordWhere("cst_person_id=" + person.f_id);
      if (customer != null) return customer;
      // なければ作成する
      return createPersonCustomer(person.f_id, customerCode);
    }

    public Customer findOrCreateForGroup(Group2 group) {
      return findOrCreateForGroupWithCode(group, (Integer) null);
    }

    /**
     * Group counterpart of the person lookup: an existing row wins, otherwise createGroupCustomer
     * tries the requested code.
     */
    public Customer findOrCreateForGroupWithCode(Group2 group, Integer customerCode) {
      // 該当レコードを取得してみる
      Customer customer = getRecordWhere("cst_group_id=" + group.f_id);
      if (customer != null) return customer;
      // なければ作成する
      return createGroupCustomer(group.f_id, customerCode);
    }


    /**
     * 顧客レコードのないPerson,Groupに対して、顧客レコードを作成します。
     */
    public void createMissingCustomers() {

      CustomerRank.CustomerRankStore rankStore = session.getStore(CustomerRank.class);

      // The NOT EXISTS subquery picks persons with no customer row. Each one gets a new customer
      // with a counter-issued code.
      QueryResult qr = session.query(
        "select A.f_id from br_person A where not exists (select * from gs_customer B where A.f_id=B.cst_person_id)");
      // The result set is closed in finally, so a failure while creating a customer still releases
      // it.
      try {
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          createPersonCustomer(id, (Integer) null);
        }
      } finally {
        qr.close();
      }

      // Same pass for groups, keyed on cst_group_id.
      qr = session.query(
        "select A.f_id from br_group A where not exists (select * from gs_customer B where A.f_id=B.cst_group_id)");
      try {
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          createGroupCustomer(id, (Integer) null);
        }
      } finally {
        qr.close();
      }

    }

    /**
     * 指定されたPersonに対応する顧客レコードを作成します。
     * レコードは揃っている前提なのでチェックなし。
     */
    private Customer createPersonCustomer(Long personId, Integer customerCode) {
      // A requested code is tried first. If write throws DbException, for example because the
      // unique cst_code is already taken, the error is swallowed and the same record is written
      // again with a counter code. Example: code 120 in use → first write fails → code becomes
      // newCustomerCode().
      if (logger.isTraceEnabled()) logger.trace("createPerson " + personId + ", " + customerCode);
      Customer customer = newRecord();
      customer.cst_person_id = personId;
      CustomerRank.CustomerRankStore rankStore = session.getStore(CustomerRank.class);
      CustomerRank rank = rankStore.getOrCreate(CustomerRank.CustomerRankSystem.NORMAL);
      customer.cst_rank_id = rank.f_id;
      if (customerCode != null) {
        try {
          customer.cst_code = customerCode;
          customer.write(null);
          return customer;
        } catch (DbException de) {
          // do nothing
        }
      }
      // コード未指定または失敗した場合は新しいコードを生成
      customer.cst_code = newCustomerCode();
      customer.write(null);
      return customer;
    }

    /**
     * 指定されたGroupに対応する顧客レコードを作成します。
     * レコードは揃っている前提なのでチェックなし。
     */
    protected Customer createGroupCustomer(Long groupId, Integer customerCode) {
      // Same fallback as the person version: the requested code first, then a counter code when
      // the code is absent or rejected.
      if (logger.isTraceEnabled()) logger.trace("createGroup " + groupId);
      Customer customer = newRecord();
      customer.cst_group_id = groupId;
      CustomerRank.CustomerRankStore rankStore = session.getStore(CustomerRank.class);
      CustomerRank rank = rankStore.getOrCreate(CustomerRank.CustomerRankSystem.NORMAL);
      customer.cst_rank_id = rank.f_id;
      if (customerCode != null) {
        try {
          customer.cst_code = customerCode;
          customer.write(null);
          return customer;
        } catch (DbException e) {
          // do nothing
        }
      }
      // コード未指定または失敗した場合は新しいコードを生成
      customer.cst_code = newCustomerCode();
      customer.write(null);
      return customer;
    }

    public int newCustomerCode() {
      // Codes come from the Counter whose name is the table name, so every creation path in this
      // store shares one sequence.
      return Counter.nextCounterValue(session, mapping.getTableName());
    }

    public int reserveCode(int used) {
      // Moves that same counter forward to at least the given used code, so later issued codes
      // skip past a code assigned by hand.
      return Counter.advanceCounterTo(session, getTableName(), used);
    }

    /**
     * 指定された電話IDのCustomerを検索します。
     * 多少面倒な処理ですが。
     */
    public Customer[] findByPhoneIds(Set<Long> phoneIdSet) {

      // An empty set returns at once, so the IN queries below never run with an empty list.
      if (phoneIdSet.size() == 0) return new Customer[0];

      // The list can hold the same customer more than once, for example when it matches through a
      // person phone and through a location. It is passed on as is.
      ArrayList<Long> customerIdList = new ArrayList<>();

      // まずPersonから電話番号が一致するものを見つけ出す
      QueryResult qr = session.query(
        "select C.f_id from gs_customer C " +
          "left outer join br_person P on C.cst_person_id=P.f_id " +
          "where P.psn_phone_id in ([)",
        new Object[] { phoneIdSet.toArray(new Long[0]) });
      // In each query the "[" placeholder takes the single array parameter as the IN list.
      try {
        while (qr.next()) customerIdList.add((Long) qr.getObject(0));
      } finally {
        qr.close();
      }

      // 次にLocation->Phoneとして一致するものを見つけ出す
      Set<Long> locIdSet = new HashSet<>();
      // Finds locations whose phone or fax id is in the set.
      qr = session.query(
        "select br_location.f_id from br_phone " +
          "left outer join br_location on br_location.loc_phone_id=br_phone.f_id or br_location.loc_fax_id=br_phone.f_id " +
          "where br_phone.f_id in ([)",
        new Object[] { phoneIdSet.toArray() });
      try {
        while (qr.next()) locIdSet.add((Long) qr.getObject(0));
      } finally {
        qr.close();
      }
      // The household and group joins run only when at least one location matched.
      if (locIdSet.size() > 0) {
        // Locationのどちらかに一致する場合
        Long[] locIdArray = locIdSet.toArray(new Long[0]);

        // Location->Household->Person->Customerとつなげる。
        // ただしHouseholdのない訪問先に注意
        qr = session.query(
          "select C.f_id from br_location L " +
            "left outer join br_household H on H.hsh_location_id=L.f_id " +
            "left outer join br_person P on P.psn_household_id=H.f_id " +
            "left outer join gs_customer C on C.cst_person_id=P.f_id " +
            "where L.f_id in ([) order by P.psn_order", new Object[] { locIdArray });
        // Outer joins give null customer ids for locations with no household, person or customer.
        // Those rows are skipped, and psn_order keeps household members in order.
        try {
          while (qr.next()) {
            Long customer_id = (Long) qr.getObject(0);
            if (customer_id == null) continue;
            customerIdList.add(customer_id);
          }
        } finally {
          qr.close();
        }

        // Location->Group->Customerとつなげる
        qr = session.query(
          "select C.f_id from br_location L " +
            "left outer join br_group G on G.grp_location_id=L.f_id " +
            "left outer join gs_customer C on C.cst_group_id=G.f_id " +
            "where L.f_id in ([)", new Object[] { locIdArray });
        // Second path: a location used by a group leads to that group's customer.
        try {
          while (qr.next()) {
            Long customer_id = (Long) qr.getObject(0);
            if (customer_id == null) continue;
            customerIdList.add(customer_id);
          }
        } finally {
          qr.close();
        }
      }

      // IDをもとにCustomerを戻す。
      if (customerIdList.size() == 0) {
        return new Customer[0];
      } else {
        // No progress tracker is passed for this lookup.
        return getRecordsByIds((ProgressTracker) null, customerIdList);
      }
    }

    /**
     * 指定された顧客に関連する顧客IDを取得します。
     *
     * @param customer_id
     * @return 関連する顧客Idの集合
     */
    public Set<Long> findRelatedIds(Long customer_id) {
      // For a group customer, the ids come from the customers of the related groups. For a person
      // customer, they come from the customers of every person in the same household.
      Customer customer = findRecord(customer_id);
      QueryResult qr;
      if (customer.cst_group_id != null) {
        Group2.GroupStore groupStore = session.getStore(Group2.class);
        Set<Long> groupIds = groupStore.findRelatedIds(customer.cst_group_id);
        qr = session.query("select f_id from gs_customer where cst_group_id in ([)",
          new Object[] { groupIds.toArray(new Long[0]) });
      } else {
        Person.PersonStore personStore = session.getStore(Person.class);
        Set<Long> personIds = personStore.findSameHouseholdIds(customer.cst_person_id);
        qr = session.query("select f_id from gs_customer where cst_person_id in ([)",
          new Object[] { personIds.toArray(new Long[0]) });
      }
      Set<Long> result = new HashSet<Long>();
      try {
        while (qr.next()) {
          result.add((Long) qr.getObject(0));
        }
      } finally {
        qr.close();
      }
      // 自身は除く
      result.remove(customer_id);
      return result;
    }

    public Customer findByGroupId(Long group_id) {
      return getRecordWhere("cst_group_id=" + group_id);
    }

    public Customer findByPersonId(Long person_id) {
      return getRecordWhere("cst_person_id=" + person_id);
    }

    public Integer[] listClosingDays() {
      // GROUP BY yields each closing day in use once. No order is requested.
      QueryResult qr = session.query("select cst_closing_day from gs_customer group by cst_closing_day");
      ArrayList<Integer> list = new ArrayList<>();
      try {
        while (qr.next())
          list.add(qr.getInt(0));
      } finally {
        qr.close();
      }
      return list.toArray(new Integer[0]);
    }

    public Set<Long> findIdsByClosingDay(int closingDay) {
      return session.queryIds("select f_id from gs_customer where cst_closing_day=" + closingDay);
    }

    /**
     * 指定文字列で電話番号を検索してCustomerを見つけます。
     * ユーザ操作を簡単にするため、
     * 1. 電話番号を含む
     * 2. 顧客コード
     * 3. インストアJAN
     * で検索できるようにします。
     */
    public Customer[] search(String input) {

      if (logger.isTraceEnabled()) logger.trace("before phoneIndexStore");
      PhoneIndex.PhoneIndexStore phoneIndexStore = session.getStore(PhoneIndex.class);
      // Three sources feed one set: phone index matches, the input read as a plain customer code,
      // and the input read as a customer in-store JAN.
      Set<Long> idSet = phoneIndexStore.searchTarget(input);
      if (logger.isTraceEnabled()) logger.trace("phoneIdSet " + idSet.size());
      Set<Customer> customerSet = new HashSet<>(Arrays.asList(findByPhoneIds(idSet)));

      Integer code = null;
      // Non-numeric input leaves code null, so only the phone and JAN lookups apply. "0312" parses
      // to 312 and also triggers a code lookup.
      try {
        code = Integer.parseInt(input);
      } catch (Exception e) {
      }
      if (code != null) {
        Customer customer = findByCode(code);
        if (customer != null) customerSet.add(customer);
      }

      // インストアJANを検索
      InstoreJan instoreJan = InstoreJan.getInstance(session);
      // parseCode returns null when the input is not a customer in-store JAN, and that lookup is
      // then skipped.
      Integer code1 = instoreJan.getCustomerJan().parseCode(input);
      if (code1 != null) {
        Customer customer = findByCode(code1);
        if (customer != null) customerSet.add(customer);
      }

      if (logger.isTraceEnabled()) {
        logger.trace("customers ... ");
        for (Customer customer : customerSet) {
          logger.trace(customer.getName());
        }
      }

      Customer[] result = customerSet.toArray(new Customer[0]);
      // Active customers, those whose owner has no deleted date, come first and are ordered by
      // yomi. Deleted ones follow, oldest deletion first. Example: active "か", active "あ", deleted
      // C → "あ", "か", C.
      Arrays.sort(result, new Comparator<Customer>() {
        @Override public int compare(Customer a, Customer b) {
          EDate aDeleted = deletedDateOf(a);
          EDate bDeleted = deletedDateOf(b);
          if (aDeleted != null && bDeleted != null) return aDeleted.compareTo(bDeleted);
          if (aDeleted != null) return 1;
          if (bDeleted != null) return -1;
          return a.getYomi().compareTo(b.getYomi());
        }

        // Reads the deleted date from the person if present, else from the group, and gives null
        // when neither is found.
        private EDate deletedDateOf(Customer customer) {
          if (customer.getPerson() != null) return customer.getPerson().psn_deleted_date;
          if (customer.getGroup() != null) return customer.getGroup().grp_deleted_date;
          return null;
        }
      });

      return result;
    }

    /**
     * Logs the state and identity hash of the record before the normal update handling.
     */
    @Override public void onUpdate(Object sender, Customer rec) {
      if (logger.isTraceEnabled())
        logger.trace("write " + rec.getState() + "," + System.identityHashCode(rec));
      super.onUpdate(sender, rec);
    }

    /**
     * 自身が参照するIDを自分のものから別のものに変更します。 Customerの場合、集計値クラスがありそれの置換をしてからのメンバの変更となる。
     */
    @Override
    public void replaceReferences(ProgressTracker progRoot, Long srcCustomerId, Long dstCustomerId) {
      // A missing tracker is replaced so child trackers can always be created under it.
      if (progRoot == null) progRoot = new ProgressTracker();
      // Two equal-weight steps: the customer sales sums first, then every other referring record.
      ProgressTracker progArray = progRoot.createChild(null, 2);
      // Both replacements share one savepoint, which is committed only after both succeed. The
      // rollback in finally runs on every path.
      Transaction savept = session.createSavepoint();
      try {
        CustomerSalesSum.CustomerSalesSumUpdater sumStore = session.getStore(CustomerSalesSum.class);
        sumStore.replaceCustomer(progArray.createChild("顧客集計値", 1), srcCustomerId, dstCustomerId);
        super.replaceReferences(progArray.createChild("他レコード", 1), srcCustomerId, dstCustomerId);
        savept.commit();
        progRoot.done();
      } finally {
        savept.rollback();
      }
    }

    /**
     * 新しい顧客コードを実際に発行する。
     */
    public int issueCode(int nextCode) {
      // Codes start at 1, so zero or a negative value is rejected.
      if (nextCode < 1) throw new IllegalArgumentException();

      String tableName = getTableName();
      // Each DbException restarts the whole attempt with a fresh session. The loop ends only by
      // returning or by another exception.
      while (true) {
        try {
          // The counter is written and committed through its own session, independent of the
          // caller's open work.
          Session newSession = session.getDatabase().getSession();
          try {
            // The highest used code is read through the caller's session. Example: max 150 and
            // nextCode 100 → nextCode 151.
            Integer used = session.queryValue("select max(cst_code) from gs_customer");
            // 使用済が存在する場合は、それのインクリメントより小さくてはいけない
            if (used != null) nextCode = Math.max(used + 1, nextCode);

            Counter.CounterStore store = newSession.getStore(Counter.class);
            Counter rec = store.getSingleRecord("cnt_name=?", new Object[] { tableName });
            // A missing counter row is created under the table name.
            if (rec == null) {
              rec = store.newRecord();
              rec.cnt_name = tableName;
            }
            // 新しい値と現在の値が等しい場合は、現在の値をそのまま使用
            if (nextCode == rec.cnt_value) return nextCode;
            rec.cnt_value = nextCode;
            // A positive cnt_maximum wraps the counter. Example: maximum 999 and nextCode 1000 →
            // 1.
            if (rec.cnt_maximum > 0 && rec.cnt_value > rec.cnt_maximum) // 最大値を超えた場合
              rec.cnt_value = 1; // 初めに戻す
            rec.write(null);
            newSession.commit();
            return rec.cnt_value;
          } finally {
            // The separate session is closed on every path, including retries.
            newSession.close();
          }
        } catch (DbException de) {
        }
      }
    }

  }

  /**
   * Shared by the store and the record methods for trace output.
   */
  private static final Logger logger = LogFactory2.getLogger(Customer.class);

  public static final String STAR_HOLLOW = "\u2606";
  public static final String STAR_FILLED = "\u2605";

  @Column(unique = true)
  public int cst_code;

  /**
   * Exactly one of cst_person_id and cst_group_id is expected to be set. getDeleteError and
   * deleteWithOwner assert this.
   */
  @Column(refersTo = Person.class, nullable = true, unique = true)
  public Long cst_person_id;

  @Column(refersTo = Group2.class, nullable = true, unique = true)
  public Long cst_group_id;

  @Column(refersTo = CustomerRank.class, description = "顧客ランク")
  public Long cst_rank_id;

  /**
   * 0 stands for the last day of the month.
   */
  @Column(description = "締日。0～28の範囲。末日は０")
  public int cst_closing_day;

  /** 締日の表示。0は「末日」、それ以外は「20日」のように */
  public String getClosingDayText() {
    // Example: 20 → "20日", 0 → "末日".
    if (cst_closing_day == 0) return "末日";
    return cst_closing_day + "日";
  }

  @Column(description = "ポイントカード登録")
  public boolean cst_rewards_register;

  @Column(description = "DM不可")
  public boolean cst_inhibit_dm;

  public String getZipCode() {
    Person person = getPerson();
    // A person without a branch gives an empty string.
    if (person != null) return person.getBranch() == null ? "" : person.getBranch().getFullAddress();
    Group2 group = getGroup();
    if (group != null) return group.getFullAddress();
    return "";
  }

  public String getAddress() {
    Person person = getPerson();
    if (person != null) return person.getHouseholdYomi();
    Group2 group = getGroup();
    if (group != null) return group.getPhoneNumber();
    return "";
  }

  public String getTelNumber() {
    Person person = getPerson();
    if (person != null) return person.getHouseholdKana();
    Group2 group = getGroup();
    if (group != null) return group.getFaxNumber();
    return "";
  }


  /**
   * 削除されて無効な状態かどうかを返す。
   */
  public EDate getDeletedDate() {
    // The owner is chosen by cst_person_id. Without it, the date is read from the group.
    if (cst_person_id != null) {
      return getPerson().psn_deleted_date;
    }
    return getGroup().grp_deleted_date;
  }

  /**
   * Returns the owner's strike type: the person's if cst_person_id is set, else the group's.
   */
  public ChangeReason getLocation() {
    if (cst_person_id != null) {
      return getPerson().getStrikeType();
    } else {
      return getGroup().getStrikeType();
    }
  }

  /**
   * 消去が可能かどうかを判定し、エラーがある場合はそのテキストを返す。
   */
  public String getDeleteError() {
    // The owner's own check runs first and its message is returned as is. Otherwise the referrers
    // of this customer are described, leaving out the owner's class. Null means nothing blocks
    // deletion.
    String error = null;

    Set<Class<? extends Record>> except = new HashSet<Class<? extends Record>>();
    if (cst_person_id != null) {
      except.add(Person.class);
      error = getPerson().findReferences();
      if (error != null) return error;
    } else {
      assert (cst_group_id != null);
      except.add(Group2.class);
      error = getGroup().getDeleteError();
      if (error != null) return error;
    }
    return describeReferrers(except);
  }

  public void deleteWithOwner(Object sender) {
    // The owner is fetched before the customer row is deleted. The owner and its dependents are
    // then deleted, all under one savepoint.
    Transaction savept = getSession().createSavepoint();
    try {
      if (cst_person_id != null) {
        Person person = getPerson();
        deleteRecord(null);
        person.deleteWithAll(sender);
      } else {
        assert (cst_group_id != null);
        Group2 group = getGroup();
        deleteRecord(null);
        group.deleteWithMembers(sender);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  // --------------------------------------------------------------------------------
  // Readable
  // --------------------------------------------------------------------------------
  public String toString() {
    return getName();
  }

  public void setClosingDay(int value) {
    // Out-of-range values become 0 (last day). Example: 31 → 0, 15 → 15.
    if (value < 0 || 28 < value) value = 0; // 範囲外は末日
    cst_closing_day = value;
  }

  /**
   * 顧客ランクを取得する
   */
  public CustomerRank getRank() {
    CustomerRank.CustomerRankStore store = getSession().getStore(CustomerRank.class);
    return store.findRecord(cst_rank_id);
  }
  public String getClosingDayLabel() {
    if (cst_closing_day == 0) return "末日";
    return cst_closing_day + "日";
  }

  public CustomerAttr getInvoice(boolean force) {
    CustomerAttr.CustomerAttrStore store = getSession().getStore(CustomerAttr.class);
    // force is passed to the attribute store's getOrCreateFor.
    return store.getOrCreateFor(f_id, force);
  }

  // --------------------------------------------------------------------------------
  // オーナーとの関係
  // --------------------------------------------------------------------------------

  public PayTo[] getPointCards() {
    PayTo.PayToDao store = getSession().getStore(PayTo.class);
    return store.findByCustomer(f_id);
  }

  public Person getPerson() {
    // Returns null for a group customer. Each call looks the person up through the store again.
    if (cst_person_id == null) return null;
    Person.PersonStore store = getSession().getStore(Person.class);
    return store.findRecord(cst_person_id);
  }

  public Group2 getGroup() {
    if (cst_group_id == null) return null;
    Group2.GroupStore store = getSession().getStore(Group2.class);
    return store.findRecord(cst_group_id);
  }

  public Location getArea() {
    // A person without a household gives null. Otherwise the location comes from the household or
    // the group.
    Person person = getPerson();
    if (person != null) {
      Household household = person.getHousehold();
      if (household == null) return null;
      return household.getLocation();
    } else {
      return getGroup().getLocation();
    }
  }


  public GsMoney getBalance() {
    // The balance is the valid total computed by RewardsModel for this customer.
    RewardsModel rewardsModel = new RewardsModel(this);
    return rewardsModel.getValidTotal();
  }

  public Record getOwner() {
    // The group is checked before the person. Reaching the end trips the assertion, and null is
    // returned when assertions are off.
    if (cst_group_id != null) {
      Group2.GroupStore groupStore = getSession().getStore(Group2.class);
      Group2 group = groupStore.findRecord(cst_group_id);
      assert (group != null);
      return group;
    }
    if (cst_person_id != null) {
      Person.PersonStore personStore = getSession().getStore(Person.class);
      Person person = personStore.findRecord(cst_person_id);
      assert (person != null);
      return person;
    }
    assert (false);
    return null;
  }

  public String getName() {
    // Name and yomi both come from whatever getOwner returns.
    Record rec = getOwner();
    if (rec instanceof Person)
      return ((Person) rec).psn_name;
    return ((Group2) rec).grp_name;
  }

  public String getYomi() {
    Record rec = getOwner();
    if (rec instanceof Person)
      return ((Person) rec).psn_yomi;
    return ((Group2) rec).grp_yomi;
  }

  /**
   * 現在有効なポイント金額の合計を得る。
   *
   * @return ポイント金額の合計
   */
  public int getRewardPoints() {
    CustomerTrade.TradeStore store = getSession().getStore(CustomerTrade.class);
    // Sums the receivable amounts in the trade store for this customer's id.
    return store.sumReceivableByCustomer(this.f_id);
  }

  /**
   * メタクラス
   */
  static public class CustomerMeta extends RecordMeta<Customer> {
    public CustomerInfoTable columns;

    public CustomerMeta(Session session) {
      super(session, Customer.class);
      // recordColumns is assigned inside the array initializer, so it is already set when
      // CustomerInfoTable is built from it.
      metaGroup = new MetaGroup(session, new MetaElement[] {
        recordColumns = new RecordColumns<Customer>(Customer.class),
        columns = new CustomerInfoTable(recordColumns), });
    }

  }
}
