/*
 * Edits a terminal's name and the depot it is linked to. Dialog passes the terminal id to
 * setTerminal, which reads the record and fills the name field and the depot button. selectDepot
 * opens a DepotSelector popup, created once and then reused, and stores the depot that is picked.
 * saveTerminal runs as the dialog's output: it rereads the record, or creates a new one on the
 * center server, then writes the name and depot and returns the record id. The depot field is
 * shared by setTerminal, the popup callback and saveTerminal.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TerminalEditPanel extends BasePanel {

  /**
   * Input is a terminal id, where a null or unknown id leads to a new terminal. Output is the id
   * of the written record.
   */
  public static class Dialog extends DialogBase<TerminalEditPanel, Long> {
    public Dialog(Control control) {
      super(control, "端末設定", new TerminalEditPanel());
      resizable = true;
      setWidth(400);
    }

    @Override
    protected void setInput(Long terminalId) {
      panel.setTerminal(terminalId);
    }

    @Override
    protected Long getOutput() {
      return panel.saveTerminal();
    }
  }

  // UI
  @FieldMarker
  public NameTextField nameEdit;
  @FieldMarker
  public Button depotButton;

  // Model
  private Long terminalId;
  
  /**
   * The depot chosen for the terminal. If it is null, the terminal is saved with no depot.
   */
  private Depot depot;

  /**
   * Created on the first selectDepot click and reused after that.
   */
  private DepotSelector depotChooser;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/server/TerminalList.html#Edit");
  }

  public TerminalEditPanel() {
    Item2 items = new PairedGroup(
      new LabelItem(null, "名称"), new Bind("nameEdit", NameTextField.class),
      new LabelItem(null, "出入対象"), new UDButton("depotButton", "", "selectDepot")
    );
    panelItem = new ControllerItem(this, items);
  }

  @Override
  protected void initControls() {
  }

  private final void initLocal() {
  }

  public void setTerminal(Long terminalId) {
    this.terminalId = terminalId;

    Terminal terminal = (Terminal) session.findRecord(terminalId);
    // If no record is found, the fields keep their current contents, and saveTerminal later
    // creates a new record.
    if (terminal != null) {
      nameEdit.setText(terminal.trm_name);
      depot = terminal.getDepot();
      // For a terminal without a depot, the button keeps its initial empty text.
      if (depot != null)
        depotButton.setText(depot.dpt_name);
    }
  }


  @MethodAnnotation
  public void selectDepot(SelectionEvent ee) {
    if (depotChooser == null) {
      depotChooser = new DepotSelector(depotButton.getShell(), session);
    }
    depotChooser.show(
      depotButton,
      1024,
      new PopupSelector.IndexCallback<Depot>() {
        @Override
        public void onSelected(Depot depot) {
          // The outer field has to be named explicitly because the callback parameter shadows it.
          TerminalEditPanel.this.depot = depot;
          depotButton.setText(depot.dpt_name);
        }
      });
  }

  public Long saveTerminal() {
    // The record is looked up again rather than cached, so a missing record here means a new
    // terminal.
    Terminal terminal = (Terminal) session.findRecord(terminalId);
    if (terminal == null) {
      Terminal.TerminalFactory store = (Terminal.TerminalFactory) session.getFactory(Terminal.class);
      terminal = store.newRecord();
      Server.ServerFactory serverStore = (Server.ServerFactory) session.getFactory(Server.class);
      // A new terminal is assigned to the center server's id.
      terminal.trm_server_id = serverStore.getCenter().f_id;
    }
    terminal.trm_name = nameEdit.getText();
    if (depot != null) {
      terminal.trm_depot_id = depot.f_id;
    }
    else {
      terminal.trm_depot_id = null;
    }
    // Writes the record with a null argument. There is no commit here; TerminalSelectPanel commits
    // after it receives a non-null id.
    terminal.write(null);
    return terminal.f_id;
  }
}
