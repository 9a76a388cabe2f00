/*
 * Common base for mapped records: each instance holds a transient RecordTable store that carries
 * its mapping, session and persistence work. insert, update, delete, write and fetch hand this
 * record to the store. The named getters and setters resolve a column name to a Field through
 * store.findField, then read or write it reflectively. fieldValues and the describe helpers turn
 * the mapped fields into name and value text.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class RecordBase implements Cloneable {

  private static final Logger log = LogFactory2.getLogger(RecordBase.class);
  
  transient RecordTable store;
  
  public <T extends RecordTable> T getStore() {
    // The cast to T is unchecked; a missing store fails here with the record's class in the
    // message.
    if (store == null) throw new InternalError("no store of "+ getClass());
    return (T)store;
  }
  
  public EntityMapping getTableMapping() {
    return getStore().getTableMapping();
  }
  
  
  /**
   * このレコードのフィールドをダンプするStringを生成。
   * 
   * @return 生成されたString。
   */
  public String describe() {
    return toString();
  }

  /**
   * このレコードのセッションを取得する。
   */
  public Session getSession() {
    // Uses store directly rather than getStore, so an unset store surfaces as a
    // NullPointerException here and in the delegating methods below.
    return store.getSession();
  }
  
  /**
   * セッションから、IDに対するレコードを取得する。
   * @param id
   */
  public <T extends Record> T findById(Long id) {
    return getSession().findRecordById(id);
  }
  
  public String getTableName()  {return store.getTableName();}
  
  /**
   * このレコードのレコードをデータベースにINSERTする。
   */  
  public void insert(Object arg) {store.insertRecord(arg, this);}

  /**
   * レコードをデータベースに更新する。
   */  
  public void update(Object arg) {store.updateRecord(arg, this);}
  
  public void updateWhere(Object arg, String where) {
    store.updateRecord(arg, this, where, null);
  }

  public void updateWhereWithParams(Object arg, String where, Object[] params) {
    store.updateRecord(arg, this, where, params);
  }
  
  /**
   * レコードをデータベースから削除する。
   */
  public void deleteRecord(Object arg) {store.onDelete(arg, this);}

  public void delete(Object arg) {deleteRecord(arg);}
  
  public void deleteWhere(Object arg, String where) {
    store.deleteWhere(arg, where);
  }
  
  public void deleteWhereWithParams(Object arg, String where, Object[] params) {
    store.deleteWhereWithParams(arg,  where, params);
  }
  
  public void write(Object arg)  {store.onUpdate(arg, this);}
  
  public void abort() {
    throw new InternalError();
  }
  
  public Object fetch(Object arg) {
    return store.readRecord(arg, this);
  }

  /** 排他を試みる。他が保持していればその保持者、そうでなければnull */
  public Object tryLock(Object arg) {
    // tryLock and checkDeletable both make the same store.readRecord call as fetch and return its
    // result unchanged.
    return fetch(arg);
  }

  /** 変更・削除のために確保を試みる。他が保持していればその保持者、そうでなければnull */
  public Object checkDeletable(Object arg) {
    return fetch(arg);
  }

  /**
   * このレコードを別のインスタンスにコピーする。
   * @return クローンされたインスタンス。
  */
  @Override
  public Object clone() {
    try {
      // Object.clone makes a shallow copy that includes transient fields, so the clone shares this
      // record's store and referenced field objects.
      return super.clone();
    } catch (CloneNotSupportedException ce) {
      throw new InternalError();
    }
  }
  
  private Object[] fieldValues(EntityMapping.DbField[] dbFields) {
    Object[] params = new Object[dbFields.length];
    for (int i = 0; i < dbFields.length; i++) {
      try {
        params[i] = dbFields[i].javaField.get(this);
        // Only primitive boolean fields are rewritten, with true becoming 1 and false 0; Boolean
        // wrapper fields keep their object value.
        if (dbFields[i].javaField.getType() == Boolean.TYPE) {
          if (dbFields[i].javaField.getBoolean(this)) params[i] = new Integer(1);
          else params[i] = new Integer(0);
        }
      } catch (IllegalAccessException ex) {
        throw new InternalError();
      } 
    }
    return params;
  }
  
  public Pair<String, String>[] getFieldPairs() {
    
    ArrayList<Pair<String, String>> result = new ArrayList<>();
    EntityMapping.DbField[] dbFields = store.getTableMapping().fields;
    Object[] values = fieldValues(dbFields);
    for (int i = 0; i < dbFields.length; i++) { 
      // A null value becomes the text null through string concatenation.
      result.add(new Pair<String, String>(dbFields[i].javaField.getName(), values[i] + ""));
    }
    return result.toArray(new Pair[0]);
  }
  
  public String describeFields(String prefix, String postfix) {
    if (prefix == null) prefix = "";
    if (postfix == null) postfix = "";
    StringBuilder buf = new StringBuilder();
    Pair[] result = getFieldPairs();
    for (int i = 0; i < result.length; i++) { 
      // Entries are joined with no separator: with prefix [ and postfix ], a field f_id of 3
      // yields [f_id:3].
      buf.append(prefix + result[i].first +":"+ result[i].second + postfix);
    }
    return buf.toString();
  }
  
  /**
   * 指定したフィールドが存在しないか、アクセスできない場合の例外。
   */
  public static class FieldNotFoundException extends RuntimeException {
    /**
     * Private, so only RecordBase's accessors create it; the message carries the field name.
     */
    private FieldNotFoundException(String fname) {
      super(fname+ " : not found or could not access");
    }
  }
  
  public <T> T getObject(String fname) {
    try {
      // Any failure is reported as FieldNotFoundException, whether findField fails, the store is
      // unset or the value is the wrong type. Only this accessor also prints the stack trace.
      Field field = store.findField(fname);
      return (T)field.get(this);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new FieldNotFoundException(fname);
    }
  }
  
  public void setObject(String fname, Object value) {
    try {
      Field field = store.findField(fname);
      field.set(this, value);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public String getString(String fname) {
    try {
      Field field = store.findField(fname);
      // The String cast sits inside the try, so a non-String field also raises
      // FieldNotFoundException.
      return (String)field.get(this);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public void setString(String fname, String value) {
    try {
      Field field = store.findField(fname);
      field.set(this, value);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public int getInt(String fname) {
    try {
      Field field = store.findField(fname);
      // Field.getInt accepts byte, short, char and int fields by widening; any other type ends in
      // FieldNotFoundException.
      return field.getInt(this);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public void setInt(String fname, int value) {
    try {
      Field field = store.findField(fname);
      field.setInt(this, value);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public long getLong(String fname) {
    try {
      Field field = store.findField(fname);
      // Field.getLong also widens int and smaller integral fields.
      return field.getLong(this);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public void setLong(String fname, long value) {
    try {
      Field field = store.findField(fname);
      field.setLong(this, value);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public void setDate(String fname, EDate value) {
    try {
      Field field = store.findField(fname);
      field.set(this, value);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  public EDate getDate(String fname) {
    try {
      Field field = store.findField(fname);
      return (EDate)field.get(this);
    } catch (Exception ex) {
      throw new FieldNotFoundException(fname);
    }
  }
  
  private static String joinFieldNames(Field[] fields, String prefix, String postfix) {
    if (prefix == null) prefix = "";
    if (postfix == null) postfix = "";
    StringBuffer fieldNames = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) fieldNames.append(',');
      // Builds comma-separated names with the prefix and postfix on each: fields a and b with
      // prefix t. give t.a,t.b.
      fieldNames.append(prefix + fields[i].getName() + postfix);
    }
    return fieldNames.toString();
  }
  
  
  
}
