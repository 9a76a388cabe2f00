/*
 * Reads every location of one depot through the session's store, sorts them by location number and
 * lists their toString labels in a ListSelectDialog. The chosen index is mapped back to the
 * location at the same position, so labels and locations must stay in the same order.
 */
package com.cm55.gs.swt.location;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Control;

/**
 * 一つのデポのロケーションを番号順に並べて一つ選ばせるモーダルダイアログ。
 */
public class DepotLocationDialog {

  protected final Control owner;
  protected final String title, groupTitle, message;

  public DepotLocationDialog(Control owner, String title, String groupTitle, String message) {
    this.owner = owner;
    this.title = title;
    this.groupTitle = groupTitle;
    this.message = message;
  }

  /** 開いて選ばれたロケを返す。キャンセルならnull */
  public DepotLocation select(Depot depot) {
    Session session = depot.getSession();
    DepotLocation.DepotLocationFactory store = session.getStore(DepotLocation.class);
    // Ids are looked up by the depot's f_id and then turned into records in a second call.
    DepotLocation[] locations = store.getRecordsByIds(null, store.findIdsByDepot(depot.f_id));
    Arrays.sort(locations, Comparator.comparingInt((DepotLocation loc) -> loc.dpl_number));
    String[] labels = new String[locations.length];
    for (int i = 0; i < locations.length; i++) labels[i] = locations[i].toString();
    int index = new ListSelectDialog(owner, title, groupTitle, message, labels).open();
    // Any negative index is treated as cancel and gives null; otherwise index i returns
    // locations[i], the entry whose label was labels[i], e.g. index 0 is the location with the
    // lowest dpl_number.
    return index < 0? null:locations[index];
  }
}
