/*
 * A panel and dialog for naming the current terminal and choosing its depot. loadData loads the
 * current Terminal and fills the name field and depot list from its name and depot id.
 * saveTerminal checks both values, writes them into that same Terminal, stores it and makes it
 * current. The dialog output is saveTerminal's result: true on save, null when a check fails.
 */
package com.cm55.gs.swt.terminal;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

import org.eclipse.swt.widgets.Control;

// 端末名称と出入デポを設定するパネル
public class TerminalPanel extends BasePanel {

  public static class TerminalDialog extends BaseDialog<TerminalPanel, Boolean> {

    public TerminalDialog(Control control) {
      super(control, "端末設定", new TerminalPanel());
      autoPack = true;
      // A minimum width of 300 stops the auto-packed dialog from shrinking too far.
      this.setMinimumWidth(300);
    }
    @Override
    protected Boolean getOutput() {
      return panel.saveTerminal();
    }
  }

  @Override
  protected HelpPage getHelp() {return new HelpPage("window/system/AloneTerminal.html");}

  private static final Logger LOG = LogFactory2.getLogger(TerminalPanel.class);

  private Terminal terminal;
  @FieldMarker public NameTextField nameText;
  @FieldMarker public DisplayableDepotList depotPanel;

  public TerminalPanel() {

    add(depotPanel = new DisplayableDepotList(false, null));
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
        new PairedGroup(
          new NamedLabel(null, "端末名称："), new Bind("nameText", NameTextField.class),
          new NamedLabel(null, "出入デポ："), depotPanel.getItem()
      ))
    );
  }

  @Override
  protected void loadData() {

    terminal = Terminal.loadCurrent(session);

    // 端末名称
    nameText.setText(terminal.trm_name);

    // デポ
    Depot depot = (Depot)session.findById(terminal.trm_depot_id);
    depotPanel.setDepot(depot);
  }

  public Boolean  saveTerminal() {

    // 端末名称
    String s = TextUtil.nullIfBlank(nameText.getText());
    // A name that nullIfBlank turns into null is rejected with an alert, and nothing is written.
    if (s == null) {
      SwtUtils.showAlert(getShell(), "端末名称を指定してください");
      return null;
    }

    // デポ
    Depot depot = depotPanel.getDepot();
    // With no depot chosen, the dialog likewise alerts and returns null, leaving the terminal
    // unchanged.
    if (depot == null) {
      SwtUtils.showAlert(getShell(), "出入デポを指定してください");
      return null;
    }

    terminal.trm_name = s;
    terminal.trm_depot_id = depot.f_id;
    terminal.write(null);

    // The terminal is made current only after it has been written.
    Terminal.setCurrent(terminal);

    return true;
  }
}
