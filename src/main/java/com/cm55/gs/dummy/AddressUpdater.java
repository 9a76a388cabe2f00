/*
 * Gives every br_location row a random three-part loc_address2 and an empty loc_url. It updates
 * one row at a time and commits once after all rows.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Set;

/**
 * 住所の番地以下（住所２）を無作為な番地に変更し、ウェブURLを消す。郵便番号と住所１（町名まで）はそのまま。
 */
public class AddressUpdater {

  private static final Logger log = LogFactory2.getLogger(AddressUpdater.class);

  private Session session;

  public AddressUpdater(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {
    // A null tracker is replaced so the progress calls below need no null checks.
    if (progRoot == null) progRoot = new ProgressTracker();
    Set<Long> ids = session.queryIds("select f_id from br_location");
    ProgressTracker counter = progRoot.createChild(null, ids.size());
    for (Long id : ids) {
      counter.inc();
      // The three parts fall in the ranges 1–9, 1–30 and 1–20, for example "4-17-3".
      String address2 = random(9) + "-" + random(30) + "-" + random(20);
      session.executeUpdate("update br_location set loc_address2=?, loc_url=? where f_id=?", address2, "", id);
    }
    session.commit();
    progRoot.done();
  }

  /** 1からmaxまでの数 */
  private static int random(int max) {
    // Math.random is below 1, so the cast gives 0 to max-1 and the result runs from 1 to max.
    return 1 + (int)(Math.random() * max);
  }
}
