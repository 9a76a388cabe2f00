/*
 * Builds a titled group that offers either all servers or one particular server. createControl
 * lays out an "all" button and a server button with a label, and starts with "all" selected.
 * initServerSelector must be called before the server button is used, because selectServer shows
 * the ServerChooser popup. Choosing a server shows its name, deselects "all" and stores the
 * server, while showAll clears the label and the stored server. Both paths call the overridable
 * onServerSelected, with null meaning all servers.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Server;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.chooser.ServerChooser;
import com.cm55.ui.Binder;
import com.cm55.ui.CommandAction;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * すべて、または特定のサーバを選択するためのコントロール。
 */
public class ServerSelectPanel extends ControlBuilder2 {

  /**
   * Passed to ServerChooser when initServerSelector creates it.
   */
  protected boolean omitCenter;
  protected String groupTitle;
  protected String allTitle;
  protected String serverTitle;

  protected ServerChooser serverSelector;

  /**
   * Null means all servers. Only showAll and the popup callback set it.
   */
  protected Server selectedServer = null;

  @FieldMarker public Button allButton;
  @FieldMarker public Button serverButton;
  @FieldMarker public Label serverLabel;

  public ServerSelectPanel(boolean omitCenter, String groupTitle, String allTitle, String serverTitle) {
    this.omitCenter = omitCenter;
    this.groupTitle = groupTitle;
    this.allTitle = allTitle;
    this.serverTitle = serverTitle;
  }


  @Override
  public Control createControl(Binder conv, Composite parent, Object controller) {
    // This object, not the outer controller, is the binding target, so the button and label names
    // and the handler names resolve to members of this class.
    Control control = conv.createControl(parent, (Object) this, (Item2) new TextItem(null, groupTitle,
      new PairedGroup(
        new CommandAction("allButton", allTitle, "showAll")
        ,
        new PairedGroup(
          new UDButton("serverButton", serverTitle, "selectServer")
          ,
          new LabelItem(
            "serverLabel", "")
        )
      )
    ));

    // Starts in the all-servers state, which matches selectedServer being null.
    allButton.setSelection(true);
    return control;
  }

  public void initServerSelector(Shell shell, Session conn) {
    serverSelector = new ServerChooser(shell, conn, omitCenter);
  }

  public void showAll(SelectionEvent ev) {
    serverLabel.setText("");
    selectedServer = null;
    onServerSelected(null);
  }

  public void selectServer(SelectionEvent ev) {
    // SWT.RIGHT is passed as the popup's placement argument. The callback runs only when a server
    // is picked.
    serverSelector.show(serverButton, SWT.RIGHT, new PopupSelector.IndexCallback<Server>() {
      @Override
      public void onSelected(Server server) {
        serverLabel.setText(server.getName());
        allButton.setSelection(false);
        selectedServer = server;
        onServerSelected(server);
      }
    });
  }

  /**
   * Hook for subclasses. It receives the chosen server, or null after showAll, and does nothing by
   * default.
   */
  protected void onServerSelected(Server s) { }

  public Server getSelectedServer() {
    return selectedServer;
  }
}
