/*
 * Maps rows of one database table onto RecordBase subclasses, using the field list held in an
 * EntityMapping. Reads build a select, run it through the Session, and turn each row into a new
 * record by copying same-named columns into Java fields by reflection, with per-type conversion in
 * loadRecord. Writes go the other way: getFieldValues converts each field to a bindable value, and
 * insertRecord and updateRecord check foreign references with count queries before issuing SQL,
 * leaving out fields that carry a default value. The total row count is cached until an insert
 * through this table clears it.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.EntityMapping.DbField;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link RecordBase}を格納するテーブル。
 */
public class RecordTable<T extends RecordBase> extends EventBus2 {

  private static final Logger logger = LogFactory2.getLogger(RecordTable.class);
  
  protected Session session;

  protected EntityMapping mapping;

  private int cachedCount;// キャッシュされたレコード数。-1なら無効

  /**
   * Built lazily on the first findField call and keyed by Java field name; null until then.
   */
  private Map<String, EntityMapping.DbField> fieldMap;
  /**
   * 
   * @param session セッション
   * @param mapping エンティティのマッピング
   */
  public RecordTable(Session session, EntityMapping mapping) {
    this.session = session;
    this.mapping = mapping;    
    // -1 marks the cache as empty, so the first countAll runs a query.
    cachedCount = -1;
  }

  public Session getSession() {
    return session;
  }
  
  public EntityMapping getMapping() {
    return mapping;
  }

  /**
   * Returns the same mapping object as getMapping.
   */
  public EntityMapping getTableMapping() {
    return mapping;
  }
  
  public String getTableName() {
    return mapping.tableName;
  }
  
  /**
   * このレコードクラスを返します。
   * @return レコードクラス
   */
  public Class<? extends RecordBase> getRecordClass() {
    return mapping.entityClass;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 総レコード数を数えます。
   * @return 総レコード数
   */
  public int countAll() {
    // キャッシュされたレコード数が無効の場合
    if (cachedCount < 0) {
      // カウント用のクエリを実行
      QueryResult qr = session.query("select count(*) from " + getTableName());
      try {
        // 一つのレコードが返るはずであり、その一つの値を読み出す。
        // インデックスでアクセスする。
        qr.next();
        // Caches the count after the first query; insertRecord resets it to -1, so rows inserted
        // through this table are reflected in the next call.
        cachedCount = qr.getInt(0);
      } finally {
        qr.close();
      }
    }
    // キャッシュされたレコード数を返却します。
    return cachedCount;
  }

  /**
   * The where text is appended verbatim with no parameters, so it must be a complete condition;
   * this count is never cached and leaves cachedCount untouched.
   */
  public int countWhere(String where) {
    QueryResult qr = session.query("select count(*) from " + getTableName() + " where " + where);
    try {
      qr.next();
      return qr.getInt(0);
    } finally {
      qr.close();
    }
  }

  /**
   * Creates the record through its no-argument constructor and sets its store to this table, which
   * insertRecord later asserts. On any failure it prints the class, trips an assertion when
   * assertions are enabled, and otherwise returns null.
   */
  public T newRecord() {
    try {
      T rec = (T)getRecordClass().newInstance();
      rec.store = this;
      return rec;
    } catch (Exception ex) {
      System.err.println(getRecordClass());
      assert false; // 内部エラー
      return null;
    }
  }
  
  public T readRecord(QueryResult qr) {
    // 空のRecordを作成します
    T rec = newRecord();
    // 読み出し結果を、そのRecordにロードします。
    loadRecord(rec, qr);
    return rec;
  }

  /**
   * The array's runtime component type is the record class, so the cast to T[] holds and toArray
   * in getRecordsWithParams can fill it.
   */
  public T[] newArray(int count) {
    return (T[])Array.newInstance(getRecordClass(), count);
  }
  
  /**
   * このテーブルのフィールド名を配列にします。
   */
  public String[] getFieldNames() {
    // Names come from the Java fields in mapping order, and the same names serve as column names
    // elsewhere in this class.
    String[] result = new String[mapping.fields.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = mapping.fields[i].javaField.getName();
    }
    return result;
  }

  /**
   * For fields a and b with prefix "t." and a null postfix, the result is "t.a,t.b".
   */
  public String listFieldNames(String prefix, String postfix) {
    DbField[] fields = mapping.fields;
    return joinFieldNames(fields, prefix, postfix);
  }
  
  /**
   * このテーブルのすべてのレコードを取得します。
   */
   public T[] getAllRecords(ProgressTracker progRoot) {
    // A null tracker is replaced so that done() can be called in finally whether or not the query
    // throws.
    if (progRoot == null) progRoot = new ProgressTracker();
    try {
      return getRecordsWhere(progRoot, null);
    } finally {
      progRoot.done();
    }
  }
  
  public T[] getRecordsWhere(ProgressTracker progRoot, String where, Object... params) {
    if (progRoot == null) progRoot = new ProgressTracker();
    try {
      // On success the tracker is marked done inside getRecordsWithParams and again here; on
      // failure only this finally marks it.
      return getRecordsWithParams(progRoot, where, params);
    } finally {
      progRoot.done();
    }
  }
  
  /**
   * 指定されたwhere句を持つレコードをすべて取得します
   */
  public T[] getRecordsWithParams(ProgressTracker progRoot, String where, Object... params) {

    if (progRoot == null) progRoot = new ProgressTracker();
    
    where = TextUtil.nullIfBlank(where);
    
    if (logger.isTraceEnabled()) {
      logger.trace("getRecords ...[" + where + "]");
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          logger.trace("  param" + i + "=" + params[i]);
        }
      }
    }
    
    // params is null when a caller passes (Object[])null, as getRecordWhere does, so an empty
    // array is substituted before binding.
    if (params == null) params = new Object[0];
    // クエリ文字列を生成する
    String sql = "select * from " + getTableName();
    // A blank or null where, as from getAllRecords, leaves the select unfiltered; placeholders in
    // where are bound from params in order.
    if (where != null) sql += " where " + where;
    // 例でのフィールドを文字列化したして、クエリ実行
    QueryResult qr = session.query(sql, params);
    try {
      ArrayList<T> list = new ArrayList<T>();
      // 全ての行をみる
      while (qr.next()) {
        list.add(readRecord(qr));
      }
      // The array from newArray has exactly list.size() slots, so toArray fills it directly and
      // the result keeps the record class as component type.
      RecordBase[] recs = list.toArray(newArray(list.size()));
      progRoot.done();
      return (T[])recs;
    } finally {
      qr.close();
    }
  }

  /**
   * 指定されたフィールドによるソート。
   * @param field フィールド名
   */
  public T[] sortByField(final String field, T[] recs) {
    // Sorts recs in place and returns the same array. Both records' values for the field must be
    // non-null Comparable objects of mutually comparable types, and the compareTo result is
    // clamped to -1, 0 or 1.
    Arrays.sort(recs, new Comparator<T>() {
      public int compare(T a, T b) {
        Comparable aObj = (Comparable)a.getObject(field);
        Comparable bObj = (Comparable)b.getObject(field);
        long r = aObj.compareTo(bObj);
        if (r < 0) return -1;
        if (r > 0) return 1;
        return 0;
      }
    });
    return recs;
  }
  
  /**
   * 指定されたwhere句を指定して、そのwhere句を持つ一つのレコードを取得します。
   * 複数レコードが該当する場合、assert()によるエラーが発生します。
   * @param where where句
   * @return 見つかった一つのレコード。見つからなければnullを返します。
   */
  public T getRecordWhere(String where) {
    // The cast makes params a null array rather than a one-element array holding null, which
    // getRecordsWithParams then replaces with an empty array.
    return getSingleRecord(where, (Object[])null);
  }
  
  /**
   * 指定されたwhere句を指定して、そのwhere句を持つ一つのレコードを取得します。
   * 複数レコードが該当する場合、assert()によるエラーが発生します。
   * @param where where句
   * @return 見つかった一つのレコード。見つからなければnullを返します。
   */
  public T getSingleRecord(String where, Object... params) {
    // 該当するレコードをすべて取得します
    RecordBase[] recs = getRecordsWithParams(null, where, params);
    // レコードが存在しない場合は、nullを返却します。
    if (recs.length == 0) return null;
    // レコードが複数存在する場合、エラーです。
    assert recs.length == 1;
    // With assertions disabled, several matches return the first row in query order.
    return (T)recs[0];
  }

  /**
   * <pre>
   * QBR(Query By Record)を実行します。
   * 具体的なSQLは、以下のようなものになります。
   * select * from テーブル where f1=? and f2=? and f3=?
   * 
   * fieldNamesの順番で、そのパラメータの値が適用されます。
   * 
   * 例えば以下の登録されたRecordに対して
   * k=1,v=100,name="hoge"
   * 
   * select * from テーブル where k=? and v=?
   * を実行して、
   * StudentRecord s = new StudentRecord();
   * s.k=1;
   * s.v=100;
   * StudentRecord[] ss = queryByExample(s, new String[] { "k", "v" });
   * とした場合、上記の行は取得されます。
   * 
   * で。
   * 
   * StudentRecord s = new StudentRecord();
   * s.k=1;
   * s.v=200;
   * StudentRecord[] ss = queryByExample(s, new String[] { "k", "v" });
   * とすると、ss.length==0となります。
   * </pre>
   * 
   * @param rec サンプルとなるRecord
   * @param fieldNames SQLのwhere句の元となるフィールド名群
   * @return 見つかったRecord群
   */
  public T[] queryByExample(T rec, String[] fieldNames) {
    
    if (logger.isTraceEnabled()) {
      logger.trace("queryByExample ...");
      for (int i = 0; i < fieldNames.length; i++) logger.trace("  fieldName:" + fieldNames[i]);
    }
    
    // 指定された"field1=? and field2=? and..."の文字列を作成します。
    StringBuilder where = new StringBuilder();
    // 指定されたフィールドのJavaインスタンス値の配列を作成する
    Object[] params = new Object[fieldNames.length];
    // For fieldNames {"k","v"} this builds "k=? and v=?" with params {value of k, value of v}, so
    // placeholder i binds the value of field i; field names are used directly as column names.
    for (int i = 0; i < fieldNames.length; i++) {
      // and句を単純追加
      // 2以上のフィールドの場合
      if (i > 0) where.append(" and ");
      where.append(fieldNames[i] + "=?");
      params[i] = rec.getObject(fieldNames[i]);
    }
    // whereを引数として、指定されたフィールドのJavaインスタンス値と共に、検索実行する。
    return getRecordsWithParams(null, where.toString(), params);
  }

  /**
   * The map is filled once from mapping.fields and reused; an unknown name throws
   * IllegalArgumentException naming the table.
   */
  Field findField(String name) {
    if (fieldMap == null) {
      DbField[] fields = mapping.fields;
      fieldMap = new HashMap<String, DbField>(fields.length);
      for (int i = 0; i < fields.length; i++) {
        fieldMap.put(fields[i].javaField.getName(), fields[i]);
      }
    }
    DbField field = fieldMap.get(name);
    if (field == null) {
      throw new IllegalArgumentException("No field named '" + name + "' in table " + mapping.tableName);
    }
    return field.javaField;
  }
  
   /**
    * Always throws InternalError in this class, so a RecordCache is available only where a
    * subclass overrides this.
    */
   public RecordCache getRecordInfo() {
    throw new InternalError("subclass responsibility");
  }
  
  /**
   * このテーブルのフィールドを,で区切られた形で列挙します。
   */
  private static String joinFieldNames(DbField[] fields, String prefix, String postfix) {
    // A null prefix or postfix counts as empty.
    if (prefix == null) prefix = "";
    if (postfix == null) postfix = "";
    
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) buf.append(',');
      buf.append(prefix + fields[i].javaField.getName() + postfix);
    }
    return buf.toString();
  }

  /**
   * アクセサクラスのフィールドに、Java型が利用可能なフィールドをもつと仮定して、
   * 自動的に読み込みます。
   * @param qr 読み込みクエリ結果
   */
  public void loadRecord(T rec, QueryResult qr) {
    if (logger.isTraceEnabled()) logger.trace("loadFrom ... ");
    // クエリ結果から得られるJavaの型に対応するメソッドを利用する
    DbField[] fields = mapping.fields;
    // すべてのフィールドについて、クエリ結果から読み出し
    for (int i = 0; i < fields.length; i++) {
      final Field fld = fields[i].javaField;
      final String name = fld.getName();
      final Class<?> type = fld.getType();
      // フィールド名からカラム名取得
      int column = qr.findColumn(name);
      // Every mapped field needs a column with the same name in the result; a negative index means
      // it is missing and the whole load fails.
      if (column < 0) throw new IllegalArgumentException("No column named:" + name);
      if (logger.isTraceEnabled()) {
        logger.trace("field:" + i + ", name:" + name + " type:" + type);
      }
      try {
        // フィールドタイプごとに判別し、クエリ結果から読み出し、Fieldに設定することで
        // Recordにのせる。
        if (type.equals(int.class)) {
          fld.setInt(rec, qr.getInt(column));
          continue;
        }
        if (type.equals(long.class)) {
          fld.setLong(rec, qr.getLong(column));
          continue;
        }
        if (type.equals(boolean.class)) {
          // Booleans are stored as integers, so any nonzero value reads as true, matching the 1 or
          // 0 that getFieldValues writes.
          fld.setBoolean(rec, qr.getInt(column) != 0);
          continue;
        }
        if (type.equals(short.class)) {
          fld.setShort(rec, qr.getShort(column));
          continue;
        }
        
        // ---------------------------------------------------------------------------
        if (type.equals(Boolean.class)) {
          // A Boolean wrapper keeps SQL NULL as null; otherwise nonzero is true.
          Number o = (Number)qr.getObject(column);
          if (o == null) fld.set(rec, null);
          else fld.set(rec, new Boolean(o.intValue() != 0));
          continue;
        }
        
        if (type.equals(float.class)) {
          Number o = (Number)qr.getObject(column);
          // A NULL column leaves a float field at 0.
          if (o == null) fld.set(rec, 0);
          else fld.set(rec, o.floatValue());
          continue;
        }
        
        // nullかもしれない
        if (qr.getObject(column) == null) {
          // From here a NULL column sets the field to null for any type not handled above; for a
          // primitive field the set throws IllegalArgumentException, which is printed and
          // rethrown.
          Object o = qr.getObject(column);
          try {
            fld.set(rec, null);
          } catch (DbException ex) {
            System.err.println("field:" + fld.getName() + " object:null");
            throw ex;
          } catch (IllegalArgumentException ex) {
            System.err.println("field:" + fld.getName() + " object:null");
            throw ex;
          }
          continue;
        }
        
        // StringをそのままJava型とするもの
        if (type.equals(String.class)
            || type.equals(Short.class)
            || type.equals(Integer.class)
            || type.equals(Long.class)
            || type.equals(Float.class)
            || type.equals(Double.class)
            || type.equals(EDate.class)
            || type.equals(ETime.class)
            || type.equals(ETimestamp.class)
            || type.isArray())
        {
          // These types take the driver's object unchanged, so its class must be assignable to the
          // field; otherwise set throws after printing the field name and value class.
          Object o = qr.getObject(column);
          try {
            fld.set(rec, o);
          } catch (DbException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          } catch (IllegalArgumentException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          }
          continue;
        }
        
        // 数値コンテナの場合
        if (NumberSource.class.isAssignableFrom(type)) {
          final Constructor ctor;
          try {
            // NumberSource types are built through a public constructor taking a Number; a type
            // without one ends in InternalError.
            ctor = type.getConstructor(Number.class);
          } catch (NoSuchMethodException ex) {
            System.err.println("type:" + type);
            throw new InternalError();
          }
          Number n1 = (Number)qr.getObject(column);
          try {
            fld.set(rec, ctor.newInstance(n1));
          } catch (Exception ex) {
            System.err.println("type " + type);
            ex.printStackTrace();
            throw new InternalError();
          }
          continue;
        }
        
        
        // 以上の条件に一致しないタイプだった場合...ここには来ないはずだが.
        throw new InternalError();
      } catch (IllegalAccessException ex) {
        // A field reflection cannot access ends the load with InternalError.
        ex.printStackTrace();
        throw new InternalError();
      }
    }
  }
  
  /**
   * Fields with a default value are left out of the insert so the database supplies them. For each
   * remaining field that depends on another table, null is allowed only if the field is nullable,
   * and a non-null value must match at least one row in countDepends; otherwise NotValidException
   * or ForeignKeyException is thrown before any SQL runs.
   */
  void insertRecord(Object sender, T rec) {
    assert rec.store == this;

    DbField[] dbFields = mapping.fields;
    // 空のフィールドリストを作成
    ArrayList<DbField> targetFieldList = new ArrayList<>();
    for (int i = 0; i < dbFields.length; i++) {
      if (dbFields[i].defaultValue != null) continue;
      targetFieldList.add(dbFields[i]);
    }
    DbField[] targetFields = targetFieldList.toArray(new DbField[0]);
    
    // values is index-aligned with targetFields, which the reference check below relies on.
    Object[] values = getFieldValues(rec, targetFields).toArray(new Object[0]);
    
    // dependsがNULLではない場合、参照整合性を満足できるかどうかを調べる
    for (int i = 0; i < targetFields.length; i++) {
      DbField dbField = targetFields[i];
      if (dbField.dependsOn == null) continue;

      // nullのまま。よってnullable()でなければ不正
      if (values[i] == null) {
        if (!dbField.isNullable()) {
          System.err.println("field:" + dbField.columnName + "がnullのまま");
          throw new NotValidException(session.getDatabase(), session, null);
        }
        continue;
      }
      // foreignキーが満たせるかを探す必要がある
      
      // レコード数カウントを行う
      int depCount = countDepends(dbField, values[i]);
      
      // レコード数が0の場合は不正
      if (depCount == 0) {
        logger.error("Could not insert record " + rec.getClass() + ", foreign unsatisfied " + dbField.getDependsTableName());
        throw new ForeignKeyException(session.getDatabase(), session, null);
      }
    }
    
    StringBuilder fieldNames = new StringBuilder();
    StringBuilder valueHolders = new StringBuilder();
    fieldNames.append("(");
    valueHolders.append("(");
    
    for (int i = 0; i < targetFields.length; i++) {
      if (i > 0) {
        fieldNames.append(",");
        valueHolders.append(",");
      }
      fieldNames.append(targetFields[i].getJavaField().getName());
      valueHolders.append("?");
    }
    fieldNames.append(")");
    valueHolders.append(")");
    // For target fields a and b on table T this gives "insert into T (a,b)values(?,?)".
    String sql =
        "insert into " + getTableName() + " " + fieldNames + "values" + valueHolders;
    // Values are read again from the record in the same targetFields order, so they line up with
    // the placeholders.
    Object[] params = getFieldValues(rec, targetFields).toArray(new Object[0]);
    
    if (logger.isTraceEnabled()) {
      StringBuilder s = new StringBuilder();
      for (Object o:params) s.append(o + ", ");
      logger.trace("insert[" + sql + "] " + s);
    }
    
    try {
      // insert to db.
      session.update(sql, params);
      // Clearing the cache makes the next countAll query the table again.
      cachedCount = -1;
    } catch (DbException ex) {
      throw ex;
    }    
    
  }

  /**
   * Counts rows in the referenced table whose f_id column equals value, so a reference is
   * satisfied only when that table keys on f_id.
   */
  private int countDepends(DbField dbField, Object value) {
    QueryResult qr = session.query("select count(*) from " + dbField.getDependsTableName() + " where f_id=?", new Object[] { value });
    try {
      qr.next();
      return qr.getInt(0);
    } finally {
      qr.close();
    }
  }

  void checkRecord(T rec) {
    assert false;
  }
  
  int deleteRecord(Object sender, T rec) {
    assert false;
    return 0;
  }

  /** このレコードだけを更新する（その行の更新は、RecordStoreのdeleteRecordが行う） */
  int updateRecord(Object sender, T rec) {
    return deleteRecord(sender, rec);
  }

  /**
   * values covers every field, including default-valued ones, so during the reference check index
   * i refers to the same field in values and dbFields.
   */
  int updateRecord(Object sender, T rec, String where, Object[] params) {
    
    DbField[] dbFields = mapping.fields;
    // updateビルダー
    
    ArrayList<Object> values = getFieldValues(rec, dbFields);

    for (int i = 0; i < dbFields.length; i++) {

      DbField dbField = dbFields[i];
      if (dbField.defaultValue != null) continue;
      if (dbField.dependsOn == null) continue;

      // nullable==trueでnullでもおk
      if (dbField.isNullable() && values.get(i) == null) continue;
        
      int depCount = countDepends(dbField, values.get(i));
      if (depCount == 0) {
        throw new ForeignKeyException(session.getDatabase(), session, null);
      }
      
    }
    
    StringBuilder sql = new StringBuilder();
    sql.append("update " + getTableName() + " set ");
    boolean first = true;
    // The set list skips default-valued fields; for fields a, d (with default) and b it yields
    // "set a=?,b=?".
    for (int i = 0; i < dbFields.length; i++) {
      if (dbFields[i].defaultValue != null) continue;
      if (!first) sql.append(",");
      first = false;
      
      sql.append(dbFields[i].javaField.getName()+ "=?");
    }

    
    // 所定デフォルト値のあるカラムが途中に存在するので、それを除去
    for (int i = dbFields.length - 1; i >= 0; i--) {
      // Removing from the highest index down keeps lower indices valid, so values ends up matching
      // the set list; with a default at index 1 of fields 0 to 2, only index 1 is removed.
      if (dbFields[i].defaultValue == null) continue;
      values.remove(i);
    }

    // where params are appended after the set values, so where placeholders follow the set
    // placeholders; a null where adds no clause and no params.
    if (where != null) {
      sql.append(" where " + where);
      if (params != null) {
        for (Object param:params) values.add(param);
      }
    }
    
    int count = session.update(sql.toString(), values.toArray(new Object[0]));
    // Zero or several affected rows trip the assertion when enabled, and the count is returned
    // either way.
    assert count == 1;
    return count;
  }

  int onDelete(Object sender, T rec) {
    assert false;
    return 0;
  }
  
  public int deleteWhere(Object sender, String where) {
    return deleteWhereWithParams(sender, where, null);
  }
  
  public int deleteWhereWithParams(Object sender, String where, Object... params) {
    assert false;
    return 0;
  }
  
  public void onUpdate(Object sender, T rec) {
    assert false;
  }

  Object readRecord(Object sender, T rec) {
    assert false;
    return new Object();
  }  
  
  /**
   * Returns one value per entry of fields, in the same order, which insertRecord and updateRecord
   * rely on for index alignment.
   */
  private ArrayList<Object> getFieldValues(T rec, DbField[] fields) {
    
    // フィールド値をすべて取得
    ArrayList<Object> values = new ArrayList<Object>();
    for (int i = 0; i < fields.length; i++) {
      try {
        DbField field = fields[i];
        Class javaType = field.javaField.getType();
        Object object = field.javaField.get(rec);

        // エンティティ内にはプリミティブタイプとしてbooleanがあるが、SQL側ではintとして
        // storeする。
        if (javaType == boolean.class) {
          // A primitive boolean field becomes Integer 1 or 0.
          Boolean value = (Boolean)object;
          if (value.booleanValue()) values.add(new Integer(1));
          else values.add(new Integer(0));
        }

        // 文字列のトランケート
        else if (javaType == String.class) {
          String value = (String)object;
          // Strings are cut to field.size only when size is positive; a null string or a size of 0
          // passes unchanged.
          if (value != null && field.size > 0) {
            value = TextUtil.truncate(value, field.size);
          }
          values.add(value);
        }        
        
        // object!=numbersourceの場合は、そのまま追加
        else if (object instanceof NumberSource == false) {
          values.add(object);
        }
        
        // object==numbersourceの場合は、numberinerのNumberを変換して追加
        else {
          // NumberSource values are converted to the field's declared number type from
          // field.type(); a source holding 3.7 for an int field binds 3, and any other type ends
          // in InternalError.
          Class<?> type = field.type();
          Number number = ((NumberSource)object).getNumber();
          if (logger.isTraceEnabled()) {
            logger.trace("field:" + field.columnName + ", type:" + field.type() + ", number:" + number);
          }
          if (type == short.class || type == Short.class) values.add(number.shortValue());
          else if (type == int.class || type == Integer.class) values.add(number.intValue());
          else if (type == long.class || type == Long.class) values.add(number.longValue());
          else if (type == float.class || type == Float.class) values.add(number.floatValue());
          else if (type == double.class || type == Double.class) values.add(number.doubleValue());
          else throw new InternalError("Unsupported type for field " + field.columnName + " of " + rec.getClass());
        }
      } catch (IllegalAccessException ex) {
        throw new InternalError();
      }
    }
    return values;
  }
  
}
