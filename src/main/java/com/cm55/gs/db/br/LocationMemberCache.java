/*
 * Builds, for each Location in the origin former's cached array, a LocationUser that says who
 * occupies it: a household, else a group, else an unassigned placeholder. setup must run first,
 * because createCache uses the session and the stores it fetches. createCache runs one household
 * query and one group query over the set of location ids, merges the results in a map keyed by
 * location id, then emits an array aligned with the location array. LocationLabel reads that array
 * by row to render each cell's text.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.cache.CacheColumn;
import com.cm55.gs.orm.cache.CacheFormer;
import com.cm55.gs.orm.cache.DataCache;
import com.cm55.gs.orm.cache.DataList;
import com.cm55.gs.orm.cache.TableFormer;
import com.cm55.util.ArrayConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 所在ごとのユーザー（世帯またはグループ）をキャッシュするクラス.
 */
public class LocationMemberCache extends CacheFormer {

    static private final Log log = LogFactory.getLog(LocationMemberCache.class);

    static private final boolean traceEnabled = false;

    /** 所在ストア */
    protected Location.LocationStore locationStore;

    /** 世帯ストア */
    protected Household.HouseholdStore householdStore;

    /** グループストア */
    protected Group2.GroupStore groupStore;

    /** 元となるカラム */
    protected TableFormer originTable;

    public LocationMemberCache(TableFormer originTable)
    {
        // The origin former supplies the Location array that this cache derives its rows from.
        this.originTable = originTable;
    }

    /** 前段キャッシュをセットして、初期化する */
    @Override
    protected void setup(DataList dataList, CacheFormer[] formers)
    {
        // The base setup runs first, and the store lookups below go through the inherited session.
        super.setup(dataList, formers);
        locationStore = (Location.LocationStore)session.getStore(Location.class);
        householdStore = (Household.HouseholdStore) session.getStore(Household.class);
        groupStore = (Group2.GroupStore)session.getStore(Group2.class);
    }

    /** データやキャッシュの内容をもとに、新しいキャッシュをセットする */
    @Override
    protected void createCache(DataCache dataCache)
    {
        // データ側の所在のリストを取得する。無ければ何もしない
        Location[] locations = (Location[])dataCache.get((CacheFormer) originTable);
        // If the origin has produced nothing, this former stores no entry at all, not even an
        // empty one.
        if (locations == null) return;

        // 所在IDのリストを作成
        Set<Long> locationIdSet = new HashSet<>(Arrays.asList(
            new ArrayConverter<Location, Long>(Long.class) {
                @Override
                public Long convert(Location l) { return l.f_id; }
            }.convertToArray(locations)));

        // Logs how many distinct location ids will be queried.
        if (log.isTraceEnabled()) log.trace("createCache locations:" + locationIdSet.size());

        // 所在ごとに世帯もしくはグループを割り出し、
        // どちらも割り当てられていない所在には未割り当てユーザーを設定する。

        // 所在とユーザーのマップ
        Map<Long, LocationUser> locationUserMap = new HashMap<>();

        // 所在ごとのHouseholdを取得する
        if (locationIdSet.size() > 0)
        session.queryEach(null, "select L.f_id,H.f_id from br_location L left outer join br_household H on H.hsh_location_id=L.f_id where L.f_id in ([)", new Object[]{locationIdSet.toArray()}, new QueryResult.ResultHandler() {
            public void handle(QueryResult qr) {


                // Both ids are read as Long objects, so the outer join's missing household comes
                // back as null rather than zero.
                Long locationId = (Long)qr.getObject(0);
                Long householdId = (Long)qr.getObject(1);
                // Locations with no household produce a null id from the outer join and are
                // skipped. If several households point at one location, the last row read wins.
                if (householdId == null) return;
                locationUserMap.put(locationId, new LocationUser.HouseholdUser(session, householdId));
            }});

        // 所在ごとのGroupを取得する
        if (locationIdSet.size() > 0) {
            // This query runs after the household one, and put replaces existing entries. A
            // location that has both a household and a group therefore ends up as a GroupUser. For
            // example, location 5 with household 9 and group 3 maps to group 3.
            session.queryEach(null, "select L.f_id,G.f_id,G.grp_name, G.grp_yomi from br_location L left outer join br_group G on G.grp_location_id=L.f_id where L.f_id in ([)", new Object[]{locationIdSet.toArray()}, new QueryResult.ResultHandler() {
                public void handle(QueryResult qr) {

                    Long locationId = (Long)qr.getObject(0);
                    Long groupId = (Long)qr.getObject(1);
                    if (groupId == null) return;
                    // Name and reading are captured from the same row, so GroupUser needs no later
                    // load to render them.
                    locationUserMap.put(locationId, new LocationUser.GroupUser(session, groupId, qr.getString(2), qr.getString(3)));
                }});
        }

        // One entry is added per location in the original order, so index i here matches row i of
        // the origin array, duplicates included.
        ArrayList<LocationUser> userList = new ArrayList<>(locations.length);
        for (Location location: locations) {

            // 所在にユーザーが割り当てられているか
            LocationUser locationUser = locationUserMap.get(location.f_id);
            // あれば追加
            if (locationUser != null) userList.add(locationUser);
            // なければ未割当てユーザー
            else userList.add(new LocationUser.UnassignedUser(session));
        }
        // The array is stored under this former, and LocationLabel retrieves rows from it by
        // index.
        dataCache.put(this, userList.toArray(new LocationUser[0]));
    }

    /**
     * 所在ごとのユーザーのラベル
     *
     */
    public class LocationLabel extends CacheColumn {

        /**
         * The column name is passed through to the base class unchanged.
         */
        public LocationLabel(String name)
        {
            super(name);
        }

        @Override
        public String getText(int row)
        {
            // ユーザーを取得
            LocationUser rec = (LocationUser)dataList.dataCache.getRow(LocationMemberCache.this, row);
            // Each row's text is the LocationUser's toString. Household rows load the household at
            // this point.
            return rec.toString();
        }
    }

}
