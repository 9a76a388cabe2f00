/*
 * Defines the person record of the br_person table and its store. The store overrides the record
 * store's insert and delete hooks so that a lazily built search index over name and reading keys
 * stays in step with the table. Each insert also finds or creates a customer for the person inside
 * a savepoint. Record accessors resolve the referenced mail, phone and household rows by id and
 * return empty strings when an id is null. deleteWithAll clears trades and tracking rows tied to
 * the person, deletes the person with its mail and phone, and removes the household when the
 * person was its only member.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.util.YomiConverter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 個人を表すデータ。個人は必ずただ一つの世帯に属する。 複数の個人が一つの世帯に属しうるが、一つの個人が複数の世帯に属することは無い。
 * 
 */
@TableMapping(
    tableName = "br_person",
    keyClass = Person.PersonStore.class,
    description = "個人を表すデータ。個人は必ずただ一つの世帯に属する。\n"
        + "複数の個人が一つの世帯に属しうるが、一つの個人が複数の世帯に属することは無い。\n",
    sequenceName = "psn")
public class Person extends Record implements Labeled {
  
  private final static Log log = LogFactory.getLog(Person.class);
  /**
   * Store for person records; it satisfies Searchable by naming the name and reading columns and
   * by keeping a search index that its insert and delete hooks update.
   */
  public static class PersonStore extends RecordStore<Person> implements SearchIndexHolder.Searchable {

    public PersonStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    public String getNameColumn() {return "psn_name";}
    public String getYomiColumn() {return "psn_yomi";}
    
    /**
     * Null until getSearchIndex first runs; every index use in this class goes through that
     * method, never through this field directly.
     */
    protected SearchIndexHolder.SearchIndex<Person> searchIndex;
    
    protected SearchIndexHolder.SearchIndex<Person> getSearchIndex() {
      if (searchIndex != null) return searchIndex;
      searchIndex = new SearchIndexHolder.SearchIndex<Person>(this) {
        // Each person is indexed under two keys, the name and the reading, so a search can match
        // either one.
        protected String[] getKeys(Person rec) { return new String[] {rec.psn_name, rec.psn_yomi };}
      };
      return searchIndex;
    }
    
    public void setSearchable(boolean value) { getSearchIndex().setEnabled(value); }
    
    @Override
    protected void insertRecord(Object sender, Person rec) {
      // Insert, index update and customer creation share one savepoint: commit is reached only if
      // all three succeed, and the rollback in finally runs on every path, including after commit.
      Transaction savept = session.savepoint();
      try {
        super.insertRecord(sender, rec);
        // The index is updated only after the base insert has returned without an exception.
        getSearchIndex().added(rec);
        // 個人を登録する場合は、必ず、顧客と世帯も登録する
        Customer.CustomerStore customerStore = session.getStore(Customer.class);
        customerStore.findOrCreateForPerson(rec);
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
    
    /**
     * Same as insert, but the customer is found or created with the given customerCode. This calls
     * super.insertRecord directly, so the overridden insertRecord and its own customer creation are bypassed
     * rather than run twice.
     */
    public void saveWithCustomer(Object sender, Person rec, Integer customerCode) {
      Transaction savept = session.savepoint();
      try {
        super.insertRecord(sender, rec);
        getSearchIndex().added(rec);
        // 個人を登録する場合は、必ず、顧客と世帯も登録する
        Customer.CustomerStore customerStore = session.getStore(Customer.class);
        // Passing the caller's customerCode here is the only step that differs from insertRecord.
        customerStore.findOrCreateForPersonWithCode(rec, customerCode);
        savept.commit();
      } finally {
        savept.rollback();
      }
    }

    @Override
    protected int deleteRecord(Object sender, Person rec) {
      // Whether the keys changed is checked before the base delete runs, and the index entry is
      // refreshed afterwards only when that check was true; removal from the index happens in
      // onDelete.
      boolean modified = getSearchIndex().keysChanged(rec);
      int ret = super.deleteRecord(sender, rec);
      if (modified) getSearchIndex().updated(rec);
      return ret;
    }
    @Override
    protected int onDelete(Object sender, Person rec) {
      // The base hook runs first and the person is dropped from the index only after it returns.
      int ret = super.onDelete(sender, rec);
      getSearchIndex().removed(rec);
      return ret;
    }

    public int countMatches(String s) {
      return getSearchIndex().countMatches(s);
    }
    public Set<Long> findIds(String s) {
      return getSearchIndex().findIds(s);
    }
    public void rebuildIndex() {
      getSearchIndex().rebuild();
    }
    
    
    public Person[] findByHousehold(Long household_id) {
      // A null household id returns an empty array without querying; otherwise the household's
      // members come back ordered by psn_order.
      if (household_id == null) return new Person[0];
      Person recs[] = 
        sortByField("psn_order", getRecordsWhere(null, "psn_household_id="+household_id));
      return recs;
    }
    
    public Set<Long> findSameHouseholdIds(Long person_id) {
      Person person = findRecord(person_id);
      Set<Long> result  = new HashSet<>();
      // Selects every person id in the same household as the loaded person, so the result also
      // contains person_id itself.
      QueryResult qr = session.query("select f_id from br_person where psn_household_id="+person.psn_household_id);
      try {
        while (qr.next()) {
          result.add((Long)qr.getObject(0));
        }
        return result;
      } finally {
        // The query result is closed in finally even when reading a row fails.
        qr.close();
      }
    }
    
  }
  
  @Column(size = 50, description = "個人名")
  public String psn_name = "";

  @Column(size = 50, description = "個人名よみ")
  public String psn_yomi = "";
  /**
   * Values go through YomiConverter before they are stored; assigning psn_yomi directly skips that
   * conversion.
   */
  public void setYomi(String value) { psn_yomi = YomiConverter.convert(value); }

  @Column(refClass = Household.class, description = "この個人が属する世帯のID", nullable = true)
  public Long psn_household_id;
  
  @Column(description = "世帯内順序。世帯にまとめてＤＭを出す際の宛名の順序")
  public short psn_order;
  
  @Column(refClass = BrMail.class, description = "個人用メールアドレス", unique = true, nullable = true)
  public Long psn_mail_id;
  public BrMail getMail() {
    return (BrMail)findById(psn_mail_id);
  }
  public String getMailAddress() {
    // A null mail id gives an empty string instead of a lookup.
    if (psn_mail_id == null) return "";
    return getMail().mal_address;
  }
  
  @Column(size = 0, description = "備考", nullable=true)
  public String psn_remarks;

  @Column(description = "削除年月日。死亡あるいは転出", nullable=true)
  public EDate psn_deleted_date;
  
  @Column(refClass=Phone.class, nullable=true, description="携帯電話番号")
  public Long  psn_phone_id;
  public Phone getPhone() {
    return (Phone)findById(psn_phone_id);
  }
  public String getPhoneNumber() {
    if (psn_phone_id == null) return "";
    return getPhone().phn_number;
  }
  
  @Column(description="性別、0:未設定、1:男、2:女")
  public int  psn_sex;
  /**
   * psn_sex indexes Gender.values(), so 2 selects the third constant; setSex stores the ordinal,
   * so the two methods round-trip, and a value outside the constant range throws
   * ArrayIndexOutOfBoundsException.
   */
  public Gender getSex() { return Gender.values()[psn_sex]; }
  public void setSex(Gender type) { psn_sex = type.ordinal(); }

  @Column(description="生年月日", nullable=true)
  public EDate psn_birth_day;
  public String getBirthDayText() {
    if (psn_birth_day == null) return "(未設定)";
    // Builds the age measured against today, a full-width colon, then the date; a missing birthday
    // gives the placeholder text.
    return psn_birth_day.ageAt(new EDate())+"："+psn_birth_day.toString();
  }
  
  @Column(description="抹消タイプ")
  public int psn_striked;
  public ChangeReason getStrikeType() {
    // Same ordinal mapping as psn_sex, here into ChangeReason.values().
    return ChangeReason.values()[psn_striked];
  }
  public void setStrikeType(ChangeReason type) {
    psn_striked = type.ordinal();
  }
  
  @Override
  public String getLabel() {return psn_yomi;}

  public String getHouseholdName() {
    if (psn_household_id == null) return "";
    return (((Household)getSession().findRecord(psn_household_id)).getMemberNames());
  }
  
  public String getHouseholdYomi() {
    if (psn_household_id == null) return "";
    // Returns the household's postal code, looked up by id through the session.
    return (((Household)getSession().findRecord(psn_household_id)).getPostalCode());
  }
  
  public String getHouseholdKana() {
    if (psn_household_id == null) return "";
    // Returns the household's first address line.
    return (((Household)getSession().findRecord(psn_household_id)).getAddress1());
  }

  public Household getHousehold() {
    Household.HouseholdStore store = getSession().getStore(Household.class);
    // There is no null check here; the id goes straight to the household store.
    return store.findRecord(psn_household_id);
  }
  
  public Location getBranch() {
    // Returns null when no household is found; otherwise it returns that household's location.
    Household household = getHousehold();
    if (household == null) return null;
    return household.getLocation();
  }
  
  @Override
  public String toString() {return psn_name;}

  /** 削除済みの個人は名前の先頭に「＊」を付ける */
  public String getMarkedName() {
    String name = psn_name;
    // For example, a person named 山田 with a deleted date gives ＊山田.
    if (psn_deleted_date != null) name = "＊" + name;
    return name;
  }

  /**
   * Join view rooted at Person that joins the person's household and, through that household, its
   * location.
   */
  public static class PersonMapping extends com.cm55.gs.orm.join.JoinView<Person> {

    /** 個人の表（rootNodeと同じ） */
    public com.cm55.gs.orm.join.nodes.RootNode<Person> recordTableRef;

    public com.cm55.gs.orm.join.RefNode<Household> householdRef;
    
    public com.cm55.gs.orm.join.RefNode<Location> branchRef;
    
    public PersonMapping(Session session) {
      super(session, Person.class);
      
      // Each RefNode is built from the node before it in the array, so rootNode must be assigned
      // first inside the initializer.
      joinTree = new com.cm55.gs.orm.join.JoinTree(session,
          new com.cm55.gs.orm.join.JoinNode[] { 
          rootNode = recordTableRef = new com.cm55.gs.orm.join.nodes.RootNode<>(Person.class),
          householdRef = new com.cm55.gs.orm.join.RefNode<>(Household.class, (com.cm55.gs.orm.join.Joinable)rootNode),
          branchRef = new com.cm55.gs.orm.join.RefNode<>(Location.class, householdRef)
        });
      
    }
  }
  
  public Customer getCustomer() {
    Customer.CustomerStore store = getSession().getStore(Customer.class);
    // The customer is found by this record's own id, f_id.
    return store.findByPersonId(f_id);
  }
  
  public Staff getStaff() {
    Staff.StaffStore store = getSession().getStore(Staff.class);
    return store.findByPersonId(f_id);
  }
  
  public String findReferences() {
    // References from Customer and HouseholdTrack records are left out of the text that
    // describeReferrers returns.
    Set<Class<? extends Record>> except = new HashSet<>();
    except.add(Customer.class);
    except.add(HouseholdTrack.class);
    return describeReferrers(except);
  }
  
  /**
   * 個人データを削除する。<br>
   * 当人が担当していた契約は担当者なしとし、受宛情報、メールアドレス、電話番号も削除する。<br>
   * 世帯に他の個人が居ない場合は世帯も削除する
   */
  public void deleteWithAll(Object sender) {
    if (log.isTraceEnabled()) log.trace("deleteWithAll");
    Transaction savept = getSession().savepoint();
    try {
      Session session = getSession();
      // 当人が担当していた契約は、担当者なしとする。
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      // Each trade where this person is in charge has that reference set to null and is written
      // back one at a time.
      for (CustomerTrade trade: tradeStore.getRecordsWhere(null, "ctd_in_charge_id="+f_id)) {
        trade.ctd_in_charge_id = null;
        trade.write(null);
      }
      
      // 受宛情報を削除する
      HouseholdTrack.HouseholdTrackStore trackStore = session.getStore(HouseholdTrack.class);
      trackStore.deleteForPerson(f_id);
      
      // Members are read before the person is deleted, so the list still includes this person; a
      // missing household yields an empty array, and the single-member check below then never
      // matches.
      Household household = (Household)session.findRecord(psn_household_id);
      Person members[] = household == null ? new Person[0] : household.getMembers();
      
      // Both rows are fetched by the ids still held on this record before it is deleted; when
      // either is null, nothing is deleted for it.
      BrMail mail = (BrMail) session.findRecord(psn_mail_id);
      Phone phone = (Phone) session.findRecord(psn_phone_id);
      
      // 個人を削除する
      deleteRecord(sender);
      if (mail != null) { mail.deleteRecord(sender); }
      if (phone != null) { phone.deleteRecord(null); }
      
      // The member is compared by reference, so the household is removed only when its single
      // member is this very instance.
      if (members.length == 1 && members[0] == this) {
        household.deleteCascade(sender);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
}
