/*
 * Returns maker ids whose linked group's name or normalized yomi contains the text, ordered by the
 * group's yomi.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * メーカーを、そのグループの名称・よみで検索する。よみ順。
 */
public class MakerSearcher extends Searcher<Maker> {

  public MakerSearcher(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    String s = contains(text), yomi = containsYomi(text);
    // The inner join drops makers that have no matching br_group row, so such makers are never
    // found.
    return session.queryColumn(Long.class,
        "select m.f_id from gs_maker m join br_group g on m.mkr_group_id=g.f_id"
        + " where g.grp_name like ? or g.grp_yomi like ? order by g.grp_yomi", s, yomi);
  }
}
