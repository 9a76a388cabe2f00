/*
 * Maps one goods line of a loss: depot, goods, quantity, and a per-unit cost split into body
 * price, tax and carfare. It also holds an optional link to a supplier order goods line, used when
 * a return was refused. The unit cost moves in and out as a PriceSet through applyUnitCost and
 * getUnitCost, and the nested store lists every line of a given loss.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

@TableMapping(tableName="gs_loss_goods", keyClass=LossGoods.LossGoodsStore.class, sequenceName="lsg")
public class LossGoods extends Record {
  @Column(ref=Loss.class)
  public Long lsg_loss_id;
  @Column(label="デポ", ref=Depot.class)
  public Long lsg_depot_id;
  @Column(label="ロス商品", ref=Goods.class)
  public Long lsg_goods_id;
  @Column(label="数量", type=Integer.class)
  public GsQuantity lsg_quantity;
  @Column(label="本体価格単価", type=Double.class)
  public GsPrice lsg_body_price;
  @Column(label="仕入額税額単価", type=Double.class)
  public GsPrice lsg_tax_price;
  @Column(label="税込運賃額単価", type=Double.class)
  public GsPrice lsg_carfare;
  @Column(label="返品拒否の場合の返品申請商品", ref=SuppOrderGoods.class, nullable=true)
  public Long lsg_supp_order_goods_id;

  public Loss getLoss() {
    return findById(lsg_loss_id);
  }

  /** 原価を適用する */
  public void applyUnitCost(PriceSet unitCost) {
    // Overwrites all three unit price columns together, so a PriceSet with a null part leaves that
    // column null.
    lsg_body_price = unitCost.bodyPrice;
    lsg_tax_price = unitCost.taxPrice;
    lsg_carfare = unitCost.carfare;
  }

  /** 原価を取得する */
  public PriceSet getUnitCost() {
    // A new PriceSet built from the current columns on each call, so reassigning its fields leaves
    // these columns as they are.
    return new PriceSet(lsg_body_price, lsg_tax_price, lsg_carfare);
  }

  public Depot getDepot() {
    Depot.DepotStore store = getSession().getStore(Depot.class);
    return store.findRecord(lsg_depot_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(lsg_goods_id);
  }
  public static class LossGoodsStore extends RecordStore<LossGoods> {

    public LossGoodsStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public LossGoods[] findByLossId(Long loss_id) {
      // The id is concatenated into the condition, so a null id gives "lsg_loss_id=null", which
      // matches no rows in SQL.
      return getRecordsWhere(null, "lsg_loss_id="+loss_id);
    }

  }
}
