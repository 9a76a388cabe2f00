/*
 * Lets the user set the main supplier, and that supplier's goods code, for a batch of goods,
 * editing them in a grid before writing them back. SupplierSettingTask is the dialog entry: its
 * input goods IDs go to load, which builds a SupplierSlots and sets the grid's row count. Its
 * output calls save, which writes the slots. Every grid column reads and edits through slots by
 * row index, so load must run before the grid is drawn, and edits stay in the slots until save. A
 * shared popup selector supplies suppliers both for a single row and for all rows at once.
 */
package com.cm55.gs.swt.supplier.mainsupplier;

import com.cm55.gs.biz.supplier.SupplierSlots;
import com.cm55.gs.biz.supplier.SupplierSlots.SupplierSlot;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.RightAligned;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class MainSupplierPanel extends BasePanel {

	public static class SupplierSettingTask extends InputResultDialog<MainSupplierPanel, Long[], Boolean> {

		public SupplierSettingTask(Control parentControl) {
			super(parentControl, "主仕入先設定", new MainSupplierPanel());
		}

		@Override
		protected void setInput(Long[] goodsIds) { panel.load(goodsIds); }
	
		@Override
		protected Boolean getOutput() { return panel.save(); }
	}

	private final static Logger log = LogFactory2.getLogger(MainSupplierPanel.class);

	/**
	 * Created in buildControls, which has the shell and database; used by the main-supplier column
	 * and by the set-all button.
	 */
	private com.cm55.gs.swt.popup.PopupSelector popup;

	@FieldMarker
	public GridControl2 grid;

	// 対象商品の仕入先スロット
	private SupplierSlots slots;

	@Override
	protected HelpPage getHelp() { 
		return new HelpPage("window/common/GoodsOperation.html#Supplier");
	}
	
	public MainSupplierPanel() {
		Item2 gridItem = new TextItem(null, "主仕入先設定",
			new VerticalAttachments(null,
				new Bind("grid", GridControl2.class),
				new RightAligned(new UDButton("setSupplierButton", "全主仕入先設定", "setAllMainSupplier"))
			)
		);
		panelItem = new ControllerItem(this, gridItem);
	}

	@Override
	protected void buildControls() {
		// ポップアップセレクタ
		popup = new com.cm55.gs.swt.popup.PopupSelector(getShell(), db);

		grid.setMultiSelect(true);

		grid.setColumns(new Column[] {

			// 商品コード
			new NumberColumn("コード", "0123456789") {
				@Override
				protected Number getNumber(int rowIndex) { return slots.getSlot(rowIndex).getGoods().gds_code; }
			},
		
			// 商品名
			new Column("商品名", null) {
				@Override
				protected String getCellText(int rowIndex) { return slots.getSlot(rowIndex).getGoods().getName(); }
			
			},
		
			// メーカー
			new Column("メーカー", "メーカーメーカーメーカー") {
				@Override
				protected String getCellText(int rowIndex) { return slots.getSlot(rowIndex).getGoods().getMakerName(); }
			},
		
			// JAN
			new RightAlignedColumn("JAN", "012345678901234") {
				@Override
				protected String getCellText(int rowIndex) { return slots.getSlot(rowIndex).getGoods().getJanString(); }
			},

			// 主仕入先
			new Column("主仕入先", "主仕入先主仕入先主仕入先") {
	
				// 仕入先名称
				@Override
				protected String getCellText(int rowIndex) { 
					Supplier s = slots.getSlot(rowIndex).getMainSupplier();
					// Goods without a main supplier show an empty cell.
					if (s == null) return "";
					else return s.getName();
				}
			
				// 変更可能
				@Override
				protected boolean isEditableCell(int rowIndex) { return true; }
			
				// 仕入先変更
				@Override
				protected void onRowClicked(int rowIndex) {
					if (log.isTraceEnabled()) log.trace("MainSupplier clicked");
					// Any open cell editor is closed before the popup opens, so the grid is not
					// left editing underneath it.
					getGrid().closeEditor();
					SupplierSlot slot = slots.getSlot(rowIndex);
					final Rectangle rect = getCellRect(rowIndex);
					// The popup opens just below the clicked cell's bottom-left corner; the chosen
					// supplier is stored only in the slot and only that row is redrawn, and
					// nothing reaches the database until save.
					popup.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<Supplier>() {
						public void onSelect(Supplier value) {
							if (log.isTraceEnabled()) log.trace("change to " + value);
							slot.setMainSupplier(value);
							redrawRow(rowIndex);
						}
					});		
				}
			
		
			},
		
			// 主仕入先品番
			new Column("主仕入先品番", "仕入先コード仕入先コード仕入先コード") {
			
				// 仕入先コード
				@Override
				protected String getCellText(int rowIndex) {
					return slots.getSlot(rowIndex).getGoodsCode();
				}
			
				// 仕入先が設定されていれば編集可能
				@Override
				protected boolean isEditableCell(int rowIndex) {
					// The goods code is the main supplier's own code, so it can be edited only
					// once a main supplier is set; onRowClicked repeats this check and shows a
					// notice.
					if (slots.getSlot(rowIndex).getMainSupplier() != null) return true;
					return false;	
				}
			
				// 仕入先コード変更
				@Override
				protected void onRowClicked(int rowIndex) {
					SupplierSlot slot = slots.getSlot(rowIndex);
					Supplier mainSupplier= slot.getMainSupplier();
					if (mainSupplier == null) { 
						SwtUtils.showNotice(getShell(), "主仕入先を指定してください"); return; 
					}
				
					String newCode = InputDialog.promptTextWithoutIme(getGrid(), "主仕入先品番", mainSupplier.getName() + "にて使用される商品品番", null);
					// A null result means the prompt was cancelled, and the existing code is kept.
					if (newCode == null) return;
					slot.setGoodsCode(newCode);
					redrawRow(rowIndex);
				}
			}
		});
	}

	public void load(Long[] goodsIds) {
		// Replaces any previous slots; the row count must match slots.size() for the cell getters
		// to stay in range.
		slots = new SupplierSlots(db, goodsIds);
		grid.setRowCount(slots.size());
	}

	@MethodAnnotation
	// 全設定
	public void setAllMainSupplier(SelectionEvent e) {
		// The popup is aligned to the button with the style value SWT.RIGHT.
		popup.showAligned(setSupplierButton, SWT.RIGHT, new IndexCallback<Supplier>() {
			public void onSelect(Supplier supplier) {
				// A null selection leaves all rows unchanged; otherwise every slot gets the
				// supplier and the whole grid is redrawn.
				if (supplier == null) return;
				slots.setMainSupplierToAll(supplier);
				grid.redraw();
			}			
		});
	}

	/**
	 * Matches the UDButton named setSupplierButton in the constructor and serves as the anchor for
	 * the set-all popup.
	 */
	@FieldMarker
	public Button setSupplierButton;
	
	public Boolean save() {
		// Writes all slot changes at once; the result is always true once write returns.
		slots.write();
		return true;
	}

}
