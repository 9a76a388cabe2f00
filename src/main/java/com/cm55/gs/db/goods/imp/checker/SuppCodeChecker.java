/*
 * Looks up a supplier part number among one supplier's purchase prices and returns the goods id of
 * each match.
 */
package com.cm55.gs.db.goods.imp.checker;

import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;

/** 仕入先品番のチェッカー。仕入先がなければ調べない */
public class SuppCodeChecker extends CodeChecker {

  private final Supplier supplier;

  public SuppCodeChecker(Session session, Supplier supplier, String code) {
    // With no supplier the code is passed up as null, so findGoodsIds returns null and find never
    // runs with a null supplier.
    super(session, supplier == null ? null : code);
    this.supplier = supplier;
  }

  @Override
  public String getLabel() {
    return "仕入先品番";
  }

  @Override
  protected Long[] find() {
    PurchasePrice[] found = ((PurchasePrice.PurchasePriceStore)session.getStore(PurchasePrice.class))
      .findByGoodsCode(supplier.f_id, code);
    Long[] ids = new Long[found.length];
    for (int i = 0; i < ids.length; i++) ids[i] = found[i].pcp_goods_id;
    return ids;
  }
}
