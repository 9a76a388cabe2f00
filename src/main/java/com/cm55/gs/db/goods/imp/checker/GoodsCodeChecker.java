/*
 * Looks up a goods code, giving zero or one goods id.
 */
package com.cm55.gs.db.goods.imp.checker;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;

/** 商品コードのチェッカー */
public class GoodsCodeChecker extends CodeChecker {

  public GoodsCodeChecker(Session session, String code) {
    super(session, code);
  }

  @Override
  public String getLabel() {
    return "商品コード";
  }

  @Override
  protected Long[] find() {
    Integer value;
    try {
      // Commas and spaces are removed first, so "1,234" reads as 1234; a value that is not an
      // integer counts as not found rather than as missing.
      value = Integer.valueOf(code.replace(",", "").trim());
    } catch (NumberFormatException ex) {
      return new Long[0];
    }
    Goods goods = ((Goods.GoodsStore)session.getStore(Goods.class)).findByCode(value);
    return goods == null ? new Long[0] : new Long[] { goods.f_id };
  }
}
