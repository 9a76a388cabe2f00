/*
 * Returns the id of every goods with the JAN code, so the caller can tell none, one and several
 * apart.
 */
package com.cm55.gs.db.goods.imp.checker;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;

/** JANコードのチェッカー */
public class JanCodeChecker extends CodeChecker {

  public JanCodeChecker(Session session, String code) {
    super(session, code);
  }

  @Override
  public String getLabel() {
    return "JANコード";
  }

  @Override
  protected Long[] find() {
    Goods[] found = ((Goods.GoodsStore)session.getStore(Goods.class)).findByJan(code);
    Long[] ids = new Long[found.length];
    for (int i = 0; i < ids.length; i++) ids[i] = found[i].f_id;
    return ids;
  }
}
