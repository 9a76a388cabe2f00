/*
 * Holds the stock depot id and the allocation location id used for incoming, as a serializable
 * bean. load reads it from the preference store, creating it if absent. The getters resolve each
 * id to its record through the session's stores.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serializable;

@Bean
public class IncomingSetting implements Serializable {

  private static final long serialVersionUID = 1L;
  public Long stock_depot_id; // 在庫倉庫
  public Long alloc_loc_id; // 在庫引当先ロケーション

  public Depot getStockDepot(Session session) {
    Depot.DepotStore store = session.getStore(Depot.class);
    return store.findRecord(stock_depot_id);
  }

  public DepotLocation getAllocLocation(Session session) {
    DepotLocation.DepotLocationFactory store = session.getStore(DepotLocation.class);
    return store.findRecord(alloc_loc_id);
  }
  
  /**
   * True only when both ids resolve to existing records. A missing id or record on either side
   * gives false.
   */
  public static boolean isConfigured(Session session) {
    IncomingSetting setting = load(session);
    if (setting.getStockDepot(session) == null) return false;
    if (setting.getAllocLocation(session) == null) return false;
    return true;
  }

  public static IncomingSetting load(Session session) {
    Preference.PreferenceStore prefStore = session.getStore(Preference.class);
    IncomingSetting setting = prefStore.getOrCreateInstance(IncomingSetting.class, true);
    return setting;
  }

}
