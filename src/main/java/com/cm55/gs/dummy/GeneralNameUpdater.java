/*
 * Sets psn_remarks to null in every br_person row and hsh_remarks in every br_household row with
 * two unconditional updates, then commits both together.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 個人・世帯の備考を消す。備考には名前などが自由に書かれていることがあるため。
 */
public class GeneralNameUpdater {

  private static final Logger log = LogFactory2.getLogger(GeneralNameUpdater.class);

  private Session session;

  public GeneralNameUpdater(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {
    // Only done() is reported on the tracker.
    if (progRoot == null) progRoot = new ProgressTracker();
    session.executeUpdate("update br_person set psn_remarks=null");
    session.executeUpdate("update br_household set hsh_remarks=null");
    session.commit();
    progRoot.done();
  }
}
