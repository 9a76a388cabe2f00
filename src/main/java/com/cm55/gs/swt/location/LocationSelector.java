/*
 * Builds, once at construction, a popup list of every location across all depots, sorted first by
 * the owning depot's dpt_number and then by dpl_number, each labelled by its toString.
 */
package com.cm55.gs.swt.location;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * すべてのデポのロケーションを、デポ番号・ロケ番号順に選ばせるポップアップ。
 */
public class LocationSelector extends PopupSelector<DepotLocation> {

  /**
   * The locations are read once, when the selector is built.
   */
  public LocationSelector(Shell parent, Session session) {
    super(parent);
    DepotLocation.DepotLocationFactory store = session.getStore(DepotLocation.class);
    DepotLocation[] locations = store.getAllRecords(null);
    // E.g. locations given as (depot 2, loc 1), (depot 1, loc 3), (depot 1, loc 1) are sorted to
    // (1,1), (1,3), (2,1).
    Arrays.sort(locations, Comparator.comparingInt((DepotLocation loc) -> depotNumber(loc)).thenComparingInt(loc -> loc.dpl_number));
    String[] labels = new String[locations.length];
    for (int i = 0; i < locations.length; i++) labels[i] = locations[i].toString();
    setItems(getListControl(), locations, labels);
  }

  /**
   * A location whose getDepot gives null gets Integer.MAX_VALUE and so sorts after every location
   * that has a depot.
   */
  private static int depotNumber(DepotLocation loc) {
    Depot depot = loc.getDepot();
    return depot == null? Integer.MAX_VALUE:depot.dpt_number;
  }
}
