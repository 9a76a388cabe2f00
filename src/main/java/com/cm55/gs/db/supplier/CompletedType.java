/*
 * Completion states, each with a display mark and a some-completed flag, plus a merge of many
 * states into one.
 */
package com.cm55.gs.db.supplier;

/**
 * 完了状態を表す。
 *
 */
public enum CompletedType {

  NONE("",false),
  HALF("△", true),
  FULL("○", true),
  NA("--", false);

  CompletedType(String desc, boolean someCompleted) {
    this.desc = desc;
    this.someCompleted = someCompleted;
  }

  /** 表示用文字列 */
  public final String desc;


  /** 一部でも完了していればtrue */
  public final boolean someCompleted;

  /** 完了状態のセットから総合した完了状態を得る。NAは無視する */
  public static CompletedType combine(CompletedType[] types) {
    int value = 0;
    for (var t:types) {
      if (t == NA) continue;
      value |= (1<<t.ordinal());
    }
    // Each non-NA state sets bit 1<<ordinal, so only NONE gives 1 and only FULL gives 4; for
    // example, NONE with FULL gives 5, which becomes HALF.
    if (value == 0) return NA;
    if (value == 1) return NONE;
    if (value == 4) return FULL;
    return HALF;
  }

}
