package com.cm55.gs.orm;

import com.cm55.util.EventBus2;

/**
 * 非同期実行の結果。
 */
public abstract class AsyncResult<T> extends EventBus2 {
  
  /**
   * 非同期実行の結果を取得する。
   * @return 結果T。
   */
  public abstract T getResult();
  
  /**
   * 実行をキャンセルする。
   */
  public abstract void cancel();
  
}
