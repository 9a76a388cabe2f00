/*
 * Stores strings read from numbered files, each with a timestamp, a hash code and a validity flag,
 * and answers whether a string is already stored for a file. Lookups filter on the file number and
 * the string's hashCode, which match the index on ptd_fileno and ptd_hashcode. Different strings
 * can share a hash code, so exists also compares the stored text.
 */
package com.cm55.gs.db.pot;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Potデータ本体
 * <p>
 * リンクによる参照を一切使用しない。
 * <p>
 * 同時に、このレコード一体でprimitiveなキーを持つ。
 */
@TableMapping(
  tableName="gs_pot_data",
  sequenceName="ptd",
  keyClass=PotData.PotDataStore.class,
  indexColumns="0:ptd_fileno,ptd_hashcode"
)
public class PotData extends Record {

  private static final Log log = LogFactory.getLog(PotData.class);
  
  /**
   * Named file numbers 1 to 7 for ptd_fileno; exists and createRecord accept any int without
   * checking it against these.
   */
  public static final int FILENO_1 = 1;
  public static final int FILENO_2 = 2;
  public static final int FILENO_3 = 3;
  public static final int FILENO_4 = 4;
  public static final int FILENO_5 = 5;
  public static final int FILENO_6 = 6;
  public static final int FILENO_7 = 7;

  @Column(description="処理日時")
  public ETimestamp ptd_timestamp;
  
  @Column(description="ファイル番号")
  public int ptd_fileno;
  
  @Column(description="ハッシュコード")
  public int ptd_hashcode;
  
  @Column(size=128,description="読み込みデータ")
  public String ptd_data;

  @Column(description="有効")
  public boolean ptd_valid;
  
  

  
  public static class PotDataStore extends RecordStore<PotData> {
    
    public PotDataStore(Session session, EntityMapping table) {
      super(session, table);
    }
    
    /**
     * data must not be null, since its hashCode is taken. Records with the same file number and
     * hash are fetched and then compared by exact text, so two strings that only collide on hash
     * do not count as a match. ptd_valid is not consulted, so a record created with valid false
     * still counts as existing.
     */
    public boolean exists(int fileNo, String data) {      
      PotData[]  recs = getRecordsWithParams(
        null, 
        "ptd_fileno=? and ptd_hashcode=?", 
        new Object[] { fileNo, data.hashCode() }
      );
      if (log.isTraceEnabled()) log.trace("exists "+fileNo+", "+data+","+recs.length);      
      if (recs.length==0) return false;
      for (PotData rec: recs) if (rec.ptd_data.equals(data)) return true;
      return false;
    }
    
    public PotData create(int fileNo, String data) {
      return createRecord(fileNo, data, true);
    }
    
    /**
     * The hash code is derived from data here, so it matches what exists searches for; the record
     * is written before it is returned.
     */
    public PotData createRecord(int fileNo, String data, boolean valid) {
      PotData rec = newRecord();
      rec.ptd_timestamp = new ETimestamp();
      rec.ptd_fileno = fileNo;
      rec.ptd_hashcode = data.hashCode();
      rec.ptd_data = data;
      rec.ptd_valid = valid;
      rec.write(null);
      return rec;
    }
    

  }

}
