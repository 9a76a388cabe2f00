/*
 * Stores one goods line of a fill-up move: the move it belongs to, the goods, the quantity, and
 * the source and destination depots, all held as ID columns. The getters turn those IDs into
 * records through the record's own session, so they need a record attached to a session and a set
 * ID. FillUpMoveGoodsStore only passes construction on to RecordStore and is the key class that
 * the table mapping names.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(tableName = "gs_fill_up_move_goods", 
    keyClass = FillUpMoveGoods.FillUpMoveGoodsStore.class, sequenceName = "fmg")
public class FillUpMoveGoods extends Record {
  private static final Log log = LogFactory.getLog(FillUpMoveGoods.class);
  
  /** 移動単位 */
  @Column(references = FillUpMove.class, description = "移動単位ID")
  public Long fmg_move_id;
  
  /** 対象商品 */
  @Column(references = Goods.class, description = "移動対象商品ID")
  public Long fmg_goods_id;

  /** 移動数量 */
  @Column(description = "移動数量", type = Double.class)
  public GsQuantity fmg_quantity;
  
  /** 移動元 */
  @Column(references = Depot.class, description = "移動元")
  public Long fmg_src_depot_id;
  
  /** 移動先 */
  @Column(references = Depot.class, description = "移動先")
  public Long fmg_dst_depot_id;
  
  /**
   * Primitive field, so a new record starts as false and the column never holds null.
   */
  @Column(description = "自動分割が実行されたことを示す")
  public boolean fmg_breaked_up;

  /**
   * 商品を返す。
   */
  public Goods getGoods() {
    // Resolved through the session on every call; the result is not cached on the record.
    return getSession().getRecord(fmg_goods_id);
  }

  /**
   * 移動元を返す。
   */
  public Depot getSrcDepot() {
    return getSession().getRecord(fmg_src_depot_id);
  }

  /**
   * 移動先を返す。
   */
  public Depot getDstDepot() {
    return getSession().getRecord(fmg_dst_depot_id);
  }
  
  public static class FillUpMoveGoodsStore extends RecordStore<FillUpMoveGoods> {
    public FillUpMoveGoodsStore(Session session, EntityMapping mapping) {
      super(session, mapping);      
    }
  }
}
