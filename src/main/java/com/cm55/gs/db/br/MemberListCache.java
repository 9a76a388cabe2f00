/*
 * Turns the Household array cached by the origin former into a parallel array of member-name
 * lists, one per household. setup fetches the stores, and createCache then loads every matching
 * Person in one in-list query, sorts the persons by psn_order and groups them by household id.
 * Households with no persons get an empty list. MemberListLabel renders a row's names joined by
 * "、".
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.cache.CacheColumn;
import com.cm55.gs.orm.cache.CacheFormer;
import com.cm55.gs.orm.cache.DataCache;
import com.cm55.gs.orm.cache.DataList;
import com.cm55.gs.orm.cache.TableFormer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MemberListCache extends CacheFormer {

    /** オリジンとなるカラム */
    protected TableFormer originTable;

    /**
     * Fetched in setup, though createCache reads only memberStore.
     */
    protected Household.HouseholdStore householdStore;
    protected Person.PersonStore memberStore;

    public MemberListCache(TableFormer originTable)
    {
        this.originTable = originTable;
    }

    @Override
    protected void setup(DataList dataList, CacheFormer[] formers)
    {
        super.setup(dataList, formers);
        householdStore = (Household.HouseholdStore) session.getStore(Household.class);
        memberStore = (Person.PersonStore) session.getStore(Person.class);
    }

    @Override
    protected void createCache(DataCache dataCache)
    {
        // 対応するHouseholdレコードを取得
        Household[] households = (Household[]) dataCache.get((CacheFormer) originTable);
        // 無ければ何もしない
        if (households == null) return;

        // Household IDのリストを作成
        Set<Long> idSet = new HashSet<>(households.length);
        // A set is used so that duplicate households produce a single id in the query.
        for (Household rec: households) idSet.add(rec.f_id);

        // Household IdごとのMembersのマップを作成
        HashMap<Long, ArrayList<Person>>memberMap = new HashMap<>();
        // An empty id set skips the query, and every household then gets an empty name list.
        if (idSet.size() > 0) {
            // 該当するMemberレコードを取得して、Household IDをキーとするマップにまとめる
            Person[] recs = memberStore.sortByField("psn_order", memberStore.getRecordsWhere(null, "psn_household_id in ([)", new Object[]{idSet.toArray()}));
            for (Person rec: recs) {
                ArrayList<Person> list = memberMap.get(rec.psn_household_id);
                // A household's list is created the first time one of its persons is seen.
                if (list == null) memberMap.put(rec.psn_household_id, list = new ArrayList<Person>());
                list.add(rec);
            }
        }

        // The capacity is only an initial hint; the list grows to one entry per household.
        ArrayList<MemberNames> userList = new ArrayList<>(memberMap.size());

        // 世帯ごとに。。
        for (Household rec: households) {
            // A household with no persons gets a null lookup here, which MemberNames turns into an
            // empty array.
            userList.add(new MemberNames(memberMap.get(rec.f_id)));
        }
        // The stored array is aligned by index with the origin's Household array.
        dataCache.put(this, userList.toArray(new MemberNames[0]));
    }

    private static class MemberNames {

        private Person[] members;

        private MemberNames(ArrayList<Person> list)
        {
            // メンバーのいない世帯は空とする
            this.members = list == null ? new Person[0] : list.toArray(new Person[0]);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < members.length; i++) {
                // A separator goes only between names. For example, A and B give "A、B", and no
                // members give "".
                if (i > 0) builder.append("、");
                builder.append(members[i].psn_name);
            }
            return builder.toString();
        }
    }

    public class MemberListLabel extends CacheColumn {

        public MemberListLabel(String name)
        {
            super(name);
        }

        @Override
        public String getText(int row)
        {
            // メンバー名を取得
            MemberNames rec = (MemberNames)dataList.dataCache.getRow(MemberListCache.this, row);
            // Rows are fetched by index from the array this former stored in createCache.
            return rec.toString();
        }
    }
}
