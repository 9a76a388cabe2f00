/*
 * Base store that calls subclass hooks around inserts and deletes, with a flag that suppresses the
 * save hook.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;

/**
 * 履歴記録ハンドラ
 */
abstract class TrackedRecordHandler<T extends Record> extends RecordStore<T> {

  /**
   * False until setSuppressed changes it, and checked on each insert and delete.
   */
  protected boolean suppressed;
  
  protected TrackedRecordHandler(Session session, EntityMapping entity) {
    super(session, entity);
  }
  
  /**
   * 抑止を設定。抑止設定状態では、insertRecord, deleteRecord
   * での onBeforeSave 呼び出しが抑止されます。
   */
  void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }
  
  @Override
  protected void insertRecord(Object o, T rec) {
    if (suppressed) {
      super.insertRecord(o, rec);
      return;
    }
    // Unlike on delete, the save hook here runs after the row has been inserted.
    super.insertRecord(o, rec);
    onBeforeSave(rec);
  }
  
  abstract void onBeforeSave(T rec);
  
  @Override
  protected int deleteRecord(Object o, T rec) {
    if (suppressed) {
      return super.deleteRecord(o, rec);
    }
    onBeforeSave(rec);
    return super.deleteRecord(o, rec);
  }

  /**
   * onBeforeDelete runs on every onDelete, even while suppressed, because this override does not
   * check the flag.
   */
  @Override
  protected int onDelete(Object o, T rec) {
    onBeforeDelete(rec);
    return super.onDelete(o, rec);
  }
  
  abstract void onBeforeDelete(T rec);
  
}
