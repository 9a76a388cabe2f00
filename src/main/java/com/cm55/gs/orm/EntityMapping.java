/*
 * Builds one cached table mapping per registered record class from its @TableMapping and @Column
 * annotations, and turns each mapping into SQL that it runs through a Session: create table,
 * create and drop indices, and a column-rename migration. initMappings must run first. It fills
 * mappingClassSet, which getMapping and mapFields check, gives each mapping its array position as
 * classIndex, and links referTo and referredFrom from the foreign-key classes. The constructor
 * reads the table annotation and parses index specs into Index objects. mapFields then collects
 * fields from the superclass down into the DbField array. mappingCache, mappingClassSet and
 * mappingByIndex are static state shared by every caller.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * レコードのマッピング
 *
 */
public class EntityMapping {

  private static final Logger log = LogFactory2.getLogger(EntityMapping.class);

  /** レコードクラスのインデックス */
  protected int classIndex;

  /** ＤＢ管理用のフィールドとテーブルフィールドとのマッピング */
  public static class DbField {

    /** カラムの説明 */
    protected String desc;

    /** クラスのフィールド */
    protected Field javaField;

    /** 列名 */
    protected String columnName;

    /** 主キーか */
    protected boolean primaryKey;

    /** NULLを許可するか */
    protected boolean nullable;

    /** 文字列の場合、カラムのサイズ */
    protected int size;

    /** 外部キーの元となるテーブル */
    protected Class<? extends Record> dependsOn;

    /** ユニーク */
    protected boolean unique;

    /** デフォルト値 */
    protected String defaultValue;

    /** タイプ */
    protected Class<?> type;

    public String getDescription() {
      return desc;
    }

    public boolean isUnique() {
      return unique;
    }

    public boolean isNullable() {
      return nullable;
    }

    public String getColumnName() {
      return columnName;
    }

    public Field getJavaField() {
      return javaField;
    }

    /**
     * Returns null when the column has no foreign key; otherwise it returns a class that mapFields
     * has already checked against mappingClassSet.
     */
    public Class<? extends Record> getDependsOn() {
      return dependsOn;
    }

    public int getSize() {
      return size;
    }

    public Class<?> type() {
      return type;
    }

    /** 依存クラスに対応するテーブル名を取得する。 */
    public String getDependsTableName() {
      // Goes through getMapping, so the referenced class's mapping is built and cached on first
      // use.
      if (dependsOn == null) return null;
      EntityMapping mapping = getMapping(dependsOn);
      return mapping.getTableName();
    }

    @Override
    public String toString() {
      return "fieldName:" + columnName + ", primaryKey:" + primaryKey + ", nullable:" + nullable + ", size:" + size + ", depends:"
          + dependsOn;
    }

    /** カラムを生成する */
    private String buildColumnDefinition(String tableName, ErrorClassifier adapter) {

      // Builds a column clause of the form "name type [default v] [not null] [unique] [primary
      // key] " with a trailing space; e.g. a String field "code" with size 20, not nullable and
      // primary key gives "code varchar(20) not null primary key ". tableName appears only in the
      // message for an unknown type.
      StringBuffer buffer = new StringBuffer();
      buffer.append(columnName + " ");
      // Strings are handled here and not through sqlTypeNames because their SQL type depends on
      // size: a positive size gives varchar(size), and size 0 gives an unbounded text blob.
      if (javaField.getType() == String.class) {
        if (size > 0)
          buffer.append("varchar(" + size + ") ");
        else
          buffer.append("blob sub_type 1 character set unicode_fss ");
      } else {
        // The Java field's declared type is tried first; only when it has no entry is the
        // annotated type() used.
        String name = sqlTypeNames.get(javaField.getType());
        if (name == null) {
          name = sqlTypeNames.get(type());
          if (name == null) {
            System.err.println("no field type of " + javaField.getType() + " ... table " + tableName);
            System.exit(1);
          }
        }
        buffer.append(name + " ");
      }
      // The default value is inserted exactly as written in the annotation, so any SQL quoting
      // must already be part of it.
      if (defaultValue != null) {
        buffer.append("default " + defaultValue + " ");
      }
      if (!nullable) {
        buffer.append("not null ");
      }

      if (unique) {
        buffer.append("unique ");
      }
      if (primaryKey) {
        buffer.append("primary key ");
      }
      return buffer.toString();
    }

    // このDBフィールドに適したように、指定の文字列を切り詰める。
    // そのまま返されるか、あるいはsize長まで切りつめられた文字列が返される
    public String truncate(String s) {
      // Size 0 means no limit, matching the blob column that buildColumnDefinition emits for such
      // strings; e.g. size 5 and "abcdefg" give "abcde".
      if (size == 0) return s;
      if (s.length() <= size) return s;
      return s.substring(0, size);
    };

  }

  // マッピングの表す列
  protected DbField[] fields;

  /**
   * Either the annotation's keyClass or, when that is left as Object, RecordStore or RecordTable
   * chosen by the constructor.
   */
  protected Class<? extends RecordTable> recordStore;

  /** テーブル名 */
  protected String tableName;

  /**
   * Taken from the annotation's sequenceName.
   */
  private String abbr;

  /** マッピングの説明 */
  protected String label;

  /** マッピングされるEntityクラス */
  protected Class<? extends RecordBase> entityClass;

  public String getAbbr() {
    return abbr;
  }

  /** 依存するクラスマッピング */
  protected Set<Class<? extends Record>> dependencyClasses = new HashSet<Class<? extends Record>>();

  /** 参照先.自身はこのマッピングの先を参照する */
  protected Set<EntityMapping> referTo = new HashSet<EntityMapping>();

  /** 参照元。このマッピングを参照してくる先 */
  protected Set<EntityMapping> referredFrom = new HashSet<EntityMapping>();

  /**
   * One entry per string in primaryKeys (unique) and indexColumns (non-unique), in that order.
   */
  protected List<Index> indices = new ArrayList<Index>();

  /**
   * classIndex and getTableNo both return the position of the class in the array passed to
   * initMappings.
   */
  public int getClassIndex() {
    return classIndex;
  }

  public int getTableNo() {
    return classIndex;
  }

  /** 大量更新の前にインデックスを外す */
  public void beginBulkUpdate(Session session) {
    // Pairs with endBulkUpdate, which rebuilds the same set of indices from the mapping.
    dropIndices(session);
  }

  /** 大量更新の後にインデックスを作り直す */
  public void endBulkUpdate(Session session) {
    createIndices(session);
  }

  public String getTableName() {
    return tableName;
  }

  public String getLabel() {
    return label;
  }

  public Class<? extends RecordBase> getEntityClass() {
    return entityClass;
  }

  public Class<? extends RecordTable> getRecordStore() {
    return recordStore;
  }

  public DbField[] getFields() {
    return fields;
  }

  protected Map<String, DbField> fieldMap;

  /**
   * Lazily built on first use and keyed by column name, not Java field name; if two fields share a
   * column name, the later one wins.
   */
  private Map<String, DbField> getFieldMap() {
    if (fieldMap != null) return fieldMap;

    fieldMap = new HashMap<String, DbField>();
    for (DbField dbField : fields) {
      fieldMap.put(dbField.columnName, dbField);
    }
    return fieldMap;
  }

  /**
   * フィールド名を取得する。
   *
   * @param name フィールド名
   * @return DbField
   */
  public DbField getField(String name) {
    // Looks up by column name and returns null when the name is not mapped.
    return getFieldMap().get(name);
  }

  // フィールド名を取得する
  public Set<String> getFieldNames() {
    // Returns the key set of the cached map itself, so removing from it would change the mapping;
    // changeFieldNames copies it first.
    return getFieldMap().keySet();
  }

  /** このマッピングを参照しているマッピングを取得する。 */
  public Set<EntityMapping> getReferredFrom() {
    // Returns a copy, so callers cannot alter the links made by initMappings.
    return new HashSet<EntityMapping>(referredFrom);
  }

  /**
   * クラスに対するマッピングを作成する
   *
   * @param clazz RecordBaseを実装するクラス
   */
  private EntityMapping(Class<? extends RecordBase> clazz) {
    // @TableMappingアノテーションから抽出する。
    TableMapping ann = clazz.getAnnotation(TableMapping.class);
    // With assertions disabled, a class without @TableMapping gets past this line and fails with a
    // NullPointerException on the next annotation read.
    assert ann != null;

    // レコードのクラス
    this.entityClass = clazz;

    // テーブル名、ラベル
    this.tableName = ann.tableName();
    this.label = ann.description();

    // 略号
    this.abbr = ann.sequenceName();

    // 対応するRecordStoreを特定
    if (ann.keyClass() == Object.class) {
      // keyClass left at Object means none was given: Record subclasses get RecordStore, and other
      // RecordBase classes get RecordTable.
      if (Record.class.isAssignableFrom(clazz))
        recordStore = RecordStore.class;
      else
        recordStore = RecordTable.class;
    } else
      recordStore = ann.keyClass();

    // インデクス
    addIndices(true, ann.primaryKeys());
    // Each entry has the form "number:col1,col2"; primary-key entries become unique indices.
    addIndices(false, ann.indexColumns());

    // 各フィールドとマッピングする
    mapFields(clazz, this);

    if (log.isTraceEnabled()) log.trace("class:" + clazz.getName() + ", mapping:" + this);
  }

  /**
   * A null or empty array adds nothing.
   */
  private void addIndices(boolean unique, String[] value) {
    if (value == null || value.length == 0) return;
    for (String val : value) {
      indices.add(new Index(unique, val));
    }
  }

  /** テーブルを削除する */
  public void dropTable(Session session) {
    // Commits right away, so the drop is not part of any larger transaction.
    session.execute("drop table " + tableName);
    session.commit();
  }

  /**
   * Produces "create table T(\n  col1 ...\n ,col2 ...\n)" with the comma at the start of each
   * later line and no trailing semicolon; callers that execute it append ";".
   */
  public String buildCreateTable(ErrorClassifier adapter) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("create table " + tableName + "(\n");
    for (int i = 0; i < fields.length; i++) {
      if (i > 0)
        buffer.append(" ,");
      else
        buffer.append("  ");
      DbField fieldDef = fields[i];
      buffer.append(fieldDef.buildColumnDefinition(tableName, adapter));
      buffer.append("\n");
    }
    buffer.append(")");
    return buffer.toString();
  }

  public Map<String, String> buildIndexCommands() {

    // Keyed by index name, so changeFieldNames can use the key set as the expected index names;
    // two entries with the same name keep only the last command.
    Map<String, String> commandMap = new HashMap<String, String>();
    // 依存があるとインデックスを作成
    for (DbField field : fields) {
      if (field.dependsOn == null) continue;
      String fieldName = field.getColumnName();
      // Every foreign-key column gets a plain index; e.g. classIndex 3 and column "shop_id" give
      // "f3$shop_id".
      String indexName = "f" + classIndex + "$" + fieldName;
      commandMap.put(indexName, "create index " + indexName + " on " + tableName + "(" + fieldName + ")");
    }

    // 個別インデックス
    for (Index index : indices) {
      // e.g. table ITEM with unique spec "2:code,name" gives name ITEM$2 and "create unique index
      // ITEM$2 on ITEM(code,name)".
      String indexName = tableName + "$" + index.number;
      StringBuilder buffer = new StringBuilder();
      if (index.unique)
        buffer.append("create unique index " + indexName);
      else
        buffer.append("create index " + indexName);

      buffer.append(" on " + tableName + "(");
      for (int i = 0; i < index.columns.length; i++) {
        if (i > 0) buffer.append(",");
        buffer.append(index.columns[i]);
      }
      buffer.append(")");
      commandMap.put(indexName, buffer.toString());
    }
    return commandMap;
  }

  /** テーブルのインデックスを作成する */
  public void createIndices(Session session) {

    if (log.isTraceEnabled())
      log.trace("createIndices " + entityClass.getSimpleName() + "(" + tableName + ")");

    // Each failing command is logged and skipped, so an index that already exists does not stop
    // the rest; one commit covers them all.
    for (String command : getIndexCommands(session)) {
      log.info("executing ... " + command);
      try {
        session.execute(command + ";");
      } catch (Exception ex) {
        log.error(" ...  not completed ", ex);
      }
    }
    session.commit();
  }

  /** 全マッピングのテーブルを作成する */
  public static void createAllTables(ProgressTracker progRoot, Session session) {
    // A null tracker is replaced by a fresh one, and the child counts one step per registered
    // class.
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker classCounter = progRoot.createChild(null, mappingClassSet.size());

    // Iterates a HashSet, so tables are created in no fixed order; createTable skips any table
    // that already exists.
    for (Class<? extends RecordBase> clazz : mappingClassSet) {
      classCounter.inc();
      EntityMapping mapping = getMapping(clazz);
      mapping.createTable(session);
    }
    progRoot.done();
  }

  public static void createAllIndices(ProgressTracker progRoot, Session session) {
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker classCounter = progRoot.createChild(null, mappingClassSet.size());

    if (log.isTraceEnabled()) log.trace("createIndexes");
    for (Class<? extends RecordBase> clazz : mappingClassSet) {
      classCounter.inc();
      if (log.isTraceEnabled()) log.trace(" createIndex " + clazz.getSimpleName());

      EntityMapping mapping = getMapping(clazz);
      mapping.createIndices(session);
    }
    progRoot.done();
  }

  /**
   * Unlike the create methods, this takes no progress tracker.
   */
  public static void dropAllIndices(Session session) {
    if (log.isTraceEnabled()) log.trace("dropIndexes");
    for (Class<? extends RecordBase> clazz : mappingClassSet) {
      if (log.isTraceEnabled()) log.trace(" dropIndex " + clazz.getSimpleName());
      EntityMapping mapping = getMapping(clazz);
      mapping.dropIndices(session);
    }
  }

  /**
   * Returns the commands in the map's iteration order, not declaration order.
   */
  public String[] getIndexCommands(Session session) {
    Map<String, String> commandMap = buildIndexCommands();
    return commandMap.values().toArray(new String[0]);
  }

  /**
   * Builds drop commands from the same sources as buildIndexCommands: foreign-key columns first,
   * then the declared indices. tableInfo is only written to the trace log.
   */
  public void dropIndices(Session session) {
    if (log.isTraceEnabled())
      log.trace("dropIndices " + entityClass.getSimpleName() + "(" + tableName + ")");

    TableInfo tableInfo = session.getMetaData().getTableInfo(tableName);
    List<String> commands = new ArrayList<String>();

    if (log.isTraceEnabled()) {
      log.trace("TableInfo " + tableInfo);
    }

    // 依存があるとインデックスを削除
    for (DbField field : fields) {
      if (field.dependsOn == null) continue;
      String fieldName = field.getColumnName();
      String indexName = "F" + classIndex + "$" + fieldName;
      commands.add("drop index " + indexName);
    }

    // 個別インデックス
    for (Index index : indices) {
      if (log.isTraceEnabled()) log.trace(index.toString());
      String indexName = tableName + "$" + index.number;
      commands.add("drop index " + indexName);
    }

    // As in createIndices, each failure is logged and the loop goes on, with one commit at the
    // end.
    for (String command : commands) {
      log.info("executing ... " + command);
      try {
        session.execute(command + ";");
      } catch (Exception ex) {
        log.error(" ...  not completed ", ex);
      }
    }
    session.commit();
  }

  /**
   * Renders the DDL as source lines: the prefix, each create-table line as "..." +, then "" plus
   * the postfix, and each index command as prefix"command"postfix on its own line; e.g. postfix
   * ");" closes every statement.
   */
  public String[] buildMappingSource(Session session, String prefix, String postfix) {
    List<String> list = new ArrayList<String>();
    for (String command : getCreateTableCommands(session)) {
      list.add(prefix);
      for (String str : TextUtil.splitLines(command, false)) {
        list.add("\"" + str + "\" +");
      }
      list.add("\"\"" + postfix);
    }
    for (String command : getIndexCommands(session)) {
      list.add(prefix + "\"" + command + "\"" + postfix);
    }
    return list.toArray(new String[0]);
  }

  /** テーブル作成に必要な手順 */
  public String[] getCreateTableCommands(Session session) {
    // The adapter is only passed through; buildColumnDefinition does not read it.
    ErrorClassifier adapter = session.getDatabase().getAdapter();
    ArrayList<String> strings = new ArrayList<String>();
    strings.add(buildCreateTable(adapter));
    return strings.toArray(new String[0]);
  }

  /** テーブルが存在しなければ作成する */
  public void createTable(Session session) {
    // Checks existence under the lower-cased table name; failures are printed and swallowed, and
    // the commit runs either way.
    if (session.getMetaData().getTableInfo(tableName.toLowerCase()) != null) return;
    for (String command : getCreateTableCommands(session)) {
      System.out.println("executing ... " + command);
      try {
        session.execute(command + ";");
      } catch (Exception ex) {
        ex.printStackTrace();
        System.out.println(" ...  not completed " + ex.toString());
      }
    }
    session.commit();
  }

  /**
   * テーブルのフィールド名を変更する。
   *
   * <PRE>
   * つまり、
   * 　　以前SFIXXXXXXXMasterにおいて、
   * 　　F1$IDNO, F1$AAA => F2$BBB という変更を行いたい場合を考慮する。
   * これを実現するためにはSQLコマンドによる列名の変更ではなく、
   * 　新しく列を追加し、ソースの列(F1$IDNO, F1$AAA)から値をCopyし、古い列を削除する。
   * すなわち、
   *　 add columns [column definition 1], [column definition 2]...
   *　　update SFIXXXXXXXMaster set [copy]
   *　　drop columns f1$IDNO, F1AAA
   *　　create index ...
   *
   * preMapArray.lengthは偶数でなくてはならない。
   * 奇数側は古い列名であり、その次の偶数側が新しい列名であることを意味する。
   * </PRE>
   */
  public void changeFieldNames(Session session, String... preMapArray) {

    // preMapArray holds (old, new) pairs, so an odd length fails with
    // ArrayIndexOutOfBoundsException when reading the last pair's new name. Columns named f_X in
    // the database are matched to mapping fields whose name after the first '_' is X. New columns
    // are added, values copied, old columns dropped and indices rebuilt.
    if (log.isTraceEnabled()) log.trace("changeFieldNames of " + tableName);

    // アダプタを取得する
    ErrorClassifier adapter = session.getDatabase().getAdapter();

    // データベース情報を取得する
    MetaData dbInfo = session.getMetaData();

    // 現在のテーブル情報を取得
    TableInfo tableInfo = dbInfo.getTableInfo(tableName);
    System.out.println(tableName + " ... " + tableInfo);

    // 現在のテーブルのカラムとインデクスの集合
    Set<String> tableColumns = new HashSet<String>(tableInfo.getColumnNames());
    // Copied because names are removed from these sets as they are matched, and getFieldNames
    // returns the live key set.
    Set<String> mappingFields = new HashSet<String>(getFieldNames());

    // 現在のテーブルのインデクスと、定義する理想のインデクスのセット
    Set<String> tableIndices = new HashSet<String>(tableInfo.getIndexNames());
    Set<String> mappingIndices = new HashSet<String>(buildIndexCommands().keySet());

    // 数は一致するということで良いか？
    if (tableColumns.size() != mappingFields.size()) {
      // Every database column must pair with exactly one mapping field, so the two counts must
      // agree before matching starts.
      throw new RuntimeException("Something wrong");
    }

    // 変換マップを調べる。
    class ColumnConversion {
      String from;
      String to;

      /**
       * Used for leftover f_ columns; to stays null until the pass over mapping fields fills it
       * in.
       */
      ColumnConversion(String from) {
        this.from = from;
      }

      ColumnConversion(String from, String to) {
        this.from = from;
        this.to = to;
      }

      /**
       * A null target counts as changed, so such an entry survives the filter below.
       */
      private boolean isChanged() {
        return !from.equals(to);
      }
    }
    Map<String, ColumnConversion> conversionMap = new HashMap<String, ColumnConversion>();

    // マッピングごとに処理
    for (int i = 0; i < preMapArray.length; i += 2) {
      // A pair whose old column is in the table is a pending rename. A pair whose new name is
      // already in the table was migrated earlier and only consumes the mapping field. Any other
      // pair throws.
      String from = preMapArray[i + 0];
      String to = preMapArray[i + 1];

      // fromはデータベース上に存在しなくてはならない
      if (tableColumns.remove(from)) {
        // toは現在の理想的なマッピング上に存在しなくてはいけない
        if (!mappingFields.remove(to)) {
          throw new RuntimeException();
        }
        // Keyed as "from-to", so these entries never collide with the suffix keys used below.
        conversionMap.put(from + "-" + to, new ColumnConversion(from, to));

      } else if (tableColumns.remove(to)) {
        // 今回の追加前に移行済
        if (!mappingFields.remove(to)) {
          throw new RuntimeException();
        }
      } else {
        throw new RuntimeException();
      }
    }

    // 残りのf_XXX_YYYYは以前変換済で、そのまま行けるはず。
    for (String column : tableColumns) {
      if (mappingFields.contains(column)) {
        mappingFields.remove(column);
      } else if (!column.startsWith("f_"))
        throw new RuntimeException(getTableName() + ": no f_ " + column);

      else {
        // e.g. database column "f_code" gives the suffix "code"; a second column with the same
        // suffix throws.
        String common = column.substring(2);
        ColumnConversion conv = conversionMap.get(common);
        if (conv != null) {
          throw new RuntimeException(getTableName() + ":" + column + "(" + common + ") already exists ... " + conv.from);
        }
        conversionMap.put(common, new ColumnConversion(column));
      }
    }

    // 残ったマッピング側のフィールドを、最初の_以降の名前で変換元に対応付ける
    for (String field : mappingFields) {
      // e.g. mapping field "x3_code" has its first '_' at 2, giving "code", which pairs with
      // "f_code"; a field with no '_', with no matching suffix, or whose suffix is already paired
      // throws.
      int index = field.indexOf('_');
      if (index < 0) {
        throw new RuntimeException();
      }
      String common = field.substring(index + 1);
      ColumnConversion conversion = conversionMap.get(common);
      if (conversion == null || conversion.to != null) {
        throw new RuntimeException();
      }
      conversion.to = field;
    }

    // A difference in index counts is only logged; the indices are rebuilt from the mapping
    // anyway.
    if (tableIndices.size() != mappingIndices.size()) {
      log.warn(getTableName() + ":Number index differs " + tableIndices.size() + "," + mappingIndices.size());
      for (String s : tableIndices)
        log.warn("  tableIndex:" + s);
      for (String s : mappingIndices)
        log.warn("  mappingIndex:" + s);
    }

    // f_idと、名前の変わらないものは変換対象から外す
    Collection<ColumnConversion> conversions = conversionMap.values();
    // Removing through the values() iterator removes the entry from conversionMap too.
    for (Iterator<ColumnConversion> it = conversions.iterator(); it.hasNext();) {
      ColumnConversion conv = it.next();
      // Keeps only entries that are not f_id and whose name actually changes; e.g. f_id to f_id
      // and code to code are both dropped.
      if (!conv.from.equals("f_id") && conv.isChanged()) continue;
      it.remove();
    }

    // 全く変更がない場合 ... OK
    if (conversions.size() == 0) {
      if (log.isTraceEnabled()) log.trace(" ... No Conversion");
      return;
    }

    // インデックスを削除する
    if (log.isTraceEnabled()) log.trace("deleting indices ...");
    // Every index in the database is dropped before any column is touched; createIndices rebuilds
    // them from the mapping at the end.
    for (String tableIndex : tableIndices) {
      String sql = "drop index " + tableIndex;
      if (log.isTraceEnabled()) log.trace("  " + sql);
      session.execute(sql);
    }

    // 新しい列名による新しい列を、データベースのテーブルに追加
    if (log.isTraceEnabled()) log.trace("converting fields...");

    StringBuilder creation = new StringBuilder();

    for (ColumnConversion conv : conversions) {
      DbField dbField = getField(conv.to);
      // A target with no DbField, including a null one, logs every known column name and throws
      // NullPointerException.
      if (dbField == null) {
        for (String s : getFieldMap().keySet()) {
          log.warn(" fieldname:" + s);
        }
        throw new NullPointerException();
      }
      creation.append(",add " + dbField.buildColumnDefinition(tableName, adapter));
    }

    // 作成コマンドを実行する
    String sql = "alter table " + tableName + " " + creation.toString().substring(1);
    if (log.isTraceEnabled()) log.trace("  " + sql);
    // Committed before the update so the new columns exist when the copy runs.
    session.execute(sql);
    session.commit();

    // 新しい列に古い列のデータを格納する。
    StringBuilder sql1 = new StringBuilder();
    for (ColumnConversion conv : conversions) {
      sql1.append(",").append(conv.to).append("=").append(conv.from);
    }
    // e.g. "update T set x3_code=f_code,x3_name=f_name" copies every row in one statement.
    String sqlStr = "update " + tableName + " set " + sql1.substring(1);
    if (log.isTraceEnabled()) log.trace("  " + sqlStr);
    session.execute(sqlStr);

    // 古い列を列を削除する
    StringBuilder removal = new StringBuilder();
    for (ColumnConversion conv : conversions) {
      removal.append(",drop " + conv.from);
    }
    // e.g. "alter table T drop f_code,drop f_name"; this runs only after the copy, so no data is
    // lost.
    String sql2 = "alter table " + tableName + " " + removal.toString().substring(1);
    if (log.isTraceEnabled()) log.trace("  " + sql2);

    session.execute(sql2);
    session.commit();

    // インデクスを作成する
    if (log.isTraceEnabled()) log.trace("creating indices...");
    createIndices(session);

    session.commit();

  }

  @Override
  public String toString() {
    final String SP = "  ";
    StringBuffer buffer = new StringBuffer();
    buffer.append(classIndex + ":table:" + tableName + ", recordStore:" + recordStore + "\n");
    for (EntityMapping m : referTo) {
      buffer.append(SP + "referTo:" + m.tableName + "\n");
    }
    for (EntityMapping m : referredFrom) {
      buffer.append(SP + "referredFrom:" + m.tableName + "\n");
    }
    for (int i = 0; i < fields.length; i++) {
      buffer.append(SP + "field:" + fields[i] + "\n");
    }
    return buffer.toString();
  }

  /**
   * Pairs of Java class and SQL type name, read two at a time by the static block; String is
   * absent because buildColumnDefinition handles it by size.
   */
  private static Object[] typeTable = new Object[] {

      // JavaとSQL間における型テーブル
      Long.class, "numeric(18)", // long
      long.class, "numeric(18)", // long

      Integer.class, "integer",
      int.class, "integer",

      short.class, "smallint",
      boolean.class, "smallint", //
      Boolean.class, "smallint", //

      byte[].class, "blob", //

      EDate.class, "date",
      ETime.class, "time",

      double.class, "double precision",

      ETimestamp.class, "timestamp",

      float.class, "float",
      Double.class, "double precision" };
  /**
   * Filled from typeTable when the class loads; a class listed twice would keep its last type
   * name.
   */
  private static Map<Class, String> sqlTypeNames = new HashMap<Class, String>();
  static {
    for (int i = 0; i < typeTable.length; i += 2)
      sqlTypeNames.put((Class) typeTable[i], (String) typeTable[i + 1]);
  }

  /**
   * number goes into the index name tableName$number, so two specs with the same number give the
   * same name.
   */
  private static class Index {
    private boolean unique;
    private int number;
    private String[] columns;

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("Index");
      if (unique) s.append("(unique)");

      s.append(" number:" + number);
      s.append(" fields:");
      for (String name : columns)
        s.append(name + " ");
      return s.toString();
    }

    /**
     * e.g. "2:code, name" gives number 2 and columns [code, name]; commas and spaces both split
     * names. With assertions off, a spec without ':' fails in substring and a non-numeric prefix
     * fails in parseInt.
     */
    private Index(boolean unique, String value) {
      this.unique = unique;
      int colon = value.indexOf(':');
      assert colon > 0;
      number = Integer.parseInt(value.substring(0, colon));
      value = value.substring(colon + 1);
      StringTokenizer tok = new StringTokenizer(value, ", ");
      ArrayList<String> list = new ArrayList<String>();
      while (tok.hasMoreTokens())
        list.add(tok.nextToken());
      columns = list.toArray(new String[0]);
    }
  }

  // クラスごとのマッピングのキャッシュ
  private static Map<Class, EntityMapping> mappingCache = new HashMap<Class, EntityMapping>();

  /**
   * Only classes in mappingClassSet are allowed, so initMappings must have run first. A mapping is
   * built once per class and then served from mappingCache.
   */
  public static EntityMapping getMapping(Class<? extends RecordBase> clazz) {

    // 登録されていないクラスは使用させない
    if (!mappingClassSet.contains(clazz)) throw new InternalError("class " + clazz + " is not in mappingClassSet");

    // キャッシュされていればそれを返す
    EntityMapping mapping = mappingCache.get(clazz);
    if (mapping != null) return mapping;

    if (log.isTraceEnabled()) log.trace("getting Mapping of " + clazz.getName());
    mapping = new EntityMapping(clazz);
    mappingCache.put(clazz, mapping);
    return mapping;
  }

  /** フィールドに対するマッピングをレコードから取得する */
  private static void mapFields(Class clazz, EntityMapping mapping) {

    // Every field that isn't static, transient or final gets a DbField. Without @Column it keeps
    // default values, including a null column name.
    if (log.isTraceEnabled()) log.trace("getFieldMap of " + clazz.getSimpleName());
    // クラスのすべてのフィールドをループ。親クラスのフィールドも考慮
    int mappableCount = 0;
    int mappedCount = 0;
    ArrayList<DbField> dbFieldList = new ArrayList<DbField>();
    for (Field javaField : collectFields(clazz)) {

      Column fieldMap = javaField.getAnnotation(Column.class);

      // マッピング可能か
      if (!isMappable(javaField)) {
        // A field skipped for its modifiers must not carry @Column.
        assert fieldMap == null;
        continue;
      }

      if (log.isTraceEnabled()) log.trace("  javaField:" + javaField.getName());
      mappableCount++;

      DbField dbField = new DbField();
      dbField.javaField = javaField;

      // アノテーションをチェックする。
      if (fieldMap != null) {

        // 説明
        dbField.desc = firstText(fieldMap.description(), fieldMap.comment(), fieldMap.desc(), fieldMap.label(), fieldMap.summary());

        // 主キーか
        dbField.primaryKey = fieldMap.primaryKey();

        // NULLを許可するか。オブジェクト型の列は主キーでなければNULLを許す
        dbField.nullable = fieldMap.nullable() || (!javaField.getType().isPrimitive() && !fieldMap.primaryKey());

        // 外部キー
        Class dependsOn = dependsOn(fieldMap);
        // Object is the "not given" value for every foreign-key alias; a referenced class that
        // isn't registered throws InternalError.
        if (dependsOn != Object.class) {
          dbField.dependsOn = dependsOn;

          // dependsOnのクラスはレコードである
          if (!mappingClassSet.contains(dependsOn)) {
            System.err.println("class " + clazz + ", foreign " + dbField.dependsOn);
            throw new InternalError();
          }
          mapping.dependencyClasses.add(dbField.dependsOn);
        }

        // サイズ
        dbField.size = fieldMap.size();

        // column name
        if (fieldMap.columnName().length() == 0)
          dbField.columnName = javaField.getName();
        else
          dbField.columnName = fieldMap.columnName();

        // ユニーク
        dbField.unique = fieldMap.unique();

        // デフォルト値
        dbField.defaultValue = fieldMap.defaultValue();
        // An empty default in the annotation means no default clause at all.
        if (dbField.defaultValue.length() == 0) dbField.defaultValue = null;

        dbField.type = fieldMap.type();

        mappedCount++;
      }

      else if (log.isTraceEnabled()) log.trace("no fieldMap of " + javaField.getName());
      dbFieldList.add(dbField);
    }
    // Either every mappable field carries @Column or none does.
    assert mappableCount == mappedCount || mappedCount == 0;

    mapping.fields = dbFieldList.toArray(new DbField[0]);

    if (log.isTraceEnabled()) {
      log.trace("mapping.fields ... ");
      for (DbField def : mapping.fields) {
        log.trace("  " + def);
      }
    }

  }

  /** 外部キーの参照先。レコードクラスはdependsOnの別名でも指定する */
  private static Class dependsOn(Column c) {
    // The aliases are checked in this order, and the first one that isn't Object wins.
    for (Class d : new Class[] { c.dependsOn(), c.ref(), c.refClass(), c.reference(), c.referenceClass(), c.referenceTo(),
        c.referenceType(), c.references(), c.refersTo(), c.foreignKey(), c.target() }) {
      if (d != Object.class) return d;
    }
    return Object.class;
  }

  private static String firstText(String... texts) {
    // Returns "" when every text is empty.
    for (String t : texts) if (t.length() > 0) return t;
    return "";
  }

  /** 指定のクラスで表される全フィールドを取得する。 */
  private static Field[] collectFields(Class clazz) {
    // Collects from the topmost superclass below Object downward. A subclass field with an
    // inherited name takes that field's slot, so order follows first declaration; e.g.
    // Base(id,name) and Sub(name,price) give [id, Sub.name, price].
    final Map<String, Integer> fieldIndexMap = new HashMap<String, Integer>();
    final ArrayList<Field> fieldList = new ArrayList<Field>();

    // フィールドを親クラスから順に収集する。
    new Object() {
      public void collect(Class clazz) {
        // 親クラスがある場合にはこちらからまず処理する
        Class superClass = clazz.getSuperclass();
        if (!superClass.equals(Object.class)) {
          collect(superClass);
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {

          // インデックスマップに存在すれば上書き、しなければ新しいフィールドを追加。
          Integer fieldIndex = fieldIndexMap.get(field.getName());
          if (fieldIndex != null) {
            fieldList.set(fieldIndex, field);
          } else {
            fieldIndexMap.put(field.getName(), new Integer(fieldList.size()));
            fieldList.add(field);
          }
        }
      }
    }.collect(clazz);
    Field[] result = fieldList.toArray(new Field[0]);

    // アクセス可能にする
    for (Field field : result) {
      // Only non-public fields are made accessible, which lets reflection read private record
      // fields.
      if ((field.getModifiers() & Modifier.PUBLIC) != 0) continue;
      field.setAccessible(true);
    }
    return result;
  }

  /** mappableチェック。フィールド属性による */
  private static boolean isMappable(Field field) {
    // Static, transient and final fields are never mapped.
    int modifier = field.getModifiers();

    // static, transient, finalは付加されるべきではない。
    if ((modifier & (Modifier.STATIC | Modifier.TRANSIENT | Modifier.FINAL)) != 0) return false;

    return true;
  }

  // レコードクラスの配列
  private static Class<? extends RecordBase>[] mappingClasses;

  // マッピング対象クラスの集合
  private static Set<Class> mappingClassSet;

  // 何も行わない
  public static void registerClasses(Class[] classes) {
  }

  /**
   * May contain nulls, which keep their positions in the array.
   */
  public static Class<? extends RecordBase>[] getMappingClasses() {
    return mappingClasses;
  }

  // マッピングされるクラスの配列を登録し、各マッピングを初期化する
  public static void initMappings(Class<? extends RecordBase>[] classes) {
    // Must be called once, before any getMapping, because getMapping and mapFields both read
    // mappingClassSet.
    assert mappingClasses == null;
    mappingClasses = classes;

    // クラス集合を準備。nullは考慮しない
    mappingClassSet = new HashSet<Class>();
    for (Class c : mappingClasses)
      if (c != null) mappingClassSet.add(c);

    // インデクス付きマップを準備
    mappingByIndex = new HashMap<Integer, EntityMapping>();
    // Null entries are skipped but still use up an index, so classIndex equals the array position;
    // e.g. [A, null, B] gives B the index 2.
    for (int i = 0; i < mappingClasses.length; i++) {
      Class<? extends RecordBase> c = mappingClasses[i];
      if (c == null) continue;
      EntityMapping m = getMapping(c);
      m.classIndex = i;
      mappingByIndex.put(i, m);
    }

    // マッピング相互関連付け
    for (Class<? extends RecordBase> c : mappingClassSet) {
      EntityMapping mapping = getMapping(c);
      for (Class<? extends RecordBase> d : mapping.dependencyClasses) {
        EntityMapping opposite = getMapping(d);
        mapping.referTo.add(opposite);
        opposite.referredFrom.add(mapping);
      }
    }
  }

  // インデックス付きマッピングマップ
  private static Map<Integer, EntityMapping> mappingByIndex;

  /**
   * Returns null for a position that held null or was never registered.
   */
  public static EntityMapping getMappingByIndex(int number) {
    return mappingByIndex.get(number);
  }

  /**
   * Returns a view of mappingByIndex, in no fixed order.
   */
  public static Collection<EntityMapping> getAllMappings() {
    return mappingByIndex.values();
  }

  /**
   * Runs one count(*) query per registered table.
   */
  public static Map<EntityMapping, Integer> countRows(Session session) {
    Map<EntityMapping, Integer> map = new HashMap<EntityMapping, Integer>();
    for (EntityMapping m : getAllMappings()) {
      int count = session.queryInt("select count(*) from " + m.getTableName());
      map.put(m, count);
    }
    return map;
  }

  /** ソート済件数リスト */
  @SuppressWarnings("unchecked")
  public static Pair<EntityMapping, Integer>[] getRowCountsSorted(Session session) {
    // Collects the counts into pairs and sorts them by row count, largest first.
    Map<EntityMapping, Integer> map = countRows(session);
    Pair<EntityMapping, Integer>[] result = new Pair[map.size()];
    int index = 0;
    for (Map.Entry<EntityMapping, Integer> entry : map.entrySet()) {
      result[index++] = new Pair<EntityMapping, Integer>(entry.getKey(), entry.getValue());
    }
    Arrays.sort(result, new Comparator<Pair<EntityMapping, Integer>>() {
      @Override
      public int compare(Pair<EntityMapping, Integer> a, Pair<EntityMapping, Integer> b) {
        // Negating the difference puts larger counts first.
        return -(a.second - b.second);
      }
    });
    return result;
  }
}
