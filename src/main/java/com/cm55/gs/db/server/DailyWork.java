/*
 * Record type for the gs_daily_work table, whose rows each carry a date on which daily processing
 * was done. Its store looks a row up by that date through getSingleRecord, with the date passed as
 * a bound parameter.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 日毎に処理すべき事柄を行ったかどうかを記録する。
 *
 */
@TableMapping(
    tableName="gs_daily_work",
    description="日毎に処理すべき事柄を行ったかどうかを記録する",
    keyClass=DailyWork.DailyWorkStore.class,
    sequenceName="dyw")
public class DailyWork extends Record {

  private static final Logger log = LogFactory2.getLogger(DailyWork.class);
  
  /**
   * Indexed because findByDate filters on this column.
   */
  @Column(description="日毎処理済みの日付", indexed=true)
  public EDate dyw_date;

  public static class DailyWorkStore extends RecordStore<DailyWork> {
    public DailyWorkStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    public DailyWork findByDate(EDate date) {
      return getSingleRecord("dyw_date=?", new Object[]{date});
    }
  }
}
