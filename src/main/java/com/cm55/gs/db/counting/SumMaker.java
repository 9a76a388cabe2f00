/*
 * Rebuilds stored day, month and year totals from trace data for a set of counting dates.
 * makeupDates feeds the dates to a DateStockTree whose callbacks call the subclass's sumForDay for
 * each date, then merge the returned change infos and call sumRange for each month and year.
 * deleteRange and deleteRecords remove existing rows of one range and date before subclasses
 * insert new ones. The static entry points build a date set from all traces, from recount marks or
 * from a date span, and doMakeup runs ten stores over it in a fixed order after storing a
 * MakeupLock preference.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.counting.BuyingGoodsSum.BuyingGoodsSumDao;
import com.cm55.gs.db.counting.Counting.CountingStore;
import com.cm55.gs.db.counting.RecountMark.RecountMarkDao;
import com.cm55.gs.db.counting.RegisterReportSum.RegisterReportSumDao;
import com.cm55.gs.db.counting.SalesBargainSum.SalesBargainSumStore;
import com.cm55.gs.db.counting.CustomerSalesSum.CustomerSalesSumUpdater;
import com.cm55.gs.db.counting.SalesGoodsSum.SalesGoodsSumStore;
import com.cm55.gs.db.counting.SalesHourSum.SalesHourSumStore;
import com.cm55.gs.db.counting.SalesStaffSum.SalesStaffSumStore;
import com.cm55.gs.db.counting.SalesWeekdaySum.SalesWeekdaySumStore;
import com.cm55.gs.db.counting.TerminalSum.Maker;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.ResultHandler;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 集計レコードのストア基底クラス。
 * 日・月・年単位の集計を作成する。
 */
public abstract class SumMaker<T extends SumRecord, C extends SumInfo<C>> extends RecordStore<T> {

  private static final Logger logger = LogFactory2.getLogger(SumMaker.class);

  /** 当システムの営業日情報 */
  protected CountingDay countingDay;

  /** コンストラクタ */
  public SumMaker(Session session, EntityMapping mapping) {
    super(session, mapping);
    // Loaded once when the store is built; subclasses use it to turn a counting date into trace
    // conditions, as TerminalSum does in sumForDay.
    this.countingDay = Preference.getPreference(session, CountingDay.class, true);
  }

  // ここから抽象メソッド

  /** 日付が格納されたフィールド名 */
  public abstract String getDateFieldName();

  /** 集計範囲が格納されたフィールド */
  public abstract String getRangeFieldName();

  /** 再集計 */
  public void makeup(ProgressTracker progRoot) {
    // A null tracker is replaced so later done calls and child trackers always have a target; the
    // same guard recurs in the other methods.
    if (progRoot == null) progRoot = new ProgressTracker();
    makeupDates(progRoot, collectCountingDates(session));
    progRoot.done();
  }

  /** 再集計 */
  public final void makeupDates(ProgressTracker progRoot, Set<EDate> countingDateSet) {
    if (logger.isTraceEnabled()) logger.trace("makeup ... dateSet:" + countingDateSet);
    if (progRoot == null) progRoot = new ProgressTracker();
    // 日付がない場合あり。
    if (countingDateSet.size() == 0) {
      // With no dates the tree is never built, but the tracker is still marked done so a parent
      // tracker sees this step finish.
      progRoot.done();
      return;
    }

    // DateStockTreeの生成
    DateStockTree<C, C> processor = new DateStockTree<C, C>(countingDateSet) {

      // 年末の場合はコールされる。
      @Override
      protected void makeYear(ProgressTracker progRoot, int year, List<C> infos) {

        // Folds every later info into the first one, so the first element is changed in place and
        // stands for the whole year; an empty list would throw on get(0).
        C info = infos.get(0);
        for (int idx = 1; idx < infos.size(); idx++) info.merge(infos.get(idx));

        // Year totals are keyed by January 1, matching the assert in makeupYear.
        EDate date = new EDate(year, 1, 1);
        makeupYear(progRoot, date, info);
      }

      // 月末の場合はコールされる。
      @Override
      protected C makeMonth(ProgressTracker progRoot, YearMonth month, List<C> infos) {
        // Same in-place merge as for the year; the merged info is returned to the tree as the
        // month's result.
        C info = infos.get(0);
        for (int idx = 1; idx < infos.size(); idx++) info.merge(infos.get(idx));

        // 同じ扱いで月情報も作成
        EDate date = new EDate(month, 1);
        makeupMonth(progRoot, date, info);

        return info;
      }

      // 指定日の集計を作成し、合計情報を戻す
      @Override
      protected C makeDay(ProgressTracker progRoot, EDate date) {
        // Day work is delegated entirely to the subclass, which deletes and rebuilds that day's
        // rows.
        return sumForDay(progRoot, date);
      }
    };

    // Drives the makeDay, makeMonth and makeYear callbacks above over the date set.
    processor.generate(progRoot);
    progRoot.done();
  }

  /** 指定日の集計を作成し、変更情報を戻す */
  protected abstract C sumForDay(ProgressTracker progRoot, EDate countingDate);

  /** 月の集計を生成 */
  private final void makeupMonth(ProgressTracker progRoot, EDate countingDate, C changeInfo) {
    // firstDate below is rebuilt from year and month alone, and lastDate is one month on minus one
    // day: from day 1 of month 2 in a leap year, day 1 of month 3 minus a day gives day 29, so the
    // span covers the whole month inclusively.
    assert countingDate.getDay() == 1;
    if (progRoot == null) progRoot = new ProgressTracker();
    // 月の最初の日時
    EDate firstDate = new EDate(countingDate.getYear(), countingDate.getMonth(), 1);
    // 月の最後の日時
    EDate lastDate = firstDate.addMonths(1).addDays(-1);

    if (logger.isTraceEnabled())
      logger.trace("makeupForMonth " +
          countingDate + "," +
          firstDate + "," + lastDate + ", " +
          getClass());

    // 当月1ヶ月分を作成。
    sumRange(progRoot, SumRange.MONTH, firstDate, lastDate, changeInfo);
  }

  /** 年の集計を生成する */
  private final void makeupYear(ProgressTracker progRoot, EDate countingDate, C changeInfo) {
    // Both ends come from the year alone: the first day is month 1 day 1, and one year later minus
    // one day gives month 12 day 31.
    assert countingDate.getMonth() == 1 && countingDate.getDay() == 1;
    if (progRoot == null) progRoot = new ProgressTracker();
    // 年間の最初の日時
    EDate firstDate = new EDate(countingDate.getYear(), 1, 1);
    // 年間の最後の日時
    EDate lastDate = firstDate.addYears(1).addDays(-1);

    if (logger.isTraceEnabled())
      logger.trace("makeupForYear " +
          countingDate + "," +
          firstDate + "," + lastDate);
    sumRange(progRoot, SumRange.YEAR, firstDate, lastDate, changeInfo);
  }

  /** firstDateからlastDateにおいてrangeをの集計を作成する */
  protected abstract void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, C changeInfo);

  /** 指定した範囲、countingDateの集計データを削除する */
  protected void deleteRange(SumRange range, EDate countingDate) {
    // Rows are matched by the subclass's date and range columns; the range is stored and compared
    // as its enum ordinal, and only rows whose date equals countingDate, the day or the month or
    // year key date, are found.
    String dateFld = getDateFieldName();
    String rangeFld = getRangeFieldName();
    Long[] ids = session.queryArray(Long.class,
        "select f_id from " + mapping.getTableName() +
            " where " + rangeFld + "=" + range.ordinal() + " and " +
            dateFld + "=?", countingDate);

    for (Long id: ids) {
      Record rec = (Record) session.loadRecord(id);
      rec.delete(null);
    }
  }

  /**
   * 指定した範囲、countingDateの対象レコードを削除
   * @param range 範囲
   * @param countingDate 日付
   * @param extra 追加where句
   * @param param 追加パラメータ。空のid配列ならば削除するものは無い
   */
  protected void deleteRecords(SumRange range, EDate countingDate, String extra, Object param) {
    // An empty id array means nothing can match, so the query is skipped; any other param,
    // including null, goes on to the query.
    if (param instanceof Object[] && ((Object[])param).length == 0) return;
    String dateFld = getDateFieldName();
    String rangeFld = getRangeFieldName();
    // extra is appended verbatim after the date condition, and param is bound as the second value
    // after countingDate, so extra is expected to hold the one remaining placeholder.
    String sql = "select f_id from " + mapping.getTableName() +
        " where " +
        rangeFld + "=" + range.ordinal() + " and " +
        dateFld + "=?" + " and " +
        extra;

    if (logger.isTraceEnabled()) {
      logger.trace("deleteRecords sql:" + sql);
      logger.trace(" param:" + param);
    }

    // Each matching id is loaded and deleted while the result is being read, one callback per row.
    session.queryEach(
        null,
        sql,
        new Object[] {countingDate, param},
        new ResultHandler() {
          @Override
          public void handle(QueryResult qr) {
            Long id = (Long) qr.getObject(0);
            T rec = (T) session.loadRecord(id);
            rec.delete(null);
          }
        });

  }

  /** 集計対象日付の集合を得る */
  public static Set<EDate> collectCountingDates(Session session) {
    // Fetched from the session because this method is static and has no store instance.
    CountingDay countingDayInfo = Preference.getPreference(session, CountingDay.class, true);
    Set<EDate> countingDates = new HashSet<EDate>();
    // group by yields each trace date once; the HashSet then drops repeats where different trace
    // dates map to the same counting date.
    QueryResult qr = session.executeQuery("select trc_date from gs_trace group by trc_date");
    try {
      while (qr.next()) {
        EDate trcDate = qr.getEDate(0);

        // 1つの伝票日付が複数の集計日付に対応する場合あり。
        for (EDate countingDate : countingDayInfo.getCountingDates(trcDate))
          countingDates.add(countingDate);
      }
    } finally {
      // Closed in finally so the result is released even when the counting-day mapping throws.
      qr.close();
    }
    return countingDates;
  }

  /**
   * GsTraceに含まれるすべての伝票を対象に集計を実行する
   */
  public static boolean makeupAll(ProgressTracker progRoot, Session session) {
    if (progRoot == null) progRoot = new ProgressTracker();

    RecountMarkDao markStore = session.getStore(RecountMark.class);

    Set<EDate> dateSet = collectCountingDates(session);
    return doMakeup(progRoot, session, dateSet);
  }

  /**
   * 変更フラグのついた日付のみを集計
   * @return 他の処理が実行中で実行できない場合はfalseが戻る
   */
  public static boolean makeupMarked(ProgressTracker progRoot, Session session) {

    if (progRoot == null) progRoot = new ProgressTracker();

    RecountMarkDao markStore = session.getStore(RecountMark.class);
    // Only the dates the recount-mark store returns are rebuilt; an empty set makes each store
    // finish its tracker and return at once.
    Set<EDate> dateSet = markStore.drainDates();
    return doMakeup(progRoot, session, dateSet);
  }

  /**
   * 指定期間の各日付について集計処理を実行する
   *
   * @return 他の処理が実行中で実行できない場合はfalseが戻る
   */
  public static boolean makeupSpan(
      ProgressTracker progRoot, Session session, DateSpan countingDateSpan) {

    if (progRoot == null) progRoot = new ProgressTracker();
    if (logger.isTraceEnabled())
      logger.trace("makeupSums DateSpan:" +
          countingDateSpan.getStartDate() + "," + countingDateSpan.getEndDate());

    // Start and end are both included: a span whose start equals its end yields one date, and one
    // whose start is after its end yields an empty set.
    Set<EDate> dateSet = new HashSet<EDate>();
    for (EDate date = countingDateSpan.getStartDate(); date.compareTo(countingDateSpan.getEndDate()) <= 0;
        date = date.addDays(1))
      dateSet.add(date);

    return doMakeup(progRoot, session, dateSet);
  }

  /** 処理ロック用 */
  @Bean
  public static class MakeupLock implements Serializable {
    private static final long serialVersionUID = 1L;
  }

  /** 処理実体 */
  private static boolean doMakeup(ProgressTracker progRoot, Session session, Set<EDate> countingDateSet) {

    if (logger.isTraceEnabled()) logger.trace("doMakeup start");

    try {
      // Storing the lock preference is the only guard against a concurrent run: any exception here
      // returns false and no store is touched.
      Preference.setPreference(session, new MakeupLock());
    } catch (Exception ex) {
      return false;
    }

    if (progRoot == null) progRoot = new ProgressTracker();

    // Ten units, one per store below, so the tracker advances by a tenth as each store finishes.
    ProgressTracker progArray = progRoot.createChild(null, 10);

    if (logger.isTraceEnabled()) logger.trace("GsSalesCustomerSum");
    CustomerSalesSumUpdater custStore = session.getStore(CustomerSalesSum.class);
    custStore.makeupDates(progArray.createChild("顧客別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesGoodsSum");
    SalesGoodsSumStore goodsStore = session.getStore(SalesGoodsSum.class);
    goodsStore.makeupDates(progArray.createChild("商品別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesHourSum");
    SalesHourSumStore hourStore = session.getStore(SalesHourSum.class);
    hourStore.makeupDates(progArray.createChild("時間帯別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesStaffSum");
    SalesStaffSumStore staffStore = session.getStore(SalesStaffSum.class);
    staffStore.makeupDates(progArray.createChild("スタッフ別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesTerminalSum");
    Maker terminalStore = session.getStore(TerminalSum.class);
    terminalStore.makeupDates(progArray.createChild("端末別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesYoubiSum");
    SalesWeekdaySumStore youbiStore = session.getStore(SalesWeekdaySum.class);
    youbiStore.makeupDates(progArray.createChild("曜日別売上集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsBuyingGoodsSum");
    BuyingGoodsSumDao buyingStore = session.getStore(BuyingGoodsSum.class);
    buyingStore.makeupDates(progArray.createChild("仕入集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesBargainSum");
    SalesBargainSumStore bargainStore = session.getStore(SalesBargainSum.class);
    bargainStore.makeupDates(progArray.createChild("特売集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsRegiReport");
    RegisterReportSumDao regiReportStore = session.getStore(RegisterReportSum.class);
    regiReportStore.makeupDates(progArray.createChild("レジ集計", 1), countingDateSet);

    if (logger.isTraceEnabled()) logger.trace("GsSalesGoodsDetailSum");
    CountingStore goodsDetailStore = session.getStore(Counting.class);
    goodsDetailStore.makeupDates(progArray.createChild("商品別詳細集計", 1), countingDateSet);

    progRoot.done();
    if (logger.isTraceEnabled()) logger.trace("makeupSums end");

    return true;
  }

}
