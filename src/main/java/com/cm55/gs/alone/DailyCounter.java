package com.cm55.gs.alone;

import com.cm55.gs.bl.daily.DailyWorker;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 日付が変わるのを見張る。
 * 前日のデータを集計。
 * 
 *
 */
public class DailyCounter extends Thread {

  private static final Logger LOG = LogFactory2.getLogger(DailyCounter.class);
  
  /** データベース */
  private Database2 database;
  
  /** 最終集計日付 */
  private EDate lastCountedDate;
  
  /**
   * チェック実行間隔。
   * 五分毎。
   */
  private static final long CHECK_INTERVAL_MS = 1000L * 60L * 5L;
  
  /**
   * コンストラクタ。
   * スレッドを起動。
   * @param database データベース
   * @param countedDate 最終集計日。起動時における日付。
   */
  public DailyCounter(Database2 database, EDate countedDate) {
    // The thread starts from the constructor, so all fields must be set before start().
    this.database = database;
    lastCountedDate = countedDate;
    setPriority(Thread.MIN_PRIORITY);
    start();
  }
  
  /**
   * スレッドの実体。
   * 一定間隔毎に日付のチェック。
   * 日付が変わっていれば、集計を実行。
   */
  @Override
  public void run() {
    if (LOG.isTraceEnabled()) LOG.trace("AloneCounter start");
    // The loop never ends; the thread is not a daemon here, so it keeps the JVM alive.
    while (true) {
      
      // 一定間隔スリープ
      try {Thread.sleep(CHECK_INTERVAL_MS);}
      catch (InterruptedException ex) {}
      
      if (LOG.isTraceEnabled()) LOG.trace("checking newDate");
      
      try {
      // カウント日付を読み取り
      CountingDay countingDay;
      {
        Session session = database.getSession();
        // The session is closed even when reading the preference fails; an exception there is
        // reported and the check is retried at the next interval.
        try {countingDay = Preference.getPreference(session, CountingDay.class, true);}
        finally {session.close();}
      }
      // 一日前は集計対象
      EDate newDate = countingDay.getDate().addDays(-1);
      if (LOG.isTraceEnabled()) LOG.trace("newDate " + newDate);
      
      // もし集計済みであれば、特に何もしない。
      if (newDate.equals(lastCountedDate)) continue;
      
      if (LOG.isTraceEnabled()) LOG.trace("invoke DailyWorker " + newDate);
 
      // 集計を実行。
      new DailyWorker(null, database, newDate);
      
      // 集計済み日付を変更
      lastCountedDate = newDate;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
