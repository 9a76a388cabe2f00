/*
 * Base for one share of an incoming quantity, holding the amount, a target depot and an optional
 * location. Setters return an error message or null instead of throwing, and subclasses can refuse
 * a change by overriding them. toSlot packs the current values into the DivisionSlot stored with
 * the incoming record, together with any order chain id a subclass supplies.
 */
package com.cm55.gs.bl.supplier.incoming.division;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionSlot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 入荷数量の振分一件。振分先はデポかロケのいずれか。
 */
public abstract class IncomingDivision {

  protected final Session session;
  protected final Goods goods;
  protected GsQuantity quantity;
  protected Long depotId;
  protected Long locId;

  protected IncomingDivision(Session session, Goods goods, GsQuantity quantity, Long depotId, Long locId) {
    this.session = session;
    this.goods = goods;
    this.quantity = quantity;
    this.depotId = depotId;
    this.locId = locId;
  }

  public GsQuantity getQuantity() {
    return quantity;
  }

  public Long getDepotId() {
    return depotId;
  }

  /** 数量を変更する。エラーがあればメッセージ、無ければnull */
  public String setQuantity(GsQuantity quantity) {
    this.quantity = quantity;
    return null;
  }

  /** デポを変更する。ロケ指定は解除される。エラーがあればメッセージ、無ければnull */
  public String setDepot(Depot depot) {
    if (depot == null) return "デポが指定されていません";
    depotId = depot.f_id;
    // Any location is dropped when the depot changes, because the old location would belong to the
    // previous depot.
    locId = null;
    return null;
  }

  /** ロケを指定する。デポはロケのデポとなる。エラーがあればメッセージ、無ければnull */
  public String setLocation(DepotLocation loc) {
    if (loc == null) return "ロケが指定されていません";
    locId = loc.f_id;
    // The depot is taken from the location so that the two ids stay consistent.
    depotId = loc.dpl_depot_id;
    return null;
  }

  /** 振分先の表示 */
  public String getDepotLocText() {
    // A location takes priority over a depot when both are set; with neither set, the text says
    // that no stock is added or moved.
    if (locId != null) {
      DepotLocation loc = session.getRecord(locId);
      return "[ﾛｹ] " + (loc == null? "（ロケ消滅）":loc.getCode());
    }
    if (depotId != null) {
      Depot depot = session.getRecord(depotId);
      return "[ﾃﾞﾎﾟ] " + (depot == null? "（デポ消滅）":depot.describeLocations(goods.f_id));
    }
    return "在庫の増加/移動はありません";
  }

  /** 備考 */
  public abstract String getRemarks();

  /** 顧客注文への振分の場合、その注文連鎖のID */
  protected Long getOrderChainId() {
    return null;
  }

  /** 入荷記録に格納する振分スロットにする */
  public DivisionSlot toSlot() {
    // Subclasses decide the chain id through getOrderChainId; the base class gives null.
    return new DivisionSlot(quantity, depotId, locId, getOrderChainId());
  }
}
