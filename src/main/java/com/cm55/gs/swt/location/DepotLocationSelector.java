/*
 * Builds, at construction, a popup list of one depot's locations. Records are fetched by the
 * depot's f_id, sorted by dpl_number and handed to the PopupSelector list with their toString
 * labels. Nothing here reloads the list, so locations added later need a new selector.
 */
package com.cm55.gs.swt.location;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationFactory;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * 一つのデポのロケーションを番号順に選ばせるポップアップ。
 */
public class DepotLocationSelector extends PopupSelector<DepotLocation> {

  /**
   * The locations are read once, when the selector is built.
   * @param parent シェル
   * @param depot 対象デポ
   */
  public DepotLocationSelector(Shell parent, Depot depot) {
    super(parent);
    Session session = depot.getSession();
    DepotLocationFactory store = session.getStore(DepotLocation.class);
    DepotLocation[] locations = store.getRecordsByIds(null, store.findIdsByDepot(depot.f_id));
    Arrays.sort(locations, Comparator.comparingInt((DepotLocation loc) -> loc.dpl_number));
    String[] labels = new String[locations.length];
    for (int i = 0; i < locations.length; i++) labels[i] = locations[i].toString();
    // Items and labels are passed as parallel arrays, index for index, so the sort must happen
    // before the labels are built.
    setItems(getListControl(), locations, labels);
  }
}
