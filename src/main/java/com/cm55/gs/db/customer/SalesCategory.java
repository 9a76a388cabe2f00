/*
 * Maps sales-category rows and keeps one row per SalesSystem constant, found by that constant's
 * ordinal in sct_system. getOrCreate returns the matching row or writes a new one named after the
 * constant's label. initDefaults calls it for every constant so that each has a row.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 「販売区分」
 *
 * <p>販売形態による区分け（来店レジ、電話注文、外販、ネット通販など）
 *
 */
@TableMapping(tableName="gs_sales_category", description="販売区分。販売形態による区分け（来店レジ、電話注文、外販、ネット通販など）", keyClass=SalesCategory.SalesCategoryStore.class, sequenceName="sct")
public class SalesCategory extends Record {
  
  /**
   * sct_system stores the ordinal, here 0 for REGISTER, so reordering the constants would change
   * which stored row each one matches.
   */
  public enum SalesSystem {
    REGISTER("レジ");
    ;
    
    private SalesSystem(String desc) {
      this.desc = desc;
    }
    
    public final String desc;
  }
  
  private static final Log log = LogFactory.getLog(SalesCategory.class);
  
  @Column(description="システム番号", indexed=true, nullable=true)
  public Integer sct_system;
  
  /** 名称 */
  @Column(size=80, description="名称")
  public String sct_name;
  
  public static class SalesCategoryStore extends RecordStore<SalesCategory> {
    public SalesCategoryStore(Session session, EntityMapping entityType) {super(session, entityType);}
    
    public SalesCategory getOrCreate(SalesSystem system) {
      SalesCategory rec = getRecordWhere("sct_system="+system.ordinal());
      if (rec == null) {
        // A new record takes the ordinal and the desc label and is written at once, so the next
        // lookup finds it.
        rec = newRecord();
        rec.sct_system = system.ordinal();
        rec.sct_name = system.desc;
        rec.write(null);
      }
      return rec;
    }
    
  }
  
  public static void initDefaults(Session session) {
    // The returned records are discarded; the calls run only so that missing rows get created.
    for (SalesSystem sys: SalesSystem.values()) getSalesCategory(session, sys);
  }
  
  public static SalesCategory getSalesCategory(Session session, SalesSystem system) {
    SalesCategoryStore store = session.getStore(SalesCategory.class);
    return store.getOrCreate(system);
  }
  
}
