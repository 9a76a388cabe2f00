/*
 * Shows a set of goods update rows in a virtual table and lets the user pick which rows and which
 * column options to write before the update runs. GoodsUpdateDialog's setInput calls setRows,
 * which stores the rows model and its template, builds four fixed columns plus one per visible
 * import column, and enables each option check button only when the template has one of that
 * option's column functions. fillItem paints rows on demand from the shared rowsModel, while the
 * enable, disable, maker, furigana and option handlers change rowsModel or the option state and
 * then redraw. buildOutput, called as the dialog's output, copies the options, dates and flags
 * into rowsModel, asks for confirmation and runs executeUpdate under a progress dialog, returning
 * true or null. Two nested DateSelector panels hold the purchase and sales price dates, each with
 * its own date check.
 */
package com.cm55.gs.swt.goods.discontinued;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsUpdateImportModel;
import com.cm55.gs.db.goods.imp.GoodsUpdateRows;
import com.cm55.gs.db.goods.imp.GoodsUpdateTask.GoodsColumnOption;
import com.cm55.gs.db.goods.imp.GoodsUpdateTask.UpdateOptionSet;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.supplier.excelmaker.FuriganaAssigner;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.supplier.excelmaker.MakerCheckDialog;
import com.cm55.gs.swt.tree.NodeSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.TopAligned;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品一括更新ダイアログ
 */
public class GoodsUpdatePanel extends BasePanel {

	private static final Logger logger = LogFactory2.getLogger(GoodsUpdatePanel.class);

	@Override
	protected HelpPage getHelp() {
		return new HelpPage("window/goods/GoodsRegisterImport.html#Update");
	}

	// SWT
	@FieldMarker public DataTable updateTable;
	/**
	 * Lists the warnings of the single selected row; its one column reads from the warnings array,
	 * so the row count must be set only after that array is refilled.
	 */
	@FieldMarker public GridControl2 warningGrid;
	/**
	 * Set by setRows and read by every handler; after buildOutput it also carries the chosen
	 * options, dates, flags and class node into executeUpdate.
	 */
	private GoodsUpdateRows rowsModel;
	/**
	 * Warnings of the one selected row, refreshed in tableSelectionChanged.
	 */
	private String[] warnings;
	/**
	 * Its column functions decide which options are offered and whether the class selector and the
	 * furigana button can be used.
	 */
	private ImportTemplate template;

	private GoodsInfoPanel infoButton;
	private NodeSelector nodeSelector;

	@FieldMarker public Button enableButton, disableButton, makerButton, furiganaButton;

	protected DateSelector purchaseDateSelector;
	@FieldMarker public DateSelector newSalesPriceDateSelector;

	@FieldMarker public Button makeMainSuppCheck;
	@FieldMarker public Button writeMakerCheck;
	/**
	 * Gets one button per GoodsColumnOption, created in values() order, so list index i matches
	 * ordinal i; setRows and buildOptionSet both rely on this.
	 */
	@FieldMarker public List<Button> optionButtons = new ArrayList<Button>();

	// ======================== 構築 ========================

	public GoodsUpdatePanel() {
		addChild(nodeSelector = new NodeSelector(true));
		addChild(infoButton = new GoodsInfoPanel());
		// Rejects only dates before today (compareTo < 0), so today itself is accepted.
		addChild(purchaseDateSelector = new DateSelector("\u4ed5\u5165\u4fa1\u683c\u9069\u7528\u65e5\u4ed8") {
			@Override
			protected boolean validateDate(EDate date) {
				if (date.compareTo(new EDate()) < 0) {
					SwtUtils.showNotice(getShell(), "\u672c\u65e5\u4ee5\u524d\u306e\u65e5\u4ed8\u306f\u6307\u5b9a\u3067\u304d\u307e\u305b\u3093");
					return false;
				}
				return true;
			}});
		// Rejects today and earlier (compareTo <= 0), so the earliest accepted date is tomorrow.
		addChild(newSalesPriceDateSelector = new DateSelector("\u8ca9\u58f2\u4fa1\u683c\u9069\u7528\u65e5\u4ed8") {
			@Override
			protected boolean validateDate(EDate date) {
				if (date.compareTo(new EDate()) <= 0) {
					SwtUtils.showNotice(getShell(), "\u6307\u5b9a\u3067\u304d\u308b\u306e\u306f\u660e\u65e5\u4ee5\u964d\u3067\u3059");
					return false;
				}
				return true;
			}});


		// The update table gets 80 of the 100 weight units and the warning grid the other 20.
		Item2 tableItem = new TextItem(null, "\u66f4\u65b0\u5546\u54c1\u30ea\u30b9\u30c8", new WeightedRowGroup(new Item2[] {
				new Bind("updateTable", DataTable.class),
				new Bind("warningGrid", GridControl2.class)
				}, new int[] {80, 20}));

		// オプション
		ArrayList<Item2> optionItems = new ArrayList<>();
			optionItems.add(new CommandButton("makeMainSuppCheck", "\u4e3b\u4ed5\u5165\u5148\u306b\u3059\u308b", null));
			optionItems.add(new CommandButton("writeMakerCheck", "\u30e1\u30fc\u30ab\u30fc\u3092\u66f8\u304d\u8fbc\u3080", null));
			// Every option button reports to optionChanged, so the date selectors follow each
			// click.
			for (GoodsColumnOption option: GoodsColumnOption.values()) {
				optionItems.add(new CommandButton("optionButtons",	option.desc + "\u3092\u66f8\u304d\u8fbc\u3080", "optionChanged"));
			}
		Item2 optionsItem = new TextItem(null, "\u66f8\u8fbc\u30aa\u30d7\u30b7\u30e7\u30f3", new BorderAttachments.VerticalAttachments(
			null,
			new ItemList(optionItems.toArray(new Item2[0])),
			new ItemGroup(new Item2[] {new UDButton(null, "\u5168\u3066ON", "allOptionOn"), new UDButton(null, "\u5168\u3066OFF", "allOptionOff")})));

		Item2 controlItem = new BorderAttachments.HorizontalAttachments(
			new TextItem(null, "", new ItemGroup(new Item2[] {
				infoButton.getPanelItem(), new UDButton(null, "\uff78\uff98\uff6f\uff8c\uff9f\u30d8", "toClip")})),
			new TextItem(null, "\u5206\u985e\u9805\u76ee", nodeSelector.getPanelItem()),
			new TextItem(null, "", new ItemGroup(new Item2[] {
				new UDButton("enableButton", "\u6709\u52b9\u306b\u3059\u308b", "enableSelections"),
				new UDButton("disableButton", "\u7121\u52b9\u306b\u3059\u308b", "disableSelections"),
				new UDButton("makerButton", "\u30e1\u30fc\u30ab\u30fc\u8a2d\u5b9a", "writeMakerCheck"),
				new UDButton("furiganaButton", "\u3075\u308a\u304c\u306a", "furigana")
			}))
		);

		// The table and the control row sit in the main area; the options and both date selectors
		// are stacked, top aligned, at the side.
		panelItem =	new ControllerItem(this,
			new BorderAttachments.HorizontalAttachments(null,
				new BorderAttachments.VerticalAttachments(null,
				tableItem,
				controlItem),
				new TopAligned(new ItemList(new Item2[] {optionsItem, purchaseDateSelector.getPanelItem(), newSalesPriceDateSelector.getPanelItem()}))
		));
	}

	@Override protected void initControls() {
		// 更新商品リストテーブル
		updateTable.addListener(DataSelectionEvent.class, this, "tableSelectionChanged");
		// Rows are painted lazily: the table asks fillItem for each row it needs to show.
		updateTable.addListener(FillItemEvent.class, this, "fillItem");
		updateTable.setMultiSelection(true);
		// 警告
		warningGrid.setColumns(new GridControl.Column[] {
			new GridControl.Column("\u8b66\u544a", null) {
				@Override protected String getCellText(int row) {
					return warnings[row];
				}}
		});

		// Enable and disable stay off until tableSelectionChanged sees a selection.
		enableButton.setEnabled(false);
		disableButton.setEnabled(false);
	}

	/**
	 * Number of fixed leading columns (row, warning, enabled, maker) that setRows adds and
	 * fillItem fills before the import columns.
	 */
	private static final int COLUMN_COUNT = 4;

	// 入力
	protected void setRows(GoodsUpdateRows rowsModel) {
		if (logger.isTraceEnabled())logger.trace("setInput ... ");

		// Must run before the table is shown, because fillItem and all handlers read rowsModel and
		// template.
		this.rowsModel = rowsModel;
		purchaseDateSelector.setDate(rowsModel.getPurchasePriceDate());
		newSalesPriceDateSelector.setDate(rowsModel.getSalesPriceDate());

		GoodsUpdateImportModel<?> dataModel = rowsModel.getImportData();
		Supplier supplier = dataModel.getSupplier();
		template = dataModel.getTemplate();

		// The fixed columns go first, so import column i ends up as table column i + COLUMN_COUNT.
		updateTable.addColumn("[\u884c]", 50, 2);
		updateTable.addColumn("[\u8b66\u544a]", 50, 1);
		updateTable.addColumn("[\u6709\u52b9]", 50, 1);
		updateTable.addColumn("[\u30e1\u30fc\u30ab\u30fc\u8a2d\u5b9a]", 100, 0);

		assert COLUMN_COUNT == updateTable.getColumnCount();

		// Columns without a positive width share 800 pixels; for example, 5 visible columns give
		// 160 each.
		int defaultWidth = 800 / dataModel.getVisibleColumnCount();
		for (int column = 0; column < dataModel.getVisibleColumnCount(); column++) {
			String title = dataModel.getColumnTitle(column);
			int width = dataModel.getColumnWidth(column);
			if (width <= 0) width = defaultWidth;
			int shift = SWT.LEFT;
			// Align code 0 means left, 1 center, and any other value right.
			switch (dataModel.getColumnAlign(column)) {
			case 0: shift = SWT.LEFT; break;
			case 1: shift = SWT.CENTER; break;
			default: shift = SWT.RIGHT;
			}
			if (logger.isTraceEnabled()) logger.trace("title:" + title + ", width:" + width + ", shift:" + shift);
			updateTable.addColumn(title, width, shift);
		}

		// Sizes the virtual table; the text itself comes later through fillItem.
		updateTable.setItemCount(rowsModel.getRowCount());

		// 分類項目は選択できるか。
		nodeSelector.setEnabled(template.hasFunc(GoodsColumnFunc.Class1.class));
		// Like the class selector above, furigana is offered only when the template has the
		// matching column function.
		furiganaButton.setEnabled(template.hasFunc(GoodsColumnFunc.Yomi.class));

		// Making the supplier the main supplier only applies when the import data has a supplier,
		// and it is on by default in that case.
		if (supplier == null) {
			makeMainSuppCheck.setEnabled(false);
			makeMainSuppCheck.setSelection(false);
		} else {
			makeMainSuppCheck.setEnabled(true);
			makeMainSuppCheck.setSelection(true);
		}
		writeMakerCheck.setSelection(true);

		// チェックボタンを再構築
		GoodsColumnOption[] values = GoodsColumnOption.values();
		// Each button starts disabled and cleared, and becomes enabled and selected if the
		// template has any one of the option's funcClasses.
		for (int i = 0; i < values.length; i++) {
			GoodsColumnOption option = values[i];
			Button optionButton = optionButtons.get(i);
			optionButton.setEnabled(false);
			optionButton.setSelection(false);
			for (Class<? extends GoodsColumnFunc> funcClass: option.funcClasses) {
				if (template.hasFunc(funcClass)){
					optionButton.setEnabled(true);
					optionButton.setSelection(true);
				}
			}
		}
		// Brings the date selectors in line with the initial option selections.
		optionChanged(null);
	}

	@MethodAnnotation protected void fillItem(final FillItemEvent e) {

		GoodsUpdateImportModel.UpdateRow<?> row = rowsModel.getRow(e.index);
		List<String> rowStr = new ArrayList<>();

		// 行番号
		rowStr.add("" + (e.index + 1));

		// 警告 yes/no
		rowStr.add(rowsModel.getWarnings(e.index).size() > 0 ? "\u3042\u308a" : "");

		// 有効
		rowStr.add(rowsModel.isRowEnabled(e.index) ? "\u25cb" : "");

		// メーカー
		if (row.getMakerId() != null) {
			// Each painted row with a maker id looks the maker up in the database.
			Maker maker = (Maker) database.findById(row.getMakerId());
			rowStr.add(maker.getName());
		} else {
			rowStr.add("");
		}
			
		assert rowStr.size() == COLUMN_COUNT;

		// 項目
		GoodsUpdateImportModel<?> dataModel = rowsModel.getImportData();
		// Import cells follow the fixed columns; null cell text is shown as empty.
		for (int i = 0; i < dataModel.getVisibleColumnCount(); i++) {
			String s = row.getCellText(i);
			if (s == null) s = "";
			rowStr.add(s);
		}
		e.item.setText(rowStr.toArray(new String[0]));
	}

	@MethodAnnotation public void tableSelectionChanged() {
		int[] sel = updateTable.getSelectionIndices();
		enableButton.setEnabled(sel.length > 0);
		disableButton.setEnabled(sel.length > 0);

		// Warnings are shown only for exactly one selected row; zero or several selections empty
		// the grid.
		if (sel.length != 1) {
			warningGrid.setRowCount(0);
			return;
		}
		GoodsUpdateImportModel.UpdateRow<?> row = rowsModel.getRow(sel[0]);
		Long id = row.getGoodsId();
		// Rows without a goods id skip the store load but still show their warnings.
		if (id != null) {
			Goods.GoodsStore goodsStore = database.getStore(Goods.class);
			goodsStore.load(this, id);
		}
		warnings = rowsModel.getWarnings(sel[0]).toArray(new String[0]);
		warningGrid.setRowCount(warnings.length);
	}

	@MethodAnnotation public void toClip(SelectionEvent e) {
		// Collects the goods ids of enabled rows in row order; for example, with rows 1 and 3 of
		// four enabled, the array holds those two ids.
		if (rowsModel.getEnabledCount() == 0) {
			SwtUtils.showNotice(getShell(), "\u6709\u52b9\u884c\u304c\u3042\u308a\u307e\u305b\u3093");
			return;
		}
		Long[] ids = new Long[rowsModel.getEnabledCount()];
		int idsIndex = 0;
		for (int i = 0; i < rowsModel.getRowCount(); i++) {
			if (!rowsModel.isRowEnabled(i)) continue;
			ids[idsIndex++] = rowsModel.getRow(i).getGoodsId();
		}
		assert idsIndex == rowsModel.getEnabledCount();
		GoodsClipboard.getInstance().copy(database, ids);
	}

	@MethodAnnotation public void enableSelections(SelectionEvent e) {
		int[] sel = updateTable.getSelectionIndices();
		if (sel.length == 0) return;
		for (int s: sel) {
			rowsModel.setRowEnabled(s, true);
		}
		// Redraws so the enabled column is painted again through fillItem.
		updateTable.redraw();
	}

	@MethodAnnotation public void disableSelections(SelectionEvent e) {
		int[] sel = updateTable.getSelectionIndices();
		if (sel.length == 0) return;
		for (int s: sel) {
			rowsModel.setRowEnabled(s, false);
		}
		updateTable.redraw();
	}

	/**
	 * Bound to the maker button (makerButton), not to the check button field of the same name;
	 * after the maker check dialog over rowsModel closes, the table is redrawn so the maker column
	 * is refreshed.
	 */
	@MethodAnnotation public void writeMakerCheck(SelectionEvent e) {
		// The rows model is checked as a maker/goods list (GoodsUpdateRows is a MakerGoodsList).
		MakerCheckDialog.show(getShell(), database, rowsModel);
		updateTable.redraw();
	}

	/**
	 * Only enabled option buttons are selected, so options the template cannot supply stay off;
	 * allOptionOff below clears every button.
	 */
	@MethodAnnotation public void allOptionOn(SelectionEvent e) {
		makeMainSuppCheck.setSelection(true);
		writeMakerCheck.setSelection(true);
		for (Button optionButton: optionButtons) {
			if (optionButton.isEnabled()) {
				optionButton.setSelection(true);
			}
		}
		optionChanged(null);
	}

	@MethodAnnotation public void allOptionOff(SelectionEvent e) {
		makeMainSuppCheck.setSelection(false);
		writeMakerCheck.setSelection(false);
		for (Button optionButton: optionButtons) {
			optionButton.setSelection(false);
		}
		optionChanged(null);
	}
	/**
	 * Each date selector is usable only while at least one chosen option concerns that price kind.
	 */
	@MethodAnnotation public void optionChanged(SelectionEvent e) {
		UpdateOptionSet set = buildOptionSet();
		purchaseDateSelector.setEnabled(set.countPurchaseOptions() > 0);
		newSalesPriceDateSelector.setEnabled(set.countSalesOptions() > 0);
	}

	private UpdateOptionSet buildOptionSet() {
		UpdateOptionSet optionSet = new UpdateOptionSet();
		for (GoodsColumnOption option: GoodsColumnOption.values()) {
			// The list index is the option's ordinal, matching the order in which the buttons were
			// created.
			int index = option.ordinal();
			if (optionButtons.get(index).getSelection()) {
				optionSet.add(option);
			}
		}
		return optionSet;
	}

	@MethodAnnotation public void furigana(SelectionEvent e) {
		// Furigana needs both the name column and the reading column in the template.
		if (!(template.hasFunc(GoodsColumnFunc.Name.class) && template.hasFunc(GoodsColumnFunc.Yomi.class))) {
			SwtUtils.showNotice(getShell(), "\u5546\u54c1\u540d\u79f0\u5217\u304b\u5546\u54c1\u540d\u3088\u307f\u5217\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
			return;
		}
		FuriganaAssigner f = new FuriganaAssigner(database);
		String[] names = new String[rowsModel.getRowCount()];
		for (int i = 0; i < rowsModel.getRowCount(); i++) {
			names[i] = rowsModel.getRow(i).getString(GoodsColumnFunc.Name.class);
		}
		// A null result ends here with nothing changed; otherwise reading i is written into row
		// i's reading column.
		String[] furigana = f.assignFurigana(getShell(), names);
		if (furigana == null) return;
		for (int i = 0; i < rowsModel.getRowCount(); i++) {
			rowsModel.getRow(i).setValue(GoodsColumnFunc.Yomi.class, furigana[i]);
		}
		updateTable.redraw();
	}

	/**
	 * Returns null to keep the dialog open or to report a stop, and true once the update has run.
	 */
	protected Boolean buildOutput() {
		if (logger.isTraceEnabled())logger.trace("getOutput");

		// チェックが一つもなければエラー
		boolean hasCheck = false;
		// Only the column option buttons count here; the main supplier and maker checks alone do
		// not make the update valid.
		for (Button optionButton: optionButtons) {
			if (optionButton.getSelection()) {
				hasCheck = true;
				break;
			}
		}
		if (!hasCheck) {
			SwtUtils.showNotice(getShell(), "\u5909\u66f4\u9805\u76ee\u304c\u4e00\u3064\u3082\u3042\u308a\u307e\u305b\u3093");
			return null;
		}

		// 出力オプションを決定
		UpdateOptionSet optionSet = buildOptionSet();

		// These settings are stored in rowsModel before the confirmation, so they stay set even if
		// the user declines.
		rowsModel.setOptions(optionSet);
		rowsModel.setPurchasePriceDate(purchaseDateSelector.getDate());
		rowsModel.setSalesPriceDate(newSalesPriceDateSelector.getDate());

		rowsModel.setMakeMainSupplier(makeMainSuppCheck.getSelection());
		rowsModel.setWriteMaker(writeMakerCheck.getSelection());

		// A class node is required only when the template has a class column and the class tree
		// node option is chosen.
		if (template.hasFunc(GoodsColumnFunc.Class1.class) && optionSet.contains(GoodsColumnOption.CLASS_TREENODE)) {
			if (nodeSelector.getSelectedNode() == null){
				SwtUtils.showNotice(getShell(), "\u5206\u985e\u9805\u76ee\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
				return null;
			}
			rowsModel.setClassNode(nodeSelector.getSelectedNode());
		}

		// 確認
		StringBuilder buf = new StringBuilder();
		// The confirmation names only the dates of chosen price kinds and then states the total
		// row count, not the enabled count.
		if (optionSet.countPurchaseOptions() > 0) {
			buf.append("\u65b0\u898f\u4ed5\u5165\u4fa1\u683c\u306f\u3001" + purchaseDateSelector.getDate() + "\u304b\u3089\u9069\u7528\u3055\u308c\u307e\u3059\u3002\n");
		}
		if (optionSet.countSalesOptions() > 0) {
			buf.append("\u65b0\u898f\u8ca9\u58f2\u4fa1\u683c\u306f\u3001" + newSalesPriceDateSelector.getDate() + "\u304b\u3089\u9069\u7528\u3055\u308c\u307e\u3059\u3002\n");
		}
		buf.append("\n" + rowsModel.getRowCount() + "\u4ef6\u306e\u5546\u54c1\u66f4\u65b0\u51e6\u7406\u3092\u5b9f\u884c\u3057\u307e\u3059\u304b\uff1f");

		boolean yes = SwtUtils.askRetry(getShell(), buf.toString());
		if (!yes) return null;

		// A ProgressException from the task is shown as an alert, and a DbException as a notice
		// with its message; both return null.
		try {
			new ProgressDialog(getShell(), "\u66f4\u65b0\u51e6\u7406\u4e2d", true).run(new Task<Object>(){
				@Override public Object execute(ProgressTracker info) {
					rowsModel.executeUpdate(info);
					return null;
				}
			});
		} catch (ProgressTracker.ProgressException ex) {
			SwtUtils.showAlert(getShell(), "\u66f4\u65b0\u51e6\u7406\u3092\u4e2d\u6b62\u3057\u307e\u3057\u305f");
			return null;
		} catch (DbException ex) {
			SwtUtils.showNotice(getShell(), "\u66f4\u65b0\u51e6\u7406\u304c\u3067\u304d\u307e\u305b\u3093\uff1a" + ex.getMessage());
			return null;
		}

		return true;
	}

	/**
	 * Panel holding one date, starting at the current date; subclasses decide through validateDate
	 * which picked dates are kept.
	 */
	public static abstract class DateSelector extends BasePanel {

		@FieldMarker public Button button;
		@FieldMarker public Label2 label;
		private EDate date = new EDate();

		/**
		 * Private, so it is subclassed only inside this file, by the two anonymous selectors in
		 * the GoodsUpdatePanel constructor.
		 */
		private DateSelector(String title) {
			// 日付選択パネル
			Item2 dateItem = new TextItem(null, title, new PairedGroup(new Item2[] {
				new UDButton("button", "\u9078\u629e", "change"), new NamedLabel("label", "") }));
			panelItem =	new ControllerItem(this, dateItem);
		}

		protected abstract boolean validateDate(EDate date);

		// ================================== 変更 ==================================

		public void setDate(EDate date) {
			// Does not call validateDate, so dates taken from the rows model are shown as they
			// are.
			this.date = date;
			label.setText(this.date.toString());
		}

		public EDate getDate() {
			return date;
		}

		@MethodAnnotation public void change(SelectionEvent e) {
			// A closed picker (null) or a rejected date leaves the current date and label
			// unchanged.
			EDate newDate = DatePicker.pick(getShell(), DatePicker.DatePickerMode.DONTCARE);
			if (newDate == null)
				return;
			if (!validateDate(newDate)) {
				return;
			}

			date = newDate;
			label.setText(date.toString());
		}

		@Override
		protected void onEnabledChanged() {
			// Keeps the button and label in step with the panel's enabled state, which
			// optionChanged switches.
			button.setEnabled(isEnabled());
			label.setEnabled(isEnabled());
		}
	}

	/**
	 * Wraps the panel as a dialog: the input goes to setRows, and the output is buildOutput's
	 * result, which is true or null.
	 */
	public static class GoodsUpdateDialog extends InputResultDialog<GoodsUpdatePanel, GoodsUpdateRows, Boolean> {

		public GoodsUpdateDialog(Control parent) {
			// Each dialog builds its own panel, so no row state is shared between dialogs.
			super(parent, "\u5546\u54c1\u66f4\u65b0\u51e6\u7406", new GoodsUpdatePanel());
		}
		@Override
		protected void setInput(GoodsUpdateRows goodsList) {
			panel.setRows(goodsList);
		}

		@Override
		protected Boolean getOutput() {
			return panel.buildOutput();
		}
	}
}
