/*
 * Maps rows of the gs_depot_loc table, each a numbered location inside one depot, to records. A
 * record resolves its depot through the session's Depot store to build a display code. The nested
 * store looks locations up by depot and number, creating them when absent, and reads location ids
 * grouped by depot straight from the table with SQL.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デポに属するロケーション。
 */
@TableMapping(
  tableName="gs_depot_loc",
  primaryKeys="0:dpl_depot_id,dpl_number",
  keyClass=DepotLocation.DepotLocationFactory.class,
  sequenceName="dpl" )
  public class DepotLocation extends Record {
  
  private static final Log log = LogFactory.getLog(DepotLocation.class);
  
  /**
   * 所属するデポ
   */
  @Column(ref=Depot.class)
  public Long dpl_depot_id;

  /**
   * ロケーション名
   */
  @Column(size = 30, summary = "ロケーションの名称")
  public String dpl_name = "";

  /**
   * ロケーション番号。GsDepotLocの中でユニーク
   */
  @Column(summary="ロケーション番号。GsDepotLocの中でユニーク")
  public int dpl_number;
  
  /**
   * 未指定ロケーションとして使用するか
   */
  @Column(summary="未指定ロケーション")
  public boolean dpl_unspecified;

  public Depot getDepot() {
    Depot.DepotStore depotStore = getSession().getStore(Depot.class);
    return depotStore.findRecord(dpl_depot_id);
  }
  
  /**
   * Joins the depot's number and this location's number with a hyphen, so depot 3, location 12
   * gives "3-12"; each call fetches the depot again through getDepot.
   */
  public String getCode() {
    return getDepot().dpt_number + "-" + dpl_number;
  }
  
  @Override
  public String toString() {
    String s = getCode() + " " + dpl_name;
    if (dpl_unspecified) s += " [未]";
    return s;
  }
  
  // //////////////////////////////////////////////////////////////////////////////
  //
  // Store
  //
  // //////////////////////////////////////////////////////////////////////////////
  
  public static class DepotLocationFactory extends RecordStore<DepotLocation> {
    
    public DepotLocationFactory(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Returns the location matching both depot and number, or inserts a new one; name is applied
     * only when creating, so an existing location keeps its stored name.
     */
    public DepotLocation findOrCreate(Long depot_id, int number, String name) {
      DepotLocation loc = getRecordWhere("dpl_depot_id=" + depot_id + " and dpl_number=" + number);
      if (loc != null) return loc;
      loc = newRecord();
      loc.dpl_depot_id = depot_id;
      loc.dpl_number = number;
      loc.dpl_name = name;
      loc.write(null);
      return loc;
    }
    
    /**
     * Collects the f_id of every location in the depot, so a depot with no locations yields an
     * empty set; the query result is closed in the finally block even if reading fails.
     */
    public Set<Long> findIdsByDepot(Long depot_id) {
      QueryResult qr = session.executeQuery("select f_id from gs_depot_loc where dpl_depot_id=" + depot_id);
      Set<Long> result = new HashSet<Long>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
        return result;
      } finally {
        qr.close();
      }
    }
    
    /**
     * Builds a map from each location's f_id to its depot id over the whole table, closing the
     * result the same way.
     */
    public Map<Long,Long> getDepotIdMap() {
      QueryResult qr = session.executeQuery("select f_id,dpl_depot_id from gs_depot_loc");
      Map<Long,Long> map= new HashMap<Long,Long>();
      try {
        while (qr.next()) {
          Long loc_id = (Long)qr.getObject(0);
          Long depot_id = (Long) qr.getObject(1);
          map.put(loc_id, depot_id);
        }
        return map;
      } finally {
        qr.close();
      }
    }
  }
}
