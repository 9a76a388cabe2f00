/*
 * Deletes a group and the data tied to it: every customer whose cst_group_id is the group's id,
 * the group itself, and its location with that location's phone and fax records. All work goes
 * through the caller's session and no commit is called here.
 */
package com.cm55.gs.bl.group;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class GroupDeleter {
  private static final Logger log = LogFactory2.getLogger(Group2.class);

  /**
   * グループを削除する
   */
  public static void deleteGroup(Session session, Group2 group) {
    if (log.isTraceEnabled())
      log.trace("deleteGroup "+group);
    
    Customer.CustomerStore custStore = session.getStore(Customer.class);
    custStore.deleteWhere(null, "cst_group_id="+group.f_id);
    Location location = ((Location.LocationStore)session.getStore(Location.class)).findById(group.grp_location_id);
    group.delete(null);
    // When the group's grp_location_id finds no location, only the customers and the group are
    // removed.
    if (location == null) return;
    location.delete(null);
    Phone.PhoneStore phoneStore = session.getStore(Phone.class);
    Phone phone = phoneStore.findById(location.loc_phone_id);
    if (phone != null) phone.delete(null);
    Phone fax = phoneStore.findById(location.loc_fax_id);
    if (fax != null) fax.delete(null);
  }
}
