/*
 * Panel that manages terminals: a TerminalListPanel and a read-only summary area, weighted 80 to
 * 20, sit beside buttons for new, edit, delete and disconnect. Selection events from the list
 * enable the selection-dependent buttons and fill the summary with the log name the server reports
 * for the terminal. The new and edit handlers run TerminalEditPanel.Dialog and commit on success.
 * Delete and disconnect confirm with the user, call the server settings service with the terminal
 * id, and reload the list.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.service.LogService;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TerminalListEditPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(TerminalListEditPanel.class);

	@FieldMarker
	public TerminalListPanel listPanel;

	@FieldMarker
	public SizedBase summaryArea;

	@FieldMarker
	public Button newButton;

	@FieldMarker
	public Button editButton;

	@FieldMarker
	public Button delButton;

	@FieldMarker
	public Button disconnectButton;

	@Override
	protected HelpPage getHelpPage() {
	  return new HelpPage("window/server/TerminalList.html");
	}

	public TerminalListEditPanel() {
	  if (log.isTraceEnabled()) log.trace("TerminalListEditPanel()");

	  addChild(listPanel = new TerminalListPanel());
	  Item2 buttons = new ItemList(
			new Item2[] {
					new UDButton("newButton", "新規", "newTerminal"),
					new UDButton("editButton", "編集", "editTerminal"),
					new UDButton("delButton", "削除", "delTerminal"),
					new LabelItem(null, ""),
					new UDButton("disconnectButton", "切断", "disconnect")
	});

		panelItem = new ControllerItem(this,
				new BorderAttachments.HorizontalAttachments(
				    null,
				    new WeightedRowGroup(new Item2[] {
				        listPanel.getPanelItem(),
				        new Bind("summaryArea", SizedBase.class)},
				        new int [] {80, 20}),
				        buttons));
	}

	@Override
	protected void setupPanel() {

		listPanel.addListener(TerminalListPanel.Selection.class, new Object() {
			@MethodAnnotation
			public void processEvent(TerminalListPanel.Selection selection) {
			  // A null terminal disables all three selection-dependent buttons and clears the
			  // summary.
			  boolean enabled = selection.terminal != null;
				editButton.setEnabled(enabled);
				delButton.setEnabled(enabled);
				disconnectButton.setEnabled(enabled);

				if (selection.terminal == null) {
				  summaryArea.setText("");
				} else {
				  LogService serverAdmin = AppConfig.server.getSettings();
    		  summaryArea.setText(serverAdmin.getLogName(selection.terminal.terminalId));
				}
			}
		});
		summaryArea.setEditable(false);
		// Starts with no selection, so the edit, delete and disconnect buttons start disabled.
		resetButtons();
	}

  private final void placeholder() {}

	private void resetButtons() {
		editButton.setEnabled(false);
		delButton.setEnabled(false);
		disconnectButton.setEnabled(false);
		summaryArea.setText("");
	}

	@MethodAnnotation
	public void newTerminal(SelectionEvent e) {
	  Long newId = new TerminalEditPanel.Dialog(newButton).edit(session, null);
      if (log.isTraceEnabled()) log.trace("newTerminal result "+newId);
	  // A null id from the dialog means there is no record to save, so nothing is committed.
	  if (newId == null) return;
	  // The commit has to come before listPanel.reset, because reset rolls back its session and
	  // would discard anything not yet committed there.
	  session.commit();
	  listPanel.reset();
	}

	@MethodAnnotation
	public void editTerminal(SelectionEvent e) {
		Terminal terminal = listPanel.selectedTerminal();
		if (terminal == null) return;

		// Passing the selected terminal's f_id edits that record, where newTerminal passes null.
		Long resultId = new TerminalEditPanel.Dialog(newButton).edit(session, terminal.f_id);
		if (resultId == null) return;
		session.commit();
		listPanel.reset();
	}

	@MethodAnnotation
	public void delTerminal(SelectionEvent e) {
		Terminal terminal = listPanel.selectedTerminal();
		if (terminal == null) return;

		boolean yes = SwtUtils.askRetry(delButton.getShell(), "端末 " + terminal.trm_name + " を削除しますか？\n※削除できない場合もあります。");
		if (!yes) return;
		// A false result from the server call for this id is reported as a failed delete and
		// leaves the list unchanged.
		if (!AppConfig.server.getSettings().isTraceEnabled(terminal.f_id)) {
		  SwtUtils.showNotice(delButton.getShell(), "削除できませんでした");
		  return;
		}
		// The list is reloaded and the buttons reset, since the selected row may no longer exist.
		listPanel.reset();
		resetButtons();
	}

	@MethodAnnotation
	public void disconnect(SelectionEvent e) {
		Terminal terminal = listPanel.selectedTerminal();
		if (terminal == null) return;

		boolean yes = SwtUtils.askRetry(delButton.getShell(), "端末 " + terminal.trm_name + " を強制切断しますか？");
		if (!yes) return;
    // Unlike delete, a false result still falls through to the list reload.
    boolean result = AppConfig.server.getSettings().isLogEnabled(terminal.f_id);
    if (!result) {
      SwtUtils.showNotice(getShell(), "切断できません。\n既に切断しているか、操作中に切断されたか、自端末を切断しようとしました。");
	  }
	  listPanel.reset();
	}

  /** 端末リストのウィンドウ */
  public static class EditWindow extends BasePanel.PanelFactory<TerminalListEditPanel> {
    /**
     * Wraps a new TerminalListEditPanel in a window titled 端末リスト.
     */
    public EditWindow(Control parent) {
      super(parent, "端末リスト", new TerminalListEditPanel());
    }
  }


}
