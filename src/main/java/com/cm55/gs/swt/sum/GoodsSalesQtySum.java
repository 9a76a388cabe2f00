/*
 * A panel that lists sales quantities per goods item over a period: code, name, total, and one
 * column per period slot taken from PeriodPanel's condition. Extracting goods or changing the span
 * updates the GoodsQuantityTable, reloads it under a progress dialog, then refreshTable rebuilds
 * the columns and sets the row count. Rows are filled on demand through FillItemEvent in
 * fillEvent. Export hands the same model to Exporter, which writes one Excel table of configurable
 * goods columns followed by the total and the period columns.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.gs.bl.sales.GoodsQuantityTable;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.counting.extract.GoodsExtractDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class GoodsSalesQtySum extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(GoodsSalesQtySum.class);
  
  private PeriodPanel periodPanel;
  @FieldMarker public Label2 extractedLabel;
  @FieldMarker public DataTable sumTable;
  @FieldMarker public Button exportButton;
  /**
   * Created in bindComponents; it holds the condition, the goods ids and the loaded rows.
   */
  private GoodsQuantityTable quantityTable;
  
  @Override
  public HelpPage getHelp() {
    return new HelpPage("window/counting/GoodsSalesQtySum.html");
  }

  public GoodsSalesQtySum() {
    addChild(periodPanel = new PeriodPanel());
    Item2 stockPanel = new TextItem(null, "商品抽出", 
      new BorderAttachments.HorizontalAttachments(
        new UDButton(null, "抽出実行", "extractGoods"),
        new NamedLabel("extractedLabel", ""), null));
    Item2 contentPanel = new TextItem(null, "",     
      new BorderAttachments.VerticalAttachments(
        new ItemList(
          periodPanel.toItem(), 
          stockPanel),
        new Bind("sumTable", DataTable.class), 
        new RightAligned(new UDButton("exportButton", "ｴｸｽﾎﾟｰﾄ", "export"))
      ));
    panelItem = new ControllerItem(this, contentPanel);
  }
  
  @Override
  protected void bindComponents() {
    quantityTable = new GoodsQuantityTable(session);
    // The starting condition comes from the period panel's current selection. No load happens
    // here, so refreshTable shows only the columns and the model's current row count.
    quantityTable.setCondition(periodPanel.getSelection().getCondition());
    // The handler names are method names of this class.
    periodPanel.addHandler(PeriodPanel.SpanChanged.class, this, "timeSpanChanged");
    sumTable.addHandler(FillItemEvent.class, this, "fillEvent");
    refreshTable();
  }
  
  @MethodAnnotation
  public void extractGoods(SelectionEvent e) {
    Long[] goodsIds = new GoodsExtractDialog(getShell()).selectGoods(session);
    // A null result means the dialog was cancelled, and the table is left unchanged.
    if (goodsIds == null) return;
    // The ids must be set before loadData, because the load reads them.
    quantityTable.setGoodsIds(goodsIds);
    loadData();
    extractedLabel.setText(goodsIds.length + " 件");
    refreshTable();
  }

  protected void loadData() {
    new ProgressDialog(getShell(), "データ取得中").run(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker info) {
        quantityTable.load(info);
        return null;
      }
    });
  }
  
  @MethodAnnotation
  public void timeSpanChanged(PeriodPanel.SpanChanged e) {
    quantityTable.setCondition(e.selection.getCondition());
    loadData();
    if (log.isTraceEnabled())
      log.trace("slots " + quantityTable.getRowCount());
    refreshTable();
  }

  /**
   * Each refresh clears the table and rebuilds all columns, because the number of period columns
   * changes with the condition.
   */
  private void refreshTable() {
    var sumRangeSpan = quantityTable.getCondition();
    int colWidth = 80;
    sumTable.clear();
    sumTable.setHeaderVisible(true);
    sumTable.addColumn("ｺｰﾄﾞ", 80, 2);
    sumTable.addColumn("商品", 200, 0);
    sumTable.addColumn("合計", colWidth, 2);
    for (String col: sumRangeSpan.getColumnNames()) 
      sumTable.addColumn(col, colWidth, 2);
    // Setting the item count lets the table request each row through fillEvent.
    sumTable.setItemCount(quantityTable.getRowCount());
    // Export is enabled only when at least one row is loaded.
    exportButton.setEnabled(quantityTable.getRowCount() > 0);
  }

  @MethodAnnotation
  public void fillEvent(FillItemEvent e) {
    // An index past the loaded rows leaves the item untouched, which covers a request that arrives
    // after the data has shrunk.
    if (e.index >= quantityTable.getRowCount()) return;
    var sumRangeSpan = quantityTable.getCondition();
    ArrayList<String> dataList = new ArrayList<>();

    var slot = quantityTable.getRow(e.index);
    dataList.add("" + slot.getGoods().gds_code);
    dataList.add(slot.getGoods().getFullName());
    
    var total = slot.getTotal();
    // Zero quantities show as blank cells so that non-zero values stand out.
    if (total.isZero()) dataList.add("");
    else dataList.add(total.toString());
    
    // The loop count comes from the same condition that named the headers, so the cells line up
    // with the columns.
    for (int x = 0; x < sumRangeSpan.getColumnCount(); x++) {
      var value = slot.getQuantity(x);
      if (value.isZero()) dataList.add("");
      else dataList.add(value.toString());
    }

    e.item.setText(dataList.toArray(new String[] {}));
  }
  
  @MethodAnnotation
  public void export(SelectionEvent e) {
    new ExportDialog<Exporter, GoodsQuantityTable>(getShell(), new GoodsExportPanel<Exporter, GoodsQuantityTable>())
      .runExport(session, Exporter.class, quantityTable);
  }
  
  @Bean
  public static class Exporter extends GoodsExporter<GoodsQuantityTable> {
    private static final long serialVersionUID = 1L;

    @Override
    public String getDescription() {
      return "「合計数量、期間内数量」の各列が自動で追加されます";
    }

    @Override
    public ExcelTable[] getTables(ProgressTracker progRoot,
        Session session, GoodsQuantityTable model) {
      if (log.isTraceEnabled())
        log.trace("getTables ");
      
      // A missing tracker is replaced with a fresh one, so the calls below can use it without null
      // checks.
      if (progRoot == null)
        progRoot = new ProgressTracker();
      progRoot.createChild(null, 2);
      ExcelTable table = buildTable(progRoot, session, model);
      progRoot.done();
      return new ExcelTable[] {table};
    }
    
    private ExcelTable buildTable(ProgressTracker progRoot, Session session, GoodsQuantityTable model) {
      if (progRoot == null)
        progRoot = new ProgressTracker();
      
      var sumRangeSpan = model.getCondition();
      ExcelTable table = new ExcelTable();      
      VarColArray varColArray = columns.getVarColArray();
      varColArray.setSession(session);

      ArrayList<ExcelColumn> colList = new ArrayList<>();
      // One Excel column is added per configured goods column, in the same order getRowData
      // returns values.
      for (VarColumn<?,?> column: varColArray) {
      colList.add(new ExcelColumn(
          column.getTitle(), -column.getWidth(), 
          column.getAlignment().ordinal()));
      }
      // The total and period columns follow the goods columns, in the same order as on screen.
      colList.add(new ExcelColumn("合計", 3, 2));    
      for (String colName: sumRangeSpan.getColumnNames()) {
        colList.add(new ExcelColumn(colName, 3, 2));
      }
      table.setColumns(colList.toArray(new ExcelColumn[] {}));
      
      var counter = progRoot.createChild(null, model.getRowCount());
      // The counter advances once per goods row, so progress runs from zero to the row count.
      for (int x = 0; x < model.getRowCount(); x++) {
        counter.inc();
        var slot = model.getRow(x);
        ExcelRow row = table.addRow();
        
        Object[] values = varColArray.getRowData(slot.getGoods().f_id);
        for (var value: values) {
          row.nextCell().setValue(value);
        }
        // Unlike the screen, zero values are written as they are, not as blanks.
        row.nextCell().setValue(slot.getTotal());      
        for (int y = 0; y < sumRangeSpan.getColumnCount(); y++) {
          var value = slot.getQuantity(y);
          row.nextCell().setValue(value);
        }
      }
      progRoot.done();
      return table;
    }  
  }
  
  /**
   * Registers the panel under its window title with a new instance.
   */
  public static class GoodsSalesQtySumFactory extends PanelFactory<GoodsSalesQtySum> {
    public GoodsSalesQtySumFactory(Control parentControl) {
      super(parentControl, "商品別販売数量集計", new GoodsSalesQtySum());
    }
  }
}
