/*
 * Panel showing temporary price-change records, filtered by terminal, staff and goods. Each
 * chooser's event sets the matching filter on TempPriceListModel, and reset then resizes the grid
 * from the model. Selecting a row enables the edit button and fires that row's goods through the
 * Goods store. The buttons either open the goods editor for the selected record's goods, or delete
 * records past thirty days and reload.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;

import com.cm55.gs.bl.pricing.TempPriceListModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.price.TempPrice;
import com.cm55.gs.db.price.TempPrice.TempPriceStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.goods.GoodsEditPanel.GoodsEditWindow;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.TerminalChooser;
import com.cm55.gs.swt.staff.StaffSelectField;
import com.cm55.gs.swt.staff.StaffSelectField.StaffChangeEvent;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.LongColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TempPriceWindow extends BasePanel {

	private static final Logger log =LogFactory2.getLogger(TempPriceWindow.class);

	@Override protected HelpPage getHelpPage() {
		return new HelpPage("window/register/TempPrice.html");
	}

	private TerminalChooser terminalPanel;
	private StaffSelectField staffPanel;
	private GoodsEntryPanel goodsPanel;
	
	@FieldMarker public GridControl2 dataGrid;
	
	private GoodsInfoPanel infoButton;
	@FieldMarker public Button editButton;
	
	private TempPriceListModel priceModel;
	
	public TempPriceWindow() {
		
		// Each sub-panel is registered with addComponent before its panel item is used in the
		// layout below.
		addComponent(terminalPanel = new TerminalChooser());
		addComponent(staffPanel = new StaffSelectField());
		addComponent(goodsPanel = new GoodsEntryPanel());
		addComponent(infoButton = new GoodsInfoPanel());
		
		final Item2 selectItem =
				new ItemGroup(
					new Item2 [] {
						new TextItem(null, "端末", terminalPanel.getPanel()),
						new TextItem(null, "スタッフ", staffPanel.getPanelItem()),
						new TextItem(null, "商品", goodsPanel.getPanelItem()),
						}
		);
		
		final Item2 goodsItem =
				new TextItem(null, "変更履歴",
				new VerticalAttachments(null,
					new Bind("dataGrid", GridControl2.class),
					new HorizontalAttachments(
							infoButton.getPanel(), null,
							new ItemGroup(
									new Item2 [] {
										new UDButton("editButton", "商品編集", "editGoods"),
										new UDButton(null, "記録削除", "deleteTemp")
							})
				))
		);
		
		// The filter row, wrapped in an ItemList, is the top item and the history grid fills the
		// rest; the trailing null leaves the bottom empty.
		panelItem = new ControllerItem(this, 
				new VerticalAttachments(
						new ItemList(new Item2 [] {selectItem}), goodsItem, null));
		
	}
	
	@Override protected void initContent() {
		
		// The model is created before the listeners are added, because every handler below calls
		// priceModel.
		priceModel = new TempPriceListModel(session);
		
		terminalPanel.addListener(DepotSelectedEvent.class, this, "terminalSelection");
		staffPanel.addListener(StaffChangeEvent.class, this, "staffSelection");
		goodsPanel.addListener(GoodsEntryEvent.class, this, "goodsSelection");
		// The columns read getTraceAt, getGoodsAt and getPriceAt with the same row index, so these
		// three model lists must stay aligned for each row.
		dataGrid.setColumns(new Column[] {
				new Column("日付", "1111/11/11*") { @Override public String getCellText(int row) {
					return priceModel.getTraceAt(row).trc_date.toString();
				}},
				new Column("時刻", "11:11:11*") { @Override public String getCellText(int row) {
					return priceModel.getTraceAt(row).trc_time.toString();
				}},
				new Column("端末", "1234567890123456789") { @Override public String getCellText(int row) {
					return priceModel.getTraceAt(row).getTerminal().trm_name;
				}},
				new Column("スタッフ", "スタッフスタッフスタッフ") { @Override public String getCellText(int row) {
					return priceModel.getTraceAt(row).getStaff().getName();
				}},
				new Column("商品", null) { @Override public String getCellText(int row) {
					return priceModel.getGoodsAt(row).getFullName();
				}},
				new LongColumn("単価(込)", "12345678901234") { @Override public Number getNumber(int row) {
					return priceModel.getPriceAt(row).tpr_price;
				}}
		});
		dataGrid.setMultiSelect(true);
		dataGrid.addListener(GridSelectionEvent.class, this, "dataSelection");
		
		// Sizes the grid from the model right away, so the records show when the panel opens
		// without waiting for a filter change.
		reset();
		
	}
	
	private final void doNothing() {};
	
	/**
	 * Only the row count is set here; cell text comes from the column getters above for each row
	 * below that count.
	 */
	protected void reset() {
		dataGrid.setRowCount(priceModel.size());
	}
	
	/**
	 * The selected object is cast to Terminal, so the chooser must deliver a Terminal or the cast
	 * throws ClassCastException.
	 */
	@MethodAnnotation
	protected void terminalSelection(DepotSelectedEvent e) {
		priceModel.setTerminal((Terminal)e.selected);
		reset();
	}
	
	/**
	 * Like the other filter handlers, this passes the new value to the model and then resizes the
	 * grid.
	 */
	@MethodAnnotation
	protected void staffSelection(StaffChangeEvent e) {
		priceModel.setStaff(e.staff);
		reset();
	}
	
	@MethodAnnotation
	protected void goodsSelection(GoodsEntryEvent e) {
		priceModel.setGoods(e.goods);
		reset();
	}
	
	/**
	 * A negative row disables the edit button and returns before the Goods store is notified;
	 * otherwise the row's goods are fired as changed.
	 */
	@MethodAnnotation
	protected void dataSelection(GridSelectionEvent e) {
		editButton.setEnabled(e.row >= 0);
		if (e.row < 0) return;	
		
		GoodsStore store = session.getStore(Goods.class);
		store.fireChangedRecord(this, priceModel.getGoodsAt(e.row));
	}
	
	
	/**
	 * Opens the editor on the goods id stored in the selected price record. The grid is resized
	 * only when the editor returns a non-null id.
	 */
	@MethodAnnotation
	public void editGoods(SelectionEvent e) {
		
		int row = dataGrid.getSelectedRow();
		if (row < 0) return;
		TempPrice price = priceModel.getPriceAt(row);
		Long reusltId = new GoodsEditWindow(getShell()).edit(session, price.tpr_goods_id);
		if (reusltId != null) 
			reset();
			
	}
	
	@MethodAnnotation
	public void deleteTemp(SelectionEvent e) {
		// The 30 in the prompt and the 30 passed to deleteOlderThan describe the same period, so
		// changing one means changing the other.
		boolean yes = SwtUtils.askRetry(getShell(), "３０日以上経過分の単価変更記録を削除します");
		if (!yes) return;
		TempPriceStore tts = session.getStore(TempPrice.class);
		tts.deleteOlderThan(30);
		// priceModel.reset must run before reset, so the grid's row count is read from the model
		// after its own reset.
		priceModel.reset();
		reset();
	}
	
	/**
	 * Builds the panel under the given parent control with its title.
	 */
	public static class TempPriceWindowFactory extends PanelFactory<TempPriceWindow> {

		public TempPriceWindowFactory(Control parentControl) {
			super(parentControl, "一時単価履歴", new TempPriceWindow());
		}
		
	}

}
