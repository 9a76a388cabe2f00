/*
 * Produces a register report for one counting date, either for a single Terminal or summed over
 * all terminals when no terminal is set. The date starts from the CountingDay preference, and
 * setDate and setTerminal should be called before count. Each call to count replaces the held
 * report, which getReport then returns.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

/**
 * ある集計日・ある端末のレジ集計。端末を指定しなければすべての端末の合計。
 */
public class RegisterCounting {

  private final Session session;
  private EDate date;
  private Terminal terminal;
  private RegisterReport report;

  /** 集計日は設定の現在の集計日から始まる */
  public RegisterCounting(Session session) {
    this.session = session;
    date = Preference.getPreference(session, CountingDay.class, true).getDate();
  }

  public EDate getDate() { return date; }
  public void setDate(EDate date) { this.date = date; }

  public Terminal getTerminal() { return terminal; }
  public void setTerminal(Terminal terminal) { this.terminal = terminal; }

  /** 集計日・端末について集計する */
  public void count(ProgressTracker progress) {
    // With a terminal set, the report is built for that terminal alone; otherwise the per-terminal
    // reports for the date are added one by one into a new empty report.
    if (terminal != null) {
      report = new RegisterReport(progress, session, date, terminal);
      return;
    }
    report = new RegisterReport();
    for (RegisterReport r : RegisterReport.makeForDate(progress, session, date).values()) report.add(r);
  }

  /** 最後の集計結果。集計前は空 */
  public RegisterReport getReport() {
    // Creates an empty report on first access, so callers never receive null before count runs;
    // the next count replaces this report.
    if (report == null) report = new RegisterReport();
    return report;
  }
}
