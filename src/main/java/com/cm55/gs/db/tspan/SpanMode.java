package com.cm55.gs.db.tspan;

/**
 * 期間の指定方法。開始・終了のどちらを指定するか。
 */
public enum SpanMode {
  /** 開始日のみ */
  START,
  /** 終了日のみ */
  END,
  /** 開始日と終了日 */
  BOTH;
}
