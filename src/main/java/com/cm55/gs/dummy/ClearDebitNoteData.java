/*
 * Clears the cdn_data column on every gs_cust_debit_note row with one update and commits it. It
 * then marks the tracker done, and a null tracker is replaced by a fresh one so that done() can
 * still be called.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

public class ClearDebitNoteData {

  private static final Logger log = LogFactory2.getLogger(ClearDebitNoteData.class);    

  private Session session;

  public ClearDebitNoteData(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {

    if (progRoot == null) progRoot = new ProgressTracker();
    session.executeUpdate("update gs_cust_debit_note set cdn_data = null");
    session.commit();
    progRoot.done(); 
  }
}
