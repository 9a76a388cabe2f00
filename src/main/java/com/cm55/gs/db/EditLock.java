/*
 * Uses rows of the edit_lock table as named locks, with one row per name. insertLock creates the
 * row once, and getLock later claims it inside the current transaction.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Session;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditLock {

  private static final Log log = LogFactory.getLog(EditLock.class);

  public static void insertLock(Session session, String tableName) throws SQLException {
    session.executeUpdate("insert into edit_lock (name) values (?)",tableName);
  }

  public static void getLock(Session session, String tableName) throws SQLException {
    if (log.isTraceEnabled()) log.trace("getLock "+tableName);

    int count;
    // Setting name to itself changes nothing but still writes the row, so this transaction holds
    // it. A count of zero means insertLock was never run for this name.
    count = session.executeUpdate("update edit_lock set name=name where name=?",tableName);
    if (count == 0) throw new InternalError("no locking row");
  }

}
