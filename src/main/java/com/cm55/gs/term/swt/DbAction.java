/*
 * Work run in a Session that TermMenu supplies, then commits or rolls back.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.orm.Session;

import java.sql.SQLException;

public interface DbAction {
  void perform(Session session) throws SQLException;
}
