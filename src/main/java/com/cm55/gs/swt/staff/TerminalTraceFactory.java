/*
 * Creates a Trace for the current terminal together with a staff member obtained from
 * StaffManager.chooseStaff.
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

/**
 * 指定端末でトレース生成
 */
public class TerminalTraceFactory {

  /**
   * 端末でトレース作成。スタッフの選択を含む。
   */
  public static Trace getTerminalTrace(Control parent, Session session) {
    return getTrace(parent,session,true);
  }

  public static Trace getTrace(Control parent, Session session, boolean valid) {

    Terminal terminal = Terminal.getCurrent();

    // staff can be null, for example when no staff is registered, and is passed on to newTraceWith
    // as it is.
    Staff staff = StaffManager.chooseStaff(parent, session);

    // 端末・スタッフを指定してTrace作成
    Trace.TraceStore traceStore = session.getStore(Trace.class);
    return traceStore.newTraceWith(terminal, staff, valid);
  }
}
