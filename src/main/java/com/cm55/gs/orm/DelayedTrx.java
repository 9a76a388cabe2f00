/*
 * Subclasses name the record they touch and do their work in execute against the session they are
 * given. Because the class is serializable, subclass fields must be too.
 */
package com.cm55.gs.orm;

import java.io.Serializable;

/**
 * 遅延トランザクション。DelayedTrxQueueに溜められ、後でまとめてセーブポイント内で実行される。
 */
public abstract class DelayedTrx implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 対象レコードのID */
  public abstract Long getRecordId();

  /**
   * 処理を実行する。
   * @return 成功すればtrue。falseならキュー全体が取り消される
   */
  protected abstract boolean execute(Session session);
}
