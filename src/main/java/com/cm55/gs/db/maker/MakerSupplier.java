/*
 * Maps gs_maker_supplier, a link table keyed by the maker id and supplier id pair, recording which
 * suppliers each maker deals with and the reverse. The store turns link rows into supplier or
 * maker arrays and builds id-to-list maps ordered by the other side's group reading. It also adds,
 * moves or deletes single links. changeMaker and changeSupplier choose between insert, delete and
 * update depending on which of the old and new ids is null.
 */
package com.cm55.gs.db.maker;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メーカー対仕入先
 *
 */
@TableMapping(
    tableName = "gs_maker_supplier", 
    primaryKeys = "0:mks_maker_id,mks_supplier_id", 
    keyClass = MakerSupplier.MakerSupplierStore.class,
    sequenceName="mks")
public class MakerSupplier extends Record {
  private static final Log log = LogFactory.getLog(MakerSupplier.class);

  /**
   * Id of the linked Maker record; together with mks_supplier_id it forms the primary key.
   */
  @Column(vName = Maker.class, oComment = "メーカーのID")
  public Long mks_maker_id;

  @Column(vName = Supplier.class, oComment = "仕入先のID")
  public Long mks_supplier_id;

  public static class MakerSupplierStore extends RecordStore<MakerSupplier> {

    /** コンストラクタ */
    public MakerSupplierStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * メーカーに紐づく仕入先を検索する
     * @param maker_id メーカーID
     * @return 仕入先配列
     */
    public Supplier[] findSuppliersByMaker(Long maker_id) {

      if (log.isTraceEnabled()) log.trace("getSuppliersByMakerId " + maker_id);
      // All link rows for the maker, with the id concatenated into the condition text.
      final  MakerSupplier[] recs = getRecordsWhere(null, "mks_maker_id=" + maker_id);
      // A set, so a supplier linked more than once is looked up only once.
      Set<Long>supplierIds = new HashSet<>(recs.length);
      for (MakerSupplier rec: recs) supplierIds.add(rec.mks_supplier_id);
      Supplier.SupplierStore supplierStore = session.storeOf(Supplier.class);
      if (log.isTraceEnabled()) {
        for (Long id: supplierIds) {
          log.trace("  id:" + id);
        }
      }
      // Passes no progress tracker to the lookup.
      return supplierStore.findByIds((ProgressTracker) null, supplierIds);
    }

    /**
     * 仕入先に紐づくメーカーを検索する
     * @param supplier_id 仕入先ID
     * @return メーカー配列
     */
    public Maker[] findMakersBySupplier(Long supplier_id) {
      MakerSupplier[] recs = getRecordsWhere(null, "mks_supplier_id=" + supplier_id);
      Set<Long>makerIds = new HashSet<>(recs.length);
      for (MakerSupplier rec: recs) makerIds.add(rec.mks_maker_id);
      Maker.MakerStore makerStore = session.storeOf(Maker.class);
      // Mirror of findSuppliersByMaker: it collects distinct maker ids and loads them through
      // MakerStore.
      return makerStore.findByIds((ProgressTracker) null, makerIds);
    }

    /** 所定の仕入先IDを持つレコードを削除する */
    public void deleteBySupplier(Long supplierId) {
      // Rows are removed one at a time through deleteRecord rather than with a single delete statement.
      for (MakerSupplier rec:getRecordsWhere(null,"mks_supplier_id=" + supplierId)) {
        rec.deleteRecord(null);
      }
    }

    /** 所定のメーカーIDを持つレコードを削除する */
    public void deleteByMaker(Long makerId) {
      for (MakerSupplier rec:getRecordsWhere(null, "mks_maker_id=" + makerId)) {
        rec.deleteRecord(null);
      }
    }

    /**
     * Deletes every row matching the pair; since the pair is the primary key, that is at most one
     * row.
     */
    public void deleteLink(Long maker_id, Long supplier_id) {
      MakerSupplier[] recs = getRecordsWhere(null, "mks_maker_id=" + maker_id + " and mks_supplier_id=" + supplier_id);
      for (MakerSupplier rec:recs) {
        rec.deleteRecord(null);
      }
    }

    /** メーカーIDから仕入先IDリストへのMap */
    public Map<Long, List<Long>>mapMakerToSuppliers() {
      // Rows are ordered by the reading of the supplier's group, so each maker's list fills in
      // that order.
      QueryResult qr = session.query("select mks_maker_id,mks_supplier_id from gs_maker_supplier MS"
          + " left outer join gs_supplier S on S.f_id=MS.mks_supplier_id"
          + " left outer join br_group G on S.sup_group_id=G.f_id"
          + " order by G.grp_yomi"
      );
      Map<Long,List<Long>>map = new HashMap<>();
      try { 
        while (qr.next()) {
          Long maker = (Long)qr.getObject(0);
          Long supplier = (Long)qr.getObject(1);

          // A maker's first row creates its list and later rows append to it. Example: rows
          // (1,10), (2,10), (1,11) give {1:[10,11], 2:[10]}.
          List<Long> supSet = map.get(maker);
          if (supSet == null) {
            supSet = new ArrayList<>();
            map.put(maker, supSet);
          }
          supSet.add(supplier);
        }
        // A table with no links gives an empty map. The finally block still closes the result
        // after the return value is computed.
        return map;
      } finally {
        qr.close();
      }
    }

    /** 仕入先IDからメーカーIDリストへのMap */
    public Map<Long, List<Long>>mapSupplierToMakers() {
      // Same shape as mapMakerToSuppliers but keyed by supplier, with each maker list in the order
      // of the maker's group reading.
      QueryResult qr = session.query("select mks_maker_id,mks_supplier_id from gs_maker_supplier MS"
          + " left outer join gs_maker M on MS.mks_maker_id=M.f_id"
          + " left outer join br_group G on G.f_id=M.mkr_group_id"
          + " order by G.grp_yomi"
      );
      Map<Long,List<Long>>map = new HashMap<>();
      try { 
        while (qr.next()) {
          Long maker = (Long)qr.getObject(0);
          Long supplier = (Long)qr.getObject(1);

          List<Long> makerSet = map.get(supplier);
          if (makerSet == null) {
            makerSet = new ArrayList<>();
            map.put(supplier, makerSet);
          }
          makerSet.add(maker);
        }
        return map;
      } finally {
        qr.close();
      }
    }

    /** メーカーと仕入先の関連を取得する */
    public MakerSupplier findLink(Long makerId, Long supplierId) {
      
      // The ids are bound through placeholders rather than concatenated into the condition.
      return getSingleRecord("mks_maker_id=? and mks_supplier_id=?", new Object[] {makerId, supplierId});
    }


    /** メーカーと仕入先の関連を格納する */
    public void insertLink(Long makerId, Long supplierId) {
      MakerSupplier rec = newRecord();
      rec.mks_maker_id = makerId;
      rec.mks_supplier_id = supplierId;
      // Uses insert because the row is new.
      rec.insert(null);
    }

    /**
     * 仕入先にリンクするメーカーを変更する
     * @param supplierId 仕入先ID
     * @param srcMakerId 変更元のメーカーID
     * @param dstMakerId 変更先のメーカーID
     */
    public void changeMaker(Long supplierId, Long srcMakerId, Long dstMakerId) {
      // Assertions only run when the JVM enables them; otherwise these preconditions go unchecked.
      assert(supplierId != null);
      assert(srcMakerId != null || dstMakerId != null);

      // Example with supplier 5: (null, 3) inserts link 3–5; (3, null) deletes link 3–5; (3, 4)
      // rewrites that link row to point at maker 4.
      if (srcMakerId == null) {
        insertLink(dstMakerId, supplierId);
      } else if (dstMakerId == null) {
        MakerSupplier rec = findLink(srcMakerId, supplierId);
        rec.deleteRecord(null);
      } else {
        MakerSupplier rec = findLink(srcMakerId, supplierId);
        // The existing row is updated in place, changing one half of its key, instead of being
        // deleted and re-inserted.
        rec.mks_maker_id = dstMakerId;
        rec.write(null);
      }
    }

    /**
     * メーカーにリンクする仕入先を変更する
     * @param makerId メーカーID
     * @param srcSupplierId 変更前の仕入先ID
     * @param dstSupplierId 変更後の仕入先ID
     */
    public void changeSupplier(Long makerId, Long srcSupplierId, Long dstSupplierId) {
      assert(makerId != null);
      assert(srcSupplierId != null || dstSupplierId != null);

      // Same three-way choice as changeMaker with the roles swapped: the maker stays fixed while
      // the supplier end is inserted, removed or rewritten.
      if (srcSupplierId == null) {
        insertLink(makerId, dstSupplierId);
      } else if (dstSupplierId == null) {
        MakerSupplier rec = findLink(makerId, srcSupplierId);
        rec.deleteRecord(null);
      } else {
        // Both the delete branch and this rewrite branch rely on the link row for the old pair
        // already existing.
        MakerSupplier rec = findLink(makerId, srcSupplierId);
        rec.mks_supplier_id = dstSupplierId;
        rec.write(null);
      }
    }
  }
}
