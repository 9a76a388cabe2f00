/*
 * Returns ids of households that have at least one person whose name or normalized yomi contains
 * the text.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * 世帯を、構成員の名前・よみで検索する。
 */
public class HouseholdSearcher extends Searcher<Household> {

  public HouseholdSearcher(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    String s = contains(text), yomi = containsYomi(text);
    // distinct keeps one id per household when several members match. There is no order by, so row
    // order is left to the database.
    return session.queryColumn(Long.class,
        "select distinct psn_household_id from br_person"
        + " where psn_household_id is not null and (psn_name like ? or psn_yomi like ?)", s, yomi);
  }
}
