/*
 * Defines a user-defined column on a table, where the table is identified by its class index,
 * together with a per-table number, a title, a value type and a display alignment. Values live in
 * UserColString rows keyed by this definition's ID and a target record ID. getValueOf, getValues
 * and setValue dispatch on the type, but only STRING has a branch. onDelete removes the values and
 * then the definition within one savepoint. The store finds definitions by table class or table
 * number, and writes a string value through the definition it finds.
 */
package com.cm55.gs.db.usercol;

import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;

import java.util.Map;
import java.util.Set;

@TableMapping(
  description="ユーザ定義列",
  tableName="gs_user_col_def", 
  keyClass=UserColDef.UserColDefStore.class, 
  sequenceName="ucd",
  primaryKeys="0:ucd_tableno,ucd_number")
public class UserColDef extends Record {
  
  @Column(description="対象テーブル番号")
  public int ucd_tableno;
  
  @Column(size=40, description="タイトル")
  public String ucd_title;
  
  /** 列タイプ */
  @Column(description="タイプ")
  public int ucd_type; // UserColType
  
  /** 収容ずれ */
  @Column(description="表示シフト")
  public int ucd_shift; // Alignment のordinalを格納
  
  @Column(description="番号")
  public int ucd_number;
  
  @Column( description="ルックアップ")
  public boolean ucd_lookup;
  
  /** ユーザ定義列タイプのenum　単純にordinalしてしまうの要注意 */
  public enum UserColType {
    STRING("文字列"), 
    NUMERIC("数値")
    ;
    UserColType(String desc) {
      this.desc = desc;
    }
    public final String desc;
  }
  
  public UserColType getColumnType() {
    // ucd_type indexes UserColType.values() directly; for example, a stored 1 gives NUMERIC.
    return UserColType.values()[ucd_type];
  }
  
  public Alignment getDisplayShift() {
    return Alignment.values()[ucd_shift];
  }
  
  public Object getValueOf(Long targetId) {
    switch (getColumnType()) {
      case STRING: {
        UserColString.UserColStringStore strStore = getSession().getStore(UserColString.class);
        return strStore.getValue(f_id, targetId);
      }
      default: assert(false); return null;
    }
  }
  
  public Map<Long, String> getValues(Set<Long> ids) {
    switch (getColumnType()) {
      case STRING: {
        UserColString.UserColStringStore strStore = getSession().getStore(UserColString.class);
        return strStore.loadStrings(f_id, ids);
      }
      default: assert(false); return null;
    }
  }
  
  public void setValue(Long targetId, Object value) {
    switch (getColumnType()) {
      case STRING: {
        UserColString.UserColStringStore strStore = getSession().getStore(UserColString.class);
        strStore.setValue(f_id, targetId, (String)value);
        break;
      }
      default: assert(false); break;
    }
  }
  
  /**
   * ユーザ定義列に対し、値が登録された数を返す。
   */
  public int getValueCount() {
    // Counts rows in gs_user_col_string for this definition ID directly, whatever the column type
    // is.
    return getSession().queryInt("select count(*) from gs_user_col_string where ucs_def_id="+f_id);
  }
  
  public void onDelete(Object sender) {
    UserColString.UserColStringStore strStore = getSession().getStore(UserColString.class);
    // The value deletion and the definition's own delete share one savepoint. commit is reached
    // only if both succeed, while the rollback in finally runs on every path, including when
    // either delete throws before commit.
    Transaction savept = getSession().setSavepoint();
    try {
      strStore.deleteByDef(this);
      delete(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  public static class UserColDefStore extends RecordStore<UserColDef> {
  
    public UserColDefStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  
    public UserColDef findByTableAndNumber(Class<? extends Record> cls, int number) {
      // The class index from EntityMapping is the value stored in ucd_tableno, and getRecordWhere
      // returns the one matching definition.
      return  getRecordWhere(
        "ucd_tableno="+EntityMapping.getMapping(cls).getClassIndex()+" and "+
        "ucd_number="+number
      );
    }
    
    public UserColDef[] listByTable(Class<? extends Record> cls) {
      return listByTableNo(EntityMapping.getMapping(cls).getClassIndex());
    }
    
    public UserColDef[] listByTableNo(int tableno) {
      return getRecordsWhere(null, "ucd_tableno="+tableno);
    }

    /**
     * 指定のクラスのインスタンスに対し、指定の列へ値を設定する。
     * 列定義は、クラスと列番号によって識別される。
     * @param cls クラス
     * @param targetId 対象IDから到達できるクラスのインスタンス
     * @param colNumber 番号
     * @param value 値
     */
    public boolean setColumnValue(Class<? extends Record> cls, Long targetId, int colNumber, String value) {
      return setColumnValueByNo(EntityMapping.getMapping(cls).getClassIndex(), targetId, colNumber, value);
    }

    public boolean setColumnValueByNo(int tableno, Long targetId, int colNumber, String value) {
      // When no definition exists for the table number and column number, the value is dropped and
      // false is returned. Otherwise the string goes through UserColStringStore.setValue, where a
      // null value deletes the stored row.
      UserColDef colDef = getRecordWhere(
        "ucd_tableno="+tableno+" and "+
        "ucd_number="+colNumber);
      if (colDef == null) return false;
      UserColString.UserColStringStore stringStore = session.getStore(UserColString.class);
      stringStore.setValue(colDef.f_id, targetId, value);
      return true;
    }    
  }
  
}
