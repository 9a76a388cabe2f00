/*
 * Maps cash in/out items, each with a name, a direction held as a CashTransactionType ordinal, and
 * a display order. The store lists the items of one direction sorted by that order.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * レジの入出金の項目（釣銭準備金、両替など）。入金・出金の種類ごとに表示順を持つ。
 */
@TableMapping(tableName="gs_regi_activity_kind", keyClass=ActivityKind.Dao.class, description="レジ入出金項目", sequenceName="rak")
public class ActivityKind extends Record {

  @Column(description="名称", size=40)
  public String rak_name = "";

  @Column(description="入出金の種類(CashTransactionTypeの序数)")
  public int rak_type;

  @Column(description="表示順")
  public int rak_order;

  /**
   * An ordinal outside the enum's range makes values()[rak_type] throw
   * ArrayIndexOutOfBoundsException.
   */
  public CashTransactionType getType() { return CashTransactionType.values()[rak_type]; }
  public void setType(CashTransactionType type) { rak_type = type.ordinal(); }

  @Override
  public String toString() { return rak_name; }

  public static class Store extends RecordStore<ActivityKind> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 種類の項目。表示順 */
    public ActivityKind[] findByType(CashTransactionType type) {
      ActivityKind[] kinds = getRecordsWhere(null, "rak_type=?", type.ordinal());
      // The items are sorted in memory, ascending by rak_order. The sort is stable, so items with
      // equal orders keep the query's order.
      Arrays.sort(kinds, Comparator.comparingInt((ActivityKind k) -> k.rak_order));
      return kinds;
    }

    public ActivityKind create() {
      return newRecord();
    }
  }

  /**
   * Dao is the keyClass named in the mapping.
   */
  public static class Dao extends Store {
    public Dao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
