/*
 * Shows text fetched from the server's LogService in a read-only area and lets a check box switch
 * that service's running state. initControls reads the current state into the check box and fills
 * the area once, and the update button fetches the text again on demand.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.service.LogService;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ServerStatsPanel extends BasePanel {

  public static class Dialog extends BasePanel.PanelFactory<ServerStatsPanel> {
    public Dialog(Control control) {
      super(control, "サーバソケット統計情報", new ServerStatsPanel());
    }
  }

  @FieldMarker
  public Button enabledCheck;
  
  @FieldMarker
  public SizedBase statArea;
  
  /**
   * Obtained in initControls; both handlers use it, so they rely on initControls having run.
   */
  private LogService serverStats;
  
  public ServerStatsPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "",
      new VerticalAttachments(
        new CommandButton("enabledCheck", "ソケット統計をON", "enabledChecked"),
        new VerticalAttachments(null, new Bind("statArea", SizedBase.class),
          new RightAligned(new UDButton(null, "表示更新", "update"))),
          null)));
  }

  @Override
  protected void initControls() {
    statArea.setEditable(false);
    serverStats = AppConfig.server.getService();
    enabledCheck.setSelection(serverStats.isRunning());
    update(null);
  }
  
  private final void prepare() {
  }
  
  @MethodAnnotation
  public void enabledChecked(SelectionEvent e) {
    // Sends the new check box state straight to the server; nothing is kept locally.
    serverStats.setRunning(enabledCheck.getSelection());
  }
  
  @MethodAnnotation
  public void update(SelectionEvent e) {
    // Called with null from initControls, since the event argument is not used.
    statArea.setText(serverStats.getVersionInfo());
  }
}
