/*
 * Keeps POT master data per classification path as serialized bytes, alongside goods and byte
 * counts. Three access paths are defined. PotMasterRecords is the key store named in the table
 * mapping. PotMasterStore wraps a CompositeStore indexed by record class. PotMasterTable exposes
 * records as table rows chosen by an SQL query that returns record IDs.
 */
package com.cm55.gs.db.pot;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.table.DataSet;
import com.cm55.gs.orm.table.IdTable;
import com.cm55.gs.orm.table.RecordSource;
import com.cm55.gs.orm.table.TableRef;
import com.cm55.gs.orm.table.TableSource;
import com.cm55.gs.orm.store.CompositeStore;
import com.cm55.gs.orm.store.MappedStore;
import com.cm55.gs.orm.store.RecordIndexer;
import com.cm55.gs.orm.store.index.ClassIndexer;
import com.cm55.util.ETimestamp;
import com.cm55.util.ObjectSerializer;

@TableMapping(
  tableName="gs_pot_master",
  description="POT用マスタデータ",
  sequenceName="ptm",
  keyClass=PotMaster.PotMasterRecords.class
)
public class PotMaster extends Record {
  
  @Column(description="日時")
  public ETimestamp ptm_timestamp;
  
  @Column(size=128,description="分類パス")
  public String ptm_class_path;
  
  @Column(description="データ")
  public byte[] ptm_data;
    
  @Column(description="商品数")
  public int ptm_goods_count;
  
  @Column(description="バイト数")
  public int ptm_bytes_count;
  
  /**
   * Deserializes ptm_data with ObjectSerializer and casts the result to a byte array; a stored
   * object of another type would fail with ClassCastException.
   */
  public byte[] getDataBytes() {
    return (byte[])ObjectSerializer.deserialize(ptm_data);
  }
  
  /**
   * Stores the serialized form produced by DayDataConverter, not the raw bytes.
   */
  public void setDataBytes(byte[]bytes) {
    ptm_data = DayDataConverter.serialize(bytes);
  }
  
  public static class PotMasterStore extends MappedStore<PotMaster> {
    
    public PotMasterStore(Session session) {
      super(session, PotMaster.class);
      // classIndexer is assigned inside the array initializer, so the same ClassIndexer is both
      // kept in the field and used by the CompositeStore.
      backingStore = new CompositeStore(session, 
         new RecordIndexer[] { classIndexer = new ClassIndexer<>(PotMaster.class) }
       );
    }
  }
  
  public static class PotMasterRecords extends RecordStore<PotMaster> {
    public PotMasterRecords(Session session, EntityMapping mapping) { super(session, mapping); }
  }

  /**
   * POT用マスタの一覧表。行とするレコードをSQLで指定する。
   */
  public static class PotMasterTable implements TableSource {

    public final Records records;

    public PotMasterTable(Session session) {
      records = new Records(session);
    }

    /** 行とするレコードのIDを返すSQLで読み直す */
    public void setSql(String sql) {
      records.setSql(sql);
    }

    @Override
    public DataSet getDataSet() {
      return records;
    }

    /** 行のPotMaster */
    public static class Records extends RecordSource {
      Records(Session session) {
        super(session, new TableRef[] { new IdTable<>(PotMaster.class) });
      }

      /**
       * row indexes the rows selected by the current SQL; the record comes from the single IdTable
       * given in the constructor.
       */
      public PotMaster getRecord(int row) {
        return getRootTable().getRecord(row);
      }
    }
  }
}
