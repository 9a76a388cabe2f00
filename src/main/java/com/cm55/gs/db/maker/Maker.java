/*
 * Maps the gs_maker table. A maker row holds a counter-issued code and the id of a Group2 record,
 * and its name and reading come from that group rather than from columns of its own. The nested
 * MakerStore runs the lookups by code, customer code or group, builds the group tree, and creates
 * makers. MakerTableSet joins Group2 under the maker root table. Deleting a maker first removes
 * its MakerSupplier links inside one savepoint.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.tableset.JoinParent;
import com.cm55.gs.orm.tableset.JoinedTable;
import com.cm55.gs.orm.tableset.JoinedTables;
import com.cm55.gs.orm.tableset.TableNode;
import com.cm55.gs.orm.tableset.TableSet;
import com.cm55.gs.orm.tableset.root.RootTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * メーカーテーブル
 */
@TableMapping(
    tableName="gs_maker", 
    keyClass=Maker.MakerStore.class,
    sequenceName="mkr")
public class Maker extends Record {

  private static final long serialVersionUID = 1L;

  /** メーカーグループID */
  @Column(vName = Group2.class, oComment = "メーカーグループ", isVirtual = true)
  public Long mkr_group_id;

  /** コード */
  @Column(oComment = "コード", isVariable = true)
  public int mkr_code;

  
  @Override
  public String describe() {
    // Delegates to the store, so the description is the group name, or an empty string when the
    // group is missing.
    return ((MakerStore) getStore()).groupNameOf(this);
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Follows maker to group to the group's customer and returns that customer's code.
   */
  public int getGroupCode() {
    return getGroup().getCustomer().cst_code;
  }
  
  /**
   * Looks the group up on every call, so the name tracks the current Group2 record. A missing
   * group yields "".
   */
  public String getName() {
    Group2.GroupStore groupStore = getSession().storeOf(Group2.class);
    Group2 group = groupStore.findRecord(mkr_group_id);
    if (group == null) return "";
    return group.grp_name;
  }
  
  public String getYomi() {
    Group2.GroupStore groupStore = getSession().storeOf(Group2.class);
    Group2 group = groupStore.findRecord(mkr_group_id);
    if (group == null) return "";
    return group.grp_yomi;
  }

  /**
   * Unlike getName, returns null rather than a default when no group is found.
   */
  public Group2 getGroup() {
    Group2.GroupStore store = getSession().storeOf(Group2.class);
    return store.findRecord(mkr_group_id);
  }

  /**
   * MakerSupplier rows are left out of the referrer description because deleteCascade removes them
   * itself.
   */
  public String describeReferences() {
    Set<Class<? extends Record>> except = new HashSet<>();
    except.add(MakerSupplier.class);
    return describeReferrers(except);
  }

  /**
   * Deletes the maker's supplier links before the maker row, all under one savepoint.
   */
  public void deleteCascade(Object sender) {
    Transaction savept = getSession().savepoint();
    try {
      MakerSupplier.MakerSupplierStore store = getSession().storeOf(MakerSupplier.class);
      store.deleteByMaker(f_id);
      deleteRecord(sender);
      savept.commit();
    } finally {
      // Runs on every path, including after commit, so an exception from either delete or from
      // commit still reaches rollback.
      savept.rollback();
    }
  }

  public static final class MakerStore extends RecordStore<Maker> {

    /** コンストラクタ */
    public MakerStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 保存されたメーカーの、変更するためのコピー。無ければnull */
    public Maker copyMaker(Long makerId) {
      // Clones the found record so the caller edits a separate object. A miss returns null without
      // cloning.
      Maker maker = findRecord(makerId);
      return maker == null ? null : (Maker)maker.clone();
    }

    /** 顧客コードに対するメーカーを検索する */
    public Maker findByCustomerCode(int customerCode) {
      // Goes from the customer code, through the customer's group, to the maker of that group. The
      // code is an int and is concatenated straight into the SQL.
      QueryResult qr = session.query("select MKR.f_id from gs_customer CST "
          + "left outer join br_group GRP on GRP.f_id=cst_group_id " + "left outer join gs_maker MKR on mkr_group_id=GRP.f_id " + "where cst_code=" + customerCode);
      try {
        // Only the first row is used; no row means no customer has that code.
        if (!qr.next()) return null;
        // Because of the outer joins, a customer whose group has no maker still produces a row,
        // with a null id here.
        Long id = (Long) qr.getObject(0);
        return (Maker) session.getRecord(id);
      } finally {
        qr.close();
      }
    }
    
    /**
     * 現時点のDB内のメーカーグループからTreeを構築する。
     * @return ObjectTreeNode
     */
    public ObjectTreeNode buildGroupTree() {
      Group2.GroupStore groupStore = getSession().storeOf(Group2.class);
      
      // Produces one row of group columns for each maker row, taken from that maker's group.
      QueryResult qr = getSession().query("select br_group.* from gs_maker left outer join br_group on gs_maker.mkr_group_id=br_group.f_id");
      ArrayList<Group2> list = new ArrayList<>();
      try {
        while (qr.next()) {
          // Each group read is put into the Group2 cache as it is collected.
          list.add(groupStore.cacheRecord(groupStore.readRecord(qr)));
        }
      } finally {
        qr.close();
      }
      // The collected groups become a tree whose root is labelled "メーカー".
      ObjectTreeNode root = Gojuon.buildTree(list.toArray(new Group2[0]), "メーカー");
      return root;
    }

    /** メーカーが属するグループIDから、該当するメーカーを検索する。なければnull */
    public Maker findByGroupId(Long group_id) {
      // If several makers share the group, only the first one returned is used; if there are none,
      // the result is null.
      Maker[] recs = getRecordsWhere(null, "mkr_group_id=" + group_id);
      if (recs.length < 1) return null;
      return recs[0];
    }

    /** 所定のメーカーIDを持つ商品のIDセットを返す */
    public Set findLinkedIds(Long id) throws SQLException {
      Goods.GoodsStore goodsStore = getSession().storeOf(Goods.class);
      // Loads every goods record and filters in memory, so cost grows with the whole goods table;
      // a goods row with a null maker id is skipped.
      Goods[] recs = goodsStore.getAllRecords(null);
      Set<Long> set = new HashSet<>();
      for (int i = 0; i < recs.length; i++) {
        // The null check runs first, so a null id argument yields an empty set. Example: goods
        // with maker ids 7, null, 7 and 9, searched with id 7, give the record ids of the first
        // and third goods.
        if (recs[i].getMakerId() != null && recs[i].getMakerId().equals(id)) set.add(recs[i].getRecordId());
      }
      return set;
    }

    /** コードからメーカーを検索する */
    public Maker findByCode(int code) {
      // Like findByCustomerCode, this result is closed once read.
      QueryResult qr = getSession().query("select * from " + getTableName() + " where mkr_code=" + code);
      try {
        if (!qr.next()) return null;
        // Reads only the first matching row and caches it before returning.
        return cacheRecord(readRecord(qr));
      } finally {
        qr.close();
      }
    }

    /** メーカーグループ名を返す */
    public String groupNameOf(Maker maker) {
      Group2.GroupStore groupStore = session.storeOf(Group2.class);
      Group2 group = groupStore.findRecord(maker.mkr_group_id);
      if (group == null) return "";
      return group.grp_name;
    }

    /** メーカー名を返す。見つからなければ空文字列 */
    public String getNameById(Long maker_id) {
      // A null id and an unknown id both end in the empty string, the same value returned when the
      // group is missing.
      if (maker_id == null) return "";
      Maker maker = findById(maker_id);
      if (maker == null) return "";
      return groupNameOf(maker);
    }

    /** 作成する */
    public Maker createWithGroup(Long groupId) {
      Maker maker = newRecord();
      // The code comes from a counter keyed by this table's name, so each new maker gets that
      // counter's next value.
      maker.mkr_code = Counter.nextCounterValue(session, getTableName());
      maker.mkr_group_id = groupId;
      // The record is written before it is returned.
      maker.write(null);
      return maker;
    }

    /**
     * 所定のグループIDのメーカーのIDを検索する。
     * @param groupIds
     * @return 見つかったメーカーIDセット。
     */
    public Set<Long> findMakerIdsInGroups(Set<Long> groupIds) {
      // The set becomes an array that is passed as the single parameter for the bracket in the
      // in-list.
      Long[] groupIdArray = groupIds.toArray(new Long[0]);
      Set<Long>result = new HashSet<>();
      session.queryEach(null, "select f_id from gs_maker where mkr_group_id in ([)", new Object[] {groupIdArray}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long id = (Long)qr.getObject(0);
          // Null ids are dropped, and the set removes duplicates.
          if (id != null) result.add(id);
        }});
      return result;
    }

  }

  /** メーカーのテーブルセット */
  public static class MakerTableSet extends TableSet<Maker> {

    /**
     * Joined Group2 table whose parent is the maker root table.
     */
    public JoinedTable<Group2> groupStore;

    /** コンストラクタ */
    public MakerTableSet(Session session) {
      super(session, Maker.class);
      // Java evaluates array initializers left to right, so rootTable is assigned before
      // groupStore is built. The cast therefore passes the new root, not an older field value.
      tables = new JoinedTables(session,
          new TableNode[] {rootTable = new RootTable<>(Maker.class), groupStore = new JoinedTable<>(Group2.class, (JoinParent) rootTable),});
    }

  }
}
