/*
 * Lists the suppliers linked to one maker id, each shown by its supplier group's name. The editor
 * subclass lets the user link new suppliers through a popup selector or unlink the selected one.
 * setRecordById stores the id and rebuilds the list from the MakerSupplier store, looking up each
 * supplier's group in the Group2 store. supplierNameList and supplierList are filled in step, so a
 * row index also indexes its Supplier. Link rows are inserted and deleted in the store directly by
 * the handlers.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.popup.PopupSelectedEvent;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SelectList;
import com.cm55.ui.SelectList.SelectionInfo;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * メーカーが取引を持つ仕入先のパネル
 * 
 */
public class SupplierPanel extends RecordPanel<Maker> {

	private static final Log log = LogFactory.getLog(SupplierPanel.class);

	protected Long makerId;

	protected MakerSupplierStore supplierService;
	protected GroupStore groupService;

	@FieldMarker public Button addButton;
	@FieldMarker public Button removeButton;
	/**
	 * Row i of supplierNameList shows the group name of supplierList.get(i); refreshView and both
	 * handlers keep the two lists in step.
	 */
	@FieldMarker public SelectList supplierNameList;
	@FieldMarker public ArrayList<Supplier> supplierList;

	protected SupplierPanel(boolean editorMode) {
		super(Maker.class, editorMode);
	}

	protected void create() {
		Item2 controls = null;
		// The buttons exist only in editor mode. Their ids and handler names match the
		// addButton/removeButton fields and the addSupplier/removeSupplier methods.
		if (editorMode) {
			controls = new AlignedItem.RightAligned(new ItemGroup(new UDButton("addButton", "追加", "addSupplier"),
					new UDButton("removeButton", "除去", "removeSupplier")));
		}
		panelItem = new BorderAttachments.VerticalAttachments(null, new Bind("supplierNameList", SelectList.class),
				controls);
		this.panelItem = new ControllerItem(this, panelItem);
	}

	@Override
	protected void bindServices() {
		this.supplierService = (MakerSupplierStore) session.getStore(MakerSupplier.class);
		this.groupService = (GroupStore) session.getStore(Group2.class);
		// The string names listSelection, which refreshes the buttons on each list selection.
		this.supplierNameList.addChildListener(SelectionInfo.class, this, "listSelection");
	}

	@MethodAnnotation
	public void listSelection() {
		updateButtons();
	}

	@Override
	public boolean setRecordById(Long maker_id) {
		this.makerId = maker_id;
		refreshView();
		return true;
	}

	@Override
	public boolean setRecord(Maker maker) {
		return true;
	}

	@Override
	protected void refreshView() {
		// With no maker id the empty array stays, so the list is only cleared.
		Supplier[] suppliers = new Supplier[0];

		if (this.makerId != null)
			suppliers = supplierService.findSuppliersByMaker(this.makerId);

		this.supplierNameList.clearItems();
		this.supplierList = new ArrayList<>();

		for (Supplier supplier: suppliers) {
			// The displayed text is the group's grp_name, so findRecord must return a group for
			// each sup_group_id before grp_name is read.
			Group2 group = groupService.findRecord(supplier.sup_group_id);
			this.supplierNameList.addItem(group.grp_name);
			this.supplierList.add(supplier);
		}

		updateButtons();
	}

	public static class SupplierPanelView extends SupplierPanel {
		public SupplierPanelView() {
			super(false);
			create();
		}
	}

	/**
	 * 対象とするメーカーへ仕入先を設定する。
	 * 
	 * 
	 */
	public static class SupplierPanelEditor extends SupplierPanel {
		public SupplierPanelEditor() {
			super(true);
			create();
		}

		protected PopupSelector supplierSelector;

		@Override
		protected void bindServices() {
			super.bindServices();
			// super.bindServices runs first, so the stores exist before any selection arrives.
			// addButton must already be bound because its shell is passed to the selector.
			this.supplierSelector = new PopupSelector(addButton.getShell(), session);
			// Picks made in the popup come back through supplierSelection below.
			this.supplierSelector.addChildListener(PopupSelectedEvent.class, this, "supplierSelection");
		}

		@Override
		protected void updateButtons() {
			int index = supplierNameList.getSelectionIndex();
			removeButton.setEnabled(this.enabled && index >= 0);
		}

		@MethodAnnotation
		public void addSupplier(SelectionEvent e) {
			// The popup opens at addButton with SWT.DOWN; the chosen supplier arrives later as a
			// PopupSelectedEvent, not as a return value.
			this.supplierSelector.open(addButton, SWT.DOWN);
		}

		@MethodAnnotation
		public void supplierSelection(PopupSelectedEvent e) {
			Supplier supplier = (Supplier) e.object;
			// A null selection ends the handler with no change to the store or the lists.
			if (supplier == null)
				return;

			// 同一のものが既に登録されているかチェック
			for (Supplier s : supplierList) {
				// The duplicate check compares f_id, so a fresh record for a linked supplier is caught.
				if (!java.util.Objects.equals(s.f_id, supplier.f_id))
					continue;
				// On a match, including two null ids under Objects.equals, the store and lists are
				// left unchanged.
				SwtUtils.showNotice(addButton.getShell(), "既に登録されています");
				return;
			}

			// 登録する
			MakerSupplier rec = supplierService.newRecord();
			rec.mks_maker_id = makerId;
			rec.mks_supplier_id = supplier.f_id;
			rec.insert(null);
			
			Group2 group = groupService.findRecord(supplier.sup_group_id);
			supplierNameList.addItem(group.grp_name);
			this.supplierList.add(supplier);

			// The appended row is selected, so updateButtons enables Remove for it.
			supplierNameList.select(this.supplierNameList.count() - 1);
			updateButtons();
		}

		@MethodAnnotation
		public void removeSupplier(SelectionEvent e) {
			int index = supplierNameList.getSelectionIndex();
			if (index < 0)
				return;

			boolean yes = SwtUtils.askRetry(removeButton.getShell(),
					"仕入先「" + supplierNameList.getItem(index) + "」を除去するのですね？");
			if (!yes)
				return;

			// 仕入先を取得する
			Supplier supplier = supplierList.get(index);
			// The link is deleted by maker id and supplier id, then the row is removed from both
			// lists at the same index.
			this.supplierService.deleteLink(makerId, supplier.f_id);
			this.supplierNameList.removeItem(index);
			this.supplierList.remove(index);
			// Selection steps back when the last row was removed. With 2 rows and index 1 removed,
			// count becomes 1, so row 0 is selected.
			if (this.supplierNameList.count() <= index)
				index--;
			supplierNameList.select(index);
			updateButtons();
		}
	}
}
