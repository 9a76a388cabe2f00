/*
 * Builds a Db over a GsdbAdapter for the given host, path, user and password. It uses the same
 * encoding, wire options, repeatable-read isolation and adapter code 0 as GsdbAdapter.openDefault.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Db;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GsdbConnector {

  private static final Log log = LogFactory.getLog(GsdbConnector.class);

  public static Db openConnection(String host, String path, String user, String pass) {
    // The password is left out of the trace log.
    if (log.isTraceEnabled()) log.trace("host:"+host+", path:"+path+", user:"+user);

    GsdbAdapter gsdbAdapter = new GsdbAdapter();
    gsdbAdapter.setHost(host);
    gsdbAdapter.setDatabasePath(path);
    gsdbAdapter.setUserName(user);
    gsdbAdapter.setPassword(pass);
    gsdbAdapter.setEncoding("UNICODE_FSS");
    gsdbAdapter.setWireOptions(4, new int[]{2, 7});
    gsdbAdapter.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    gsdbAdapter.setAdapterCode(0);

    return new Db(gsdbAdapter);

  }

}
