/*
 * Defines the table of receivable collection methods, each with a unique number, a name and a flag
 * for working without invoices. The store inserts the three preset rows numbered 0 to 2 whenever
 * findAllSorted runs or initialize is called, and hands out numbers from 100 upward for user-added
 * methods. AmountMap is a separate serializable accumulator of money per method id. Its format
 * method lists those amounts by the customer pay method table.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 売掛回収方法
 */
@TableMapping(
    tableName="gs_recovery_method",
    keyClass=RecoveryMethod.RecoveryMethodStore.class,
    description="売掛回収方法",
    sequenceName="rmd"
)
public class RecoveryMethod extends Record {

  @Column(
    description="番号",
    unique = true
  )
  public int rmd_number;
  
  @Column(
    size=50,
    description="名称"
  )
  public String rmd_name;
  
  @Column(
    description="請求書無しモード"
  )
  public boolean rmd_no_debt_note;
  
  @Override
  public String toString() {
    return rmd_name;
  }
  
  /**
   * The first three numbers match PRESETS, and USER equals the lowest number nextNumber returns.
   */
  public static final int
  DELIVERY_TIME=0,
  COLLECTION=1,
  VISIT=2,
  USER=100
  ;

  
  private static class Preset {
    int number;
    String name;
    private Preset(int number, String name) {
      this.number = number;
      this.name = name;
    }
  }
  
  /**
   * insertPresets looks these up by number, so each number here must stay unique.
   */
  private final static Preset[] PRESETS = new Preset[] {
      new Preset(0, "配達時"),
      new Preset(1,"集金"),
      new Preset(2,"来店")
  };
  
  public static class RecoveryMethodStore extends RecordStore<RecoveryMethod> {
    
    public RecoveryMethodStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * ソート済みの全レコードを取得する。
     */
    public RecoveryMethod[] findAllSorted() {
      // Inserting first makes the presets appear even on an empty table, so this read also writes
      // rows; committing is left to the caller.
      insertPresets();
      RecoveryMethod[] recs= getAllRecords(null);
      Arrays.sort(recs, new Comparator<RecoveryMethod>() {
        public int compare(RecoveryMethod o1, RecoveryMethod o2) {
          // Sorts ascending by number, so the presets 0, 1 and 2 come before user methods numbered
          // 100 and up.
          return o1.rmd_number - o2.rmd_number;
        }
      });
      return recs;
    }
    
    /**
     * 全レコード名を取得する。
     */
    public String[] getNames() {
      RecoveryMethod[] recs = findAllSorted();
      String[] result = new String[recs.length];
      // Names come in the same number order as findAllSorted.
      for (int i = 0; i < result.length; i++) result[i] =recs[i].rmd_name;
      return result;
    }
    
    /**
     * 存在しない初期値レコードを登録する。
     */
    protected void insertPresets() {
      for (Preset pre:PRESETS) {
        // A preset is skipped when any row already has its number, so a renamed preset row is left
        // as it is.
        RecoveryMethod rec = getRecordWhere("rmd_number="+pre.number);
        if (rec != null) continue;
        rec = newRecord();
        rec.rmd_number= pre.number;
        rec.rmd_name = pre.name;
        rec.insert(null);
      }
    }
    
    /**
     * 新しいrmd_numberを得る
     */
    public int nextNumber() {
      QueryResult qr = session.query("select max(rmd_number) from gs_recovery_method");
      try {
        qr.next();
        Integer value = (Integer)qr.getObject(0);
        // For example, an empty table (null) or only presets (max 2) gives 100, and a max of 105
        // gives 106.
        if (value == null || value < 100) return 100;
        return value + 1;
      } finally {
        qr.close();
      }
    }
    
  }
  
  /** 初期値レコードを登録してコミットする */
  public static void initialize(Database2 database) {
    Session session = database.getSession();
    // The session is committed only after all presets are inserted, and it is closed even when an
    // insert fails.
    try {
      RecoveryMethodStore store = session.getStore(RecoveryMethod.class);
      store.insertPresets();
      session.commit();
    } finally {
      session.close();
    }
  }
  
  
  @Bean
  public static class AmountMap implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Keys are method ids; a missing key reads as zero.
     */
    protected Map<Long, GsMoney> map = new HashMap<Long, GsMoney>();
    
    /** キー一覧を取得する。 */
    public Set<Long> keySet() {
      return map.keySet();
    }
    
    public GsMoney get(Long methodId) {
      assert(methodId != null);
      GsMoney value = map.get(methodId);
      if (value == null) return GsMoney.ZERO;
      return value;
    }
    
    public void add(Long methodId, GsMoney value) {
      assert(methodId != null);
      GsMoney old = map.get(methodId);
      if (old == null) old = GsMoney.ZERO;
      // Amounts accumulate: adding 100 twice for the same id stores 200.
      map.put(methodId, old.add(value));
    }
    
    /**
     * 他のハッシュ表の入金額項目をすべて取り込む。
     */
    public void addAll(AmountMap that) {
      // Merges another map by summing amounts per id; the other map is not changed.
      for (Iterator<Map.Entry<Long, GsMoney>> it = that.map.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Long, GsMoney> e = it.next();
        add(e.getKey(), e.getValue());
      }
    }
    
    /**
     * 入金金額総合計を得る。
     */
    public GsMoney total() {
      GsMoney total = GsMoney.ZERO;
      for (GsMoney value:map.values()) total = total.add(value);
      return total;
    }
    
    public String format(Session session, String totalLabel) {
      // A zero total gives empty text, so nothing is shown.
      if (total().isZero()) return "";
      
      StringBuilder buf = new StringBuilder();
      CustomerPayMethod.CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
      CustomerPayMethod[] methods = methodStore.findAllSorted();
      
      for (CustomerPayMethod method:methods) {
        // Only pay methods that have an entry are listed, in that store's sorted order. Entries
        // whose keys match no pay method still count in the total but are not listed.
        GsMoney value = map.get(method.f_id);
        if (value != null) buf.append(method.cpm_name+"："+ value.toString()+"　");
      }
      
      // Without a label the total is headed 合計.
      if (totalLabel != null) buf.append(totalLabel+"：");
      else buf.append("合計：");
      buf.append(total().toString());
      return buf.toString();
    }
    
  }
}
