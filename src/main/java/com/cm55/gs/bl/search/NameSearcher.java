/*
 * Returns customer ids matched through their person or group name and yomi, or by exact customer
 * code, ordered by code.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;

import java.util.List;

/**
 * 顧客を、個人あるいはグループの名称・よみ、数字なら顧客コードでも検索する。顧客コード順。
 */
public class NameSearcher extends Searcher<Customer> {

  public NameSearcher(Session session) {
    super(session);
  }

  @Override
  protected List<Long> findIds(String text) {
    String s = contains(text), yomi = containsYomi(text);
    // The outer joins let a customer with only a person or only a group still match. Text of 1 to
    // 9 digits always fits an int and is sent as the code; any other text sends -1.
    return session.queryColumn(Long.class,
        "select c.f_id from gs_customer c"
        + " left outer join br_person p on c.cst_person_id=p.f_id"
        + " left outer join br_group g on c.cst_group_id=g.f_id"
        + " where p.psn_name like ? or p.psn_yomi like ? or g.grp_name like ? or g.grp_yomi like ?"
        + " or c.cst_code=?"
        + " order by c.cst_code", s, yomi, s, yomi, text.matches("[0-9]{1,9}")? Integer.parseInt(text):-1);
  }
}
