/*
 * Returns location ids whose two address lines or zip code contain the text, ordered by zip code.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * 場所を、住所・郵便番号で検索する。
 */
public class LocationSearcher extends Searcher<Location> {

  public LocationSearcher(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    // One pattern serves all three columns, and no yomi normalization is applied.
    String s = contains(text);
    return session.queryColumn(Long.class,
        "select f_id from br_location where loc_address1 like ? or loc_address2 like ? or loc_zip_code like ?"
        + " order by loc_zip_code", s, s, s);
  }
}
