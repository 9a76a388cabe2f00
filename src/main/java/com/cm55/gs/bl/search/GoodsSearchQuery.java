/*
 * Finds goods ids for search text and skips rows with gds_system set, choosing an exact number
 * match or a substring match depending on the text.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * 商品を検索する。数字だけならコードあるいはJANコードの一致、それ以外は名称・よみ・規格に含むもの。コード順。
 * システム商品（特売の値引行）は検索索引と同じく含まない。
 */
public class GoodsSearchQuery extends Searcher<Goods> {

  public GoodsSearchQuery(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    // At most 18 digits, so "1" + text still fits in a long. For example, "4901" is sent as code
    // 4901 and as JAN value 14901. A number above Integer.MAX_VALUE sends -1 for the int code
    // column.
    if (text.matches("[0-9]{1,18}")) {
      long number = Long.parseLong(text);
      return session.queryColumn(Long.class,
          "select f_id from gs_goods where gds_system is null and (gds_code=? or gds_jan_code=?) order by gds_code",
          number <= Integer.MAX_VALUE? (int)number:-1, Long.parseLong("1" + text));
    }
    String s = contains(text), yomi = containsYomi(text);
    return session.queryColumn(Long.class,
        "select f_id from gs_goods where gds_system is null and (gds_name like ? or gds_yomi like ? or gds_spec like ?) order by gds_code",
        s, yomi, s);
  }
}
