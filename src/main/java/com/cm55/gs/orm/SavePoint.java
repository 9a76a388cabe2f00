/*
 * Wraps a JDBC Savepoint of one session; commit and rollback hand this object back to the session
 * to release or roll back.
 */
package com.cm55.gs.orm;

import java.sql.Savepoint;

/**
 * セッション内のセーブポイント。commitでセーブポイントを解放し、rollbackでそこまで変更を取り消す。
 * commit後のrollbackは何もしない。
 */
public class SavePoint implements Transaction {

  private final Session session;

  private final Savepoint savepoint;

  /** このセーブポイント以降の変更履歴 */
  ChangeHistory rootCache = new ChangeHistory();

  /**
   * Set by whichever of commit or rollback runs first, after which both do nothing, so the session
   * is told at most once.
   */
  private boolean finished;

  public SavePoint(Session session, Savepoint savepoint) {
    this.session = session;
    this.savepoint = savepoint;
  }

  public Savepoint getSavepoint() {
    return savepoint;
  }

  public void commit() {
    if (finished) return;
    finished = true;
    session.releaseSavePoint(this);
  }

  public void rollback() {
    if (finished) return;
    finished = true;
    session.rollbackSavePoint(this);
  }
}
