/*
 * Turns the mails produced by an origin list table into a parallel array of MailUser items saying
 * who owns each address, and supplies a column that shows them as text. buildData gathers the
 * related locations, households with their members, groups and directly linked persons in a few
 * set-based queries. It then walks the mails in order and picks one owner for each. The result
 * goes into the shared data cache under this former, where MailUserColumn reads it by row index.
 * initialize must run first, since it fetches the stores that buildData uses.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.list.DataCache;
import com.cm55.gs.orm.list.DataList;
import com.cm55.gs.orm.list.ListColumn;
import com.cm55.gs.orm.list.ListFormer;
import com.cm55.gs.orm.list.ListTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUserListCache extends ListFormer {

  private static final Log log = LogFactory.getLog(MailUserListCache.class);

  protected Location.LocationStore locationStore;
  protected Household.HouseholdStore householdStore;
  protected Person.PersonStore personStore;
  protected Group2.GroupStore groupStore;
  
  protected ListTable originTable;
  
  public MailUserListCache(ListTable originTable) {
    this.originTable = originTable;
  }
  
  @Override
  protected void initialize(DataList dataList, ListFormer[] formers) {
    super.initialize(dataList, formers);

    locationStore = (Location.LocationStore) session.getStore(Location.class);
    householdStore = (Household.HouseholdStore) session.getStore(Household.class);
    personStore = (Person.PersonStore) session.getStore(Person.class);
    groupStore = (Group2.GroupStore) session.getStore(Group2.class);
  }
  
  @Override
  protected void buildData(DataCache dataCache) {
    // Null means the cache holds no data for the origin table, and nothing is stored. An empty
    // mail list stores an empty array, so readers still find a result.
    BrMail[] mails = (BrMail[]) dataCache.getData((ListFormer) originTable);
    if (mails == null) return;
    if (mails.length == 0) {
      dataCache.putData(this, new MailUser[0]);
      return;
    }
    
    // メールIDの集合
    Set<Long> mailIdSet = new HashSet<>(mails.length);
    // Mails is non-empty here, so this set is non-empty and every in-list query on it has at least
    // one value. Duplicate ids collapse.
    for (BrMail rec: mails) mailIdSet.add(rec.f_id);
    
    // メールからロケーションへアクセス
    QueryResult qr =  session.query(
      "select L.f_id from br_Mail M left outer join br_location L on L.loc_mail_id=M.f_id where M.f_id in ([)",
      new Object[] {mailIdSet.toArray()}
    );
    HashMap<Long, Location> mailToLocation = new HashMap<>();
    
    HashSet<Long> locationIdSet = new HashSet<>();
    
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        // ロケーションのないメールでは外部結合によりnullになる
        if (id == null) continue;
        // The join matches loc_mail_id to the mail id, so the map key is that mail. When a mail
        // has several locations, the last row read wins.
        Location location = locationStore.findRecord(id);
        
        if (location.loc_mail_id != null) {
          mailToLocation.put(location.loc_mail_id, location);
        }
        
        locationIdSet.add(location.f_id);
      }
    } finally {
      qr.close();
    }
    
    HashMap<Long, Household> locationToHousehold = new HashMap<>();
    HashSet<Long> householdIdSet = new HashSet<>();
    // Mails of persons alone have no location, and "in ()" is no SQL
    if (locationIdSet.size() > 0) {
      Household[] recs = householdStore
        .getRecordsWithParams(null, "hsh_location_id in ([)", new Object[]{locationIdSet.toArray()})
      ;
      for (Household rec: recs) {
        // Only one household per location is kept; a later row for the same location overwrites an
        // earlier one.
        locationToHousehold.put(rec.hsh_location_id, rec);
        householdIdSet.add(rec.f_id);
      }
    }

    HashMap<Long, ArrayList<Person>> memberMap = new HashMap<>();
    if (householdIdSet.size() > 0) {
      Person[] recs = personStore.getRecordsWithParams(
        null, "psn_household_id in ([)", new Object[] {householdIdSet.toArray()}
      );
      // Sorting before grouping leaves each household's member list in psn_order order.
      recs = personStore.sortByField("psn_order", recs);
      for (Person rec: recs) {
        ArrayList<Person> list = memberMap.get(rec.psn_household_id);
        if (list == null) {
          list = new ArrayList<>();
          memberMap.put(rec.psn_household_id, list);
        }
        list.add(rec);
      }
    }

    
    HashMap<Long, Group2> locationToGroup = new HashMap<>();
    if (locationIdSet.size() > 0) {
      // ロケーションに対応する団体を取得
      Group2[] recs = groupStore
        .getRecordsWithParams(null, "grp_location_id in ([)", new Object[]{locationIdSet.toArray()})
      ;
      for (Group2 rec: recs) {
        locationToGroup.put(rec.grp_location_id, rec);
      }
    }

    // メールに直接関連した個人のテーブル
    HashMap<Long, Person> mailToPerson = new HashMap<>();   
    {
      // Unlike the other lookups this needs no size check, since the mail id set is never empty
      // here. If several persons share a mail, the last one wins.
      Person[] recs = personStore.getRecordsWithParams(null, "psn_mail_id in ([)", new Object[]{mailIdSet.toArray()});
      for (Person rec: recs) {
        mailToPerson.put(rec.psn_mail_id, rec);
      }
    }

    // Trace output only; it does not affect the result.
    if (log.isTraceEnabled()) {
      for(BrMail mail: mails) {
        log.trace("----");
        log.trace("Mail: "+mail.mal_address);
        
        Person individual = mailToPerson.get(mail.f_id);
        if (individual != null) {
          log.trace("individual:"+individual.psn_name);
          continue;
        }
        
        Location location = mailToLocation.get(mail.f_id);
        if (location == null) continue;
        log.trace("location:"+location.loc_address1);
        
        Household household = locationToHousehold.get(location.f_id);
        if (household != null) {
          log.trace("household:"+household);
          continue;
        }
        
        Group2 group = locationToGroup.get(location.f_id);
        if (group != null) {
          log.trace("group:"+group.grp_name);
          continue;
        }
        
        log.trace("... no household or group");
      }
    }
    
    
    // The rows are in the same order as the origin mails; a mail whose location has neither a
    // group nor a household adds an empty item, so rows stay in line with the mails.
    ArrayList<MailUser> userList = new ArrayList<>(mails.length);
    for (BrMail mail: mails) {
      if (log.isTraceEnabled()) log.trace("mail.f_id "+mail.f_id);
      
      // メールアドレスに対応した個人があれば個人、
      // なければ住所を調べ、対応する団体、所帯があれば団体、所帯を返す。
      // 住所がなければ空欄。

      Person person = mailToPerson.get(mail.f_id);
      if (person != null) {
        userList.add(new MailUser.PersonItem(person));
        continue;
      }
      
      Location location = mailToLocation.get(mail.f_id);
      if (location == null) {
        userList.add(new MailUser.EmptyItem());
        continue;
      }
      
      Group2 group = locationToGroup.get(location.f_id);
      if (group != null) {
        userList.add(new MailUser.GroupItem(group));
        continue;
      }
      
      Household household = locationToHousehold.get(location.f_id);
      // 所帯があれば所帯を返す
      if (household != null) {
        ArrayList<Person> list = memberMap.get(household.f_id);
        userList.add(new MailUser.HouseholdItem(household, list == null ? new Person[0] : list.toArray(new Person[0])));
      } else {
        userList.add(new MailUser.EmptyItem());
      }
    }

    dataCache.putData(this, userList.toArray(new MailUser[0]));
  }
  
  public class MailUserColumn extends ListColumn {

    public MailUserColumn(String name) {
      super(name);
    }

    @Override
    public String getText(int row) {
      // The row index refers to the MailUser array stored by buildData under this former.
      final MailUser rec = (MailUser)dataList.dataCache.getRow(MailUserListCache.this, row);
      return rec.toString();
    }

    @Override
    public int getAlignment() {
      return 0;
    }

  }

}
