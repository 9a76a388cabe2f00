/*
 * Records who acted, where and when: a date, a time, a terminal id, a staff id and an optional
 * link to an older trace. TraceStore creates traces filled with new EDate and ETime values and
 * writes them unless told not to. The record's getters resolve the ids through the session's
 * Terminal, Staff and Person stores.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

/**
 * Traceテーブルは、あるアクションを起こした日付・時刻・端末・スタッフの記録である。
 */
@TableMapping(
  tableName="gs_trace",
  keyClass=Trace.TraceStore.class,
  description="あるアクションを起こした日付・時刻・端末・スタッフの記録",
  indexColumns="0:trc_date,trc_time",
  sequenceName="trc"
)
public class Trace extends Record implements Comparable<Trace> {

  @Column(description="日付")
  public EDate trc_date;
  @Column(description="時刻")
  public ETime trc_time;

  @Column(referenceTo=Terminal.class,description="入力端末ID")
  public Long trc_terminal_id;
  @Column(referenceTo=Staff.class,description="担当スタッフID")
  public Long trc_staff_id;

  /**
   * This is the only nullable column, and deleteTrace uses it to reach the older trace.
   */
  @Column(referenceTo=Trace.class,nullable=true,description="旧トレースへのリンク")
  public Long trc_old_link;

  public String formatDateTime() {
    // trc_time is concatenated directly, so its own toString formats it.
    return trc_date.toString()+" "+trc_time;
  }

  public String getDateTimeString() {
    return formatDateTime();
  }

  public String formatDate() {
    return trc_date.toString();
  }

  public ETimestamp toTimestamp() {
    return new ETimestamp(trc_date, trc_time);
  }

  public Terminal getTerminal() {
    Terminal.TerminalFactory terminalStore = getSession().getStore(Terminal.class);
    return terminalStore.findRecord(trc_terminal_id);
  }

  public Staff getStaff() {
    Staff.StaffStore staffStore = getSession().getStore(Staff.class);
    return staffStore.findRecord(trc_staff_id);
  }

  public Person getStaffPerson() {
    Person.PersonStore personStore = getSession().getStore(Person.class);
    // Throws NullPointerException if getStaff returns null, because its result is dereferenced
    // here.
    return personStore.findRecord(getStaff().stf_person_id);
  }

  public Person getPerson() {
    return getStaffPerson();
  }

  public String describe() {
    StringBuilder buf = new StringBuilder();
    // Parts are separated by full-width spaces, and the terminal and staff lookups run on every
    // call.
    buf.append(trc_date.toString() + " " + trc_time.toString() + "　");
    buf.append("端末：" + getTerminal().trm_name + "　");
    buf.append("スタッフ：" + getStaff().getName() + "　");
    return buf.toString();
  }

  public String toDisplayString() {
    return describe();
  }

  public int compareTo(Trace that) {
    // Orders by date and then time only, so two traces at the same moment from different terminals
    // compare equal.
    int r = trc_date.compareTo(that.trc_date);
    if (r != 0) return r;
    return trc_time.compareTo(that.trc_time);
  }
  //
  // Store部分
  //
  public static class TraceStore extends RecordStore<Trace> {

    public TraceStore(Session session,
      EntityMapping mapping) {
      super(session, mapping);
    }

    public Trace newTrace(Terminal terminal, Staff staff) {
      // Both convenience creators write the trace immediately.
      return newTraceWith(terminal, staff, true);
    }

    public Trace newTraceById(Long terminalId, Long staffId) {
      return newTraceIds(terminalId, staffId, true);
    }

    public Trace newTraceWith(Terminal terminal, Staff staff, boolean write) {
      return newTraceIds(terminal.f_id, staff.f_id, write);
    }

    /**
     * With write false the trace is only built, and the caller must write it. Terminal and staff
     * ids are stored as given.
     */
    public Trace newTraceIds(Long terminal_id, Long staff_id, boolean write) {
      Trace trace = newRecord();
      trace.trc_terminal_id = terminal_id;
      trace.trc_staff_id = staff_id;
      trace.trc_date = new EDate();
      trace.trc_time = new ETime();
      if (write) trace.write(null);
      return trace;
    }

    public void deleteTrace(Trace trace) {
      if (trace.trc_old_link != null) {
        // The linked older trace is passed to onDelete first, and then this trace is deleted
        // whether or not a link exists.
        onDelete((Object)null, findRecord(trace.trc_old_link));
      }
      trace.deleteRecord(null);
    }

  }
}
