/*
 * Base for chained sort comparators that share one Session. setSession passes the session down the
 * chain and rearms start-up. The first compare after that runs doStart and then prepare once. A
 * tie falls through to the comparator added by thenBy.
 */
package com.cm55.gs.db.util;

import java.util.Comparator;

import com.cm55.gs.orm.Session;

/**
 * 並べ替えの比較。継承クラスは{@link #doCompare}を実装する。
 * 比較の前に一度だけ{@link #doStart()}と{@link #prepare()}が呼ばれるので、
 * そこでセッションから必要な情報を読んでおける。
 * {@link #thenBy}で、等しい場合の次の比較をつなげる。
 */
public abstract class SortComparator<T> implements Comparator<T> {

  /** 比較に使うセッション */
  protected Session session;

  /** 開始処理を済ませたか */
  private boolean started;

  /** 等しい場合の次の比較 */
  private SortComparator<T> next;

  public void setSession(Session session) {
    this.session = session;
    // Clearing started makes the next compare run doStart and prepare again for the new session.
    started = false;
    if (next != null) next.setSession(session);
  }

  public Session getSession() {
    return session;
  }

  /** 比較の前に一度だけ呼ばれる */
  protected void doStart() {}

  /** 比較の前に一度だけ呼ばれる */
  protected void prepare() {}

  protected abstract int doCompare(T a, T b);

  @Override
  public int compare(T a, T b) {
    if (!started) {
      // The flag is set before the hooks, so a compare made from inside them does not run them
      // again.
      started = true;
      doStart();
      prepare();
    }
    int result = doCompare(a, b);
    // Only a zero result reaches the next comparator; the last one in the chain has the final say.
    if (result != 0 || next == null) return result;
    return next.compare(a, b);
  }

  /**
   * このオブジェクトで等しい場合にthatで比較する。このオブジェクトを返す。
   */
  public SortComparator<T> thenBy(SortComparator<T> that) {
    // Appends at the tail, so a.thenBy(b).thenBy(c) tries a, then b, then c, and each added
    // comparator receives the session if one is already set.
    if (next == null) {
      next = that;
      if (session != null) that.setSession(session);
    } else {
      next.thenBy(that);
    }
    return this;
  }
}
