/*
 * Edits which depot locations each of a fixed set of goods is assigned to, one depot at a time,
 * and writes the edits back. The constructor caches every depot location by id. The first time a
 * depot is selected, setDepot loads the goods' current locations in that depot into rows aligned
 * with the goods id array and caches them, so switching back to a depot keeps its unsaved edits.
 * clearAll and assignLocation act on the current depot's rows. write walks every cached depot, and
 * each row replaces its stored assignments when its set differs from the loaded one.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DepotLocationTable {
  
  private static final Logger log = LogFactory2.getLogger(DepotLocationTable.class);  
  
  Session session;
  
  /**
   * The order of these ids fixes the row order for every depot.
   */
  Long[] goodsIds;
  
  Depot depot;
  
  /**
   * Filled once in the constructor with all depot locations; getLocationString looks names up
   * here.
   */
  Map<Long, DepotLocation> locationById;
  
  /**
   * Keyed by depot id; an entry is created on first selection and never removed, so write also
   * saves edits of depots no longer shown.
   */
  Map<Long, GoodsLocationRow[]> rowsByDepot;
  
  /**
   * Rows of the current depot, or an empty array when no depot is set.
   */
  GoodsLocationRow[] rows;
  
  public DepotLocationTable(Session session, Long[] goodsIds) {
    this.session = session;
    this.goodsIds = goodsIds;
    rows = new GoodsLocationRow[0];
    locationById = new HashMap<Long, DepotLocation>();
    DepotLocation.DepotLocationFactory locStore = session.getStore(DepotLocation.class);
    for (DepotLocation loc: locStore.getAllRecords(null)) {
      locationById.put(loc.f_id, loc);
    }
    rowsByDepot = new HashMap<Long, GoodsLocationRow[]>();
  }
  
  public Depot getDepot() {
    return depot;
  }
  
  public void setDepot(Depot depot) {
    this.depot = depot;
    // A null depot shows no rows; the cached rows of other depots stay for write.
    if (depot == null) {
      rows = new GoodsLocationRow[0];
      return;
    }
    
    GoodsLocationRow[] dataArray = rowsByDepot.get(depot.f_id);
    // Only the first selection of a depot queries; later selections reuse the same array with any
    // edits made to it.
    if (dataArray == null) {      
      dataArray = new GoodsLocationRow[goodsIds.length];
      rowsByDepot.put(depot.f_id, dataArray);
      
      final Map<Long, List<Long>> goodsLocs = new HashMap<Long, List<Long>>();

      // Returns only locations that belong to this depot, for the listed goods, ordered by
      // location number.
      session.query(null, 
          "select GL.glc_goods_id, GL.glc_depot_loc_id from gs_goods_loc GL"
          + " left outer join gs_depot_loc DL on DL.f_id=GL.glc_depot_loc_id"
          + " where DL.dpl_depot_id=" + depot.f_id + " and GL.glc_goods_id in ([)"
          + " order by DL.dpl_number",
          new Object[] {goodsIds}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long goodsId = (Long)qr.getObject(0);
          Long locId = (Long)qr.getObject(1);
          // Collects location ids per goods id, so a goods with several locations gets several ids
          // in its list.
          List<Long> locList = goodsLocs.get(goodsId);
          if (locList == null) {
            locList = new ArrayList<Long>();
            goodsLocs.put(goodsId, locList);
          }
          locList.add(locId);
        }
      });
      
      // 商品リストに沿って初期化
      for (int i = 0; i < goodsIds.length; i++) {
        Long goodsId = goodsIds[i];
        List<Long> goodsLocIds = goodsLocs.get(goodsId);
        // A goods with no location in this depot gets empty original and current sets, so adding
        // any location marks it modified.
        if (goodsLocIds == null) {
          dataArray[i] = new GoodsLocationRow(goodsId);
        } else {
          dataArray[i] = new GoodsLocationRow(goodsId, goodsLocIds);
        }          
      }
    }
    
    this.rows = dataArray;
  }
  
  public int size() {
    return rows.length;
  }
  
  public GoodsLocationRow getRow(int row) {
    return rows[row];
  }
  
  /** いずれかのスロットが変更されているか */
  public boolean isModified() {
    for (GoodsLocationRow slot: rows) {
      if (slot.isModified()) return true;
    }
    return false;
  }
  
  public void clearAll() {
    for (GoodsLocationRow slot: rows) {
      slot.clear();
    }
  }

  /**
   * Adds the same location to each current row; the set ignores duplicates, so a row already
   * holding it stays unmodified.
   */
  public void assignLocation(Long locId) {
    for (GoodsLocationRow slot: rows) {  
      slot.addLocation(locId);
    }
  }
  
  public void write() {
    if (log.isTraceEnabled()) {
      log.trace("write " + rowsByDepot.size());
    }
    Transaction savept = session.savepoint();
    try {
      // Covers every depot selected so far, not only the current one.
      for (GoodsLocationRow[] slots:rowsByDepot.values()) {
        if (log.isTraceEnabled()) {
          log.trace("writing for a Depot");
        }
        for (GoodsLocationRow slot: slots) {
          slot.write();
        }
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public class GoodsLocationRow {
    
    Goods goods;
    
    /**
     * Locations loaded from the database, used both to detect changes and to find the records to
     * delete.
     */
    Set<Long> originalLocIds = new HashSet<Long>();
    
    Set<Long> locIds = new HashSet<Long>();
    
    private GoodsLocationRow(Long goodsId) {
      this.goods = (Goods) DepotLocationTable.this.session.getGoods(goodsId);
    }
    
    private GoodsLocationRow(Long goodsId, Collection<Long> initialLocIds) {
      this(goodsId);
      this.originalLocIds = new HashSet<Long>(initialLocIds);
      this.locIds = new HashSet<Long>(originalLocIds);
    }
        
    public Goods getGoods() {
      return goods;
    }
    
    public boolean isModified() {
      // Compares as sets, so clearing and re-adding the same locations counts as unmodified.
      return !locIds.equals(originalLocIds);
    }
    
    public String getLocationString() {
      if (locIds.size() == 0) return "";
      StringBuilder buf = new StringBuilder();
      for (Long goodsLocId:locIds) {
        // Entries follow HashSet iteration order, not location number.
        if (buf.length() > 0) buf.append("、");
        DepotLocation depotLoc = locationById.get(goodsLocId);
        buf.append(
          depot.dpt_number + "-" + depotLoc.dpl_number + " " + depotLoc.dpl_name);
      }
      return buf.toString();
    }
    
    public void clear() {
      locIds = new HashSet<Long>();
    }
    
    public void addLocation(Long locId) {
      locIds.add(locId);
    }
    
    private void write() {
      if (log.isTraceEnabled()) {
        log.trace("DataSlot.write " + goods.getFullName() + "," + isModified());
      }
      // Unchanged rows write nothing.
      if (!isModified()) return;
      
      Transaction savept = session.savepoint();
      try {
        GoodsLocation.GoodsLocationStore goodsLocStore = session.getStore(GoodsLocation.class);          
        // Every originally loaded assignment is deleted and the whole current set is inserted
        // again, even locations present in both.
        for (Long goodsLocId: originalLocIds) {
          GoodsLocation goodsLoc = goodsLocStore.findByLocAndGoods(goodsLocId, goods.f_id);
          goodsLoc.deleteRecord(null);
        }
        for (Long goodsLocId: locIds) {
          GoodsLocation goodsLoc = goodsLocStore.newRecord();
          goodsLoc.glc_depot_loc_id = goodsLocId;
          goodsLoc.glc_goods_id = goods.f_id;
          goodsLoc.write(null);
        }
        savept.commit();
      } catch (DbException ex) {
        // Database errors are rethrown unchecked, so they leave the loop before the commit is
        // reached.
        throw new RuntimeException(ex);
      } finally {
        savept.rollback();
      }
    }
  }
}
