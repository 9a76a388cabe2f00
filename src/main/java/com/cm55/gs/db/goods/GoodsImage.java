/*
 * Stores one image blob per goods and provides lookups around it. The store finds the image by
 * goods id and counts rows to test whether one exists. saveImage creates, overwrites or deletes
 * the single row for a goods inside one transaction, and deleteByGoodsId removes every row for a
 * goods. getGoods goes the other way, from the image to its Goods through the session's Goods
 * store.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

// ****************************************************************************
// 商品画像テーブル
// ****************************************************************************
@TableMapping(tableName="gs_goods_image",keyClass=GoodsImage.GoodsImageStore.class, description="商品の画像を保存するテーブル",
  sequenceName="goi")
public class GoodsImage extends Record {

  private static final Logger log = LogFactory2.getLogger(GoodsImage.class);
  
  @Column(referenceClass=Goods.class,indexed=true, description="対象とする商品のID")
  public Long goi_goods_id;
  
  @Column(description="イメージデータ")
  public byte[] goi_image_data;

  /** 商品を取得する */
  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);    
    return store.findRecord(goi_goods_id);
  }
  
  static public class GoodsImageStore extends RecordStore<GoodsImage> {

    public GoodsImageStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    public GoodsImage findByGoodsId(Long goods_id) {
      if (log.isTraceEnabled()) log.trace("findByGoodsId "+goods_id);
      GoodsImage[] recs = getRecordsWhere(null, "goi_goods_id="+goods_id);
      if (recs.length == 0) return null;
      // With assertions disabled, more than one match returns the first row; with them enabled it
      // throws AssertionError.
      assert(recs.length == 1);
      if (log.isTraceEnabled()) log.trace("  ... found");
      return recs[0];
    }
    
    public boolean existsForGoods(Long goods_id) {
      // count(*) without grouping yields one row, so the cast value is the number of image rows
      // for this goods, and any count above zero means true.
      Integer count =  (Integer)session.queryValue("select count(*) from gs_goods_image where goi_goods_id="+goods_id);
      if (count > 0) return true;
      return false;
    }

    /**
     * 画像を保存する
     * <ul>
     * <li>渡された画像がnullであり、既存の記録があれば削除する。</li>
     * <li>渡された画像がnullでなければ、既存の記録を変更あるいは新設して画像データを保存する</li>
     * </ul>
     */
    public void saveImage(Long goods_id, byte[] image) {
      Transaction pt = session.beginTransaction(); try {
        
        // The lookup runs inside the transaction opened above, so the later write or delete acts
        // on the row read here.
        GoodsImage rec = findByGoodsId(goods_id);
        
        // 画像が渡された場合は、それを保存する。
        if (image != null) {
          // 既存の記録がなければそれを作成する
          if (rec == null) {
            rec = newRecord();
            rec.goi_goods_id = goods_id;
          }
          rec.goi_image_data = image;
          rec.write(null);
        } else {
          // 画像がnull ... 既存の記録があれば削除する
          if (rec != null) rec.deleteRecord(null);
        }
        pt.commit();
      } finally {
        // rollback runs on every exit from the try, both after commit and when findByGoodsId,
        // write or deleteRecord throws.
        pt.rollback();
      }
    }
    
    public void deleteByGoodsId(Object pt, Long goods_id) {
      // Unlike findByGoodsId, this loops over all matches, so several rows for one goods are all
      // removed; zero matches does nothing.
      for (GoodsImage rec: getRecordsWhere(null, "goi_goods_id="+goods_id)) {
        rec.deleteRecord(null);
      }
    }
  }
}
