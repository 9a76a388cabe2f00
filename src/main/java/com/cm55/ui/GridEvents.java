/*
 * Wraps a GridControl as a BaseControl and turns its SWT listeners into events posted on the
 * control's bus. Selection changes become GridSelectionEvent, Enter or a double click on a
 * selected cell becomes InputEvent, and a mouse press on a cell becomes GridCellClickEvent.
 * createControl builds the grid and wires these listeners, and the other methods forward to the
 * grid, so createControl has to run before any of them. Subclasses can supply their own grid
 * through createGrid and react through onSelection and onDoubleClick.
 */
package com.cm55.ui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;

/**
 * テーブルグリッド（読み取り専用）のためのコントロールです。
 */
public class GridEvents extends BaseControl {

  final static private Logger LOG = LogFactory2.getLogger(GridEvents.class);

  /** 実装上のコントロール */
  protected GridControl grid;

  /**
   * コントロールを作成します。
   */
  @Override
  public Control createControl(Composite parent) {
    // createGrid is the hook that lets a subclass supply its own GridControl.
    grid = createGrid(parent);
    grid.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        onSelection();
      }
    });

    grid.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Only a carriage-return character passes, so other keys are ignored and Enter is handled
        // like a double click.
        if (e.character != '\r') return;
        onDoubleClick();
      }
    });

    grid.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        onDoubleClick();
      }

      public void mouseDown(MouseEvent e) {
        // getCellAt gives null outside any cell, and then nothing is posted. The Point's y is
        // passed as the row and its x as the column.
        Point cell = grid.getCellAt(e.x, e.y);
        if (cell == null) return;
        post(new GridCellClickEvent(cell.y, cell.x));
      }
    });

    return grid;
  }

  /**
   * Adds directly to the grid, alongside the Enter listener that createControl registered.
   */
  public void addKeyListener(KeyListener listener) {
    grid.addKeyListener(listener);
  }

  /**
   * グリッドを生成します。
   */
  protected GridControl createGrid(Composite parent) {
    return new GridControl(parent);
  }

  public int getTopRow() {
    return grid.getTopRow();
  }

  /**
   * 指定されたオフセット行でグリッドを表示します。
   */
  public void showRowAtTop(int row) {
    grid.showRowAtTop(row);
  }

  public void setSelection(int row, int col) {
    grid.setSelection(row, col);
  }

  /**
   * 選択されている行を取得します。
   */
  public int getSelectedRow() {
    return grid.getSelectedRow();
  }

  /**
   * 選択されている列を取得します。
   */
  public int getSelectedCol() {
    return grid.getSelectedCol();
  }

  /**
   * 指定したオフセットの行を選択します。
   */
  public void selectRow(int row) {
    // Calls ensureRowVisible with column 0, the same call showRow makes.
    grid.ensureRowVisible(row, 0);
  }

  /**
   * 行数を設定します。
   */
  public void setRowCount(int rowCount) {
    grid.setRowCount(rowCount);
  }

  /**
   * 行数を取得します。
   */
  public int getRowCount() {
    return grid.getRowCount();
  }

  /**
   * 列情報を設定します。
   */
  public void setColumns(GridControl.ColumnSet columns) {
    grid.setColumns(columns);
  }

  /**
   * 列の配列を設定します。
   */
  public void setColumns(GridControl.Column... columns) {
    grid.setColumns(columns);
  }

  /**
   * カーソルを移動します。
   */
  public boolean moveCursor(int direction) {
    return grid.moveSelection(direction);
  }

  /**
   * 行が選択された際の処理を行います。
   */
  protected void onSelection() {
    // Posts whatever the grid reports, with no check for a negative row or column.
    int row = grid.getSelectedRow();
    int col = grid.getSelectedCol();
    post(new GridSelectionEvent(row, col));
  }

  /**
   * ダブルクリックが行われた際の処理を行います。
   */
  protected void onDoubleClick() {
    int row = grid.getSelectedRow();
    int col = grid.getSelectedCol();
    // With a negative row or column no InputEvent is posted.
    if (row < 0 || col < 0) return;
    post(new InputEvent(row, col));
  }

  // ========================================================================
  //
  // イベント
  //
  // ========================================================================

  /**
   * 本コントロールの選択が移動した場合に通知される。
   */
  public static class GridSelectionEvent {
    public int row;
    public int col;

    protected GridSelectionEvent(int row, int col) {
      this.row = row;
      this.col = col;
    }

    public String toString() {
      return "CustomGrid.SelectedEvent " + row + "," + col;
    }
  }

  /**
   * 本コントロールの入力が行われた際に通知されます。
   */
  public static class InputEvent {
    public int row;
    public int col;

    protected InputEvent(int row, int col) {
      this.row = row;
      this.col = col;
    }

    public String toString() {
      return "CustomGrid.InputEvent " + row + "," + col;
    }
  }

  @Override
  protected void onScroll(int count) {
    // Forwards a scroll gesture's row count to the grid.
    grid.scrollRows(count);
  }

  public void setFocusOnEnter(boolean value) {
    grid.setFocusOnEnter(value);
  }

  public void redraw() {
    grid.redraw();
  }

  public void scrollTo(int row) {
    // Brings the row into view first and then redraws just that row.
    grid.ensureRowVisible(row, 0);
    grid.redrawRow(row);
  }

  public boolean canCloseEditor() {
    return grid.canCloseEditor();
  }

  public void closeEditor() {
    grid.closeEditor();
  }

  /** 指定行を再描画します。 */
  public void redrawRow(int row) {
    grid.redrawRow(row);
  }

  /** 指定行が見えるようにスクロールします。 */
  public void showRow(int row) {
    grid.ensureRowVisible(row, 0);
  }

  /** ヘッダを表示するかどうか */
  public void setHeaderVisible(boolean value) {
    grid.setHeaderVisible(value);
  }

  public void setEditable(boolean value) {
    grid.setEditable(value);
  }

  public void setMultiSelect(boolean value) {
    grid.setMultiSelect(value);
  }

  public Rectangle getCellBounds(int row, int col) {
    return grid.getCellRect(row, col);
  }

  /**
   * Posted from mouseDown, which does not check the mouse button, independently of any selection
   * event.
   */
  public static class GridCellClickEvent {
    public int row;
    public int col;

    protected GridCellClickEvent(int row, int col) {
      this.row = row;
      this.col = col;
    }

    public String toString() {
      return "CellClickedEvent row=" + row + ", col=" + col;
    }
  }

}
