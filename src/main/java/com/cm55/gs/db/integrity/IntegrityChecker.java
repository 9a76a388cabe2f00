/*
 * Builds one slot per entity mapping, sorted by table name, and fills each slot with row,
 * missing-reference and unreferenced counts when check runs. Tables whose entity class extends
 * Record get a full reference scan: their IDs are loaded, every column in a referring table that
 * depends on the class is queried, and the two ID sets are compared. Other tables only get a row
 * count. Callers read the slots through slotCount and getSlot, and their counts stay zero until
 * check has run.
 */
package com.cm55.gs.db.integrity;

import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DB整合性をチェックする。
 */
public class IntegrityChecker {
  
  private static final Logger LOG = LogFactory2.getLogger(IntegrityChecker.class);
  
  /** データベース */
  private Session session;
  /**
   * Every mapping known to EntityMapping, read once in the constructor; its size also sets the
   * number of progress steps.
   */
  private Collection<EntityMapping> entityMappings;
  private TableSlot[] tableSlots;

  /**
   * コンストラクタ
   */
  public IntegrityChecker(Session session) {
    this.session = session;
    entityMappings = EntityMapping.getAllMappings();
    
    ArrayConverter<EntityMapping, TableSlot> slotConv = new ArrayConverter<EntityMapping, TableSlot>(TableSlot.class) {
      public TableSlot convert(EntityMapping input) {
        return new TableSlot(input);
      }
    };
    // One slot per mapping; sorting by table name fixes the order that getSlot indexes.
    tableSlots = slotConv.convertToArray(entityMappings.toArray(new EntityMapping[0]));
    Arrays.sort(tableSlots);
  }
  
  /**
   * テーブルの数を取得
   */
  public int slotCount() {
    return tableSlots.length;
  }
  
  /** 行を取得 */
  public TableSlot getSlot(int row) {
    return tableSlots[row];
  }
  
  /**
   * テーブル情報
   */
  public class TableSlot implements Comparable<TableSlot> {
    
    private TableSlot(EntityMapping mapping) {
      this.mapping = mapping;
    }
    
    /** エンティティマッピング */
    public EntityMapping mapping;
    
    /** テーブル行数 */
    public int rowCount;
    
    /** 存在しないレコードIDを参照しているテーブルの数 */
    public int missingCount;
    
    /** レコードが参照されていないレコードの数 */
    public int unreferencedCount;
    
    /** ストアがあるかどうか */
    public boolean isStoreBacked() {
      // Decides the check path: true sends the slot to checkReferences, which casts its store to
      // RecordStore; false gives only a count(*).
      return Record.class.isAssignableFrom(mapping.getEntityClass());
    }
    
    @Override
    public int compareTo(TableSlot that) {
      return this.mapping.getTableName().compareTo(that.mapping.getTableName());
    }
  }
  
  public void check(ProgressTracker progRoot) {
    // A null tracker is replaced so callers may pass none; done is called after every slot has
    // been checked.
    if (progRoot == null) progRoot = new ProgressTracker();
    checkAll(progRoot);
    progRoot.done();
  }
  

  /**
   * 参照されているレコードがすべて存在するかチェックする。
   * 各テーブル毎のレコード数、不足数、未参照数をスロットに格納する。
   */
  private void checkAll(ProgressTracker progRoot) {
    if (LOG.isTraceEnabled()) LOG.trace("allReferencedIdsExist");
    
    // One step per mapping, matching the slot count, with inc called before each slot is checked.
    ProgressTracker childTracker = progRoot.createChild(null, entityMappings.size());
    
    for (TableSlot slot: tableSlots) {
      
      childTracker.inc();
      
      final EntityMapping mapping = slot.mapping;
      if (slot.isStoreBacked()) {
        checkReferences(slot);
      } else {
        countRows(slot);
      }
    }
  }

  private void countRows(TableSlot slot) {
    slot.rowCount = session.queryInt("select count(*) from "+slot.mapping.getTableName());
  }

  private void checkReferences(TableSlot slot) {
    EntityMapping mapping = slot.mapping;
    if (LOG.isTraceEnabled()) LOG.trace("checkForOne "+mapping.getTableName());
    
    // このテーブルのIDセットを取得します
    RecordStore<?> rs = (RecordStore<?>)session.getStore(mapping.getEntityClass());
    // IDs that exist in this table; rowCount is later taken from this set's size rather than from
    // a count query.
    Set<Long> idSet = rs.listAllIdSet();
    
    // mappingから、referedFromを取得します。
    Map<EntityMapping, Integer> refererToMissingCountMap = new HashMap<EntityMapping, Integer>();
    Set<Long> referencedIds = new HashSet<Long>();
    for (EntityMapping referer: mapping.getReferredFrom()) {
      
      // 外部参照マップを辿って、カラムを取得します。
      for (EntityMapping.DbField field: referer.getFields()) {
        
        // Only columns declaring this entity class as their dependency hold IDs into this table.
        if (field.getDependsOn() != mapping.getEntityClass()) continue;
        
        // カラム名を取得
        String columnName = field.getColumnName();
        
        // referer外部参照テーブルのcolumnNameカラム（mapping参照テーブルへの外部参照IDを格納している）から、
        // 参照IDを取得します。
        Set<Long> ids = session.queryIds("select "+columnName+" from "+referer.getTableName()+
            " where "+columnName+" is not null");
        
        // Example: idSet {1,2,3} and a referring column holding {2,4} give this referer one
        // missing hit for 4, referencedIds {2,4} and unreferenced {1,3}, so rowCount 3,
        // missingCount 1, unreferencedCount 2.
        for (Long rid: ids) {
          if (!idSet.contains(rid)) {
            // 取得した参照IDは参照テーブルにありません。
            Integer value = refererToMissingCountMap.get(referer);
            if (value == null) value = 0;
            refererToMissingCountMap.put(referer, value+1);
            System.err.println("referer:"+referer.getTableName());
          }
          referencedIds.add(rid);
        }
      }
    }
    
    Set<Long> unreferencedIds = new HashSet<Long>(idSet);
    unreferencedIds.removeAll(referencedIds);
    
    slot.rowCount = idSet.size();
    // Counts distinct referring tables with at least one missing ID, not the number of missing
    // IDs.
    slot.missingCount = refererToMissingCountMap.size();
    slot.unreferencedCount = unreferencedIds.size();
  }
}
