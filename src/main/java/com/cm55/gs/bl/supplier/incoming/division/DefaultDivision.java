/*
 * Division into ordinary stock: it targets a depot with no location and no order chain, and its
 * remark is a fixed label.
 */
package com.cm55.gs.bl.supplier.incoming.division;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 通常在庫への振分。振分先を自由に変更でき、削除もできる。
 */
public class DefaultDivision extends IncomingDivision {

  public DefaultDivision(Session session, Goods goods, GsQuantity quantity, Long depotId) {
    super(session, goods, quantity, depotId, null);
  }

  @Override
  public String getRemarks() {
    return "通常在庫";
  }
}
