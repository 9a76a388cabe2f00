/*
 * Represents whoever occupies a location: nobody, a household or a group. toString gives the
 * display label and getReading gives a reading string with the same prefix. Each variant keeps the
 * session, so the household variant loads its record on every label request, while the group
 * variant caches its name and reading and reloads only the name in refresh. forLocation picks the
 * variant from a Location, checking the household before the group.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Session;

public abstract class LocationUser  {

    /** セッション */
    protected Session session;

    /** コンストラクタ。サブクラスだけが。 */
    protected LocationUser(Session session)
    {
        this.session = session;
    }

    /**
     * The default refresh does nothing. Only GroupUser overrides it to re-read cached data.
     */
    public void refresh()
    {

    }

    public abstract String getReading();

    /** 所在のユーザーが未設定 */
    static public class UnassignedUser extends LocationUser {

        /**
         * An unassigned user carries no id, so it has nothing to load or refresh.
         */
        public UnassignedUser(Session session) {
            super(session);
        }

        @Override
        public String toString()
        {
            return "？住所のみ？";
        }

        @Override
        public String getReading()
        {
            // The reading is empty, with no prefix, unlike the other two variants.
            return "";
        }
    }

    /** 所在のユーザーが世帯 */
    static public class HouseholdUser extends LocationUser {

        /** 世帯のID */
        protected Long householdId;

        /** コンストラクタ。世帯IDをセットする */
        public HouseholdUser(Session session, Long householdId)
        {
            super(session);
            // Only the id is kept, and labels are built from a fresh load each time.
            this.householdId = householdId;
        }

        /** 世帯IDを取得する */
        public Long getHouseholdId() { return householdId; }

        /** 世帯レコードを取得する */
        public Household loadHousehold(Session session)
        {
            // Uses the session passed as an argument, not the stored field.
            return (Household) session.loadRecord(householdId);
        }

        @Override
        public String toString()
        {
            // The household is loaded on each call, so the label reflects current members but
            // costs a lookup per render.
            Household household = (Household) session.loadRecord(householdId);
            return "[世帯] " + household.getMemberNames();
        }

        @Override
        public String getReading()
        {
            // Reads the member reading names from a freshly loaded household, following the same
            // pattern as toString.
            Household household = (Household) session.loadRecord(householdId);
            return "[世帯] " + household.getMemberYomiNames();
        }

    }

    /** 所在のユーザーがグループ */
    static class GroupUser extends LocationUser {

        /** グループID */
        private Long groupId;

        /** グループ名 */
        private String name;

        /** 読み仮名 */
        private String yomi;

        /** コンストラクタ。グループIDをセットする */
        public GroupUser(Session session, Long groupId, String name, String yomi)
        {
            super(session);
            this.groupId = groupId;
            // Name and reading are snapshots taken at construction.
            this.name = name;
            this.yomi = yomi;
        }

        /** グループIDを取得する */
        Long getGroupId()
        {
            return groupId;
        }

        /** グループレコードを取得する */
        Group2 loadGroup(Session session)
        {
            return (Group2) session.loadRecord(groupId);
        }

        @Override
        public String toString()
        {
            // Built from the cached name with no database access.
            return "[ｸﾞﾙｰﾌﾟ] " + name;
        }

        @Override
        public String getReading()
        {
            return "[ｸﾞﾙｰﾌﾟ] " + yomi;
        }

        @Override
        public void refresh()
        {
            // Reloads the group by id through the Group2 store.
            Group2.GroupStore groupStore = session.getStore(Group2.class);
            Group2 group = groupStore.findRecord(groupId);
            // Only the name is refreshed, and yomi keeps its constructor value.
            name = group.grp_name;
        }
    }

    /**
     * 所在に対して対応するユーザーを取得する
     * @param location
     * @return
     */
    static public LocationUser forLocation(Location location)
    {
        // 所在のHousehold IDが非ヌルであれば、それを返す
        Household household = location.getHousehold();
        // 値がある
        if (household != null) {
            // 世帯ユーザー
            return new HouseholdUser(location.getSession(), household.f_id);
        }
        // 所在のGroup IDが非ヌルであれば、それを返す
        Group2 group = location.getGroup();
        // The group is consulted only when no household was found, so a household takes precedence
        // here.
        if (group != null) {
            // グループユーザー
            return new GroupUser(location.getSession(), group.f_id, group.grp_name, group.grp_yomi);
        }
        // どちらも値が無い場合は未設定
        return new UnassignedUser(location.getSession());
    }
}
