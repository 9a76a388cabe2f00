/*
 * Shows a TableData in a colored, multi-select grid and keeps it in step with the table's DataSet.
 * For painting, the table first prepares a row range, each cell is drawn from its column's text,
 * colors and alignment, and then the table's cache is cleared. setData swaps the table and moves
 * the data set listener. dataListEvent turns data set events into a row count change or a redraw.
 */
package com.cm55.gs.swt.list;

import com.cm55.ui.ColoredTable;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.ColumnSet;
import com.cm55.ui.GridEvents;
import com.cm55.gs.orm.table.DataSet;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableData;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TableDataGrid extends GridEvents {

  protected DataSet dataSet;
  protected TableData tableData;

  @Override
  protected GridControl createGrid(Composite parent) {
    GridControl myGrid = new ColoredTable(parent) {
      @Override
      protected void prepareRows(int start, int count) {
        // Runs before a range is painted, so tableData can get rows start through start+count-1
        // ready. finishRowPaint then clears its cache.
        tableData.prepare(start, count);
      }

      @Override
      protected void finishRowPaint() {
        tableData.clearCache();
      }

      @Override
      protected void paintCell(GC gc, int row, int col, Rectangle rect, int flags) {

        TableColumn column = tableData.getColumn(col);

        // カラムの情報を使用
        // 寄せ方をSWTのスタイルに変換する
        int shift = column.getAlignment();
        // Alignment code 1 maps to SWT.CENTER and 2 to SWT.RIGHT. Any other value, such as 0, 3 or
        // -1, maps to SWT.LEFT.
        switch (shift) {
        case 1: {
          shift = SWT.CENTER;
          break;
        }
        case 2: {
          shift = SWT.RIGHT;
          break;
        }
        default: {
          shift = SWT.LEFT;
        }
        }
        
        Color fore = column.getForeground(row);
        Color back = column.getBackground(row);
        String s = column.getText(row);
        paintCellContent(gc, row, col, rect, flags, s, shift, back, fore, false);
      }

    };

    myGrid.setMultiSelect(true);
    return myGrid;
  }

 
  @MethodAnnotation
  public void setTableData(TableData tableData) {
    setData(tableData, null);
  }
  
  public void setData(TableData tableData, String widthStr[]) {

    // Unhooks from the previous data set first, so a replaced table no longer sends its events to
    // this grid.
    if (dataSet != null) {
      dataSet.removeListener(DataSet.Event.class, this);
    }

    this.tableData = tableData;
    
    String names[] = tableData.getColumnNames();
    // Holds one width per column, copied only as far as both arrays reach. With 3 columns and 2
    // widths, wdd[2] stays null; a null widthStr leaves every entry null.
    String wdd[] = new String[names.length];
    if (widthStr != null) {
      for (int i = 0; i < wdd.length && i < widthStr.length; i++) {
        wdd[i] = widthStr[i];
      }
    }

    grid.setColumns(new ColumnSet(names, wdd));
    grid.setRowCount(tableData.getRowCount());

    dataSet = tableData.getDataSet();
    // The listener is attached last, after the grid already has the new columns and row count.
    dataSet.addChildListener(DataSet.Event.class, this, "dataListEvent");
  }

  @MethodAnnotation
  protected void dataListEvent(DataSet.Event event) {


    // Events that arrive after the widget is disposed are dropped.
    if (isDisposed()) return;
    
    // A reset can change the row count, so the grid recounts, repaints everything and drops its
    // selection.
    if (event instanceof DataSet.ResetEvent) {
      grid.setRowCount(tableData.getRowCount());
      grid.redraw();
      grid.setSelection(-1, -1);
      return;
    }
    DataSet.RowEvent rowEvent = (DataSet.RowEvent)event;
    if (event instanceof DataSet.RowChangedEvent) {
      grid.redrawRow(rowEvent.row);
      return;
    }

    assert (false);
  }
}
