/*
 * Lists stored system errors in a grid and shows two stack-trace views for the selected one: the
 * upper area holds the recorded throwable's full trace, the lower one its innermost cause.
 * bindListeners loads a SystemErrorList from the database, sets the terminal, version and
 * timestamp columns, and defers selecting the last row. gridSelection fills both areas and enables
 * delete. delete asks for confirmation, removes the row and reselects a neighbouring row.
 */
package com.cm55.gs.swt.systemerror;

import com.cm55.gs.bl.systemerror.SystemErrorList;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * システムエラー一覧。
 */
public class SystemErrorPanel extends BasePanel {

	private static final Logger log = LogFactory2.getLogger(SystemErrorPanel.class);

	@FieldMarker
	public GridControl2 listGrid;

	@FieldMarker
	public Button deleteButton;

	public static class SystemErrorPanelItem extends PanelFactory<SystemErrorPanel> {

		public SystemErrorPanelItem(Control parent) {
			super(parent, "システムエラー一覧", new SystemErrorPanel());
		}
	}

	@FieldMarker
	public SizedBase msgArea1;

	@FieldMarker
	public SizedBase msgArea2;

	private SystemErrorList records;

	@Override
	protected HelpPage getHelpPage() {
	 return  new HelpPage("window/system/SystemError.html");
	}

	/**
	 * パネルを構築
	 */
	public SystemErrorPanel() {

		// The delete button is wired to the delete method by its name string.
		Item2 list = new TextItem(null, "一覧",
				new BorderAttachments.Vertical(
						null, new Bind("listGrid", GridControl2.class),
						new RightAligned(
								new UDButton("deleteButton", "削除", "delete"))));

		Item2 top = new TextItem(null, "トップ",
				new Bind("msgArea1", SizedBase.class));

		Item2 bottom = new TextItem(null, "ボトム",
				new BorderAttachments.Vertical(null, new Bind("msgArea2", SizedBase.class),
						null));

		// Row weights 20, 20 and 60 give the bottom trace area the most height.
		Item2 rootGroup = new WeightedRowGroup(null, new Item2[] { list, top, bottom }, new int[] { 20, 20, 60 });
		panelItem = new ControllerItem(this, rootGroup);
	}

	/** バインド処理 */
	@Override
	protected void bindListeners() {
		records = new SystemErrorList(database);
		listGrid.setMultiSelect(true);
		listGrid.setColumns(new Column[] { new Column("端末", null) {
			@Override
			protected String getCellText(int row) {
				return records.getRow(row).terminalName;
			}
		}, new Column("発生バージョン", null) {
			@Override
			protected String getCellText(int row) {
				String version = records.getRow(row).version;
				// Errors recorded without a version show "----".
				if (version == null)
					version = "----";
				return version;
			}
		}, new Column("日時", null) {
			@Override
			protected String getCellText(int row) {
				return records.getRow(row).timestamp.toString();
			}
		} });
		listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
		// Deferred, so it runs after setRowCount below has sized the grid.
		SwtUtils.invokeLater(new Runnable() {
			@Override
			public void run() {
				listGrid.setSelection(listGrid.getRowCount() - 1, 0);
			}
		});
		listGrid.setRowCount(records.count());
		// Stays disabled until gridSelection reports a row.
		deleteButton.setEnabled(false);
	}

	private final void clearArea() {

	}

	@MethodAnnotation
	protected void gridSelection(GridEvents.GridSelectionEvent event) {
		deleteButton.setEnabled(event.row >= 0);

		if (event.row < 0) {
			msgArea1.setText("");
			msgArea2.setText("");
			return;
		}

		SystemError err = records.getRow(event.row).getRecord();
		Throwable th = err.getThrowable();
		msgArea1.setText(buildMessage(err.sse_version, th));

		// 一番下の例外を示す
		if (th != null) {
			// Follows getCause to the end of the chain; for A caused by B caused by C, the lower
			// area shows C.
			for (;;) {
				Throwable cause = th.getCause();
				if (cause == null)
					break;
				th = cause;
			}
		}
		msgArea2.setText(buildMessage(err.sse_version, th));
	}

	protected String buildMessage(String version, Throwable th) {
		if (th == null)
			return "";
		StringWriter strings = new StringWriter();
		PrintWriter printer = new PrintWriter(strings);
		th.printStackTrace(printer);
		printer.close();

		// A known version becomes a "VERSION:x" first line before the trace.
		if (version == null)
			version = "";
		else
			version = "VERSION:" + version + "\n";
		return version + strings.getBuffer().toString();
	}

	public void clear() {

	}

	@MethodAnnotation
	public void delete(SelectionEvent event) {
		int row = listGrid.getSelectedRow();
		if (row < 0)
			return;
		boolean ok = SwtUtils.askRetry(getShell(), "このエラーを削除しますか？");
		if (!ok)
			return;
		records.delete(row);
		// Deleting the last row steps back one: with 5 rows, deleting row 4 leaves 4 rows and
		// selects row 3.
		if (row >= records.count())
			row--;
		listGrid.setRowCount(records.count());
		listGrid.setSelection(row, 0);
	}
}
