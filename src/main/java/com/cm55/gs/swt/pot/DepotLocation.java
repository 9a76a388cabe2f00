/*
 * Immutable pair of a depot number and a location number that finds its depot through the
 * session's Depot store and builds a location record from it, or returns null when no depot has
 * that number. A depot number of 0 makes it invalid and prints as "----"; otherwise it prints like
 * "3-12".
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;

public class DepotLocation {
  public final int depotNo;
  public final int locationNo;
  public DepotLocation() {
    depotNo = -1;
    locationNo = -1;
  }
  public DepotLocation(int depotNumber, int locationNumber) {
    depotNo = depotNumber;
    locationNo = locationNumber;
  }

  public Depot getDepot(Session session) {
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    return depotStore.findByNumber(depotNo);
  }

  public com.cm55.gs.db.server.DepotLocation getLocationRecord(Session session) {
    Depot depot = getDepot(session);
    if (depot==null) return null;
    com.cm55.gs.db.server.DepotLocation locRec = depot.createLocation(locationNo,"");
    return locRec;
  }

  public boolean isValid() {
    if (depotNo==0) return false;
    return true;
  }

  @Override
  public String toString() {
    if (depotNo==0) return "----";
    return depotNo+"-"+locationNo;
  }
}
