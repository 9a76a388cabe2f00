/*
 * Maps one line of a supplier return: a goods item with its quantity and unit price, tied to the
 * SupplierReturn it belongs to.
 */
package com.cm55.gs.db.supplier.returning;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 仕入先への返品の商品
 * 表gs_supplier_return_goodsとして登録されるレコード。
 */
@TableMapping(tableName="gs_supplier_return_goods", keyClass=SupplierReturnGoods.SupplierReturnGoodsStore.class, description="仕入先返品商品", sequenceName="srg")
public class SupplierReturnGoods extends Record {

  @Column(refClass=SupplierReturn.class, description="返品")
  public Long srg_return_id;

  @Column(refClass=Goods.class, description="商品")
  public Long srg_goods_id;

  /**
   * The quantity and the unit price are both declared to the mapping as Double, so fractional
   * values can be stored, and both start at zero instead of null.
   */
  @Column(description="数量", type=Double.class)
  public GsQuantity srg_quantity = GsQuantity.ZERO;

  @Column(description="単価(別)", type=Double.class)
  public GsPrice srg_unit_price = GsPrice.ZERO;

  public static class SupplierReturnGoodsStore extends RecordStore<SupplierReturnGoods> {
    public SupplierReturnGoodsStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
