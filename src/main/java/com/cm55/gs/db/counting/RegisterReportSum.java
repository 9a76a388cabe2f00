/*
 * Stores per-terminal register reports as serialized bodies, one row per terminal, range and start
 * date. sumForDay clears the day and writes one DAY row per terminal from
 * RegisterReport.makeForDate, returning those terminal IDs as changes. sumRange clears the target
 * range at firstDate and rebuilds it by adding together, per terminal, the bodies of every row one
 * range lower in the period. It ignores the change info, so every terminal is rebuilt.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * レジレポートの集計レコード
 *
 */
@TableMapping(tableName="gs_regi_report",keyClass=RegisterReportSum.RegisterReportSumDao.class,sequenceName="rgr")
public class RegisterReportSum extends SumRecord {

  private static final Logger log = LogFactory2.getLogger(RegisterReportSum.class);

  /**
   * Terminal IDs touched by a day run. merge takes their union.
   */
  static class RegisterChangeInfo extends ChangeInfo<RegisterChangeInfo> {
    Set<Long> terminalIds = new HashSet<Long>();
    @Override protected void merge(RegisterChangeInfo info) {
      this.terminalIds.addAll(info.terminalIds);
    }
  }

  public static class RegisterReportSumDao extends SumMaker<RegisterReportSum,RegisterChangeInfo> {

    public RegisterReportSumDao(Session session, EntityMapping mapping) {
      super(session,mapping);
    }

    @Override public String getDateFieldName() {
      return "rgr_date";
    }

    @Override public String getRangeFieldName() {
      return "rgr_range";
    }


    @Override protected RegisterChangeInfo sumForDay(
      ProgressTracker progRoot, EDate  countingDate) {

      if (log.isTraceEnabled()) log.trace("makeupForDay "+countingDate);

      // 既に存在する記録をすべて削除
      deleteRange(SumRange.DAY,  countingDate);

      if (progRoot==null) progRoot = new ProgressTracker();

      // The map is keyed by terminal ID, and each entry becomes exactly one DAY row.
      Map<Long,RegisterReport> map = RegisterReport.makeForDate(progRoot, session, countingDate);

      RegisterChangeInfo changeInfo = new RegisterChangeInfo();
      for (Map.Entry<Long,RegisterReport> e: map.entrySet()) {
        RegisterReport report = e.getValue();
        changeInfo.terminalIds.add(e.getKey());
        RegisterReportSum rec = newRecord();
        rec.setRange(SumRange.DAY);
        rec.rgr_date    = countingDate;
        rec.rgr_terminal_id = e.getKey();
        rec.setBody(report);

        // The terminal is looked up only when tracing is on, so normal runs skip the extra read.
        if (log.isTraceEnabled()) {
          Terminal terminal = session.getRecord(rec.rgr_terminal_id);
          log.trace("created for "+terminal.trm_name+", "+report.salesTotalItems+", "+report.returnTotalItems);
        }

        rec.insert(null);
      }

      progRoot.done();

      return changeInfo;
    }

    @Override protected void sumRange(
      ProgressTracker progRoot,
      SumRange targetRange, EDate firstDate, EDate lastDate, RegisterChangeInfo changeInfo) {

      // 対象範囲の既存レコードを削除
      deleteRange(targetRange, firstDate);
      if (progRoot==null) progRoot = new ProgressTracker();

      // Only IDs are selected here. Each record is then loaded with findRecord to get its
      // serialized body. The input is the rows stored one range ordinal below targetRange.
      QueryResult qr = session.query(
          "select f_id from gs_regi_report where rgr_range="+(targetRange.ordinal()-1)+" and rgr_date between ? and ?",
          firstDate,lastDate
      );

      Map<Long,RegisterReport> bodyMap = new HashMap<Long,RegisterReport>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          RegisterReportSum rec = findRecord(id);

          // Creates one accumulator per terminal the first time that terminal is seen. add then
          // folds each lower-range body into it.
          RegisterReport body = bodyMap.get(rec.rgr_terminal_id);
          if (body == null) {
            body = new RegisterReport();
            bodyMap.put(rec.rgr_terminal_id, body);
          }

          body.add(rec.getBody());
          progRoot.reportActivity();
        }
      } finally {
        qr.close();
      }

      // Writes a row only for terminals that had lower-range data. Terminals with none end with no
      // row, since the range was cleared first.
      for (Iterator<Map.Entry<Long,RegisterReport>> it=bodyMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Long,RegisterReport> e = it.next();
        RegisterReportSum rec = newRecord();
        // 集計レンジを設定
        rec.setRange(targetRange);
        rec.rgr_terminal_id = e.getKey();
        rec.rgr_date      = firstDate;
        rec.setBody(e.getValue());
        rec.insert(null);
        progRoot.reportActivity();
      }

      progRoot.done();
    }
  }

  /** 日付。月集計時その月の１日。年集計時は１月１日 */
  @Column(description="集計営業日日付。月集計時その月の１日。年集計時は１月１日")
  public EDate rgr_date;

  /** 集計範囲 */
  @Column(description="集計範囲")
  public int rgr_range;

  /** 端末ID */
  @Column(refClass=Terminal.class,description="端末ID")
  public Long rgr_terminal_id;

  /** ボディデータ */
  @Column(description="ボディデータ")
  public byte[] rgr_body;


  public SumRange getRange() {
    return SumRange.values()[rgr_range];
  }

  public void setRange(SumRange range) {
    rgr_range = range.ordinal();
  }

  /**
   * Deserializes the stored bytes on each call, so changes to the returned report are not kept
   * unless passed back through setBody.
   */
  public RegisterReport getBody() {
    return (RegisterReport)ObjectSerializer.deserialize(rgr_body);
  }

  /**
   * Converts the report into bytes in rgr_body. Nothing reaches the table until the record is
   * inserted.
   */
  public  void setBody(RegisterReport body) {
    rgr_body = DayDataConverter.toBytes(body);
  }
}
