/*
 * Maps a place record that holds a zip code, two address lines, a URL and links to one mail row
 * and two phone rows, with getters that turn missing values into empty strings. LocationStore
 * copies or deletes a location together with its mail, phone and fax rows. It also resolves
 * batches of location ids to readings or customer ids, querying households and persons first and
 * groups second. LocationStoreFactory wires a record cache and a member cache into one cache set.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.cache.CacheElement;
import com.cm55.gs.orm.cache.CacheSet;
import com.cm55.gs.orm.cache.RecordCache;
import com.cm55.gs.orm.cache.StoreFactory;
import com.cm55.util.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 場所データ
 */
@TableMapping(
    tableName = "br_location",
    keyClass = Location.LocationStore.class,
    description = "ある「場所」を表すデータ。郵便番号、住所、固定電話・ＦＡＸなど\n"
        + "場所データはグループあるいは世帯から参照される",
    sequenceName = "loc")
public class Location extends Record {
  
  private static final Log log = LogFactory.getLog(Location.class);

  @Column(
      size=20,
      description="郵便番号",
      required=true)
  public String loc_zip_code;
  
  @Column(
      size=50,
      description="住所１",
      required=true)
  public String loc_address1;
  
  @Column(
      size=50,
      description="住所２",
      required=true)
  public String loc_address2;
  
  /**
   * Id of this place's BrMail row, followed by getMailAddress, copyLocation and both delete paths.
   */
  @Column(
      referenceType=BrMail.class, 
      referenced=true,
      required=true,
      description="この場所を代表するメールアドレス")
  public Long loc_mail_id;
  
  @Column(
      size=50,
      description="この場所を代表するウェブURL",
      required=true)
  public String loc_url;
  
  /**
   * Phone and fax are both ids of Phone rows, which getPhone and getFax read back through
   * PhoneStore.findRecord.
   */
  @Column(
      referenceType=Phone.class,
      referenced=true,
      required=true)
  public Long loc_phone_id;

  @Column(
      referenceType=Phone.class,
      referenced=true,
      required=true)
  public Long loc_fax_id;
  
  /**
   * Joins only the two address parts and skips nulls; unlike getFullAddress, it leaves out the zip
   * code.
   */
  @Override
  public String describe() {
    StringBuilder b = new StringBuilder();
    if (loc_address1 != null) b.append(loc_address1);
    if (loc_address2 != null) b.append(loc_address2);
    return b.toString();
  }

  public Phone getPhone() {
    Phone.PhoneStore phoneStore = getSession().getStore(Phone.class);
    return phoneStore.findRecord(loc_phone_id);
  }

  /**
   * 属性ごとこの場所を削除
   */
  public void deleteWithChildren(Object o) {
    Session session = getSession();
    // Referenced records are read before deleteRecord so they can still be deleted after the location
    // row is gone.
    Transaction savept = session.beginTransaction();
    try {
      BrMail mail = session.getRecord(loc_mail_id);
      Phone phone = session.getRecord(loc_phone_id);
      Phone fax = session.getRecord(loc_fax_id);
      // The location row is deleted before its mail, phone and fax rows, and any child whose
      // lookup returned null is skipped.
      deleteRecord(o);
      if (mail != null) mail.deleteRecord(o);
      if (phone != null) phone.deleteRecord(o);
      if (fax != null) fax.deleteRecord(o);
      // Commit is the last step in the try block, so a failure in any delete never reaches it.
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public String getUrl() {
    if (loc_url != null) return loc_url;
    else return "";
  }
  
  public String getMailAddress() {
    // A missing mail id yields an empty string; otherwise the referenced BrMail row is read for
    // its address.
    if (loc_mail_id == null) return "";
    BrMail mail = getSession().getRecord(loc_mail_id);
    return mail.mal_address;
  }
  
  public Phone getFax() {
    Phone.PhoneStore phoneStore = getSession().getStore(Phone.class);
    return phoneStore.findRecord(loc_fax_id);
  }

  /**
   * These getters map null to an empty string so that callers can concatenate them directly.
   */
  public String getZipCode() { return loc_zip_code == null? "": loc_zip_code; }
  public String getAddress1() { return loc_address1 == null? "": loc_address1; }
  public String getAddress2() { return loc_address2 == null? "": loc_address2; }
  public String getPhoneNumber() { 
    Phone phone = getPhone(); 
    if (phone != null) return phone.phn_number; else return "";
  }
  public String getFaxNumber() {
    Phone fax = getFax();
    if (fax != null) return fax.phn_number; else return "";
  }
  
  /**
   * With zip "100", address1 "A" and a null address2, the result is "100A", because the parts are
   * joined with no separators.
   */
  public String getFullAddress() {
    return getZipCode()+getAddress1()+getAddress2();
  }
  
  /**
   * この場所をもつ世帯を取得する。
   */
  public Household getHousehold() {
    Household.HouseholdStore store= getSession().getStore(Household.class);
    // Reverse lookup that finds the household whose hsh_location_id equals this location's id.
    return store.getRecordWhere("hsh_location_id=" + f_id);
  }
  
  public Group2 getGroup() {
    Group2.GroupStore groupTable = getSession().getStore(Group2.class);
    // Reverse lookup that finds the group whose grp_location_id equals this location's id.
    return groupTable.getRecordWhere("grp_location_id="+f_id);
  }
  
  public static class LocationStore extends RecordStore<Location> {
  
    public LocationStore(Session session, EntityMapping e) {
      super(session, e);
    }
    
    /**
     * 場所コピー。phoneやmailなどの付属レコードもコピーする。
     * @param recordId コピー元場所レコードID
     * @return コピー先場所レコードID
     */
    public Long copyLocation(Long recordId) {
      // Returns null when the source id has no row, before anything is created.
      Location rec = findRecord(recordId);
      if (rec == null) return null;
      Location copy = newRecord();
      copy.loc_zip_code = rec.loc_zip_code;
      copy.loc_address1 = rec.loc_address1;
      copy.loc_address2 = rec.loc_address2;
      
      BrMail.BrMailStore mailTable = session.getStore(BrMail.class);
      // The mail row and both phone rows get ids from their stores' copy methods instead of
      // reusing the source ids.
      copy.loc_mail_id = mailTable.duplicateMail(rec.loc_mail_id);
      
      copy.loc_url = rec.loc_url;
      
      Phone.PhoneStore phoneTable = session.getStore(Phone.class);
      copy.loc_phone_id = phoneTable.copyPhone(rec.loc_phone_id);
      copy.loc_fax_id = phoneTable.copyPhone(rec.loc_fax_id);
      copy.write(null);
      // The caller gets the f_id of the copy as read after write(null).
      return copy.f_id;
    }
    
    /**
     * 場所を属性ごと削除
     */
    public void deleteWithAttr(Long recordId) {
      if (log.isTraceEnabled()) log.trace("deleteWithAttr " + recordId);
      
      Location loc = findRecord(recordId);
      // An unknown id is ignored.
      if (loc == null) return;
      loc.deleteRecord(null);
      
      // The child ids come from the loc object that was already loaded, so they can still be read
      // after its row is deleted.
      BrMail.BrMailStore mailTable = session.getStore(BrMail.class);
      mailTable.deleteMail(loc.loc_mail_id);
      
      Phone.PhoneStore phoneStore = session.getStore(Phone.class);
      phoneStore.deleteWithAttr(loc.loc_phone_id);
      phoneStore.deleteWithAttr(loc.loc_fax_id);
    }
    
    /**
     * locationのIDからそのlocationを参照している世帯、グループのヨミの
     * マップを返す。
     * @param _idSet locationのIDの集合
     * @return locationのIDからヨミへのマップ
     */
    public Map<Long,String> getYomiMap(Set<Long> _idSet) {
      // Works on a copy because ids are removed as they are resolved, which leaves the caller's
      // set unchanged.
      final Set<Long> locIdSet = new HashSet<Long>(_idSet);
      final Map<Long, String> result = new HashMap<Long,String>();
          
      // First pass joins each location to its household and that household's persons, ordered by
      // psn_order, so the first row for a location carries the yomi of the earliest-ordered
      // person.
      final String sql1 =
        "select " +
        "L.f_id,H.f_id,P.psn_yomi " +
        "from " +
        "br_location L " +
        "left outer join " +
        "br_household H " +
        "on L.f_id=H.hsh_location_id " +
        " left outer join " +
        "br_person P " +
        "on P.psn_household_id=H.f_id " +
        "where " +
        "L.f_id in ([) " +
        "order by " +
        "P.psn_order";

      session.query(null, sql1, new Object[] { locIdSet.toArray(new Long[0])}, new QueryResult.ResultHandler() {
        
        @Override
        public void handle(QueryResult qr) {
          Long locId = (Long)qr.getObject(0);
          Long householdId = (Long)qr.getObject(1);
          String yomi = qr.getString(2);
          // Only the first row for each location counts. Rows without a household are skipped, and
          // a household with no person or a null yomi maps to an empty string.
          if (result.containsKey(locId)) return;
          if (householdId == null) return;
          if (yomi == null) yomi = "";
          result.put(locId, yomi);
          // A resolved id leaves locIdSet, so the group pass queries only the ids that remain.
          locIdSet.remove(locId);
        }});
      // The second pass runs only if some ids found no household, and it uses the group's yomi
      // instead.
      if (locIdSet.size() > 0) {
        final String sql2 = 
            "select " +
            "L.f_id,G.f_id, G.grp_yomi " +
            "from " +
            "br_location L " +
            "left outer join br_group G " +
            "on L.f_id=G.grp_location_id " +
            "where " +
            "L.f_id in ([)";
        
        session.query(null, sql2, new Object[] {locIdSet.toArray(new Long[0])}, new QueryResult.ResultHandler() {
          @Override
          public void handle(QueryResult qr) {
            Long locId = (Long)qr.getObject(0);
            Long groupId = (Long)qr.getObject(1);
            String yomi = qr.getString(2);
            if (result.containsKey(locId)) return;
            if (groupId == null) return;
            if (yomi == null) yomi = "";
            result.put(locId, yomi);
            locIdSet.remove(locId);
          }});
      }
      // Ids with neither a household nor a group get an empty string, so every requested id
      // appears in the result. For example, ids {1,2,3}, where 1 has a household whose first
      // person reads "やまだ", 2 has only a group reading "かい" and 3 has neither, give {1="やまだ",
      // 2="かい", 3=""}.
      for (Long id: locIdSet) {
        assert !result.containsKey(id);
        result.put(id, "");
      }
      return result;
    }
    
    public Long[] getCustomerIds(Long[] locIds) {
      if (log.isTraceEnabled()) log.trace("getCustomerIdsFrom " + locIds.length);
      
      // Collects customer ids for each location id, adding person customers before group
      // customers.
      final MultiMap<Long, Long> map = new MultiMap<Long, Long>(Long.class);
      
      // Follows location to household to persons to customers, keeps only rows that have a
      // customer, and orders them by psn_order.
      String sql1 = "select "+
        "L.f_id,C.f_id " + 
        "from "+
        "br_location L " + 
        "left outer join " +
        "br_household H " + 
        "on H.hsh_location_id=L.f_id " + 
        "left outer join " + 
        "br_person P " + 
        "on P.psn_household_id=H.f_id " + 
        "left outer join " + 
        "gs_customer C " + 
        "on C.cst_person_id=P.f_id " + 
        "where " +
        "L.f_id in ([) " + 
        "and C.f_id is not null" + 
        " order by P.psn_order";
      
      session.query(null, sql1, new Object[] {locIds}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long locId = (Long)qr.getObject(0);
          Long custId = (Long)qr.getObject(1);
          if (log.isTraceEnabled()) log.trace("locToPersonCust " + locId+","+custId);
          map.put(locId, custId);
        }});

      // Follows location to group to customers; these are added after the person customers of the
      // same location.
      String sql2 = "select "+
        "L.f_id,C.f_id " + 
        "from "+
        "br_location L " +
        "left outer join " + 
        "br_group G " +
        "on G.grp_location_id=L.f_id " + 
        "left outer join " + 
        "gs_customer C " +
        "on C.cst_group_id=G.f_id" + 
        " where " + 
        "L.f_id in ([) " +
        "and C.f_id is not null";
      session.query(null, sql2, new Object[] {locIds}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long locId = (Long)qr.getObject(0);
          Long custId = (Long)qr.getObject(1);
          if (log.isTraceEnabled()) log.trace("locToGroupCust " + locId+","+custId);
          map.put(locId, custId);
        }});
      
      ArrayList<Long> result = new ArrayList<Long>();
      // The output follows the order of locIds rather than the query order, so a location id given
      // twice contributes its customers twice.
      for (Long locId: locIds) {
        for(Long custId: map.getValues(locId)) {
          result.add(custId);
        }
      }
      
      if (log.isTraceEnabled()) {
        log.trace("result ... ");
        for (Long custId: result) {
          log.trace("  "+custId);
        }
      }
      return result.toArray(new Long[0]);
    }
  }
  
  /**
   * 場所ストア構築
   */
  public static class LocationStoreFactory extends StoreFactory<Location> {

    /**
     * Member cache layered on recordCache and registered alongside it in cacheSet.
     */
    public LocationMemberCache locationRecordStore;
    
    public LocationStoreFactory(Session session) {
      super(session, Location.class);
      // The record cache is created first because LocationMemberCache is built from it; both are
      // then registered together in one CacheSet.
      recordCache = new RecordCache.Basic<Location>(Location.class);
      locationRecordStore = new LocationMemberCache((RecordCache)recordCache);
      cacheSet = new CacheSet(session, new CacheElement[] {
          recordCache, locationRecordStore
      });
    }
  }
}
