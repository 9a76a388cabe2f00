/*
 * Shows a SumTable as a flat StringTable in which each model row expands into one line per
 * SummaryItem in the model's element set. fillTable stores the model, then builds the columns:
 * name, item, total, and one per model column name. It colours each row's block of lines alike and
 * writes all values row by row. Selecting a line maps it back to its model row and calls editRow
 * on the model.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.sales.ReportCell;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlternatingColors;
import com.cm55.ui.Bind;
import com.cm55.ui.ColorProvider;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.swt.graphics.Color;

public class SumTablePanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(SumTablePanel.class);
  
  @FieldMarker
  public StringTable sumTable;

  //収支テーブルのモデル
  private SumTable model;
  
  public SumTablePanel() {
    this.panelItem = new ControllerItem(this, new Bind("sumTable", StringTable.class));
  }

  @Override
  protected void initialize() {
    sumTable.addListener(StringTable.SelectionChanged.class, new Object() {
      @MethodAnnotation
      public void processEvent(StringTable.SelectionChanged e) {
        // Selections made before fillTable has run are ignored.
        if (model == null) return;
        if (log.isTraceEnabled()) {
          log.trace("selectionChanged " + sumTable.getSelectionIndex());
        }
        // テーブル行を算出する
        int index = sumTable.getSelectionIndex();
        int tableRow = index / model.getElements().size();
        model.editRow(tableRow);
      }
    });
    
  }
  
  /**
   * テーブルに指定された収支モデルを入れ込む。
   */
  public void fillTable(final SumTable sumModel) {
    this.model = sumModel;
    int numWidth = 80;
    ArrayList<StringTable.Column> columnList = new ArrayList<>();
    columnList.add(new StringTable.Column("名称", 200, 0));
    columnList.add(new StringTable.Column("項目", 60, 1));
    columnList.add(new StringTable.Column("合計", numWidth, 2));
    for (String parentName: sumModel.getColumnNames()) {
      columnList.add(new StringTable.Column(parentName, numWidth, 2));
    }
    this.sumTable.setColumns(columnList.toArray(new StringTable.Column[0]));
    final EnumSet<SummaryItem> elements = sumModel.getElements();
    sumTable.setColorProvider(new ColorProvider() {
      // Captured once per fillTable. A later fillTable installs a new provider with the new block
      // size.
      int elementSize = elements.size();
      @Override
      public Color colorAt(int row) {
        row = row / elementSize;
        return AlternatingColors.ROW_COLORS[row % AlternatingColors.ROW_COLORS.length];
      }
    });
    
    ArrayList<String> valueList = new ArrayList<>();
    for(int rowIndex = 0; rowIndex < sumModel.getRowCount(); rowIndex++) {
      ReportRow row = sumModel.getRow(rowIndex);
      boolean firstLine = false;
      // Items are walked in enum declaration order, filtered by the element set. This fixes the
      // line order inside every block.
      for (SummaryItem element : SummaryItem.values()) {
        if (!elements.contains(element)) continue;
        // Only the first line of a block carries the row name; the rest get an empty name cell.
        if (!firstLine) {
          valueList.add(row.getIndentedName());
          firstLine = true;
        } else valueList.add("");

        valueList.add(element.desc);
        valueList.add(row.getTotal().format(element));
        // Cells are requested for the model's column count, to match the per-column headers built
        // from getColumnNames.
        for (ReportCell cell: row.ensureCells(sumModel.getColumnCount())) {
          valueList.add(cell.format(element));
        }
      }
    }
    this.sumTable.setValues(valueList.toArray(new String[0]));
  }
}
