/*
 * Returns person ids whose name or normalized yomi contains the text, ordered by yomi.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * 個人を名前・よみで検索する。よみ順。
 */
public class PersonSearcher extends Searcher<Person> {

  public PersonSearcher(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    String s = contains(text), yomi = containsYomi(text);
    // Both columns use contains patterns; containsYomi normalizes the yomi pattern first.
    return session.queryColumn(Long.class,
        "select f_id from br_person where psn_name like ? or psn_yomi like ? order by psn_yomi", s, yomi);
  }
}
