/*
 * Stores one stocktake as a row of gs_stocktake and manages its life cycle through the nested
 * store. start creates the record, flags it as executing and adds its first action, numbered 0.
 * summarize collects the valid, goods-resolved data rows of all its actions into a
 * StocktakeSummary. copy clones the record together with each action, input, trace and data row,
 * and deleteWithChildren removes data and input rows before the actions and the stocktake itself.
 * Actions point to the stocktake through sta_stocktake_id, while inputs and data point to an
 * action through their action id. PartData carries the targeted goods ids, serialized into
 * stt_part_data.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.meta.CompositeElement;
import com.cm55.gs.orm.meta.MetaElement;
import com.cm55.gs.orm.meta.TableMeta;
import com.cm55.gs.orm.meta.elements.ClassElement;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.ProgressTracker;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 棚卸。1セットの棚卸が一つのレコードとなる。
 * 棚卸は、1以上の棚卸操作で構成される。
 * 
 *
 */
@TableMapping(tableName="gs_stocktake", keyClass=Stocktake.StocktakeStore.class, sequenceName="stt")
public class Stocktake extends Record {

  @Column(size=128, description="名称")
  public String stt_name;
  
  /** 開始日 */
  @Column(description="棚卸開始日")
  public EDate stt_start_date;

  /** 終了日 */
  @Column(description="棚卸終了日。nullの時はアクティブ状態", nullable=true)
  public EDate stt_end_date;

  /** 実行中をセットする */
  @Column(description="実行中", nullable=true, indexed=true)
  public Boolean stt_executing;
  
  /** 対象部品データ */
  @Column(description="部分データ", nullable=true)
  public byte[] stt_part_data;

  /** 倉庫 */
  @Column(referenceClass=Depot.class, description="棚卸対象デポ", nullable=true)
  public Long stt_depot_id;
  
  public Depot getDepot() {return findById(stt_depot_id);}
  
  /**
   * Delegates to the action store, which picks the action of this stocktake whose sta_number is
   * the highest.
   */
  public StocktakeAction getLastAction() {
    StocktakeAction.StocktakeActionStore actionStore = getSession().getStore(StocktakeAction.class);
    return actionStore.findLatestAction(f_id);
  }
  
  /**
   * The condition is built as SQL text from this record's f_id, so the record must already have an
   * id.
   */
  public StocktakeAction[] getActions() {
    StocktakeAction.StocktakeActionStore actionStore = getSession().getStore(StocktakeAction.class);
    return actionStore.selectWhere(null, "sta_stocktake_id="+f_id);
  }

  /** 集計。 */
  public StocktakeSummary summarize(ProgressTracker progRoot){
    // A missing tracker is replaced by a fresh one so the child calls need no null checks, and the
    // finally marks the tracker done even when the query or the summary throws.
    if (progRoot == null) progRoot = new ProgressTracker();
    try {
      // The child tracker is split into two steps of weight 1 each: fetching the rows and building
      // the summary.
      ProgressTracker progArray = progRoot.createChild(null,2);
      
      StocktakeData.StocktakeDataStore dataStore = getSession().getStore(StocktakeData.class);
      // Joins each data row to its action so that only rows with std_valid=1 belonging to this
      // stocktake's actions are read, ordered by depot number, location number and timestamp.
      StocktakeData[] recs = dataStore.queryRecords(
          progArray.createChild("レコード取得", 1),
          "select D.* from gs_stocktake_data D "
          + "left outer join gs_stocktake_action A "
          + "on D.std_action_id=A.f_id "
          + "where D.std_valid=1 and A.sta_stocktake_id=" + f_id
          + " order by D.std_depot_no, D.std_loc_no, D.std_timestamp");
      // 商品を特定できたデータのみ集計する（StocktakeDataStore.findRecordsと同じ）
      recs = Arrays.stream(recs).filter(rec -> rec.std_goods_id != null).toArray(StocktakeData[]::new);
  
      // The summary groups the filtered rows by depot, location and goods; rows without a goods id
      // must be gone by now because its per-goods totals assert a non-null id.
      return new StocktakeSummary(progArray.createChild("データ整理",1), getSession(), recs);
    } finally {
      progRoot.done();
    }
  }
  
  public static class StocktakeStore extends RecordStore<Stocktake> {

    public StocktakeStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Any row whose stt_executing is not null counts as executing, whatever its Boolean value; if
     * several match, the first one returned is used, and null means none.
     */
    public Stocktake findExecuting() {
      Stocktake recs[] = selectWhere(null, "stt_executing is not null");
      if (recs.length > 0) return recs[0];
      return null;
    }
    
    /**
     * Only one stocktake may be executing: if one exists, null is returned and nothing is written.
     * Otherwise the stocktake is written first and its f_id is then stored in the first action,
     * numbered 0, which getPreviousAction treats as having no predecessor.
     */
    public Stocktake start() {
      if (findExecuting() != null) return null;
      Stocktake stocktake = newRecord();
      stocktake.stt_start_date = new EDate();
      stocktake.stt_executing = true;
      stocktake.write(null);
      
      StocktakeAction.StocktakeActionStore actionStore = session.getStore(StocktakeAction.class);
      StocktakeAction action = actionStore.newRecord();
      action.sta_stocktake_id = stocktake.f_id;
      action.sta_number = 0;
      action.write(null);
      
      return stocktake;
    }
    
    /** 棚卸および棚卸に関する全データを削除する */
    public void deleteWithChildren(Stocktake stocktake) {
      // Data and input rows are found through a subquery on the action table, so they must be
      // deleted before the actions; deleting the actions first would leave the subquery empty and
      // the rows behind.
      StocktakeData.StocktakeDataStore dataStore = session.getStore(StocktakeData.class);
      dataStore.deleteWhere(null, "std_action_id in (select f_id from gs_stocktake_action where sta_stocktake_id="+stocktake.f_id+")");
      StocktakeInput.StocktakeInputStore inputStore = session.getStore(StocktakeInput.class);
      inputStore.deleteWhere(null, "sti_action_id in (select f_id from gs_stocktake_action where sta_stocktake_id="+stocktake.f_id+")");
      StocktakeAction.StocktakeActionStore actionStore = session.getStore(StocktakeAction.class);
      actionStore.deleteWhere(null, "sta_stocktake_id="+stocktake.f_id);
      // The stocktake row goes last, after every row that refers to it.
      stocktake.deleteRecord(null);
    }
    
    public void deleteExpired(EDate date) {
      // Rows with a null end date do not satisfy the SQL < comparison, so stocktakes that have not
      // ended are never selected here.
      Set<Long>ids = session.queryIds("select f_id from gs_stocktake where stt_end_date < ?", date);
      for (Long id: ids) {
        Stocktake rec = session.getRecordById(id);
        deleteWithChildren(rec);
      }
    }
    
  }
  
  /**
   * Table metadata for Stocktake, made of a single class element wrapped in a composite element;
   * the class element is also kept in its own field.
   */
  public static class StocktakeStoreMeta extends TableMeta<Stocktake> {

    public StocktakeStoreMeta(Session session) {
      super(session, Stocktake.class);
      compositeElement = new CompositeElement(session, new MetaElement[] {
        classElement = new ClassElement<Stocktake>(Stocktake.class)
      });
    }
  }
  
  /**
   * 部分データ。棚卸対象とする商品。
   * 
   * 
   */
  @Bean
  public static class PartData implements Serializable {
    private static final long serialVersionUID = 1L; 
    /**
     * Starts as an empty set, so a newly built PartData never holds a null set.
     */
    public Set<Long> targetGoods = new HashSet<>();
  }
  
  public PartData getPartData() {
    // The result may be null; copy treats a null result as having no part data.
    return (PartData)ObjectSerializer.deserialize(stt_part_data);
  }
  
  public void setPartData(PartData partData) {
    // The assert is checked only when assertions are enabled.
    assert partData != null;
    stt_part_data = DayDataConverter.serialize(partData);
  }
  
  /**
   * 同じ設定でコピーする。
   * ただし、終了日は引き継がず、実行中とする。入力データは無効として複製する。
   */
  public Stocktake copy() {
    // The cast relies on getStore returning the StocktakeStore that is declared as this table's
    // key class.
    Stocktake.StocktakeStore store = (Stocktake.StocktakeStore)getStore();
    Stocktake newStocktake = store.newRecord();
    newStocktake.stt_name = stt_name;
    // The start date is carried over unchanged, unlike start, which stamps the current date.
    newStocktake.stt_start_date = stt_start_date;
    newStocktake.stt_end_date = null;
    newStocktake.stt_executing = true;
    PartData partData = getPartData();
    if (partData != null) newStocktake.setPartData(partData);
    newStocktake.stt_depot_id = stt_depot_id;
    // Inserted before any child so that its f_id can be stored in the new actions.
    newStocktake.insert(null);
    
    // 全アクションを取り出して、処理する
    StocktakeAction.StocktakeActionStore actionStore = getSession().getStore(StocktakeAction.class);
    StocktakeInput.StocktakeInputStore inputStore = getSession().getStore(StocktakeInput.class);
    Trace.TraceStore traceStore = getSession().getStore(Trace.class);
    StocktakeData.StocktakeDataStore dataStore = getSession().getStore(StocktakeData.class);
    // Actions, inputs and data rows are read from the source stocktake and recreated one by one,
    // each child taking the f_id of its freshly inserted parent.
    for (StocktakeAction srcAction: getActions()) {
      
      // アクションを作成
      StocktakeAction newAction = actionStore.newRecord();
      newAction.sta_stocktake_id =  newStocktake.f_id;
      // The action number is kept, so getPreviousAction (number minus 1) still finds the matching
      // predecessor within the copy.
      newAction.sta_number = srcAction.sta_number;
      newAction.insert(null);
      
      // 入力単位ごとに
      for (StocktakeInput srcInput: srcAction.getInputs()) {
        
        // 入力TRACEを複製
        Trace srcTrace = srcInput.getTrace();
        // Each input gets a new trace stamped with the current date and time, keeping only the
        // staff and terminal ids of the source trace.
        Trace newTrace = traceStore.newRecord();
        newTrace.trc_date = new EDate();
        newTrace.trc_time = new ETime();
        newTrace.trc_staff_id = srcTrace.trc_staff_id;
        newTrace.trc_terminal_id = srcTrace.trc_terminal_id;
        newTrace.insert(null);
        
        // 入力を作成
        StocktakeInput newInput = inputStore.newRecord();
        newInput.sti_trace_id = newTrace.f_id;
        newInput.sti_action_id = newAction.f_id;
        newInput.sti_in_charge_id = srcInput.sti_in_charge_id;
        newInput.insert(null);
        
        // データを複製
        for (StocktakeData srcData: srcInput.getDataRecords()) {
          StocktakeData newData = dataStore.newRecord();
          newData.std_input_id = newInput.f_id;
          newData.std_action_id = newAction.f_id;
          // The data timestamp is the copy time, not the timestamp of the source row.
          newData.std_timestamp = new ETimestamp();
          newData.std_jan_code = srcData.std_jan_code;
          newData.std_goods_id = srcData.std_goods_id;
          newData.std_depot_no = srcData.std_depot_no;
          newData.std_loc_no = srcData.std_loc_no;
          newData.std_quantity = srcData.std_quantity;
          newData.std_valid = false; // 無効として、コピーする
          newData.insert(null);
        }
      }
    }
    return newStocktake;
  }
}
