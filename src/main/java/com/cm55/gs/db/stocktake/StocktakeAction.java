/*
 * Represents one stocktake operation, identified by its stocktake id plus a sequence number that
 * starts at 0. getPreviousAction steps back by one number, and getNewlyInvalidGoodsIds combines
 * the previous action's invalid goods with this action's valid goods. Inputs and data rows are
 * looked up by this action's f_id. getSummary turns the action's data rows into a
 * StocktakeSummary, and process wraps the action in a StocktakeReport. The nested store finds the
 * latest action through the maximum number, or a given action through its stocktake id and number.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1回の棚卸操作。
 * 
 *
 */
@TableMapping(tableName="gs_stocktake_action", keyClass=StocktakeAction.StocktakeActionStore.class, primaryKeys="0:sta_stocktake_id,sta_number", sequenceName="sta")
public class StocktakeAction extends Record {
  
  private static final Log log = LogFactory.getLog(StocktakeAction.class);
  
  /** 棚卸 */
  @Column(referenceClass=Stocktake.class, description="棚卸への参照")
  public Long sta_stocktake_id;
  
  /** 操作番号。０から開始 */
  @Column(description="処理番号。０から開始")
  public int sta_number;
  
  public Stocktake getStocktake() {
    Stocktake.StocktakeStore store = getSession().getStore(Stocktake.class);
    return store.findRecord(sta_stocktake_id);
  }
  
  public StocktakeAction getPreviousAction() {
    // Number 0 is the first action of a stocktake, so it has no predecessor.
    if (sta_number == 0) return null;
    StocktakeAction.StocktakeActionStore store = getSession().getStore(StocktakeAction.class);
    return store.findAction(sta_stocktake_id, sta_number - 1);
  }
  
  public Set<Long> getInvalidGoodsIds() {
    // Reads the goods id of each of this action's data rows with std_valid=0; duplicates collapse
    // in the set, and a null goods id is stored as a null element.
    QueryResult qr = getSession().executeQuery(
        "select std_goods_id from gs_stocktake_data "
            + " where std_action_id="+f_id+" and std_valid=0");
    Set<Long>set = new HashSet<> ();
    try {
      while(qr.next()) {
        Long id = (Long)qr.getObject(0);
        set.add(id);
      }
      return set;
    } finally {
      // Closing in finally frees the query result even when reading a row or the cast fails.
      qr.close();
    }
  }
  
  public Set<Long> getValidGoodsIds() {
    StocktakeData.StocktakeDataStore dataStore = getSession().getStore(StocktakeData.class);
    return dataStore.findValidGoodsIds(f_id);
  }
  
  public Set<Long> getNewlyInvalidGoodsIds() {
    // Precondition: this is not action 0, which is checked only when assertions are enabled. The
    // result is the previous action's invalid goods minus this action's valid ones; e.g. previous
    // invalid {1,2,3} and current valid {2} give {1,3}. The copy keeps the previous action's set
    // unchanged.
    StocktakeAction previous = getPreviousAction();
    assert previous != null;
    Set<Long> invalidSet = new HashSet<> (previous.getInvalidGoodsIds());
    invalidSet.removeAll(getValidGoodsIds());
    return invalidSet;
  }
  
  public StocktakeInput[] getInputs() {
    StocktakeInput.StocktakeInputStore inputStore = getSession().getStore(StocktakeInput.class);
    return inputStore.selectWhere(null, "sti_action_id="+f_id);
  }

  public StocktakeSummary getSummary() {
    if (log.isTraceEnabled()) log.trace("getSummary");
    Session session = getSession();
    StocktakeData.StocktakeDataStore dataStore = session.getStore(StocktakeData.class);
    // No tracker is passed, so the summary creates its own.
    StocktakeData recs[] = dataStore.findRecords(f_id);
    return new StocktakeSummary(null, getSession(), recs);
  }
  
  public StocktakeReport process(ProgressTracker progRoot){
    // A missing tracker is replaced, and the finally marks it done even when building the report
    // throws.
    if (progRoot == null) progRoot = new ProgressTracker();
    try {
      return new StocktakeReport(this, progRoot);
    } finally {
      progRoot.done();
    }
  }
  
  public static class StocktakeActionStore extends RecordStore<StocktakeAction> {

    public StocktakeActionStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  
    public StocktakeAction findLatestAction(Long stocktakeId) {
      // The subquery picks the highest sta_number for the stocktake, and the outer query returns
      // the row with that number. If no action rows exist, the array is empty and indexing it
      // throws.
      StocktakeAction[] recs = queryRecords((ProgressTracker)null, 
        "select f_id from gs_stocktake_action where sta_stocktake_id="+stocktakeId
        +" and "
        +"sta_number = ("
        +"select max(sta_number) from gs_stocktake_action where sta_stocktake_id="+stocktakeId
        +")");
      return recs[0];
    }
    
    public StocktakeAction findAction(Long stocktakeId, int number) {
      StocktakeAction rec = getRecordWhere("sta_stocktake_id="+stocktakeId+" and sta_number="+number);
      // Checked only when assertions are enabled; otherwise a missing action comes back as null.
      assert rec!= null;
      return rec;
    }
    
  }
}
