/*
 * Works out who owns each phone in the origin table's cached rows and stores one Recipient per
 * phone in the DataCache under this former. form uses a few batched queries to gather the
 * locations that use each phone as phone or fax, the households and groups at those locations,
 * household members in psn_order, and the persons holding a phone directly. Each phone then
 * resolves to its own person, otherwise the group at its location, otherwise the household with
 * its members, otherwise null. UserNameColumn reads those entries back by row.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.br.Household.HouseholdStore;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.model.DataCache;
import com.cm55.gs.orm.model.DataColumn;
import com.cm55.gs.orm.model.DataFormer;
import com.cm55.gs.orm.model.DataList;
import com.cm55.gs.orm.model.RecordSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**<p>テーブルの各レコードの、電話の持ち主を解決する
<p>各電話に対し、個人、グループ、世帯の順番で持ち主を考える。
*/
public class PhoneUserResolver extends DataFormer {

  private static final Log log = LogFactory.getLog(PhoneUserResolver.class);

  /** もとになる電話テーブル */
  protected RecordSource originTable;

  protected LocationStore locationStore;

  protected HouseholdStore householdStore;

  protected PersonStore memberStore;

  protected GroupStore groupStore;

  public PhoneUserResolver(RecordSource originTable) {
    this.originTable = originTable;
  }

  @Override
  protected void initialize(DataList dataList, DataFormer[] formers) {
    super.initialize(dataList, formers);

    // The stores are looked up once here, after super.initialize, and form uses them on each run.
    locationStore = (LocationStore) session.getStore(Location.class);
    householdStore = (HouseholdStore) session.getStore(Household.class);
    memberStore = (PersonStore) session.getStore(Person.class);
    groupStore = (GroupStore)session.getStore(Group2.class);
  }

  @Override
  protected void form(DataCache dataCache) {

    // When no phones are cached, nothing is put into the cache for this former.
    Phone[] phones = (Phone[]) dataCache.get((DataFormer) originTable);
    if (phones == null) return;

    // 電話のセットを作成
    Set<Long> phoneIdSet = new HashSet<Long>(phones.length);
    for (Phone rec :phones) phoneIdSet.add(rec.f_id);

    /* まず、電話とリンクしている場所を見つける */
    QueryResult qr = session.query(
        "select L.f_id from br_phone P left outer join br_location L on L.loc_phone_id=P.f_id or L.loc_fax_id=P.f_id " +
        " where P.f_id in ([) and L.f_id is not null",
          new Object[]{phoneIdSet.toArray()}
    );
    Map<Long, Location> phoneToLocation = new HashMap<Long, Location>();
    Set<Long> locationIdSet = new HashSet<Long>(); // 見つかった場所IDの集合
    try {
      // Each row is a location whose phone or fax is one of the listed phones; the outer join
      // combined with the L.f_id not null filter drops phones that have no location.
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        Location location = locationStore.findRecord(id);
        // Both the phone id and the fax id of each location are mapped, so either one leads to it.
        // When two locations share a phone id, the later row wins.
        if (location.loc_phone_id != null) phoneToLocation.put(location.loc_phone_id, location);
        if (location.loc_fax_id != null) phoneToLocation.put(location.loc_fax_id, location);
        locationIdSet.add(location.f_id);
      }
    } finally {
      qr.close();
    }

    /* 次に、それらの場所とリンクされている世帯を見つける */
    Map<Long, Household> locationToHousehold = new HashMap<Long, Household>();
    Set<Long> householdIdSet = new HashSet<Long>();
    // The household and group queries run only when at least one location was found.
    if (locationIdSet.size() > 0) {
      for (Household rec: householdStore.getRecordsWithParams(null, "hsh_location_id in ([)", new Object[]{locationIdSet.toArray()})) {
        locationToHousehold.put(rec.hsh_location_id, rec);
        householdIdSet.add(rec.f_id);
      }
    }

    /* 次に、世帯と関連している人を見つける。 */
    Map<Long, ArrayList<Person>>  memberMap = new HashMap<Long, ArrayList<Person>>();

    if (householdIdSet.size() > 0) {

      // Members are sorted by psn_order before grouping, so each household's list keeps that
      // order.
      for (Person rec: memberStore.sortByField("psn_order", memberStore.getRecordsWithParams(null, "psn_household_id in ([)", new Object[]{householdIdSet.toArray()}))) {
        ArrayList<Person> list = memberMap.get(rec.psn_household_id);
        if (list == null) {
          list = new ArrayList<Person>();
          memberMap.put(rec.psn_household_id, list);
        }
        list.add(rec);
      }
    }

    /* 場所に基づいた、グループテーブルの参照 */
    Map<Long, Group2> locationToGroup = new HashMap<Long, Group2>();
    if (locationIdSet.size() > 0) {
      // Each location keeps one group; a later group at the same location replaces an earlier one.
      for (Group2 rec: groupStore.getRecordsWithParams(null, "grp_location_id in ([)", new Object[]{locationIdSet.toArray()})) {
        locationToGroup.put(rec.grp_location_id, rec);
      }
    }

    /* 電話を直接持つ個人を見つける。 */
    Map<Long, Person> phoneToIndividual = new HashMap<Long, Person>();
    // A person who holds the phone directly takes priority over any owner found through a
    // location.
    for (Person rec: memberStore.getRecordsWithParams(null, "psn_phone_id in ([)", new Object[]{phoneIdSet.toArray()})) {
      phoneToIndividual.put(rec.psn_phone_id, rec);
    }

    /* 結果を出す */

    if (log.isTraceEnabled()) {
      for (Phone phone: phones) {
        log.trace("----");
        log.trace("phone: " + phone.phn_number);
        Person individual = phoneToIndividual.get(phone.f_id);
        if (individual != null) {
          log.trace("individual:" + individual.psn_name);
        } else {
          Location location = phoneToLocation.get(phone.f_id);
          if (location == null) {
            log.trace("... no location");
            continue;
          }
          log.trace("location:" + location.loc_address1);
          Household household = locationToHousehold.get(location.f_id);
          if (household != null) {
            log.trace("household:" + household);
          } else {
            Group2 group = locationToGroup.get(location.f_id);
            if (group != null) {
              log.trace("group:" + group.grp_name);
            } else {
              log.trace("... no household or group");
            }
          }
        }
      }
    }

    // The list gets exactly one entry per phone, in the order of phones, with null where no owner
    // was found, so its indices match the origin rows. For example, the fax number of a group's
    // location gives a GroupRecipient with isFax true.
    ArrayList<Recipient> userList = new ArrayList<Recipient>(phones.length);
    for (Phone phone: phones) {
      Person individual = phoneToIndividual.get(phone.f_id);
      if (individual != null) {
        userList.add(new Recipient.PersonRecipient(individual));
      } else {
        Location location = phoneToLocation.get(phone.f_id);
        if (location == null) {
          userList.add(null);
          continue;
        }
        // isFax is true only when this phone id equals the location's fax id; a phone reached
        // through loc_phone_id gives false.
        boolean isFax = phone.f_id.equals(location.loc_fax_id);
        Group2 group = locationToGroup.get(location.f_id);
        if (group != null) {
          userList.add(new Recipient.GroupRecipient(group, isFax));
        } else {
          Household household = locationToHousehold.get(location.f_id);
          // A location with neither a group nor a household gets an empty entry, so the result
          // keeps one entry per phone.
          if (household != null) {
            ArrayList<Person> list = memberMap.get(household.f_id);
            if (list == null)
              list = new ArrayList<Person>();
            userList.add(new Recipient.HouseholdRecipient(household, isFax, list.toArray(new Person[0])));
          } else {
            userList.add(null);
          }
        }
      }
    }
    // The array is stored under this former as its key, which is where UserNameColumn looks it up.
    dataCache.put(this, userList.toArray(new Recipient[0]));
  }

  public class UserNameColumn extends DataColumn {

    public UserNameColumn(String name) {
      super(name);
    }

    @Override
    public String getText(int row) {
      // Looks up this row's Recipient in the owning list's cache under the enclosing resolver. A
      // phone with no owner shows as empty text.
      Recipient rec = (Recipient)ownerList.cache.getRow(PhoneUserResolver.this, row);
      return rec == null ? "" : rec.toString();
    }

    @Override
    public int getAlignment() {
      return 0;
    }
  }

}
