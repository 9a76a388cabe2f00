/*
 * Carries a selection of record ids from a sender, together with the RecordStore used to resolve a
 * single chosen id into its record.
 */
package com.cm55.gs.orm;

import java.util.HashSet;
import java.util.Set;

/**
 * 選択に伴うイベント。
 * 次のクラスが動作する。
 * 1. このイベントをレコード選択を示すために投げたもの
 * 2. 逆に、このイベントを受け取ったもの
 */
public class RecordSelectionEvent<T> {

  private final RecordStore store;
  
  /** イベント投着者*/
  public final Object sender;

  /** 選択されたレコードID集合 */
  private final Set<Long> ids;
  
  /** 複数を表すかどうか */
  public final boolean multiple;
  
  /**
   * レコードのIDを指定して選択。
   * @param recordId
   */
  RecordSelectionEvent(Object sender, RecordStore store, Long recordId) {
    this.store = store;
    this.sender = sender;
    ids = new HashSet<>();
    ids.add(recordId);
    multiple = false;
  }
  
  RecordSelectionEvent(Object sender, RecordStore store, Set<Long> ids) {
    this.store = store;
    this.sender = sender;
    this.ids = new HashSet<>(ids);
    // The set is copied and marked multiple even when it holds one id, so multiple and isUnique
    // can disagree.
    multiple = true;
  }
  
  /**
   * 選択が一意に決まったかどうかを判定。
   * @return 一意だとtrue
   */
  public boolean isUnique() {
    if (ids.size() == 1) return true;
    return false;
  }
  
  public Set<Long> getIds() {return ids;}

  
  /**
   * 選択されたレコードを取得する。
   */
  @SuppressWarnings("unchecked")
  public T getRecord() {
    assert isUnique();
    // Returns the record of the first id the set yields. The assert runs only when assertions are
    // enabled, and an empty set gives null.
    for (Long id: ids) return (T)store.findRecord(id);
    return null;
  }

  @Override
  public String toString() {return "RecordSelectionEvent "+ ids.size();}
}
