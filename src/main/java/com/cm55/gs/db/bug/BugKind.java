/*
 * Lists the internal and external kinds of bug, each with a display label; descriptions converts
 * values() into their labels.
 */
package com.cm55.gs.db.bug;

import com.cm55.util.ArrayConverter;

/**
 * バグの種類
 */
public enum BugKind {
  INTERNAL("内部"), 
  EXTERNAL("外部");
  BugKind(String desc) {
    this.desc = desc;
  }
  public static final String descriptions[] = new ArrayConverter<BugKind, String>(String.class) {
    public String convert(BugKind k) {return k.desc;};
  }.convertToArray(BugKind.values());
  public final String desc;
}
