/*
 * Register tab that shows ExpiryLimitGrid under a title. Entering the tab loads an ExpiryModel for
 * the current terminal's depot inside a progress dialog and passes it to the grid. Leaving the tab
 * empties the grid and rolls back the session.
 */
package com.cm55.gs.swt.register.expiry;

import com.cm55.gs.bl.stock.ExpiryModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.graphics.Font;

public class ExpiryLimitPanel extends BasePanel implements RegisterTab {
  
  protected ExpiryLimitGrid grid;

  public ExpiryLimitPanel() {
    // The grid is registered as a child before its panel item is embedded in this panel's layout.
    addChild(grid = new ExpiryLimitGrid());
    this.panelItem = new ControllerItem(this,new TextItem(null, "消費・賞味期限切れ可能性商品", grid.getPanelItem()));
  }

  @Override
  public void onEnterTab() {
    ExpiryModel model=null;
    try {
    model = new ProgressDialog(this.getShell(), "期限調査中", true).run(new com.cm55.ui.ProgressDialog.Task<ExpiryModel>() {
      @Override
      public ExpiryModel execute(ProgressTracker info) {
        ExpiryModel model = new ExpiryModel(session);
        // The depot is set before load so that only this terminal's depot is examined.
        model.setDepot(Terminal.loadCurrent(session).getDepot());
        model.load(info);
        return model;
      }
    });
    } 
    catch (ProgressTracker.ProgressException pte) {
      // If the progress task fails, the grid gets null and shows no rows.
      model=null;
    }
    grid.setModel(model);
  }
  
  
  @Override
  public boolean onLeaveTab() {
    grid.setModel(null);
    // Rolls back anything the session did not commit during the tab visit; leaving is never
    // refused.
    session.rollback();
    return true;
  }

  @Override
  public boolean canLeave(boolean active) {
    return true;
  }

  @Override
  public void setFont(Font font) {
  }

  @Override
  public void setFocus() {
  }
}
