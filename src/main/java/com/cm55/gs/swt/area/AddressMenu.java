/*
 * Offers a single address operation that copies the customers linked to the selected location ids
 * onto the shared customer clipboard.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.tree.OperationPanel;

public class AddressMenu extends OperationPanel {

  public AddressMenu() {
    super("住所操作", new Operation[] {});
    // clipAction is an instance field that is only initialized after super returns, so an empty
    // array is passed first and the real list is set here.
    operations = new Operation[] {clipAction};
  }

  private Operation clipAction = new Operation("クリップへ") {
    @Override
    protected void run(ClassTree.Node node, Long[] ids) {
      Location.LocationStore locStore = database.getStore(Location.class);
      CustomerClipboard.getInstance().add(database, locStore.getCustomerIds(ids));
    }
  };

}
