/*
 * Lazily builds and caches one table implementation per record class: on a cache miss it
 * reflectively calls the mapping's recordStore class through its (Session, EntityMapping)
 * constructor. Later calls return the cached object, so the session argument matters only on a
 * class's first call.
 */
package com.cm55.gs.orm;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ImplFactory {

  private HashMap instances = new HashMap();
  
  /**
   * 特定のテーブル実装オブジェクトを得る.
   * <p>
   * レコードタイプごとに保持しているテーブル実装オブジェクトを返す。見つからなければ新規生成する。
   * </p>
   * @param session 生成時に渡すセッション。
   * @param recordClazz テーブル実装のレコードタイプ。
   * @return テーブル実装オブジェクト。
   */
  @SuppressWarnings("unchecked")
  public <S extends RecordBase, T extends RecordTable<? extends S>> T getImpl(Session session, Class<? extends S> recordClazz) {
    T result = (T)instances.get(recordClazz);
    if (result != null) return result;
    
    // カレントのテーブルマッピング情報を得，このsession及びこのレコードタイプに対するstoreを生成する。
    EntityMapping tableMapping = EntityMapping.getMapping(recordClazz);
    try {
      Class<?> implClazz = tableMapping.recordStore;
      @SuppressWarnings("rawtypes")
      Constructor<T> constructor = (Constructor<T>)implClazz.getConstructor(Session.class, EntityMapping.class);
      result = constructor.newInstance(session, tableMapping);
      instances.put(recordClazz, result);
      return result;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any reflective failure, such as no matching public constructor, is printed and rethrown as
      // InternalError.
      throw new InternalError();
    }
  }
}
