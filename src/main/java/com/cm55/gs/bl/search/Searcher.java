/*
 * Base for text searches. A subclass supplies findIds, and search stores the returned ids in order
 * so each row index maps to a record. start runs search and then fires a completed ResultEvent
 * with the count. clear empties the ids and fires a zero count. The id list is the only state, and
 * each search or clear replaces it wholesale.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.util.YomiConverter;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文字列によるレコード検索。見つかったレコードのIDを順に持ち、行番号でレコードを返す。
 * 検索し終えると{@link ResultEvent}を送る。
 */
public abstract class Searcher<T extends Record> extends EventBus2 {

  /** 検索のイベント */
  public static class SearcherEvent {
  }

  /** 検索結果の件数 */
  public static class ResultEvent extends SearcherEvent {
    public final int count;
    public final boolean completed;
    public ResultEvent(int count, boolean completed) {
      this.count = count;
      this.completed = completed;
    }
    @Override public String toString() {
      return "ResultEvent " + count + (completed? " completed":"");
    }
  }

  protected final Session session;
  private List<Long> ids = Collections.emptyList();

  protected Searcher(Session session) {
    this.session = session;
  }

  /** 検索して、結果を知らせる */
  public void start(ProgressTracker progress, String text) {
    // search must finish first so the event carries the new count.
    search(progress, text);
    fire(new ResultEvent(ids.size(), true));
  }

  /** 検索する。空の文字列なら結果は無し */
  public void search(ProgressTracker progress, String text) {
    // The text is trimmed before the blank test and before findIds, so "  abc " searches for
    // "abc".
    if (text == null || text.trim().length() == 0) ids = Collections.emptyList();
    else ids = new ArrayList<>(findIds(text.trim()));
    // progress may be null. done is called even when the text was blank.
    if (progress != null) progress.done();
  }

  /** 結果を消して、知らせる */
  public void clear() {
    ids = Collections.emptyList();
    fire(new ResultEvent(0, true));
  }

  /** 検索文字列を含むレコードのID。表示順 */
  protected abstract List<Long> findIds(String text);

  /** LIKEの引数。検索文字列を含むもの */
  protected static String contains(String text) {
    return "%" + text + "%";
  }

  /** よみの列と比べるLIKEの引数。よみは格納時と同じく正規化して比べる */
  protected static String containsYomi(String text) {
    return contains(YomiConverter.convert(text));
  }

  public int getCount() {
    return ids.size();
  }

  public List<Long> getResultIds() {
    // A read-only view of the current list. A later search replaces ids, so an old view keeps
    // showing the old results.
    return Collections.unmodifiableList(ids);
  }

  public List<Long> getFoundIds() {
    return getResultIds();
  }

  /**
   * row is an index into ids, and an index out of range throws IndexOutOfBoundsException. Each
   * call fetches the record through the session; every accessor below delegates here.
   */
  public T getRecord(int row) {
    return session.getRecord(ids.get(row));
  }

  public T getItem(int row) {
    return getRecord(row);
  }

  public T getRow(int row) {
    return getRecord(row);
  }

  public T get(int row) {
    return getRecord(row);
  }

  public T getResult(int row) {
    return getRecord(row);
  }
}
