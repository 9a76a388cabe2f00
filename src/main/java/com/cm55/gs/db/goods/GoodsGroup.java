/*
 * Maps gs_goods_group rows to records, each with a display name, a reading and an indexed integer
 * code. GoodsGroupStore hands out new records carrying the next free code, looks a group up by its
 * code, and returns all groups sorted by code. getGoodsList on a group record queries the goods
 * whose group ID points at that record.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 商品グループ。
 * 商品をグループに分け、各商品はグループに対応づけされる。
 */
@TableMapping(tableName="gs_goods_group", sequenceName="ggr", keyClass=GoodsGroup.GoodsGroupStore.class)
public  class GoodsGroup extends Record {

  /** 表示用商品グループ名 */
  @Column(size=80)
  public String ggr_name;
  @Column(size=80)
  public String ggr_yomi;

  /** 商品グループコード */
  @Column(indexed=true, description="グループコード")
  public int ggr_code;

  public static class GoodsGroupStore extends RecordStore<GoodsGroup> {
    
    public GoodsGroupStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * 有効な商品グループコードを作成して返す。
     */
    /** 新しいコードを持つ商品グループ。保存はされない */
    public GoodsGroup create() {
      GoodsGroup rec = newRecord();
      rec.ggr_code = getCode();
      return rec;
    }

    /**
     * The next code is the largest stored ggr_code plus one. Codes 3 and 7 give 8, and an empty
     * table, where max returns SQL null, gives 1. Nothing is reserved here; the code is only taken
     * once a record carrying it is saved.
     */
    public int getCode() {
      Integer max = null;
      QueryResult qr = session
          .executeQuery("select max(ggr_code) from gs_goods_group");
      try {
        if (qr.next()) {
          max = (Integer) qr.getObject(0);
        }
      } finally {
        // Closed in finally so the result is released even if reading or the cast throws.
        qr.close();
      }
      if (max == null) {
        max = 0;
      }
      return max + 1;
    }

    public GoodsGroup findByCode(int code) {
      QueryResult qr = session
          .executeQuery("select f_id from gs_goods_group where ggr_code=" + code);
      try {
        // Only the first matching row is used, and no match yields null.
        if (!qr.next()) {
          return null;
        }
        Long id = (Long) qr.getObject(0);
        return (GoodsGroup) session.getRecord(id);
      } finally {
        qr.close();
      }
    }
    
    @Override
    public GoodsGroup[] getAllRecords(ProgressTracker info) {
      GoodsGroup[] recs = super.getAllRecords(info);
      Arrays.sort(recs, new Comparator<GoodsGroup>() {
        @Override
        public int compare(GoodsGroup a, GoodsGroup b) {
          // Sorts ascending by group code, so callers get groups in code order.
          return a.ggr_code - b.ggr_code;
        }
      });
      return recs;
    }
  }
  

  /**
   * 当グループに属する商品群を取得する。
   * 
   */
  public Goods[] getGoodsList() {
    // Selects goods whose gds_goods_group_id equals this record's f_id, with no progress tracker.
    Goods.GoodsStore goodsStore = getSession().getStore(Goods.class);
    return goodsStore
        .queryRecords(
            (ProgressTracker) null,
            "select f_id from gs_goods where gds_goods_group_id=" + f_id);
  }

}
