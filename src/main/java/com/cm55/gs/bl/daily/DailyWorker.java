/*
 * Runs the once-a-day batch for one counting date, and the constructor does all of it, so creating
 * the object is the whole call. needsCounting finds where work should start: the day after the
 * latest gs_daily_work date or, when there is none, the first day of the counting period that
 * holds the earliest gs_trace date. It puts a recount mark on each day from that start through the
 * counting date and commits; if nothing is due, the batch stops there. Otherwise three steps run
 * in order, each in its own session: the inventory log, SUM creation and supplier notification.
 * done() then inserts the gs_daily_work row that the next run's max(dyw_date) check finds.
 */
package com.cm55.gs.bl.daily;

import com.cm55.gs.bl.supplier.notify.SupplierNotifier;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.server.DailyWork;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 1日に1回行う処理。
 * <UL>
 * <LI>在庫集計(履歴を用いて再測定する)。
 * <LI>SUMの作成。
 * <LI>仕入先への通知。
 * </UL>
 */
public class DailyWorker {

  private static final Logger log = LogFactory2.getLogger(DailyWorker.class);

  private Database2 database;

  /**
   * The last day to process; every day after the latest recorded daily work, up to and including
   * this one, is marked and handled.
   */
  private EDate countingDate;

  /**
   * コンストラクタ
   */
  public DailyWorker(ProgressTracker progRoot, Database2 database, EDate countingDate) {
    if (log.isTraceEnabled()) log.trace("DailyWorker "+countingDate);
    this.database = database;
    this.countingDate = countingDate;
    // 進捗
    if (progRoot == null) progRoot = new ProgressTracker();
    // Runs synchronously, so the constructor returns only after every step has finished, including
    // any five-minute waits in the SUM step.
    doWork(progRoot);
    progRoot.done();    
  }

  /**
   * 再測定が必要な日付にマークをつけ、作業が必要かどうかを返す。
   */
  private boolean needsCounting() {
    if (log.isTraceEnabled()) log.trace("shouldDo");
    
    Session session = database.getSession();
    try {
      // 最終処理日付を取得
      EDate lastWorkedDate = (EDate) 
          session.queryScalar("select max(dyw_date) from gs_daily_work");
      if (log.isTraceEnabled())   log.trace(" lastWorkedDate "+lastWorkedDate);

      // Example: if the last worked date is the 10th and the counting date is the 13th, the start
      // is the 11th, and the loop below marks the 11th, 12th and 13th.
      EDate firstCountingDate;
      if (lastWorkedDate != null) {
        // countingDateまで処理してあれば、何もする必要はない
        if (countingDate.compareTo(lastWorkedDate) <= 0) return false;
        // 最終処理日の次の日を再測定開始日とする
        firstCountingDate = lastWorkedDate.addDays(1);
      } else {
        // count all
        
        // 最初のトレースを取得
        EDate firstTraceDate = (EDate)session.queryScalar("select min(trc_date) from gs_trace");
        if (log.isTraceEnabled()) log.trace(" firstTraceDate "+firstTraceDate);
        
        // With no daily work recorded and no trace at all there is nothing to recount, so nothing
        // is marked and no step runs.
        if (firstTraceDate == null) return false;
        
        CountingDay countingDayInfo = 
            Preference.getPreference(session, CountingDay.class, true);
        // Only days[0] of the period returned for the first trace date is used, as the first day
        // to mark.
        EDate days[] = countingDayInfo.getCountingPeriod(firstTraceDate);
        firstCountingDate = days[0];
      }

      // 該当日付の再測定マークをつける
      if (log.isTraceEnabled()) log.trace("firstCountingDate "+firstCountingDate);
      // Inclusive of countingDate; the loop does not run at all if the start is after it.
      for (EDate date = firstCountingDate; countingDate.compareTo(date) >= 0; date = date.addDays(1)){
        RecountMark.addMark(session, date);
      }
      // The marks are committed before returning true, so SumMaker.makeupMarked in doWork, which
      // uses its own session, can read them.
      session.commit();
      return true;
      
    } catch (Exception ex) {
      log.error("Could not get GsDailyWork of "+countingDate, ex);
      // On a failed check no work runs and nothing is recorded, so these days are marked on a later run.
      return false;
    } finally {
      session.close();
    }
  }

  /**
   * 作業する。
   */
  private void doWork(ProgressTracker progRoot) {

    if (progRoot == null) progRoot = new ProgressTracker();

    // 作業するべきでなければ、進捗を更新して即時リターン
    if (!needsCounting()) {
      if (log.isTraceEnabled()) log.trace("sholdDo:false");
      progRoot.done();
      return;
    }

    // Sized for the three steps below; each step creates one child of size 1 and marks it done
    // when it ends.
    ProgressTracker progArray = progRoot.createChild(null, 3);

    //=== 在庫集計

    if (log.isTraceEnabled()) log.trace(" ... GsGoodsInvLog");

    // 進捗
    ProgressTracker incCounter = progArray.createChild("在庫集計", 1);

    Session session = database.getSession();

    // A failure here is only logged; the SUM and notification steps still run.
    try {

      // 在庫集計
      InventoryLog.InventoryLogStore store =
          session.getStore(InventoryLog.class);
      
      store.createLog(countingDate, false);
      session.commit();
    }
    catch (Exception ex) {
      log.error("Could not makeup GoodsInvLog", ex);
    } finally {
      session.close();
    }

    // 進捗を更新する
    incCounter.done();

    //=== SUMの作成

    if (log.isTraceEnabled()) log.trace(" ... SumStore.makeupSums");

    // 進捗
    incCounter = progArray.createChild("予定集計", 1);

    // 作成できなければ5分後に再試行する
    while (true) {
      // A new session is opened on each pass; the finally block closes it after the continue as
      // well as before the break.
      session = database.getSession();
      try {
        // SUMを作成する
        if (!SumMaker.makeupMarked(incCounter, session)) {
          try {
            Thread.sleep(300000);
          } catch (InterruptedException e) {
          }
          continue;
        }
        session.commit();
      } catch (Exception ex) {
        // A thrown exception is logged and then ends the loop at the break, with no retry.
        log.error("Could not makeup sums", ex);
      } finally {
        session.close();
      }
      break;
    }

    // 進捗を更新する
    incCounter.done();

    //=== 仕入先への通知

    if (log.isTraceEnabled()) log.trace(" ...SuppNotifyWorker.notify");

    // 進捗
    incCounter = progArray.createChild(null, 1);
    session = database.getSession();
    try {
      // A notification failure is logged and does not stop the day from being recorded by done().
      SupplierNotifier.notifySuppliers(session, countingDate);
      session.commit();
    } catch (Exception ex) {
      log.error("Could not notify suppliers", ex);
    } finally {
      session.close();
    }

    // 進捗を更新する
    incCounter.done();

    // 処理を行ったことを記録する。
    done();

    progRoot.done();
    if (log.isTraceEnabled()) log.trace("end of doit()");
  }

  /**
   * 作業済である事をデータベースに記録する。
   */
  private void done() {

    // After this insert, needsCounting returns false on later runs for any counting date up to
    // this one; if the insert fails, the error is only logged and a later run marks and processes
    // these days again.
    Session session = database.getSession();

    try {
      DailyWork.DailyWorkStore store =
          session.getStore(DailyWork.class);
      DailyWork rec = store.newRecord();
      rec.dyw_date = countingDate;
      rec.insert(null);
      session.commit();
    } catch (Exception ex) {
      log.error("Could not insert GsDailyWork of "+countingDate, ex);
    } finally {
      session.close();
    }
  }
}
