/*
 * A JDBC adapter whose nextId builds 64-bit ids from a database generator plus two 8-bit codes.
 * openDefault configures such an adapter for the local database file and wraps it in a Db.
 */
package com.cm55.gs.db;

import com.cm55.gs.AppPaths;
import com.cm55.gs.orm.Db;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.adapter.jdbc.JdbcAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GsdbAdapter extends JdbcAdapter {

  private static final Log log = LogFactory.getLog(GsdbAdapter.class);

  protected int adapterCode = -1;

  @Override
  public Long nextId(Session session, int tableNumber) throws SQLException {
    // adapterCode starts at -1, so with assertions enabled nextId fails until setAdapterCode sets
    // a value in 0..255.
    assert(adapterCode >=0 && adapterCode < 256);
    assert(tableNumber >= 0 && tableNumber < 256);

    QueryResult qr = session.query("SELECT GEN_ID(gen_general_id,1) FROM rdb$database");
    long value;

    try {
      qr.next();
      value = qr.getLong(0);
    } finally {
      // Closing in finally releases the result even when reading the value throws.
      qr.close();
    }

    // The adapter code fills bits 56-63, the table number bits 48-55 and the generator value the
    // rest. For example, code 0, table 3 and value 100 give 844424930131968 + 100 =
    // 844424930132068. The fields stay apart only while the value is below 2^48.
    long result = (((long)adapterCode) << 56) | (((long)tableNumber) << 48) | value;

    return result;
  }

  public void setAdapterCode(int number) {
    this.adapterCode = number;
  }

  public static Db openDefault(String userName, String password) {

    GsdbAdapter gsdbAdapter = new GsdbAdapter();
    gsdbAdapter.setHost("localhost");
    gsdbAdapter.setDatabasePath(AppPaths.getDatabaseFile().toString());
    gsdbAdapter.setUserName(userName);
    gsdbAdapter.setPassword(password);
    gsdbAdapter.setEncoding("UNICODE_FSS");
    gsdbAdapter.setWireOptions(4, new int[]{2, 7});
    // These settings match GsdbConnector.openConnection, except that the host is fixed to
    // localhost and the path comes from AppPaths.
    gsdbAdapter.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    gsdbAdapter.setAdapterCode(0);

    return new Db(gsdbAdapter);

  }

}
