/*
 * Loads the incoming-check groups recorded in one month and holds them as an indexed list ordered
 * by trace date and time. Each IncomingSlot copies its display values (date, time, staff name and
 * supplier name) when it is built and keeps only the group id. The record itself is fetched again
 * through the shared session when asked for. Calling load replaces the whole list.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;

/**
 * 一か月の入荷検品（入荷グループ）の一覧。日時順。
 */
public class IncomingSlots {

  /** 入荷グループ一件 */
  public class IncomingSlot {
    private final Long groupId;
    public final EDate date;
    public final ETime time;
    public final String staffName;
    /** 仕入先名。仕入先が一つに決まらない入荷ではnull */
    public final String supplierName;

    IncomingSlot(SupplierIncomingGroup group) {
      groupId = group.f_id;
      Trace trace = group.getTrace();
      date = trace.trc_date;
      time = trace.trc_time;
      staffName = trace.getStaff().getName();
      // The supplier lookup is skipped when the group has no supplier id, which leaves the name
      // null.
      Supplier supplier = group.sig_supplier_id == null? null:group.getSupplier();
      supplierName = supplier == null? null:supplier.getName();
    }

    public SupplierIncomingGroup getIncGroup() {
      // Reads the record through the outer list's session on each call, using the stored id.
      return session.getRecord(groupId);
    }
  }

  private final Session session;
  private List<IncomingSlot> slots = new ArrayList<>();

  public IncomingSlots(Session session) {
    this.session = session;
  }

  /** 指定月の入荷グループを読み込む */
  public void load(YearMonth month) {
    // A fresh list is built so that a reload never keeps slots from an earlier month.
    slots = new ArrayList<>();
    // The between test includes both boundary days of the month, and ordering by date and then
    // time gives the display order.
    List<Long> ids = session.queryColumn(Long.class,
        "select G.f_id from gs_supp_inc_group G join gs_trace T on T.f_id=G.sig_trace_id"
        + " where T.trc_date between ? and ? order by T.trc_date, T.trc_time",
        month.getFirstDay(), month.getLastDay());
    for (Long id: ids) slots.add(new IncomingSlot(session.getRecord(id)));
  }

  public int size() {
    return slots.size();
  }

  public IncomingSlot getSlot(int row) {
    return slots.get(row);
  }
}
