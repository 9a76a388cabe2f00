/*
 * Stores one delivered goods line of a delivery customer: the trade goods line and goods it came
 * from, the quantity, and the depot and optional depot location it was taken from. The accessors
 * look up the referenced records through the record's session on each call. consumeStates deducts
 * this row's quantity from the delivering state rows of its trade goods line. DeliveryGoodsFinder
 * selects rows by delivery customer id and links each row to its goods; GoodsStore exposes that
 * chain and loads it as soon as the id is set or the list is cleared.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.finder.Finder;
import com.cm55.gs.orm.finder.FinderChain;
import com.cm55.gs.orm.finder.FinderLink;
import com.cm55.gs.orm.finder.FinderNode;
import com.cm55.gs.orm.finder.SqlNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配達顧客の商品
 */
@TableMapping(tableName = "gs_delivery_goods", keyClass = DeliveryGoods.DeliveryGoodsStore.class,
    sequenceName = "dvg"
)
public class DeliveryGoods extends Record {

  private static final Log log = LogFactory.getLog(DeliveryGoods.class);

  ////////////////////////////////////////////////////////////////////////////////////
  // 配送先顧客
  @Column(refClass = DeliveryCustomer.class, description = "配送先顧客")
  public Long dvg_delivery_customer_id;

  @Column(refClass = CustomerTradeGoods.class, description = "顧客取引商品ID")
  public Long dvg_cust_trade_goods_id;

  @Column(refClass = Goods.class, description = "配送商品")
  public Long dvg_goods_id;

  @Column(description = "商品数量", type = Double.class)
  public GsQuantity dvg_quantity;

  @Column(refClass = Depot.class, description = "商品保持デポ：配送商品が存在していたデポ")
  public Long dvg_depot_id;

  /**
   * Nullable, so getDepotLoc returns null before any lookup when it is unset.
   */
  @Column(refClass = DepotLocation.class, nullable = true, description = "商品保持デポロケ：配送商品が存在していたデポロケ")
  public Long dvg_depot_loc_id;

  /** エクストラ商品 */
  @Column(refClass = GoodsExtra.class, nullable = true)
  public Long dvg_goods_extra_id;

  ////////////////////////////////////////////////////////////////////////////////////
  // 各種名称など

  public GoodsExtra getGoodsExtra() {
    return (GoodsExtra) getSession().getRecord(dvg_goods_extra_id);
  }

  public String getGoodsExtraName() {
    GoodsExtra rec = getGoodsExtra();
    // With no extra record the name is null, and getGoodsNameSpec passes that null to
    // Goods.composeName as the spec name.
    if (rec == null) return null;
    return rec.goe_name;
  }

  public String getGoodsNameSpec() {
    return Goods.composeName(getGoods(), getGoodsExtraName());
  }

  public Depot getDepot() {
    Depot.DepotStore store = getSession().getStore(Depot.class);
    return store.findRecord(dvg_depot_id);
  }

  public DepotLocation getDepotLoc() {
    if (dvg_depot_loc_id == null)
      return null;
    DepotLocation.DepotLocationFactory store = getSession().getStore(DepotLocation.class);
    return store.findRecord(dvg_depot_loc_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(dvg_goods_id);
  }

  public Delivery getDelivery() {
    Session session = getSession();
    DeliveryCustomer deliveryTrade = (DeliveryCustomer) session.getRecord(dvg_delivery_customer_id);
    // The delivery is reached through the delivery customer record; this row keeps no delivery id
    // of its own.
    return deliveryTrade.getDelivery();
  }

  public DeliveryCustomer getDeliveryTrade() {
    return (DeliveryCustomer) getSession().getRecord(dvg_delivery_customer_id);
  }

  public CustomerTradeGoods getCustTradeGoods() {
    return (CustomerTradeGoods) getSession().getRecord(dvg_cust_trade_goods_id);
  }

  /**
   * 配送中状態から配送数量分を差し引き、数量がゼロになった状態は削除する
   */
  public void consumeStates() {
    if (log.isTraceEnabled()) log.trace("deleteCustGoodsState");

    CustomerGoodsStateTable stateStore =
        getSession().getStore(CustomerGoodsState.class);
    // Reads every delivering state row of this trade goods line.
    CustomerGoodsState states[] = stateStore.getRecordsWhere(null,
        "cgs_cust_trade_goods_id=" + dvg_cust_trade_goods_id + " and cgs_state="
            + GoodsStateKind.DELIVERING.ordinal()
    );

    GsQuantity q = dvg_quantity;
    // Each step takes the smaller of what remains and the row's quantity, deletes rows that reach
    // zero and writes the others. Example: 5 against rows of 3 and 4 deletes the first row, leaves
    // 2 in the second and stops.
    for (CustomerGoodsState state: states) {
      GsQuantity sub = q.min(state.cgs_quantity);
      state.cgs_quantity = state.cgs_quantity.subtract(sub);
      if (state.cgs_quantity.isZero()) {
        state.deleteRecord(null);
      } else {
        state.write(null);
      }
      q = q.subtract(sub);
      if (q.isZero()) break;
    }
    // When assertions are on, this fails if the delivering rows held less than this row's
    // quantity.
    assert q.isZero();
  }

  public static class DeliveryGoodsStore extends RecordStore<DeliveryGoods> {

    public DeliveryGoodsStore(Session session, EntityMapping mapper) {
      super(session, mapper);
    }
  }

  public static class DeliveryGoodsFinder extends Finder<DeliveryGoods> {

    public FinderLink<Goods> goodsLink;

    public DeliveryGoodsFinder(Session session) {
      super(session, DeliveryGoods.class);

      // The chain holds the builder, followed by a goods link built on the builder.
      chain = new FinderChain(session,
          new FinderNode[] {
              (FinderNode) builder, goodsLink = new FinderLink<Goods>(Goods.class, (SqlNode) builder)
          }
      );
    }

    public void setDeliveryId(Long id) {
      // Filters by delivery customer id; this only sets the query, and the GoodsStore override
      // loads it.
      builder.setSql("select f_id from gs_delivery_goods where dvg_delivery_customer_id=" + id);
    }
  }
  /**
   * 配送顧客の配送商品の一覧。配送顧客を指定して読み込む。
   */
  public static class GoodsStore extends DeliveryGoodsFinder {

    /** 配送商品と商品の表の並び */
    public final FinderChain mapping;

    /** 配送商品の表 */
    public final Finder.Builder<DeliveryGoods> deliveryGoodsMapping;

    public GoodsStore(Session session) {
      super(session);
      // Exposes the inherited chain and builder as final public fields.
      mapping = chain;
      deliveryGoodsMapping = builder;
    }

    /** 配送顧客の配送商品を読み込む */
    @Override
    public void setDeliveryId(Long id) {
      super.setDeliveryId(id);
      load();
    }

    /** 空にする */
    public void clear() {
      // Replaces the query with an empty id list and reloads at once, as setDeliveryId does.
      builder.setIds(new Long[0]);
      load();
    }
  }
}
