/*
 * Maintains the ordered list of customer return reasons in a grid, with add, rename, delete and
 * move up or down. Inserts, renames and deletes go to the store at once. Reordering changes only
 * the slots list until write renumbers crr_order from 0 to n-1 and writes each record. The dialog
 * calls write on close, just before committing the savepoint it took in show. The grid reads cell
 * text from slots by row index, so every change to slots is followed by a row-count update or a
 * redraw.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ReturnReasonPanel extends BasePanel {

	private static final Logger logger = LogFactory2.getLogger(ReturnReasonPanel.class);

	@FieldMarker
	public GridControl2 listGrid;

	/**
	 * Row i of the grid is slots.get(i); the list order is the display order.
	 */
	private ArrayList<CustomerReturnReason> slots;

	@FieldMarker
	public Button newButton;

	@FieldMarker
	public Button editButton;

	@FieldMarker
	public Button deleteButton;

	@FieldMarker
	public Button upButton;

	@FieldMarker
	public Button downButton;

	/**
	 * Set in init and used to create new records.
	 */
	protected CustomerReturnReason.CustomerReturnReasonStore store;

	@Override protected HelpPage getHelpPage() { return new HelpPage("window/register/ReturnReason.html"); }

	/**
	 * Lays out the grid with the edit buttons at the top right and the up and down buttons at the
	 * bottom right.
	 */
	public ReturnReasonPanel() {
		Item2 gridItem = new TextItem(null, "顧客返品理由リスト", new Bind("listGrid", GridControl2.class));
		Item2 buttonsItem = new ItemList(
			new Item2[] {
				new UDButton("newButton", "新規(&N)", "newSlot"),
				new UDButton("editButton", "編集(&E)", "editSlot"),
				new UDButton("deleteButton", "削除(&R)", "deleteSlot")
			}
		);
		Item2 upDownItem = new ItemList(
				new Item2[] {
					new UDButton("upButton", "上へ(&U)", "upSlot"),
					new UDButton("downButton", "下へ(&D)", "downSlot")
				}
			);
		this.panelItem = new ControllerItem(this,
				new BorderAttachments.HorizontalAttachments(
					null, gridItem,
					new BorderAttachments.VerticalAttachments(
							buttonsItem,
							null,
							upDownItem)
				)
			);
	}

	@Override
	protected void init() {
		store = (CustomerReturnReason.CustomerReturnReasonStore) session.getStore(CustomerReturnReason.class);
		// Copied into an ArrayList because the list returned by Arrays.asList is fixed-size, and
		// remove and add are used on it later.
		slots = new ArrayList<>(Arrays.asList(store.findAllSorted()));
		listGrid.setRowCount(slots.size());
		listGrid.redraw();
		// Runs after the row count is set; it also registers the selection listener that drives
		// the buttons.
		configureGrid();
	}

	private final void configureGrid() {
		// Buttons that need a selection stay disabled until slotSelection enables them.
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
		upButton.setEnabled(false);
		downButton.setEnabled(false);
		listGrid.setColumns(new Column[] { nameColumn });
		listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
		listGrid.setMultiSelect(true);
	}

	@MethodAnnotation
	public void slotSelection() {
		// A negative row means nothing is selected, and all four buttons are disabled.
		int row = listGrid.getSelectedRow();
		editButton.setEnabled(row >= 0);
		deleteButton.setEnabled(row >= 0);
		upButton.setEnabled(row >= 0);
		downButton.setEnabled(row >= 0);
	}

	@MethodAnnotation
	public void newSlot(SelectionEvent e) {
		String result = InputDialog.promptText(listGrid.getControl(), "新規理由", "返品理由を入力します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", null, 42);
		// A null result means the prompt was cancelled.
		if (result == null) return;
		CustomerReturnReason slot = store.newRecord();
		slot.crr_reason = result;
		// The order equals the current size, so the new reason goes at the end; with three
		// existing reasons it gets order 3.
		slot.crr_order = slots.size();
		slot.insert(null);
		slots.add(slot);
		listGrid.setRowCount(slots.size());
		// Selects the newly appended last row.
		listGrid.setSelection(slots.size() -1, 0);
	}

	@MethodAnnotation
	public void editSlot(SelectionEvent e) {
		CustomerReturnReason slot = selectedSlot();
		if (slot == null) return;
		String result = InputDialog.promptText(listGrid.getControl(), "理由変更", "理由を編集します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", slot.crr_reason, 42);
		if (result == null) return;
		slot.crr_reason = result;
		// Writes only this record; the grid is redrawn so it shows the new text.
		slot.write(null);
		listGrid.redraw();
	}

	@MethodAnnotation
	public void deleteSlot(SelectionEvent e) {
		CustomerReturnReason slot = selectedSlot();
		if (slot == null) return;
		// Proceeds only if the user confirms.
		boolean yes = SwtUtils.askRetry(deleteButton.getShell(), "この返品理由を削除しますか？\n※既に使用されている場合は削除できません。");
		if (!yes) return;
		try {
			// If the delete throws, a notice is shown and slots is left unchanged, so the grid
			// still matches the stored rows.
			slot.deleteRecord(null);
		} catch (Exception e1) {
			SwtUtils.showNotice(deleteButton, "削除できませんでした");
			return;
		}
		// The remaining records keep their old crr_order values, leaving a gap until write
		// renumbers them.
		slots.remove(slot);
		listGrid.setRowCount(slots.size());
		listGrid.redraw();
	}

	@MethodAnnotation
	public void upSlot(SelectionEvent e) {
		int row = listGrid.getSelectedRow();
		// Covers both no selection (-1) and the top row. For example, row 2 is removed and
		// reinserted at index 1, and the selection follows it.
		if (row <= 0) return;
		CustomerReturnReason slot = slots.remove(row);
		slots.add(--row, slot);
		listGrid.redraw();
		listGrid.setSelection(row, 0);
	}

	@MethodAnnotation
	public void downSlot(SelectionEvent e) {
		int row= listGrid.getSelectedRow();
		// No selection, or the last row, cannot move down; with four slots, row 3 returns here.
		if (row < 0 || row >= slots.size() - 1) return;
		CustomerReturnReason slot = slots.remove(row);
		slots.add(++row, slot);
		listGrid.redraw();
		listGrid.setSelection(row, 0);
	}

	/**
	 * Returns null when no row is selected.
	 */
	protected CustomerReturnReason selectedSlot() {
		int row= listGrid.getSelectedRow();
		if (row < 0) return null;
		return slots.get(row);
	}

	/**
	 * Sets each record's order to its list index and writes every record, so moves and gaps from
	 * deletes are saved together.
	 */
	protected void write() {
		for (int i = 0; i < slots.size(); i++) {
			CustomerReturnReason slot = slots.get(i);
			slot.crr_order = i;
			slot.write(null);
		}
	}

	/**
	 * Column base that resolves a grid row to its slot in the list.
	 */
	protected class ReasonColumn extends Column {
		protected ReasonColumn(String name, String width) {
			super(name, width);
		}
		protected CustomerReturnReason getSlot(int row) {
			return slots.get(row);
		}
	}

	/**
	 * A field initializer, so it is set before the constructor body runs and before configureGrid
	 * uses it in init.
	 */
	protected ReasonColumn nameColumn = new ReasonColumn("名称", null) {
		@Override public String getCellText(int row) {
			return getSlot(row).crr_reason;
		}
	};

	/**
	 * Modal dialog hosting the panel with Help and Close buttons.
	 */
	public static class ReturnReasonDialog extends SizedDialog {

		protected ReturnReasonPanel panel = new ReturnReasonPanel();

		/**
		 * Savepoint taken in show and committed in onClose.
		 */
		Transaction transaction;

		public ReturnReasonDialog(Control parentControl) {
			super(parentControl, "顧客返品理由", DialogShell.ModalType.PRIMARY_MODAL, true);
			new Binder().bind(content, this,
				new MarginItem(
					new BorderAttachments.VerticalAttachments(
							null, panel.getItem(),
							new BorderAttachments.HorizontalAttachments(
									new UDButton(null, "ヘルプ", "help"), null,
									new UDButton(null, "閉じる", "close")

							)
					)
				)
			);
		}

		@MethodAnnotation
		public void help(SelectionEvent e) {
			new HelpPage("window/register/ReturnReason.html").show();
		}

		@Override public void show(Session session) {
			// The savepoint is taken before the panel is set up, so every change made through the
			// panel falls inside it.
			transaction = session.savepoint();
			panel.setup(session, getShell());
			open(session);
		}

		@MethodAnnotation
		public void close(SelectionEvent e) {
			close();
		}

		/** Writes the panel and commits the savepoint taken in show when the dialog closes. */
		@Override
		protected void onClose() {
			panel.write();
			transaction.commit();
			super.onClose();
		}
	}
}
