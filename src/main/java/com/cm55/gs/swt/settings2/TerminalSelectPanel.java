/*
 * Lets the user pick an existing terminal or register a new one. A TerminalListPanel fills the
 * main area, with a New button beside it. newTerminal opens TerminalEditPanel.Dialog with no id,
 * commits the session if a terminal id comes back, and reloads the list in every case. The
 * dialog's output is the selected terminal, or null after a notice when nothing is selected.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.ui.SwtUtils;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TerminalSelectPanel extends BasePanel {

  public static class Dialog extends BaseDialog<TerminalSelectPanel, Terminal> {
    public Dialog(Control control) {
      super(control, "端末選択", new TerminalSelectPanel());
    }

    @Override
    public Terminal getOutput() {
      return panel.getSelectedTerminal();
    }
  }


  @SuppressWarnings("unused")
  private static final Logger log = LogFactory2.getLogger(TerminalSelectPanel.class);

  @FieldMarker
  public TerminalListPanel listPanel;

  @FieldMarker
  public Button newButton;

  public TerminalSelectPanel() {
    // The list panel is added as a child panel and stored in the field before its item is placed
    // in the layout.
    addPanel(listPanel = new TerminalListPanel());

    Item2 buttons = new ItemList(new UDButton("newButton", "新規", "newTerminal"));


    Item2 panel = new BorderAttachments.HorizontalAttachments(null, listPanel.getItem(), buttons);


    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new LabelItem(null, "この端末を選択・登録してください"),
      panel,
      null
    ));
  }

  @Override
  protected void initControls() {
  }

  private final void initLocal() {

  }

  // 端末登録ボタン
  @MethodAnnotation
  public void newTerminal(SelectionEvent ee) {
    // A null input makes the edit dialog create a new terminal. A null result means there is
    // nothing to commit.
    Long terminalId = new TerminalEditPanel.Dialog(newButton).open(session, null);

    if (terminalId != null) {
      session.commit();
    }
    // The list is reloaded even when the dialog was cancelled.
    listPanel.reset();
  }

  /**
   * Returns null after showing the notice, so callers must handle a null result.
   */
  public Terminal getSelectedTerminal() {
    Terminal terminal = listPanel.selectedTerminal();
    if (terminal == null) {
      SwtUtils.showNotice(getShell(), "端末を選択してください");
      return null;
    }
    return terminal;
  }
}
