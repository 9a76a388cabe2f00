/*
 * Combines the code checkers of one row into a single goods id, adding a warning whenever they
 * fail to agree.
 */
package com.cm55.gs.db.goods.imp.checker;

import java.util.ArrayList;
import java.util.List;

/**
 * 一つの行のコードチェッカーの並び。各コードが同じ一つの商品を指していれば、その商品に対応付く。
 */
public class CheckerList extends ArrayList<CodeChecker> {

  private static final long serialVersionUID = 1L;

  /** 対応する商品のID。値のあるコードが同じ一つの商品を指さなければnull */
  public Long findGoodsId(List<String> warnings) {
    Long goodsId = null;
    boolean any = false;
    for (CodeChecker checker : this) {
      Long[] ids = checker.findGoodsIds();
      // A checker with no code is skipped and does not count as a lookup.
      if (ids == null) continue;
      any = true;
      if (ids.length == 0) {
        warnings.add("※" + checker.getLabel() + checker.getCode() + "の商品がありません");
        return null;
      }
      if (ids.length > 1) {
        warnings.add("※" + checker.getLabel() + checker.getCode() + "の商品が複数あります");
        return null;
      }
      // Example: the goods code gives id 5 and the JAN gives 5, so the result is 5; if the JAN
      // gave 7 instead, the JAN warning is added and null returned. The first failing checker in
      // list order decides the message.
      if (goodsId != null && !goodsId.equals(ids[0])) {
        warnings.add("※" + checker.getLabel() + checker.getCode() + "が他のコードと別の商品を指しています");
        return null;
      }
      goodsId = ids[0];
    }
    if (!any) warnings.add("※商品を特定するコードがありません");
    return goodsId;
  }
}
