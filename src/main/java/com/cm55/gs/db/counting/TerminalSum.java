/*
 * Defines the per-terminal sales total rows in gs_sales_terminal_sum and the Maker store that
 * rebuilds them. sumForDay groups valid customer trades joined to traces by terminal for one
 * counting date and inserts one DAY row per terminal; sumRange adds up rows of the range one
 * ordinal lower over an inclusive date span and inserts one row per terminal keyed by the span's
 * first date.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.Terminal.TerminalFactory;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 端末別売上集計。（日、月、年毎）
 */
@TableMapping(
    tableName = "gs_sales_terminal_sum",
    keyClass = TerminalSum.Maker.class,
    description = "日毎・端末毎の集計値",
    indexColumns = {"0:sts_date", "1:sts_range"},
    sequenceName = "sts")
public class TerminalSum extends SumRecord {

  private static final Logger logger = LogFactory2.getLogger(TerminalSum.class);


  /** 日付。月集計時はその月の１日。年集計時は１月１日 */
  @Column(description = "日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate sts_date;

  @Column(description = "集計範囲")
  public int sts_range;

  public SumRange getRange() {
    // sts_range holds the enum ordinal; a stored number outside SumRange's values makes this throw
    // ArrayIndexOutOfBoundsException.
    return SumRange.values()[sts_range];
  }

  public void setRange(SumRange range) {
    this.sts_range = range.ordinal();
  }

  /** 税込販売金額 */
  @Column(description = "税込販売金額", type = Double.class)
  public GsPrice sts_sales_price = GsPrice.ZERO;

  // Id of the Terminal this row totals; getTerminal resolves it through the Terminal store.
  @Column(referenceClass = Terminal.class, description = "端末")
  public Long sts_terminal_id;

  // Number of valid trade rows counted for the terminal, summed again for month and year rows.
  @Column(description = "客数")
  public int sts_customers;

  // 以下はメソッド
  public Terminal getTerminal() {
    TerminalFactory store =
        getSession().getStore(Terminal.class);
    return store.findRecord(this.sts_terminal_id);
  }

  /** 集計の変更情報 */
  static class Info extends SumInfo<Info> {}

  /** ストアクラス */
  public static class Maker extends SumMaker<TerminalSum, Info> {
    public Maker(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override
    public String getDateFieldName() {
      return "sts_date";
    }

    @Override
    public String getRangeFieldName() {
      return "sts_range";
    }


    @Override
    protected TerminalSum.Info sumForDay(ProgressTracker progRoot, EDate countingDate) {

      if (logger.isTraceEnabled()) logger.trace("makeupForDay " + countingDate);

      // 作成対象日の取り消し処理
      deleteRange(SumRange.DAY, countingDate);

      if (progRoot == null) progRoot = new ProgressTracker();

      // この部分の取り消し処理
      Long[] ids = session.queryArray(Long.class,
          "select f_id from gs_sales_terminal_sum  where sts_date=? and sts_range=" +
              SumRange.DAY.ordinal(), countingDate);
      for (Long id : ids) {
        TerminalSum rec = findRecord(id);
        rec.delete(null);
      }

      // Receives the bind values that buildCondition adds for its date and time condition, passed
      // in order to executeQuery.
      List<Object> params = new ArrayList<Object>();
      WhereClause where = new WhereClause();

      where.add(countingDay.buildCondition(countingDate, "trc_date", "trc_time", params));
      where.add("ctd_valid=1");
      where.add("CTD.f_id is not null");

      // Although the join is outer, the where clause keeps only traces with a valid matching
      // trade, so count tallies those trade rows per terminal.
      String sql = "select trc_terminal_id, count(trc_terminal_id), " +
          "sum(ctd_sales_price) " +
          "from gs_trace TRC " +
          "left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id" +
          where +
          " group by trc_terminal_id";

      QueryResult qr = session.executeQuery(sql, params.toArray());
      try {
        while (qr.next()) {
          TerminalSum record = newRecord();
          record.sts_date = countingDate;
          record.setRange(SumRange.DAY);
          record.sts_terminal_id = (Long) qr.getObject(0);
          record.sts_customers = qr.getInt(1);
          record.sts_sales_price = new GsPrice(qr.getDouble(2));
          record.insert(null);
        }
      } finally {
        qr.close();
      }
      // Returns an empty info; this store carries no change data into the month and year merges.
      return new Info();
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate,
        TerminalSum.Info changeInfo) {

      // 当該範囲のデータを削除する。
      deleteRange(range, firstDate);
      if (progRoot == null) progRoot = new ProgressTracker();

      // 集計
      QueryResult qr = session.executeQuery(
          "select sts_terminal_id," +
              "sum(sts_sales_price),sum(sts_customers) " +
              "from gs_sales_terminal_sum where sts_range=" +
              (range.ordinal() - 1) + " and sts_date between ? and ?" +
              " group by sts_terminal_id",
          firstDate, lastDate);

      try {
        while (qr.next()) {
          TerminalSum record = newRecord();
          // Month and year rows are keyed by firstDate, the same date deleteRange used above to
          // clear them.
          record.sts_date = firstDate;
          record.setRange(range);
          record.sts_terminal_id = (Long) qr.getObject(0);
          record.sts_sales_price = new GsPrice(qr.getDouble(1));
          record.sts_customers = qr.getInt(2);
          record.insert(null);
          progRoot.reportActivity();
        }
      } finally {
        qr.close();
      }

      progRoot.done();
    }
  }
}
