/*
 * Wraps a depot number read from terminal data and looks it up in the Depot store by number.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;

/**
 * POTデータ中のデポ番号。既定のコンストラクタは番号-1（指定無し）になる。
 */
public class DepotRef {
  public final int depotNo;

  public DepotRef() {
    depotNo = -1;
  }

  public DepotRef(int depotNumber) {
    depotNo = depotNumber;
  }

  public Depot getDepot(Session session) {
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    return depotStore.findByNumber(depotNo);
  }

  /** デポ0は無効 */
  public boolean isValid() {
    // Only 0 is invalid, so the default -1 counts as valid; toString shows 0 as a dash and -1 as
    // -1.
    return depotNo != 0;
  }

  @Override
  public String toString() {
    if (depotNo == 0) return "-";
    return String.valueOf(depotNo);
  }
}
