/*
 * Keeps a lazily loaded list of payment schedule ids for one month and an unpaid-only switch,
 * sorted by the reading (yomi) of each schedule's customer. Changing the month or the switch drops
 * the list, and the next size or getSlot call reloads it from gs_pay_schedule. Slots hold only the
 * id and fetch the record and customer from the session on each access. addSchedule and delete
 * change the loaded list in place instead of reloading it.
 */
package com.cm55.gs.bl.payschedule;

import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.YearMonth;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 支払いスケジュールの共通リスト。
 *
 */
public class PayScheduleList {

  private static final Logger
  LOG = LogFactory2.getLogger(PayScheduleList.class);

  private Session session;

  /**
   * Its first and last days are passed to every load, and the condition uses them only when
   * unpaidOnly is false.
   */
  private YearMonth month = new YearMonth();
  /**
   * Defaults to true, so the first load lists every unpaid schedule regardless of month.
   */
  private boolean unpaidOnly = true;

  private List<Slot> slots;

  public PayScheduleList(Session session) {
    this.session = session;
  }

  public YearMonth getMonth() {    return month; }

  public void setMonth(YearMonth month) {
    this.month = month;
    // Dropping the list makes the next size or getSlot call reload with the new month.
    reset();
    return;
  }

  public boolean isUnpaidOnly() {
    return unpaidOnly;
  }

  public void setUnpaidOnly(boolean unpaidOnly) {
    this.unpaidOnly = unpaidOnly;
    reset();
  }

  private void reset() {
    slots = null;
  }

  public int size() {
    load();
    return slots.size();
  }

  public Slot getSlot(int row) {
    load();
    return slots.get(row);
  }

  /**
   * Appends the slot, re-sorts, then searches for the new slot so the caller gets its row after
   * sorting; the list must already be loaded.
   */
  public int addSchedule(Long scheduleId) {
    slots.add(new Slot(scheduleId));
    sortByYomi();
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).scheduleId == scheduleId) return i;
    }
    assert false;
    return -1;
  }

  public void delete(int row) {
    PaySchedule sched = slots.get(row).getSchedule();

    // 支払いスケジュールが支払い伝票に記入済みの場合は例外とする
    if (sched.getPaySlot() != null) throw new IllegalStateException();
    // The record is deleted first, then the row is removed so the list stays in step without a
    // reload.
    sched.deleteRecord(null);
    slots.remove(row);
    return;
  }

  private void load() {
    // A null list means nothing is loaded yet or a filter changed since the last load.
    if (slots != null) return;

    // 単一の月か、全部かで異なるロードを行う。

    Session.WhereClause where = new Session.WhereClause();
    if (unpaidOnly) {
      // 全体を通して同じロードができる。
      where.addCondition("psc_pay_slot_id is null");
    } else {
      // 支払済は単一の月のみ。未払いは常に
      where.addCondition("(psc_pay_slot_id is null or psc_scheduled_date between ? and ?)");
    }
    // The where clause is appended to the select, with the month's first and last day as the
    // parameters; for example, with unpaidOnly false it selects schedules that are unpaid or dated
    // within the month.
    Long[] targetIds = session.queryValues(Long.class, "select f_id from gs_pay_schedule" + where, month.getFirstDay(), month.getLastDay());
    slots = new ArrayConverter<Long, Slot>(Slot.class) {
      public Slot convert(Long schedId) {return new Slot(schedId);}
    }.convertToArrayList(targetIds);
    sortByYomi();
    return;
  }

  private void sortByYomi() {
    // Each comparison fetches both schedules and their customers through the session, so sorting
    // touches the record of every slot.
    Collections.sort(slots, new Comparator<Slot>() {
      public int compare(Slot a, Slot b) {
        return a.getPerson().getYomi().compareTo(b.getPerson().getYomi());
      }
    });

  }

  public class Slot {

    private Long scheduleId;

    private Slot(Long scheduleId) {
      this.scheduleId = scheduleId;
    }

    public PaySchedule getSchedule() {
      // The record is looked up on each call rather than held, so the slot itself stays just an
      // id.
      return session.getRecord(scheduleId);
    }

    public Customer getPerson() {
      return getSchedule().getPerson();
    }
  }

}
