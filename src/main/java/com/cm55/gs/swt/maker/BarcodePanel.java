/*
 * Shows the barcode head codes registered for one maker id in a selectable list, and in the editor
 * subclass lets the user add or remove them. setRecordById stores the id and rebuilds the list
 * from the MakerBarcodes store obtained in bindServices. displayList and headList are filled
 * together, so a row index also indexes the matching BarcodeKey. The add handler prompts,
 * validates, checks for conflicts and asks for confirmation before registering, and the editor's
 * buildResult calls the store's write. Both concrete subclasses call create after their super
 * call, so editorMode is known when the layout is chosen.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.maker.MakerBarcodes.BarcodeKey;
import com.cm55.gs.db.maker.MakerBarcodes.Conflict;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * メーカーバーコード登録パネル
 *
 */
public class BarcodePanel extends RecordPanel<Maker> {
	private static final Log log = LogFactory.getLog(BarcodePanel.class);

	// 現在の対象メーカーID
	protected Long targetId;
	// バーコード情報ストア
	protected MakerBarcodes makerDao;

	/**
	 * Row i of displayList describes headList.get(i); refreshView and both handlers add and remove
	 * rows at the same index in each.
	 */
	@FieldMarker public SelectList displayList;
	@FieldMarker public ArrayList<BarcodeKey> headList;
	@FieldMarker public Button addButton;
	@FieldMarker public Button removeButton;

	protected BarcodePanel(boolean editorMode) {
		super(Maker.class, editorMode);
	}

	protected void create() {
		Item2 controls = null;
		// The buttons exist only in editor mode. Their first and third strings match the
		// addButton/removeButton fields and the addBarcode/removeBarcode handlers.
		if (editorMode) {
			controls = new AlignedItem.RightAligned(new ItemGroup(new UDButton("addButton", "追加", "addBarcode"),
					new UDButton("removeButton", "除去", "removeBarcode")));
		}
		// The Bind name matches the displayList field. The first slot is null, and in view mode
		// controls is null too.
		panelItem = new BorderAttachments.VerticalAttachments(null, new Bind("displayList", SelectList.class), controls);
		this.panelItem = new ControllerItem(this, panelItem);
	}

	@Override
	protected void bindServices() {
		if (log.isTraceEnabled())
			log.trace("sessionSet");
		makerDao = MakerBarcodes.getInstance(session);
		// The string names the listSelection method below, so each list selection re-evaluates the
		// buttons.
		displayList.addChildListener(SelectionInfo.class, this, "listSelection");
	}

	@MethodAnnotation
	public void listSelection() {
		updateButtons();
	}

	@Override
	public boolean setRecordById(Long id) {
		if (log.isTraceEnabled())
			log.trace("setTargetId " + id);
		this.targetId = id;
		refreshView();
		return true;
	}

	@Override
	public boolean setRecord(Maker maker) {
		// Only the id path loads data; a Maker passed here changes nothing.
		return true;
	}

	@Override
	protected void refreshView() {
		if (log.isTraceEnabled())
			log.trace("setupControls ... ");
		displayList.clearItems();
		// A new headList is built alongside the cleared displayList. Example: a key whose head is
		// 491234 and whose type size is 8 is shown as "491234 (8桁)".
		headList = new ArrayList<>();
		for (BarcodeKey code : makerDao.getCodes(targetId)) {
			String s = "(" + code.getType().size + "桁)";
			displayList.addItem(code.getHead() + " " + s);
			headList.add(code);
		}
		updateButtons();
	}

	public static class BarcodePanelView extends BarcodePanel {
		public BarcodePanelView() {
			super(false);
			create();
		}
	}

	public static class BarcodePanelEditor extends BarcodePanel {
		public BarcodePanelEditor() {
			super(true);
			create();
		}

		@Override
		protected void updateButtons() {
			int index = displayList.getSelectionIndex();
			// Remove is enabled only when the panel is enabled and a row is selected; an index
			// below zero means no selection.
			removeButton.setEnabled(this.enabled && index >= 0);
		}

		/**
		 * 登録する
		 */
		@MethodAnnotation
		public void addBarcode(SelectionEvent e) { 
			if (log.isTraceEnabled()) log.trace("addBarcode");
			// ユーザーにデータを入力させる
			String head = InputDialog.promptText(
					addButton, 
					"新規メーカーバーコード", 
					"追加するメーカーバーコードを入力してください\n\n" +
					"「45」「49」で開始する6桁は、短縮タイプ（8桁）用、\n" +
					"上記以外は、通常タイプ(13桁)用のメーカーコードとなります\n", null, 0);

			// A null answer ends the handler without a notice.
			if (head == null) return;
			try {
				// Anything Integer.parseInt rejects lands in the catch, such as non-digits or a
				// digit string above 2147483647 like 4912345678. A negative value lands there
				// through the thrown Exception.
				if (Integer.parseInt(head) < 0) throw new Exception();
			} catch (Exception e2) {
				SwtUtils.showNotice(addButton, head + ":正数でなければいけません");
				return;
			}
			
			// 正規化
			BarcodeKey norm = MakerBarcodes.parseKey(head);
			// A null key from parseKey stops registration before the store is consulted.
			if (norm == null) {
				SwtUtils.showNotice(addButton, head + ":このメーカーバーコードは受け入れられません");
				return;
			}
			// 掛け合わせの判断
			Conflict conflict = makerDao.getConflict(norm);
			// A non-null Conflict blocks registration. Its describe text is built with a two-space
			// indent and the session.
			if (conflict != null) {
				SwtUtils.showNotice(addButton, 
						"指定された「" + norm.getHead() + "」は\n\n" + 
						conflict.describe("  ", session) + 
						"\nと衝突しています");
				return;
			}
			// 確認
			boolean yes = SwtUtils.askRetry(addButton.getShell(),
					"メーカーバーコード「" + head + "」を" + norm.getType().size + "桁用として登録します");
			if (!yes)
				return;
			
			// 登録
			makerDao.register(norm, this.targetId);
			// The new row is appended to both lists and selected in place, instead of reloading
			// through refreshView.
			displayList.addItem(head + " (" + norm.getType().size + "桁)");
			headList.add(norm);
			displayList.select(displayList.count() - 1);
			updateButtons();
		}

		@MethodAnnotation
		public void removeBarcode(SelectionEvent e) {
			if (log.isTraceEnabled())
				log.trace("removeBarcode");
			int index = displayList.getSelectionIndex();
			if (index < 0)
				return;

			boolean yes = SwtUtils.askRetry(removeButton.getShell(),
					"メーカーバーコード「" + displayList.getItem(index) + "」を削除するのですね？");
			if (!yes)
				return;

			// The key is read from headList before either list shrinks, so the index still points
			// at the selected row's key.
			this.makerDao.unregister(headList.get(index));
			this.displayList.removeItem(index);
			this.headList.remove(index);
			// Selection steps back when the last row was removed. With 3 rows and index 2 removed,
			// count becomes 2, so row 1 is selected; removing the only row passes -1 to select.
			if (this.displayList.count() <= index)
				index--;
			displayList.select(index);
			updateButtons();
		}
		
		
		@Override
		public RecordResult buildResult() {
			// MakerDetailEditor calls this and closes the returned result. The store write runs
			// before the base result is built.
			makerDao.write(null);
			return super.buildResult();
		}
		
	}
	
}
