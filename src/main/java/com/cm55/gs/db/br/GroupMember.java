/*
 * Maps the link table between groups and persons, one row per membership, with a title and a sort
 * order. The store creates links, finds them by group, by person or by both, and deletes a
 * person's links. It also reads raw columns to build display strings and a group-to-person map.
 * Lookups that take a null id return an empty array without querying. getGroup and getPerson
 * resolve the two foreign keys through the record's own session.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.MultiMap;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  グループに属する人。
 *
 */
@TableMapping(tableName = "br_group_member", keyClass=GroupMember.GroupMemberStore.class,
    description=
        "どの個人がどのグループに所属しているかを表す。\n" +
        "個人は複数のグループに所属しうるし、階層構造グループの上と下の双方に所属することもできる。\n" +
        "付加的なデータとして、そのグループ内での肩書などが格納される。",
    primaryKeys="0:grm_group_id,grm_person_id", sequenceName="grm")
public class GroupMember extends Record {

    @SuppressWarnings("unused")
    static private final Log log = LogFactory.getLog(GroupMember.class);

    /** グループへの参照 */
    @Column(references=Group2.class, description="グループへの参照")
    public Long grm_group_id;

    /** 個人への参照 */
    @Column(references=Person.class, description="個人への参照")
    public Long grm_person_id;

    /** 肩書 */
    @Column(size=80, indexed=true, description="グループ内での肩書")
    public String grm_title = "";

    /** 順序 */
    @Column(description="グループ内ソート順")
    public int grm_order;

    /**
     * Resolves grm_group_id through the Group2 store of this record's session, so a new query runs
     * on every call.
     */
    public Group2 getGroup()
    {
        Group2.GroupStore store = getSession().getStore(Group2.class);
        return store.findRecord(grm_group_id);
    }

    /**
     * Resolves grm_person_id the same way, through the Person store of this record's session.
     */
    public Person getPerson()
    {
        Person.PersonStore personStore = getSession().getStore(Person.class);
        return personStore.findRecord(grm_person_id);
    }

    /**
     * グループメンバーテーブルのストア.
     */
    public static class GroupMemberStore extends RecordStore<GroupMember> {

        public GroupMemberStore(Session session, EntityMapping mapping)
        {
            super(session, mapping);
        }


        /**
         * グループメンバー作成.
         * @param groupId
         * @param personId
         * @param title
         * @return
         */
        public GroupMember create(Long groupId, Long personId, String title)
        {
            // All three arguments are required, and title must be non-null even though it may be
            // blank. grm_order stays at its int default of zero.
            if (groupId == null || personId == null || title == null)
                throw new IllegalArgumentException("null not permitted");

            // newRecord comes from the store, so the record is bound to this store's session
            // before write persists it.
            GroupMember rec = newRecord();
            rec.grm_group_id = groupId;
            rec.grm_person_id = personId;
            rec.grm_title = title;
            // The link is written at once, so the caller gets back a stored record rather than a
            // draft.
            rec.write(null);
            return rec;
        }

        /** 指定グループID・個人IDを持つGroupMemberレコードを返す */
        public GroupMember findByGroupAndPerson(Long groupId, Long personId)
        {
            // The where clause is built by string concatenation of the two ids, and a single
            // record is returned.
            return getRecordWhere("grm_group_id=" + groupId + " and grm_person_id=" + personId);
        }

        public GroupMember[] findByPerson(Long personId)
        {
            // A null person id short-circuits to an empty array without touching the database.
            if (personId == null) return new GroupMember[0];
            return queryRecords((ProgressTracker) null, "select f_id from br_group_member where grm_person_id=" + personId);
        }

        /**
         * 個人が所属するグループの名称のリストを返す
         * @param personId
         * @return
         */
        public String[] findGroupLabels(Long personId)
        {
            List<String> list = new ArrayList<>();

            // The outer join keeps membership rows whose group row is missing, and grp_name is
            // then null for that row.
            QueryResult qr = session.query("select grp_name, grm_title from br_group_member GRM "
                + "left outer join br_group GRP on GRP.f_id=grm_group_id "
                + "where grm_person_id=" + personId);
            try {
                while (qr.next()) {
                    String group = qr.getString(0);
                    // A blank title counts as absent. For example, group "A" with title "X" gives
                    // "A（X）", and group "A" with title "" gives just "A".
                    String title = TextUtil.nullIfBlank(qr.getString(1));
                    if (title == null) list.add(group);
                    else list.add(group + "（" + title + "）");
                }
            } finally {
                // The result is closed in finally, so it is released even if reading a row throws.
                qr.close();
            }
            return list.toArray(new String[0]);
        }

        /** 指定グループIDを持つGroupMemberレコードのリストを返す */
        public GroupMember[] findByGroup(Long groupId)
        {
            if (groupId == null) return new GroupMember[0];
            // Rows come back sorted by grm_order, which gives the in-group display order.
            return queryRecords((ProgressTracker) null, "select f_id from br_group_member where grm_group_id=" + groupId + " order by grm_order");

        }

        /** 指定個人IDを持つレコードを削除する */
        public void deleteByPerson(Long personId)
        {
            // Every link row for the person is removed, whatever group it belongs to.
            deleteWhere(null, "grm_person_id=" + personId);
        }

        /**
         * 全GroupMemberレコードをリストして、(GroupId, Person ID)のマルチマップ
         * として返す。
         * @return
         */
        public MultiMap<Long, Long> listGroupPairs()
        {
            // Keys are group ids and values are person ids. Because rows are read in grm_order,
            // each group's persons are put in that order.
            MultiMap<Long, Long> result = new MultiMap<>(Long.class);
            QueryResult qr = session.query("select grm_group_id, grm_person_id from br_group_member order by grm_order");
            try {
                while (qr.next()) {
                    Long groupId = (Long)qr.getObject(0);
                    Long personId = (Long)qr.getObject(1);
                    result.put(groupId, personId);
                }
            } finally {
                qr.close();
            }
            return result;
        }
    }
}
