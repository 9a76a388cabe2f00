/*
 * Maps a br_household row that points to one Location and reads the household's members from
 * br_person by psn_household_id. Instance methods run SQL through the record's session to count,
 * list or join member data, and deleteCascade removes the household together with its location
 * inside a savepoint. HouseholdStore adds creation with a new location, lookup by location id or
 * person ids, and deletion together with the location. HouseholdTable combines the main record
 * list, a MemberListCache and a referenced Location table into one DataList.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.HouseholdTrack.HouseholdTrackStore;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.model.DataFormer;
import com.cm55.gs.orm.model.DataList;
import com.cm55.gs.orm.model.ModelTable;
import com.cm55.gs.orm.model.RecordList;
import com.cm55.gs.orm.model.RecordSource;
import com.cm55.gs.orm.model.ReferencedTable;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**＜p＞世帯を表すレコード。
*/
@TableMapping(
    tableName = "br_household", keyClass = Household.HouseholdStore.class,
    description = "世帯を表すデータ。個人は、たとえ一人住まいの場合でも必ず世帯に属する",
    sequenceName = "hsh"
)
public class Household extends Record {

  private static final Logger log = LogFactory2.getLogger(Household.class);

  @Column(referenceClass = Location.class, indexed=true, description="場所テーブルのID")
  public Long hsh_location_id;

  /**  備考 */
  @Column(size = 0, description = "備考", nullable = true)
  public String hsh_remarks;

  public void deleteCascade(Object sender) {

    // The savepoint covers every step below. The finally block calls rollback on every exit,
    // including after a successful commit, so an exception thrown before commit reaches rollback
    // without anything being committed.
    Transaction savept = getSession().savepoint();
    try {

      // この世帯に対する場所を抜きだす
      Location location = (Location) getSession().findRecordById(hsh_location_id);

      // この世帯に対するHouseholdTrackに削除を知らせる
      HouseholdTrackStore trackStore = getSession().getStore(HouseholdTrack.class);
      // HouseholdTrack is told of the deletion before deleteRecord runs, while the household row
      // with this f_id still exists.
      trackStore.onHouseholdDelete(f_id);

      // 消す
      deleteRecord(sender);
      // The location was looked up before the household was deleted, and its children go with it;
      // a null lookup result skips this delete.
      if (location != null) location.deleteWithChildren(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * Returns "" when no location is linked and otherwise takes the text from the location; the next
   * two getters follow the same pattern.
   */
  public String getPostalCode() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getPhoneNumber();
  }
  public String getAddress1() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getFaxNumber();
  }
  public String getAddress2() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getFullAddress();
  }

  public Location getLocation() {
    LocationStore store = getSession().getStore(Location.class);
    return store.findRecord(hsh_location_id);
  }

  /**
   * Counts every person row with this household id, including rows whose psn_deleted_date is set,
   * which countActiveMembers leaves out. A null count value gives 0.
   */
  public int countMembers() {
    QueryResult qr = getSession().query("select count(*) from br_person where psn_household_id=" + f_id);
    try {
      qr.next();
      Object o = qr.getObject(0);
      if (o == null) return 0;
      return ((Number)o).intValue();
    } finally {
      qr.close();
    }
  }

  /**
   * The ids come in psn_order, and the other member methods treat that order as the member order.
   */
  public Long[] getMemberIds() {
    return getSession().queryArray(
      Long.class,
      "select f_id from br_person where psn_household_id=" + f_id + " order by psn_order"
    );
  }

  /**
   * Returns an array parallel to getMemberIds that holds each member's customer id or null. The
   * left outer join gives a null customer id to persons with no gs_customer row; for example,
   * members [5, 7] with only 7 linked to customer 42 give [null, 42]. When a person has several
   * customer rows, the last row read is kept.
   */
  public Long[] getMemberCustomerIds() {

    Long[] memberIds = getMemberIds();

    Map<Long, Long> map = new HashMap<Long, Long>();
    QueryResult qr = getSession().query("select PSN.f_id, CST.f_id from br_person PSN left outer join gs_customer CST on cst_person_id=PSN.f_id where PSN.f_id in ([)", new Object[]{memberIds});
    try {
      while (qr.next()) {
        map.put((Long)qr.getObject(0), (Long)qr.getObject(1));
      }
    } finally {
      qr.close();
    }

    Long[] result = new Long[memberIds.length];
    for (int i=0; i<memberIds.length; i++) {
      result[i] = map.get(memberIds[i]);
    }
    return result;
  }

  /**
   * Counts only members whose psn_deleted_date is null. The result of queryValue is cast to
   * Integer.
   */
  public int countActiveMembers() {
    return (Integer)getSession().queryValue("select count(*) from br_person where psn_household_id=" + f_id + " and psn_deleted_date is null");
  }

  /**
   * Loads the Person records for the ids from getMemberIds, without a progress tracker.
   */
  public Person[] getMembers() {
    PersonStore store = getSession().getStore(Person.class);
    return store.getRecordsById((ProgressTracker)null, getMemberIds());
  }

  /**
   * Joins the psn_name values in psn_order with '、' between them, so A and B give "A、B". A
   * household with no members gives an empty string.
   */
  public String getMemberNames() {
    StringBuilder buf = new StringBuilder();
    QueryResult qr = getSession().query("select psn_name from br_person where psn_household_id=" + f_id + " order by psn_order");
    try {
      while (qr.next()) {
        String name = qr.getString(0);
        if (buf.length() == 0) {
          buf.append(name);
        } else {
          buf.append("、" + name);
        }
      }
    } finally {
      qr.close();
    }
    return buf.toString();
  }

  /**
   * Joins psn_yomi values the same way getMemberNames joins names.
   */
  public String getMemberYomiNames() {
    StringBuilder buf = new StringBuilder();
    QueryResult qr = getSession().query("select psn_yomi from br_person where psn_household_id=" + f_id + " order by psn_order");
    try {
      while (qr.next()) {
        String name = qr.getString(0);
        if (buf.length() == 0) {
          buf.append(name);
        } else {
          buf.append("、" + name);
        }
      }
    } finally {
      qr.close();
    }
    return buf.toString();
  }

  public static class HouseholdStore extends RecordStore<Household> {

    public HouseholdStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 場所情報が関連付けられたHouseholdを新たに作成する */
    public Household createWithLocation() {
      // The location is created and written first, and its f_id is copied into the household
      // before the household is written, so the household refers to a location that has already
      // been stored.
      LocationStore locationStore = session.getStore(Location.class);
      Location location = locationStore.newRecord();
      location.write(null);
      Household household = newRecord();
      household.hsh_location_id = location.f_id;
      household.write(null);
      return household;
    }

    /** 場所IDによる検索 */
    public Household findByLocationId(Long locId) {
      // Returns the record matching this condition, which is built by concatenating locId into the
      // SQL.
      return getRecordWhere("hsh_location_id=" + locId);
    }

    /**
     * Collects the household ids of the given persons. A null household id is skipped, and a
     * household shared by several persons appears once because the result is a set.
     */
    public Set<Long> findHouseholdIdsByPersonIds(Set<Long> personIds) {
      final Set<Long> result = new HashSet<Long>();
      session.queryEach(
          null,
          "select psn_household_id from br_person  where f_id in ([)",
          new Object[]{personIds.toArray(new Long[0])},
          new QueryResult.ResultHandler() {
            public void handle(QueryResult qr) {
              Long id = qr.getLong(0);
              if (id != null) result.add(id);
            }
          }
      );
      return result;
    }

		/**
		 * 世帯ID指定でレコード削除。
		 * 場所情報も同時に削除。
		 */
		public void deleteWithLocation(Long household_id) {
			
			if (log.isTraceEnabled()) log.trace("deleteWithAttr " + household_id);
			
			// The household is loaded first so that its hsh_location_id is available for the
			// location delete below.
			Household household = findRecord(household_id);
			// The household record stays in memory after deleteRecord, so its location id can still be
			// read for the second delete.
			household.deleteRecord(null);
			
			// The location is deleted after the household, through deleteWithAttr, using the id
			// kept on the loaded record.
			LocationStore locStore = session.getStore(Location.class);
			locStore.deleteWithAttr(household.hsh_location_id);
		}

  }

  /**
   共有データモデル用のHouseholdテーブル

   MemberListCacheをもつ
   Locationテーブルを内包して場所データを扱う
  */
  public static class HouseholdTable extends ModelTable<Household> {

    public MemberListCache householdRelation;
    public ReferencedTable<Location> locationTable;

    /**
     * The DataList gets three formers in this order: the main record list, a MemberListCache over
     * it, and a ReferencedTable of Location fed by it. The fields are assigned inside the array,
     * so mainTable exists before the other two are built and each field holds the same instance
     * the DataList uses.
     */
    public HouseholdTable(Session session) {
      super(session, Household.class);
      dataList = new DataList(
          session,
          new DataFormer[] {
            mainTable = new RecordList.Main<Household>(Household.class),
            householdRelation = new MemberListCache((RecordList) mainTable),
            locationTable = new ReferencedTable<Location>(Location.class, (RecordSource) mainTable)
          }
          );
    }
  }

}
