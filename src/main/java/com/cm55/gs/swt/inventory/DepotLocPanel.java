/*
 * Edits one depot location in a dialog. DepotLocDialog passes the location to loadLocation, which
 * fills the bound widgets, and takes back whatever saveLocation returns. saveLocation updates and
 * writes the same location object that loadLocation stored, so loading must happen before saving.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DepotLocPanel extends BasePanel {

  /**
   * A fixed-size dialog, 300 wide, that wraps a new panel. setInput and getOutput simply forward
   * to the panel's load and save methods.
   */
  public static class DepotLocDialog extends BasePanel.DialogBase<DepotLocPanel, DepotLocation> {

    public DepotLocDialog(Control parentControl) {
      super(parentControl, "ロケーション編集", new DepotLocPanel());
      resizable = false; setWidth(300);
    }

    @Override
    protected void setInput(DepotLocation in) {
      panel.loadLocation(in);
    }

    @Override
    protected DepotLocation getOutput() {
      return panel.saveLocation();
    }
  }

  private static final Logger LOG = LogFactory2.getLogger(DepotLocPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/DepotMaster.html#LocEdit");
  }

  public DepotLocPanel() {

    panelItem = new ControllerItem(this,

      new TextItem(null, "",
        new PairedGroup(
          new LabelItem(null, "デポ："),
          new LabelItem("depotLabel", ""),
          new LabelItem(null, "ロケ番号："),
          new Bind("numberText", EditBase.class),
          new LabelItem(null, "ロケ名称："),
          new Bind("nameText", NameTextField.class)
        )

      )

    );
  }

  @Override
  protected void initialize() {
  }

  private final void doNothing() {}

  private DepotLocation depotLoc;

  @FieldMarker public Label depotLabel;
  @FieldMarker public EditBase numberText;
  @FieldMarker public NameTextField nameText;

  /**
   * Keeps the location for saveLocation, then shows its depot as the name followed by the number
   * in full-width parentheses; for example, a depot named Main with number 3 appears as Main（3）.
   */
  public void loadLocation(DepotLocation loc) {
    this.depotLoc = loc;
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    Depot depot = depotStore.findRecord(depotLoc.dpl_depot_id);
    depotLabel.setText(depot.dpt_name+"（"+depot.dpt_number+"）");
    numberText.setInt(depotLoc.dpl_number);
    nameText.setText(depotLoc.dpl_name);
  }

  public DepotLocation saveLocation() {

    // The edited number and name are copied into the location and written inside one session
    // transaction; commit is reached only when write returns normally.
    Transaction savePt = session.begin();
    try {
      depotLoc.dpl_number = numberText.getInt();
      depotLoc.dpl_name = nameText.getText();
      depotLoc.write(this);
      savePt.commit();
    } catch (Exception e) {
      SwtUtils.showNotice(getShell(), "書き込めません。ロケ番号の重複がないか確かめてください");
      return null;
    } catch (Error err) {
      err.printStackTrace();
      throw err;
    }
    finally { savePt.rollback(); }

    return depotLoc;
  }

}
