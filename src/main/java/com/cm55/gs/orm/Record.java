/*
 * Base class for records keyed by a Long f_id, adding a transient life-cycle state and queries for
 * which other record types reference this row. Referrer lookup starts from the EntityMapping's
 * referredFrom list. The actual check builds count subqueries over each referring column whose
 * target is this entity class and runs them through the record's session. IdRankBase orders ids by
 * an assigned rank.
 */
package com.cm55.gs.orm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * データベースレコードのための基底クラス。
 * <p>
 * レコードは{@link #f_id}というId識別子を持つ。
 * </p>
 */
public class Record extends RecordBase implements Serializable {
  private static final long serialVersionUID = -231447285577876889L;
  
  /** レコードID */
  @Column(primaryKey=true, description="レコードID")
  public Long f_id;
  
  public Long getRecordId() {return f_id;}
  public void setRecordId(Long recordId) {this.f_id = recordId;}
    
  /**
   * レコードの状態（{@link RecordState}の序数）
   */
  transient int state;
  
  
  
  public static enum RecordState {
    NEWLY("新規"), EXISTING("既存"), DELETED("削除済");
    public final String desc;
    private RecordState(String desc) {this.desc = desc;}
  }

  
  @Override
  public String toString() {
    Class<?> clazz = getClass();
    String name = clazz.getName();
    int pos = name.lastIndexOf('.');
    // Strips the package: class a.b.Item with f_id 12 gives Item(12), and a name with no dot is
    // kept whole.
    if (pos >= 0) name = name.substring(pos + 1);
    return name + "(" + f_id + ")";
  }

  
  /** このレコードを他が確保していればその確保者、そうでなければnull */
  public Object checkLock(com.cm55.util.ProgressTracker tracker) {
    return getSession().getRecordLocker(f_id);
  }

  /**
   * state is transient and defaults to 0, so a new or deserialized record reports NEWLY until
   * setState is called.
   */
  public RecordState getState() {
    return RecordState.values()[state];
  }
  
  public void setState(RecordState value) {
    state = value.ordinal();
  }

  /**
   * このレコードを参照しうるクラスを取得する。
   */
  public Set<Class<? extends Record>> getReferrerClasses() {
    EntityMapping mapping = getTableMapping();
    Set<Class<? extends Record>> set = new HashSet<>();
    // Reads only the mapping, with no query: every type that could reference this one.
    for (EntityMapping referer : mapping.referredFrom) {
      set.add((Class<? extends Record>) referer.getEntityClass());
    }
    return set;
  }
  
  /**
   * このレコードを実際に参照しているクラスを取得する。
   */
  public Set<Class<? extends Record>> findReferrerClasses() {
    
    // レコードタイプを取得する。
    EntityMapping mapping = getTableMapping();
    
    // ***********************************************************************
    // ビルダー作成
    StringBuilder buf = new StringBuilder();
    int count = 0;
    // このレコードを参照しうる各参照レコードタイプに対して
    for (EntityMapping referer: mapping.referredFrom) {
      for (EntityMapping.DbField dbField: referer.fields) {
        if (dbField.getDependsOn() != mapping.getEntityClass()) continue;
        
        if (count != 0) buf.append(" or ");
        buf.append(
            "(select count(*) from "+ referer.getTableName() +" where " + dbField.getColumnName() + "=TBL.f_id)>0"
        );
        count++;
      }
    }
    // With no referring column nothing can reference this row, so no query is run.
    if (count == 0) return new HashSet<>();
    
    // *******************************************************************
    // この対象レコードが、何所かしらから参照されているか調べる
    String sql = "select count(*) from " + mapping.getTableName() + " TBL" +
        " where TBL.f_id="+ f_id +
        " and (" + buf + ")";
    // One combined query runs first. For id 5 in table A with referrer column B.f_a it reads
    // select count(*) from A TBL where TBL.f_id=5 and ((select count(*) from B where
    // f_a=TBL.f_id)>0). Zero skips the per-type queries.
    if (getSession().queryForInt(sql) <= 0) return new HashSet<>();
    Set<Class<? extends Record>> result = new HashSet<>();
    
    // このレコードを参照しうる各参照レコードタイプに対して
    for (EntityMapping referer: mapping.referredFrom) {
      
      StringBuilder buf1 = new StringBuilder();
      int count1 = 0;
      for (EntityMapping.DbField dbField: referer.fields) {
        if (dbField.getDependsOn() != mapping.getEntityClass()) continue;
        
        if (count1 != 0) buf1.append(" or ");
        buf1.append(
            "(select count(*) from "+ referer.getTableName() +" where " + dbField.getColumnName() + "=TBL.f_id)>0"
        );
        count1++;
      }
      // Same condition as above but limited to this referrer's columns, so each type costs one
      // query once any reference exists.
      String sql1 = "select count(*) from " + mapping.getTableName() + " TBL" +
          " where TBL.f_id="+ f_id +
          " and (" + buf1 + ")";

      if (getSession().queryForInt(sql1) > 0) {
        result.add((Class<? extends Record>) referer.getEntityClass());
      }
    }
    
    return result;
  }

  public Set<Class<? extends Record>> getReferrerClassesExcept(Set<Class<? extends Record>> exception) {
    Set<Class<? extends Record>> result = findReferrerClasses();
    // findReferrerClasses returns a new set on each call, so removing the exceptions changes no
    // shared state.
    result.removeAll(exception);
    return result;
  }
  
  public String describeReferrers(Set<Class<? extends Record>> exception) {
    Set<Class<? extends Record>> classes = getReferrerClassesExcept(exception);
    // Null rather than an empty string signals that no remaining table references the record.
    if (classes.size() == 0) return null;
    StringBuilder buf = new StringBuilder();
    
    buf.append("次のテーブルから参照されています：");
    for (Class<? extends Record> recordClazz : classes) {
      buf.append(EntityMapping.getMapping(recordClazz).getTableName() +  " ");      
    }
    return buf.toString();
  }
  
  public static abstract class IdRankBase {

    protected Map<Long, Integer> ranks = new HashMap<>();
    
    public int compareIds(Long key1, Long key2) {
      Integer rank1 = ranks.get(key1);
      int r1 = rank1 == null ? Integer.MAX_VALUE : rank1;
      Integer rank2 = ranks.get(key2);
      int r2 = rank2 == null ? Integer.MAX_VALUE : rank2;
      // Ids missing from ranks count as Integer.MAX_VALUE. With ranks {5→0, 7→2}, compareIds(5, 7)
      // is 0−2 = −2, so 5 sorts first.
      return r1 - r2;
    }
  }
}
