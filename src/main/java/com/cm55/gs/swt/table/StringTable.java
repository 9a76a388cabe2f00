/*
 * Wraps an SWT Table that shows rows of plain strings. setColumns rebuilds the header columns.
 * setData and its aliases setItems, setCells and setValues cut a flat array into rows and pass
 * them to setLines, which recreates every TableItem and takes row colours from an optional
 * ColorProvider. Selecting a row posts a SelectionChanged carrying the table's selection index.
 * The table field is only created in createControl, so the column, data and selection methods can
 * be used only after that has run.
 */
package com.cm55.gs.swt.table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.cm55.ui.BaseControl;
import com.cm55.ui.ColorProvider;

/**
 * 文字列だけを表示する表。列を{@link #setColumns(Column[])}で決め、内容は行ごとに列の数ずつ並べた
 * 一次元の文字列配列（{@link #setData(String[])}）か、行の配列（{@link #setLines(String[][])}）で与える。
 * 行を選ぶと{@link SelectionChanged}を送る。Binder の Bind で作られる。
 */
public class StringTable extends BaseControl {

  /** 列。align は 0:左、1:中央、2:右 */
  public static class Column {
    /**
     * A null title is shown as an empty header, and width goes straight to TableColumn.setWidth.
     */
    public final String title;
    public final int width;
    public final int align;

    public Column(String title, int width, int align) {
      this.title = title;
      this.width = width;
      this.align = align;
    }
  }

  /** {@link Column}の別名 */
  public static class ColumnSpec extends Column {
    public ColumnSpec(String title, int width, int align) {
      super(title, width, align);
    }
  }

  /** 選択行が変わった時に送られる */
  public static class SelectionChanged {
    public final int index;

    public SelectionChanged(int index) {
      this.index = index;
    }
  }

  protected Table table;

  protected Column[] columns = new Column[0];

  /** 行の背景色。無ければnull */
  protected ColorProvider colorProvider;

  @Override
  protected Control createControl(Composite parent) {
    // SINGLE selection makes getSelectionIndex the one selected row, which is the value
    // SelectionChanged reports.
    table = newTable(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The index is -1 if no row is selected when the event fires.
        post(new SelectionChanged(table.getSelectionIndex()));
      }
    });
    return table;
  }

  /** 望ましい高さが見出しと10行を下回らない表。行の無い表をpackしても窓が潰れない */
  public static Table newTable(Composite parent, int style) {
    // This is an anonymous subclass, and SWT refuses subclasses of Table unless checkSubclass is
    // overridden, which the empty method does.
    return new Table(parent, style) {
      @Override
      protected void checkSubclass() {
      }
      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        // The height is raised only when the caller leaves it free. With a 20-pixel header and
        // 18-pixel rows the preferred height is at least 20 + 18 * 10 = 200, even with no rows.
        // With an explicit hHint the height from super.computeSize is kept.
        if (hHint == SWT.DEFAULT) size.y = Math.max(size.y, getHeaderHeight() + getItemHeight() * 10);
        return size;
      }
    };
  }

  public Table getTable() {
    return table;
  }

  /** 列を決める。内容は消える */
  public void setColumns(Column[] newColumns) {
    // Clears all rows, then disposes every old column, so after this call the table is empty
    // whatever was shown before.
    table.removeAll();
    for (TableColumn c : table.getColumns()) c.dispose();
    columns = newColumns;
    for (Column col : newColumns) {
      // For example, align 2 gives SWT.RIGHT, 1 gives SWT.CENTER, and 0 or any other value such as
      // 7 gives SWT.LEFT.
      int style = col.align == 2? SWT.RIGHT:col.align == 1? SWT.CENTER:SWT.LEFT;
      TableColumn c = new TableColumn(table, style);
      c.setText(col.title == null? "":col.title);
      c.setWidth(col.width);
    }
  }

  public int getColumnCount() {
    return columns.length;
  }

  /** 行ごとに列の数ずつ並べた文字列を表示する。端数の文字列は最後の行になる */
  public void setData(String[] cells) {
    // The value is at least 1, so a table with no columns still splits the cells, one per row,
    // instead of dividing by zero.
    int n = Math.max(1, columns.length);
    // The row count is cells / n rounded up. Cells {a,b,c,d,e} with 2 columns give (5 + 1) / 2 = 3
    // rows, and the third row becomes {e, ""}.
    String[][] lines = new String[(cells.length + n - 1) / n][];
    for (int row = 0; row < lines.length; row++) {
      lines[row] = new String[n];
      for (int col = 0; col < n; col++) {
        int i = row * n + col;
        lines[row][col] = i < cells.length? cells[i]:"";
      }
    }
    setLines(lines);
  }

  public void setItems(String[] cells) {
    setData(cells);
  }

  public void setCells(String[] cells) {
    setData(cells);
  }

  public void setValues(String[] cells) {
    setData(cells);
  }

  /** 行の配列を表示する */
  public void setLines(String[][] lines) {
    // Redraw is turned off while items are rebuilt and turned back on in finally, so an exception
    // part way through does not leave the table frozen.
    table.setRedraw(false);
    try {
      table.removeAll();
      for (int row = 0; row < lines.length; row++) {
        // Items are added in order, so an item's index equals the row passed to colorAt and the
        // index getSelectionIndex later reports.
        TableItem item = new TableItem(table, SWT.NONE);
        String[] line = lines[row];
        // Each line sets only as many cells as it has strings, so a shorter line leaves its
        // trailing cells blank, and null cells show as empty text.
        for (int col = 0; col < line.length; col++) item.setText(col, line[col] == null? "":line[col]);
        if (colorProvider != null) {
          Color color = colorProvider.colorAt(row);
          // A null colour leaves the item's default background.
          if (color != null) item.setBackground(color);
        }
      }
    } finally {
      table.setRedraw(true);
    }
  }

  public int getRowCount() {
    return table.getItemCount();
  }

  /** 行の背景色を決める。次に内容を与えた時から */
  public void setColorProvider(ColorProvider provider) {
    // The provider is only stored. Rows already shown keep their colour until setLines or
    // refreshColors runs.
    colorProvider = provider;
  }

  public void setRowColorer(ColorProvider provider) {
    setColorProvider(provider);
  }

  /** 行の背景色を付け直す */
  public void refreshColors() {
    // With no provider nothing changes, so existing backgrounds stay as they are.
    if (colorProvider == null) return;
    TableItem[] items = table.getItems();
    // Unlike setLines, a null from colorAt is passed to setBackground, which in SWT resets the
    // item to the default background.
    for (int row = 0; row < items.length; row++) items[row].setBackground(colorProvider.colorAt(row));
  }

  public int getSelectionIndex() {
    return table.getSelectionIndex();
  }

  /** 行を選んで見えるようにする。負の行は選択を外す */
  public void selectRow(int row) {
    // Neither path posts SelectionChanged, because SWT does not fire selection events for changes
    // made from code.
    if (row < 0) {
      table.deselectAll();
      return;
    }
    table.setSelection(row);
    table.showSelection();
  }

  /**
   * Forwards the event class, target object and method name unchanged to addNamedListener.
   */
  public void addListener(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }
}
