/*
 * Checks whether a record is locked by another terminal and, if it is, shows a notice naming the
 * terminal when that can be determined.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Record;
import com.cm55.ui.SwtUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class RecordLockChecker {

  private static final Log log = LogFactory.getLog(RecordLockChecker.class);

  protected Shell shell;
  
  protected Record defaultRecord;
  
  public RecordLockChecker(Shell shell) {
    this.shell = shell;
  }
  
  public RecordLockChecker(Shell shell, Record defaultRecord) {
    this(shell);
    this.defaultRecord = defaultRecord;
  }
  
  /**
   * Needs the two-argument constructor; otherwise defaultRecord is null.
   */
  public boolean checkUnlockedDefault(Object sender) {
    return checkUnlocked(sender, defaultRecord);
  }
  
  public boolean checkUnlocked(Object sender, Record rec) {
    if (log.isTraceEnabled()) log.trace("lock " + rec);
    // tryLock is called with null as its argument. A non-null result is the current lock holder.
    Object locker = rec.tryLock(null);
    if (locker != null) {
      SwtUtils.showNotice(shell, buildLockedMessage(rec, locker));
    }
    return locker == null ? true : false;
  }
  
  protected String buildLockedMessage(Record rec, Object locker) {
    StringBuilder buf = new StringBuilder();
    buf.append("「" + rec.toString() + "」は他端末で操作中です");
    // A plain Object holder yields "cannot identify terminal", a Terminal adds its name, and any
    // other holder type adds nothing.
    if (locker.getClass() == Object.class) {
      buf.append("\n端末は特定できません");
    } else if (locker instanceof Terminal) {
      Terminal terminal = (Terminal) locker;
      buf.append("\n端末は「" + terminal.trm_name + "」です");  
    }
    return buf.toString();
  }
  
}
