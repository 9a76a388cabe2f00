/*
 * Records prices changed temporarily at a terminal. Each row links a goods id to a Trace row,
 * which carries the terminal, staff, date and time, and stores the tax-included price.
 * TempPriceStore writes rows through addTempPrice and reads them back by joining gs_trace, either
 * to find them by date and terminal or to delete them by age. getGoodsIds lists each goods that
 * has at least one row.
 */
package com.cm55.gs.db.price;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.HashSet;
import java.util.Set;

/**
 * 端末にて、一時的に変更された単価を記録する。
 *
 */
@TableMapping(tableName="gs_temp_price",
  keyClass=TempPrice.TempPriceStore.class,
  description="端末において一時的に商品単価を変更した記録。",
  indexColumns="0:tpr_goods_id",
  sequenceName="tpr"
)
public class TempPrice extends Record {

  @Column(refClass=Trace.class, description="トレースID")
  public Long tpr_trace_id;

  @Column(refClass=Goods.class, description="商品ID")
  public Long tpr_goods_id;

  @Column(description="税込単価")
  public int tpr_price;

  /**
   * The trace is looked up through the session on each call; nothing is cached on the record.
   */
  public Trace getTrace() {
    TraceStore store = getSession().getStore(Trace.class);
    return store.findRecord(tpr_trace_id);
  }

  public Goods getGoods() {
    GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(tpr_goods_id);
  }

  /**
   * 一時価格レコードのストア。
   */

  public static class TempPriceStore extends RecordStore<TempPrice> {

    public TempPriceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public void addTempPrice(Long terminal_id, Long goods_id, int value, Long staff_id) {
      TraceStore traceStore = session.getStore(Trace.class);
      // 端末とスタッフを指定してトレースレコードを得る。
      Trace trace = traceStore.newTraceById(terminal_id, staff_id);

      TempPrice rec = newRecord();
      // The trace is created first so that its id can be stored as this row's link to terminal and
      // staff.
      rec.tpr_trace_id = trace.f_id;
      rec.tpr_goods_id = goods_id;
      rec.tpr_price = value;
      rec.write(null);
    }


    public Set<Long> getGoodsIds() {
      Set<Long>ids = new HashSet<>();
      // group by already returns each goods id once; the HashSet would also drop any duplicates.
      QueryResult r = session.executeQuery("select tpr_goods_id from gs_temp_price group by tpr_goods_id");
      try {
        while (r.next()) ids.add((Long)r.getObject(0));
        return ids;
      } finally {
        // The query result is closed in finally, even when reading a row fails.
        r.close();
      }
    }

    public TempPrice[]find(EDate date, Terminal terminal) {
      StringBuilder sql = new StringBuilder();

      sql.append("select P.f_id from gs_temp_price P left outer join gs_trace T on T.f_id=P.tpr_trace_id");

      WhereClause where = new WhereClause();
      // The date is bound as a query parameter, while the terminal id is written directly into the
      // SQL text.
      if (date!=null) where.add("T.trc_date=?");
      if (terminal!=null) where.add("T.trc_terminal_id="+ terminal.f_id);

      sql.append(where.toString());
      // Sorting by trace date and then time returns the changes in the order they were made.
      sql.append(" order by T.trc_date,T.trc_time");

      return queryRecordsWithParams(null, sql.toString(), new Object[] { date });
    }

    public void deleteOlderThan(int days) {
      // The cutoff is days before new EDate(); for example, 30 gives a cutoff 30 days earlier.
      // Only rows whose trace date is strictly before the cutoff are removed, each one loaded with
      // findRecord and deleted on its own.
      EDate date = new EDate().addDays(-days);
      for (Long id:
        session.queryArray(Long.class,
          "select P.f_id from gs_temp_price P left outer join gs_trace T on T.f_id=P.tpr_trace_id where T.trc_date < ?",
          date)
      ) {
        TempPrice rec = findRecord(id);
        rec.delete(null);
      }
    }

  }
}
