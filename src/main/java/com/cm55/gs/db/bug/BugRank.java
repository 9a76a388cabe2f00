/*
 * Lists the three bug ranks from low to high, each with a display label, and derives a label array
 * from values().
 */
package com.cm55.gs.db.bug;

import com.cm55.util.ArrayConverter;

public enum BugRank {
  LOW("低"), 
  MID("中"), 
  HIGH("高");
  BugRank(String desc) {
    this.desc = desc;
  }
  public static final String descriptions[] = new ArrayConverter<BugRank, String>(String.class) {
    public String convert(BugRank r) {return r.desc;};
  }.convertToArray(BugRank.values());

  public final String desc;
}
