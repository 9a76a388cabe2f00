/*
 * Keeps the dates whose sums must be recounted, with one row per request. addMark inserts a
 * request, listDates reports the pending dates, and drainDates collects them and deletes their
 * rows before the caller recounts those dates.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 再集計を行うべき日付を記録する。
 *
 */
@TableMapping(tableName="gs_recount_mark",description="再集計を行うべき日付を記録する。",keyClass=RecountMark.RecountMarkDao.class,sequenceName="rcm")
public class RecountMark extends  Record {

  private static final Log log = LogFactory.getLog(RecountMark.class);

  /**
   * 集計対象日。同じ日付のレコードが複数存在できなくてはいけない。
   * なぜなら、マニュアルで再集計を行っている最中に、新たに同じ日付の再集計指示ができなければならないから
   */
  @Column(description="集計対象日。同じ日付のレコードが複数存在できなくてはいけない。なぜなら、マニュアルで再集計を行っている最中に、新たに同じ日付の再集計指示ができなければならないから")
  public EDate rcm_date;

  public static class RecountMarkDao extends RecordStore<RecountMark> {

    public RecountMarkDao(Session session, EntityMapping mapping) {
      super(session,mapping);
    }

    /**
     * Always inserts a new row, even when the date is already marked, so a request made during a
     * running recount is not lost.
     */
    public void addMark(EDate date) {
      RecountMark rec = newRecord();
      rec.rcm_date = date;
      rec.insert(null);
    }

    /**
     * 未処理の再集計依頼のある日付を得る。
     *
     */
    public List<EDate> listDates() {
      // Both the grouping and the set drop duplicates. The list is then sorted ascending by
      // EDate's natural order.
      QueryResult qr = session.query("select rcm_date from gs_recount_mark group by rcm_date");
      Set<EDate> dateSet = new HashSet<EDate>();
      try {
        while (qr.next()) dateSet.add(qr.getEDate(0));
      } finally {
        qr.close();
      }
      List<EDate> dates = new ArrayList<EDate>(dateSet);
      Collections.sort(dates);
      return dates;
    }


    /**
     * 未処理の再集計依頼日のセットを取得すると共に、レコードを削除。
     * つまり再集計依頼のここまでは処理する。しかる後に再集計を処理する。
     *
     */
    public Set<EDate> drainDates() {
      // Each mark row is deleted as its date is collected. Several rows for one date give a single
      // set entry.
      Set<EDate> set = new HashSet<EDate>();
      for (RecountMark rec: getAllRecords(null)) {
        set.add(rec.rcm_date);
        rec.deleteRecord(null);
      }
      return set;
    }
  }

  /**
   * Shortcut that fetches the RecountMarkDao from the session and adds the mark through it.
   */
  public static void addMark(Session session, EDate date) {
    RecountMarkDao store = session.getStore(RecountMark.class);
    store.addMark(date);
  }

}
