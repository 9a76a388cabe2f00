/*
 * Holds a fill-up move record that points at one trace and owns a set of goods rows. getTrace
 * resolves the trace ID through the session, and findGoods queries the goods rows whose move ID
 * matches this record's f_id.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(sequenceName = "fum", tableName = "gs_fill_up_move", keyClass = FillUpMove.FillUpMoveStore.class)
public class FillUpMove extends Record {

  private static final Log log = LogFactory.getLog(FillUpMove.class);

  /**
   * トレース
   */
  @Column(refClass = Trace.class, description = "トレース")
  public Long fum_trace_id;

  /**
   * トレースを取得する
   * 
   * @return トレース
   */
  public Trace getTrace() {
    return (Trace) getSession().getRecordById(fum_trace_id);
  }

  /**
   * 商品一覧
   */
  public FillUpMoveGoods[] findGoods() {

    FillUpMoveGoods.FillUpMoveGoodsStore store = getSession().getStore(FillUpMoveGoods.class);
    // The SQL selects only the f_id of goods rows whose fmg_move_id equals this record's f_id,
    // ordered by f_id; the store turns those into records, with no progress tracking.
    return store.queryRecords((ProgressTracker) null, "select f_id from gs_fill_up_move_goods  where fmg_move_id=" + f_id + " order by f_id");
  }


  public static class FillUpMoveStore extends RecordStore<FillUpMove> {
    public FillUpMoveStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
