/*
 * Lists the open, completed and rejected bug statuses, each with a display label, and derives a
 * label array from values().
 */
package com.cm55.gs.db.bug;

import com.cm55.util.ArrayConverter;

public enum BugStatus {
  OPEN("継続"), 
  COMPLETED("完了"), 
  REJECTED("却下");
  BugStatus(String desc) {
    this.desc = desc;
  }
  public static final String descriptions[] = new ArrayConverter<BugStatus, String>(String.class) {
    public String convert(BugStatus s) {return s.desc;};
  }.convertToArray(BugStatus.values());
  public final String desc;
}
