/*
 * Shows a yearly purchase and sales summary as a monthly table and a chart, and prints amount
 * sheets. The summary covers either all suppliers together or the one picked in the supplier
 * selector. The constructor lays out the items, and buildControls then creates the YearlySummary
 * model, sets up the year spinner and table columns, and runs a first reset. The whole-summary
 * button, the supplier selector and the year spinner each update the shared model and call reset,
 * which recalculates, refills the table and redraws the chart. The print buttons pass the model's
 * year and a supplier list to AmountSheet, where a null entry stands for the whole summary.
 */
package com.cm55.gs.swt.supplier.counting;

import com.cm55.gs.biz.supplier.YearlySummary;
import com.cm55.gs.biz.supplier.YearlySummary.MonthlySlot;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.chart.ChartPanel2.ChartType;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.chart.ChartPanelItem;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel.SupplierChangedEvent;
import com.cm55.gs.swt.supplier.counting.print.AmountSheet;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MethodItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class CountingPanel extends BasePanel {

	private static final Logger log = LogFactory2.getLogger(CountingPanel.class);
	
	@FieldMarker public Button wholeCheck;
	private SupplierSelectPanel supplierPicker;
	@FieldMarker public Spinner yearSpinner;
	@FieldMarker public StringTable stringTable;
	/**
	 * Chart tab item; its chart panel may not exist yet, so refreshChart checks for it, and
	 * onShown fills the chart when the tab appears.
	 */
	private ChartPanelItem chartTab;
	@Override
	protected HelpPage getHelp() { 
		return new HelpPage("window/counting/BuyingCount.html"); 
	}
	
	public CountingPanel() {
		addChild(chartTab = new ChartPanelItem("グラフ", ChartType.class) {
			@Override protected void onShown() { refreshChart(); }
		});
		
		addChild(supplierPicker = new SupplierSelectPanel(false));

		Item2 supplierItem = new TextItem(null, "表示対象",
			new HorizontalAttachments(
				new CommandButton("wholeCheck", "全体集計", "wholeChecked"),
				supplierPicker.getItem(),
				null
			)
		);

		Item2 yearItem = new TextItem(null, "集計年", new MethodItem("yearSpinner", "yearChanged"));
		
		Item2 tableItem = new TextItem(null, "集計値", new Bind("stringTable", StringTable.class));

		Item2 printItem = new TextItem(null, "印刷", 
			new RightAligned(
				new ItemGroup(
					new UDButton(null, "全体集計のみ", "printAll"),
					new UDButton(null, "指定仕入先のみ", "printOne"),
					new UDButton(null, "各仕入先と全体", "printEach")
				)				
			)
		);
		
		panelItem = new ControllerItem(this, 
			new VerticalAttachments(null, tableItem, 
				new HorizontalAttachments(null,	
					new HorizontalAttachments(null, supplierItem, new ItemGroup(
						new TextItem(null, "グラフ", chartTab.getChartItem()),
						yearItem
					)),
					printItem
				)
			)
		);
	}
		
	@Override
	protected void buildControls() {
		countModel = new YearlySummary(db);
		
		// SWT spinners default to a maximum of 100, so the limit is raised before the model's year
		// is selected; otherwise a year such as 2020 would be clamped.
		yearSpinner.setMaximum(10000);
		yearSpinner.setSelection(countModel.getYear());			
		
		supplierPicker.addListener(SupplierChangedEvent.class, this, "supplierSelection");
				
		// 仕入・売上集計表設定
		
		ArrayList<StringTable.Column> columns = new ArrayList<>();
		// Fourteen columns: a row label, twelve months numbered 1 to 12, and a total; reset
		// supplies the cells for these rows.
		columns.add(new StringTable.Column("項目",100, 0));
		for (int i = 0; i < 12; i++) {
			columns.add(new StringTable.Column(i + 1 + "月", 100, 2));
		}
		columns.add(new StringTable.Column("総額",100, 2));				
		stringTable.setColumns(columns.toArray(new StringTable.Column[0]));
		
		// 更新
		reset();
	}
	
	private final void placeholder() {}
	
	/**
	 * Shared by every handler: it holds the selected supplier (null for the whole summary) and the
	 * year, and after calculate it yields the monthly slots and the chart model.
	 */
	private YearlySummary countModel;
	
	@MethodAnnotation
	public void wholeChecked(SelectionEvent e) {		
		// The button works only as an on switch: unchecking it is undone at once, and whole mode
		// is left only by picking a supplier through supplierSelection.
		if (!wholeCheck.getSelection()) {
			wholeCheck.setSelection(true);
			return;
		}
		// A null supplier on both the picker and the model means the summary covers all suppliers.
		supplierPicker.setSupplier(null);
		countModel.setSupplier(null);
		reset();
	}
	
	@MethodAnnotation
	public void supplierSelection(SupplierChangedEvent e) {
		wholeCheck.setSelection(false);
		countModel.setSupplier(e.supplier);
		reset();
	}

	@MethodAnnotation
	public void yearChanged(SelectionEvent e) {
		countModel.setYear(yearSpinner.getSelection());
		reset();
	}
	
	protected void reset() {
		// With whole mode off and no supplier picked, there is nothing to summarise, so the table
		// and chart keep their previous content.
		if (!wholeCheck.getSelection() && supplierPicker.getSupplier() == null) return;
		
		// calculate runs under the progress dialog and reports to its tracker; the slots are read
		// only after run2 returns.
		new ProgressDialog(getShell(), "集計中").run2(new Task() {
			public Object execute(ProgressTracker info) {
				countModel.calculate(info);
				return null;
			}
		});
		
		MonthlySlot[] slots = countModel.getMonthlySlots();
				
		// 表示内容設定
		ArrayList<String> cells = new ArrayList<>();
		
		cells.add("仕入額(別)");
		for (MonthlySlot slot: slots) cells.add(slot.getPurchase().toAmount().format());

		cells.add("売上額(別)");
		for (MonthlySlot slot: slots) cells.add(slot.getGrossProfit().toAmount().format());
		
		cells.add("粗利額");
		for (MonthlySlot slot: slots) cells.add(slot.getMargin().toAmount().format());
		
		cells.add("粗利(%)");
		for (MonthlySlot slot: slots) {
			double rate = slot.getMarginRate();
			// A zero rate is shown blank rather than as 0.0%; otherwise one decimal is kept, so
			// 23.46 becomes 23.5%.
			if (rate == 0.0) {
				cells.add("");
			} else {
				Formatter f = new Formatter();
				f.format("%.1f%%", slot.getMarginRate());
				cells.add(f.toString());
			}
		}
		
		cells.add("在庫(別)");
		for (MonthlySlot slot: slots) {
			// Zero stock is likewise left blank, while the amount rows above always show a
			// formatted value.
			if (slot.getStock().isZero()) {
				cells.add("");
			} else {
				cells.add(slot.getStock().toAmount().format());
			}
		}
		
		stringTable.setCells(cells.toArray(new String[0]));
		
		// The chart is rebuilt from the same recalculated model, so table and chart agree.
		refreshChart();
	}
	
	// 棒グラフ作成
	private void refreshChart() {
		ChartPanel2 chart = (ChartPanel2)chartTab.getPanel();
		// When the chart panel does not exist yet, nothing is drawn here; the tab's onShown calls
		// this method again later.
		if (chart == null) return;
		chart.setModel(countModel.buildModel());
	}


	@MethodAnnotation
	public void printAll(SelectionEvent e) {	
		// A single null supplier prints only the whole summary; the year comes from the model, so
		// it follows the spinner.
		AmountSheet.print(getShell(), db, countModel.getYear(), new Supplier[] {null}, "");		
	}
	
	@MethodAnnotation
	// 各仕入先印刷（全体は末尾）
	public void printEach(SelectionEvent e) {
		// All suppliers are sorted by getYomi, so their sheets come out in that order.
		Supplier.SupplierStore ss = db.getStore(Supplier.class);		
		Supplier[] recs = ss.getAllRecords((ProgressTracker) null);
		Arrays.sort(recs, new Comparator<Supplier>() {
			public int compare(Supplier o1, Supplier o2) {
				return o1.getYomi().compareTo(o2.getYomi());
			}
		});

		// The copy is one element longer so that the whole summary prints last as a null entry;
		// with suppliers A, B and C the array is {A, B, C, null}.
		Supplier[] newRecs = new Supplier[recs.length + 1];
		System.arraycopy(recs, 0, newRecs, 0, recs.length);
		newRecs[recs.length] = null;
		
		AmountSheet.print(getShell(), db, countModel.getYear(), newRecs, "");		
	}

	@MethodAnnotation
	public void printOne(SelectionEvent e) {	
		Supplier supplier = supplierPicker.getSupplier();
		// Without a picked supplier, a notice is shown and nothing is printed.
		if (supplier == null) {
			SwtUtils.showNotice(getShell(), "仕入先の指定が必要です");
			return;
		}
		AmountSheet.print(getShell(), db, countModel.getYear(), new Supplier[] {supplier}, "");				
	}
	
	public static class CountingPanelEntry extends PanelFactory<CountingPanel> {
		/**
		 * Supplies the factory with the title 売上・仕入集計 and a fresh panel instance.
		 */
		public CountingPanelEntry(Control parentControl) {
			super(parentControl, "売上・仕入集計", new CountingPanel());
		}
	}


}
