/*
 * Stores string values of user-defined columns as one row per definition and target record,
 * keeping the string's Java hashCode in an indexed column for lookups. The store reads and writes
 * single values, loads many targets' values at once, removes rows by definition or by target, and
 * finds target records whose lookup-enabled column holds an exact string.
 */
package com.cm55.gs.db.usercol;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 表示文字列のユーザ定義列データを表すレコード。
 */
@TableMapping(
    tableName="gs_user_col_string", 
    keyClass=UserColString.UserColStringStore.class, 
    sequenceName="ucs", 
    indexColumns="0:ucs_hash_code"
 )
public class UserColString extends Record {
  
  /** ユーザ定義列定義ID */
  @Column(refClass=UserColDef.class, description="ユーザ定義列レコードID")
  public Long ucs_def_id;

  /** 対象オブジェクトID */
  @Column(refClass=Goods.class, description="対象オブジェクトID")
  public Long ucs_target_id;
  
  @Column(description="文字列値")
  public String ucs_string;
  
  /** 文字列値ハッシュ値 */
  @Column(description="文字列ハッシュ値")
  public int ucs_hash_code;
    
  public static class UserColStringStore extends RecordStore<UserColString> {
    
    public Set<Long> findTargetIds(String conds, Class<? extends Record> cls) {
      Set<Long> result = new HashSet<>();
      EntityMapping mapping = EntityMapping.getMapping(cls);
      // Narrows by hash code on the indexed column, limited to definitions for the class's table
      // that have ucd_lookup set. Distinct strings can share a hash, so the loop below compares
      // each ucs_string with conds.
      QueryResult qr = session.query(
        "select ucs_string, ucs_target_id from gs_user_col_string UCS left outer join gs_user_col_def UCD on UCD.f_id=ucs_def_id "+
        "where ucs_hash_code="+conds.hashCode()+" "+
        "and ucd_tableno="+mapping.getClassIndex()+" and ucd_lookup=1"
      );
      
      try {
        while(qr.next()) {
          String string = qr.getString(0);
          if (!string.equals(conds)) continue;
          result.add((Long)qr.getObject(1));
        }
        return result;
      } finally {
        // The query result is closed in finally whether the loop returns or throws.
        qr.close();
      }
    }
    
    public <T extends Record> T[] findByValue(String conds, Class<T> cls) {
      Set<Long> idSet = findTargetIds(conds, cls);
      RecordStore<T> store = session.getStore(cls);
      // Runs two queries: first the matching target IDs, then the records of cls with those IDs
      // through that class's own store.
      return store.getRecordsByIds(null, idSet);
    }
  
    public UserColStringStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public UserColString findByDefAndTarget(Long defId, Long targetId) {
      return getRecordWhere(
        "ucs_def_id="+defId+" and "+
        "ucs_target_id="+targetId
      );
    }

    /**
     * 指定した定義IDと対象IDを持つレコードの値を読み込む。
     * @return Key: 対象ID, Value: 値文字列
     */
    public Map<Long, String> loadStrings(final Long defId, Set<Long> ids) {
      final Map<Long, String> result = new HashMap<>();
      // The ids set is passed as one Long array parameter for the in list, and each returned row
      // is put into the map. Targets with no stored row are absent from the result.
      session.queryEach(
        null,
        "select ucs_target_id, ucs_string from gs_user_col_string where ucs_def_id="+defId+" and ucs_target_id in ([)",
        new Object[] {ids.toArray(new Long[0])},
        new QueryResult.ResultHandler() {
          @Override
          public void handle(QueryResult qr) {
            Long id = (Long)qr.getObject(0);
            String value = qr.getString(1);
            result.put(id, value);
          }
        }
      );
      return result;
    }
  
    public String getValue(Long defId, Long targetId) {
      UserColString rec = findByDefAndTarget(defId, targetId);
      if (rec == null) return null;
      return rec.ucs_string;
    }
    
    public void setValue(Long defId, Long targetId, String value) {
      // Handles four cases: a missing row with a null value does nothing, a missing row with a
      // value inserts, an existing row with null is deleted, and an existing row with a value is
      // overwritten.
      UserColString rec = findByDefAndTarget(defId, targetId);
      if (rec == null) {
        if (value == null) return; // null to null
        rec = newRecord();
        rec.ucs_def_id = defId;
        rec.ucs_target_id = targetId;
      } else {
        if (value == null) {
          rec.delete(null);
          return;
        }
      }
      rec.ucs_string = value;
      // The hash is recomputed on every write so that findTargetIds, which queries by
      // conds.hashCode(), stays consistent with ucs_string; for example, "a" stores 97.
      rec.ucs_hash_code = value.hashCode();
      rec.write(null);
    }
  
    public void deleteByDef(UserColDef userColDef) {
      deleteWhere(null, "ucs_def_id="+userColDef.f_id);
    }

    public void deleteByTarget(Long targetId) {
      deleteWhere(null, "ucs_target_id="+targetId);
    }
  }
  
}
