/*
 * Holds the values of every user-defined column of one record class for a given set of record ids,
 * with one UnitCodeRow per id in the given order. Definitions are sorted by ucd_number, so a
 * column index means the same definition throughout. Stored values are read per column on first
 * use, for all ids at once, and cached; edits stay in each row's own array until countErrors runs
 * save on every row and counts the rows whose save failed.
 */
package com.cm55.gs.bl.usercol;

import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 任意の品目に対する各種設定値を管理する
 *
 */
public class UnitCodeSet {

  private static final Logger LOG = LogFactory2.getLogger(UnitCodeSet.class);
  
  private Session session;
  private Class<? extends Record> recordClass;
  private Long[] ids;
  private Set<Long> idSet;
  private UserColDef[] records;
  private Map<Long,String>[] valueMaps;
  private UnitCodeRow[] rows;

  public UnitCodeSet(Session session, Class<? extends Record> recordClass, Long[] ids) {
    this.session = session;
    this.recordClass = recordClass;
    this.ids = ids;
    // The id set is what each column's stored values are fetched for.
    this.idSet = new HashSet<>(Arrays.asList(ids));
    UserColDef.UserColDefStore store = session.getStore(UserColDef.class);
    this.records = store.listByTable(recordClass);
    // Sorting fixes the column index used by getValueMap, getValue and setValue.
    Arrays.sort(records, new Comparator<UserColDef>() {
      @Override
      public int compare(UserColDef a, UserColDef b) {
        return a.ucd_number - b.ucd_number;
      }
    });
    this.rows = new ArrayConverter<Long,UnitCodeRow>(UnitCodeRow.class) {
      public UnitCodeRow convert(Long id) {return new UnitCodeRow(id);}
    }.convertToArray(ids);
  }
  
  public Class<? extends Record> getRecordClass() {
    return recordClass;
  }
  
  public UserColDef[] getRecords() {
    return records;
  }
  
  public int size() {
    return rows.length;
  }
  
  public UnitCodeRow getRow(int row) {
    return rows[row];
  }
  
  private Map<Long,String> getValueMap(int defIdx) {
    // The map array is created on first use, sized to the number of definitions.
    if (valueMaps == null) valueMaps = new Map[records.length];
    if (valueMaps[defIdx] != null) return valueMaps[defIdx];
    // One fetch per column covers all ids and is cached afterwards, so a column that is never read
    // is never fetched.
    return valueMaps[defIdx] = records[defIdx].getValues(idSet);
  }
  
  public int countErrors() {
    int nErrors = 0;
    // Every row is saved; for example, with 10 rows of which 2 hit a DbException, it returns 2.
    for (UnitCodeRow slot: rows) {
      if (!slot.save()) nErrors++;
    }
    return nErrors;
  }
    
  public class UnitCodeRow {
    
    public final Long id;
    private Object[] values;
    
    private UnitCodeRow(Long id) {this.id = id;}
    
    /***
     * ユーザー定義列に設定された値を取得する。
     * @param unitCodeIdx ユーザー定義列の番号
     * @return 値
     */
    public Object getValue(int unitCodeIdx) {
      // An edited value wins; otherwise the stored value comes from the cached column map and may
      // be null if the id has no entry.
      if (values == null || values[unitCodeIdx] == null) return getValueMap(unitCodeIdx).get(id);
      return values[unitCodeIdx];
    }

    public void setValue(int unitCodeIdx, Object value) {
      // The edit array is created on first edit; a null value leaves the column counted as
      // unedited, since save and hasValue skip nulls.
      if (values == null) values = new Object[records.length];
      values[unitCodeIdx] = value;
    }

    public boolean hasValue(int unitCodeIdx) {
      if (values == null) return false;
      if (values[unitCodeIdx] != null) return true;
      return false;
    }

    private boolean save() {
      // A row with no edits counts as saved without opening a transaction.
      if (values == null) return true;
      Transaction savept = session.beginTransaction();
      try {
        for (int defIdx = 0; defIdx < values.length; defIdx++) {
          // Null entries are columns not edited, so they are skipped.
          if (values[defIdx] == null) continue;
          records[defIdx].setValue(id, values[defIdx]);
        }
        savept.commit();
        return true;
      } catch (DbException e) {
        // A DbException makes countErrors count this row as an error.
        return false;
      } finally {
        savept.rollback();
      }
    }

  }

}
