/*
 * Maps gs_goods_extra rows to records, each pairing a goods ID with an extra name of up to 40
 * characters. GoodsExtraStore is the store class named in the mapping and adds nothing to
 * RecordStore.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 商品のオプション情報。
 */
@TableMapping(
    tableName="gs_goods_extra", 
    keyClass=GoodsExtra.GoodsExtraStore.class,
    description = "追加商品情報",
    sequenceName="goe"
    )
public class GoodsExtra extends Record {

  private static final Logger logger = LogFactory2.getLogger(GoodsExtra.class); 
  
  /** 対象となる商品ID */
  @Column(referenceClass=Goods.class, description="追加対象商品ID")
  public Long goe_goods_id;

  /** 商品追加名 */
  @Column(size=40, description="商品追加名")
  public String goe_name;

  /**
   * Named as keyClass in the mapping above, so the session's store for this table is this class.
   */
  public static class GoodsExtraStore extends RecordStore<GoodsExtra> {

    public GoodsExtraStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }


  }
}
