/*
 * Each row places one goods into one set parent with a quantity, and getParent and getGoods
 * resolve the two ids through the session's stores. The store fetches all child rows of a parent,
 * or every row that uses a given goods as a child.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

// ****************************************************************************
// セット親に属する子商品
// ****************************************************************************
@TableMapping(
  tableName="gs_set_child",
  
  keyClass=SetChild.SetChildStore.class,
    
  primaryKeys = "0:scd_parent_id,scd_goods_id",
  
  sequenceName="scd"
)
public class SetChild extends Record {
  @Column(referenceClass=SetParent.class, description="セット親定義ＩＤ")
  public Long scd_parent_id;
  
  @Column(referenceClass=Goods.class, description="セット子商品ID")
  public Long scd_goods_id;
  
  // ******************* 個数　　同じ商品が複数存在することも考えられる
  @Column(type = Integer.class, description="子商品数量（同じ商品が複数存在することも考えられる）")
  public GsQuantity scd_quantity;
  
  public SetParent getParent() {
    SetParent.SetParentStore store = getSession().getStore(SetParent.class);
    return store.findRecord(scd_parent_id);
  }
  
  // 子商品が指す商品を取得する
  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(scd_goods_id);
  }
    
  static public class SetChildStore extends RecordStore<SetChild> {
    public SetChildStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Returns an empty array when the parent has no children; SetParent.getChildren and
     * deleteWithChildren both go through here.
     */
    public SetChild[] findByParentId(Long parent_id) {
      return getRecordsWhere(null, "scd_parent_id="+parent_id);
    }
    
    /**
     * A goods can be a child in several sets, so this may return rows from different parents.
     */
    public SetChild[] findByGoodsId(Long goods_id) {
      return getRecordsWhere(null, "scd_goods_id="+goods_id);
    }
  }
}
