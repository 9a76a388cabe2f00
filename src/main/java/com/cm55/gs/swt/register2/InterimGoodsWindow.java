/*
 * Panel that lists goods from InterimGoodsList in a multi-select grid. From there the user can
 * open the selected goods in the editor, clear its interim flag, or add the listed goods to the
 * goods clipboard. The constructor only declares the layout; the model, columns and grid listener
 * are set up in initContent. Buttons and the grid call their handlers by method name. Selecting a
 * row enables the flag-off button and fires the row's goods through the Goods store, so other
 * listeners on that store are told about it.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.bl.pricing.InterimGoodsList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEditPanel.GoodsEditWindow;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class InterimGoodsWindow extends BasePanel {

	private static final Logger log =LogFactory2.getLogger(InterimGoodsWindow.class);

	@Override protected HelpPage getHelpPage() {
		return new HelpPage("window/register/InterimGoods.html");
	}

	@FieldMarker public GridControl2 goodsGrid;
	
	private GoodsInfoPanel infoButton;
	@FieldMarker public Button offButton;
	
	private InterimGoodsList goodsModel;
	
	public InterimGoodsWindow() {
		
		// The info panel is registered as a component and its panel item is placed in the
		// bottom-left button group next to the edit button.
		addComponent(infoButton = new GoodsInfoPanel());
		
		// The bottom HorizontalAttachments puts the info and edit group on the left and the
		// flag-off and clipboard group on the right, with an empty fill between them.
		panelItem = new ControllerItem(this,
				new TextItem(
						null,										// borderParam
						"簡易JAN登録商品",								// label
						new VerticalAttachments(					// item
								null,								// top
								new Bind("goodsGrid", GridControl2.class),	// fill
								new HorizontalAttachments(			// bottom
										new ItemGroup(
												new Item2 [] {infoButton.getPanel(), new UDButton(null, "商品編集", "editGoods")}),
										null,						// fill
										new ItemGroup(
												new Item2[] {
														new UDButton("offButton", "簡易フラグOFF", "offInterim"),
														new UDButton(null, "商品クリップヘ", "toClip")
														}
										)
									)
								)
							)
						);
	}
	
	
	@Override protected void initContent() {
		
		// Every column reads goodsModel.getSlot(row). The grid's row count must therefore match
		// goodsModel.size(), or a getter would ask for a slot outside the model.
		goodsModel = new InterimGoodsList(session); 
		goodsGrid.setMultiSelect(true);
		
		goodsGrid.setColumns(new Column[] {
				new NumberColumn("コード", "1234567890") {
					@Override protected Number getNumber(int row) {
						return goodsModel.getSlot(row).goods.gds_code;
					}
				},
				new Column("商品名", null) {
					@Override protected String getCellText(int row) {
						return goodsModel.getSlot(row).goods.getFullName();
					}
				},
				new RightAlignedColumn("JANコード", "1234567890123456") {
					@Override protected String getCellText(int row) {
						return goodsModel.getSlot(row).goods.getJanString();
					}
				},
				new RightAlignedColumn("売価(込)", "1234567890") {
					@Override protected String getCellText(int row) {
						return goodsModel.getSlot(row).getSellingPriceValue().toString();
					}
				},
				new RightAlignedColumn("売価(別)", "1234567890") {
					@Override protected String getCellText(int row) {
						return goodsModel.getSlot(row).getUnitPrice().toString();
					}
				}
		});
		goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
		// The row count is set once here, and it is set again only in offInterim after a flag is
		// cleared.
		goodsGrid.setRowCount(goodsModel.size());
		// The flag-off button starts disabled and is enabled only when goodsSelection reports a
		// row of zero or more.
		offButton.setEnabled(false);
	}
	
	
	private final void doNothing() {};
	
	/**
	 * A negative row means nothing is selected. The flag-off button is disabled, and the method
	 * returns before anything is fired on the Goods store.
	 */
	@MethodAnnotation
	protected void goodsSelection(GridSelectionEvent e) {
		offButton.setEnabled(e.row >= 0);
		if (e.row < 0) return;
		GoodsStore goodsStore = session.getStore(Goods.class);
		goodsStore.fireChangedRecord(this, goodsModel.getSlot(e.row).goods);
	}
	
	/**
	 * Acts on the one row from getSelectedRow, even though the grid allows multiple selection. It
	 * does nothing when no row is selected.
	 */
	@MethodAnnotation
	public void editGoods(SelectionEvent e) {		
		int row = goodsGrid.getSelectedRow();
		if (row < 0) return;
		new GoodsEditWindow(getShell()).edit(session, goodsModel.getSlot(row).goods.f_id);
	}
	
	/**
	 * Clears the interim flag of the selected row after confirmation, then keeps the selection in
	 * range. For example, with three rows and row 2 selected, if size drops to 2 then row becomes
	 * 1; if the only row is cleared, row becomes -1.
	 */
	@MethodAnnotation
	public void offInterim(SelectionEvent e) {
		int row = goodsGrid.getSelectedRow();
		if (row < 0) return;
		
		boolean yes = SwtUtils.askRetry(getShell(), goodsModel.getSlot(row).goods.getFullName() + " の簡易JANフラグをOFFにして通常商品にします。");
		if (!yes) return;
		
		goodsModel.getSlot(row).clearInterim();
		
		if (row >= goodsModel.size()) row--;
		// The selection is moved before the row count is updated.
		goodsGrid.setSelection(row, 0);
		goodsGrid.setRowCount(goodsModel.size());
	}
	
	@MethodAnnotation
	public void toClip(SelectionEvent e) {
		// The ids come from the model's getGoodsIds, not from the grid selection.
		GoodsClipboard.getInstance().addGoods(session, goodsModel.getGoodsIds());
	}
	
	
	/**
	 * Builds the panel under the given parent control with its title.
	 */
	public static class InterimGoodsWindowFactory extends PanelFactory<InterimGoodsWindow> {

		public InterimGoodsWindowFactory(Control parentControl) {
			super(parentControl, "簡易JAN登録商品", new InterimGoodsWindow());
		}
		
	}

}
