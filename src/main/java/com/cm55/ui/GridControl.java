/*
 * A self-drawn SWT grid that paints its own header row and cells, turns mouse positions into
 * cells, and scrolls rows with a vertical Slider. Column objects grouped in a ColumnSet supply
 * each cell's text, alignment, colours, whether it can be selected, and an optional editor.
 * layoutGrid works out visibleRowCount, clamps topRow and sizes the slider, and paintGrid draws
 * from those fields. A selection change passes through setSelection in a fixed order: validate the
 * open editor, close it, redraw, scroll the row into view, open the next editor, then notify
 * listeners. Keyboard moves in the grid and in the CustomTextEditor both end in moveSelection, so
 * the same skip and wrap rules apply to each.
 */
package com.cm55.ui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.PriceFormat;

/**
 * Keeps one selected cell (or one highlighted row in multi-select), stored as
 * selectedRow/selectedCol, with -1 meaning none. Subclasses hook in through the protected event
 * methods and the prepareRows/finishRowPaint pair.
 */
public class GridControl extends Composite {

  private static final Logger logger = LogFactory2.getLogger(GridControl.class);

  public static final String ELLIPSIS = "…";

  /**
   * Created with NO_FOCUS so keystrokes keep going to the grid. Once layoutGrid has run, its
   * selection is a row index that maps straight onto topRow.
   */
  protected Slider scrollBar;

  /**
   * Pixel width kept free at the right edge while the slider shows, and 0 otherwise. getDataArea
   * subtracts it only when the slider is visible.
   */
  protected int scrollBarWidth;

  protected int rowCount;

  protected int columnCount;

  /**
   * 0 while the header is hidden. Otherwise setFont and setHeaderVisible set it to fontHeight + 4.
   */
  protected int headerHeight;

  protected int rowHeight;

  protected int fontHeight;

  /**
   * Pixel gap below each row and below the header band. columnSpacing is the matching gap after
   * each column.
   */
  protected int cellSpacing = 1;

  protected int columnSpacing = 1;

  /**
   * Index of the first row drawn below the header. layoutGrid keeps it within 0..max(0, rowCount -
   * visibleRowCount).
   */
  protected int topRow;

  /**
   * Number of whole rows that fit under the header. A partly visible row at the bottom is not
   * counted.
   */
  protected int visibleRowCount;

  /**
   * Row of the selection, or -1 when nothing is selected. getCellRect, redrawCell and the editor
   * all use it together with selectedCol.
   */
  protected int selectedRow = -1;

  protected int selectedCol = -1;

  /**
   * Non-null only between openEditor and closeEditor. While it is set, any selection change must
   * first pass its validate.
   */
  protected CellEditor currentEditor;

  /**
   * When true, the whole selected row is painted and redrawn as selected instead of a single cell.
   * Only one row is held at a time.
   */
  protected boolean multiSelect;

  /**
   * Only the one-argument constructor sets this. CustomTextEditor reads it on focus loss to decide
   * whether to validate.
   */
  protected boolean commitOnFocusLoss;

  /**
   * When true, Left from column 0 goes to the last column of the previous row, and Right from the
   * last column goes to column 0 of the next row.
   */
  protected boolean wrapSelection = true;

  protected boolean headerVisible = true;

  /**
   * May be null. Headers then read "COL"+index, cells read "CELL"+row+","+col, and the width is
   * split evenly.
   */
  protected ColumnSet columns;

  public GridControl(Composite parent) {
    // NO_BACKGROUND stops SWT from clearing the control before a paint, so paintGrid fills every
    // exposed pixel itself.
    this(parent, SWT.BORDER | SWT.NO_BACKGROUND);
    commitOnFocusLoss = true;
  }

  /**
   * When true, the pointer entering the control takes keyboard focus (see the mouse track
   * listener).
   */
  protected boolean focusOnEnter = false;

  /** セルを選択して編集できるかどうか */
  protected boolean editable = true;

  /**
   * canSelectCell returns this value for every real cell. When it is false, no cell can be
   * selected, though clearing the selection to -1,-1 still works.
   */
  public void setEditable(boolean value) {
    editable = value;
  }

  public void setFocusOnEnter(boolean value) {
    this.focusOnEnter = value;
  }

  /**
   * Negative counts scroll up and positive counts scroll down, one row per step, each step going
   * through ensureRowVisible. For example, -3 makes three scrollUpOneRow calls. The selection does
   * not move.
   */
  public void scrollRows(int c) {
    for (;c < 0; c++) {
      scrollUpOneRow();
    }
    for (; c > 0; c--) {
      scrollDownOneRow();
    }
  }

  /**
   * Each SWT event is routed to a protected method of the same name, so subclasses override those
   * methods instead of adding listeners.
   */
  public GridControl(Composite parent, int style) {
    super(parent, style);
    scrollBar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    // Starting values only (selection 0, range 0..100, thumb 10). layoutGrid replaces them with
    // rowCount-based values.
    scrollBar.setValues(0, 0, 100, 10, 1, 10);
    scrollBar.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The slider's value is used directly as the new top row, because layoutGrid sets the
        // slider maximum to rowCount.
        scrollToRow(scrollBar.getSelection());
      }
    });
    addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        GridControl.this.focusGained(e);
      }
      @Override
      public void focusLost(FocusEvent e) {
        GridControl.this.focusLost(e);
      }
    });
    addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        layoutGrid(e);
      }
    });
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paintGrid(e);
      }
    });

    addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDoubleClick(MouseEvent e) {
        GridControl.this.mouseDoubleClick(e);
      }

      @Override
      public void mouseDown(MouseEvent e) {
        GridControl.this.mouseDown(e);
      }

      @Override
      public void mouseUp(MouseEvent e) {
        GridControl.this.mouseUp(e);
      }

    });

    addMouseMoveListener(new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent e) {
        GridControl.this.mouseMove(e);
      }
    });

    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        GridControl.this.keyPressed(e);
      }
    });
    // The wheel count is negated before scrollRows, so a count of 3 becomes three one-row steps
    // toward earlier rows.
    addListener(SWT.MouseVerticalWheel, new Listener() {

      @Override
      public void handleEvent(Event event) {
        scrollRows(- event.count);
      }
    });

    addMouseTrackListener(new MouseTrackAdapter() {
      @Override
      public void mouseEnter(MouseEvent e) {
        if (focusOnEnter) forceFocus();
      }
    });

    // Runs the overridden setFont once so fontHeight, headerHeight and rowHeight start out derived
    // from the initial font.
    setFont(this.getFont());
  }

  @Override
  public void setFont(Font font) {
    // Measures a sample string in the new font with a temporary GC. For example, an extent height
    // of 15 gives rowHeight 19, and headerHeight 19 when the header is visible. Values set earlier
    // through setRowHeight or setHeaderHeight are overwritten, and no relayout is run.
    super.setFont(font);
    GC gc = new GC(this);
    gc.setFont(getFont());
    Point extent = gc.stringExtent("漢g");
    fontHeight = extent.y;
    // The GC must be disposed, because it holds a native resource.
    gc.dispose();
    headerHeight = headerVisible ? fontHeight + 4 : 0;
    rowHeight = fontHeight + 4;
  }

  @Override
  public Font getFont() {
    return super.getFont();
  }

  /**
   * Gives onKeyInCell the first chance at the key when a cell is selected. A true return means the
   * default navigation below is skipped.
   */
  protected void keyPressed(KeyEvent e) {
    if (logger.isTraceEnabled()) logger.trace("keyPresssed " + e);
    // Without rows or columns, every key is ignored.
    if (columnCount <= 0 || rowCount <= 0) return;

    boolean processed = false;
    if (0 <= selectedRow && 0 <= selectedCol) {
      processed = onKeyInCell(e, selectedRow, selectedCol);
      if (logger.isTraceEnabled()) logger.trace("processed ? " + processed);
    }

    if (processed) return;

    if (logger.isTraceEnabled()) logger.trace("keyCode " + e.keyCode);
    // Keys not listed here are ignored. Tab and Enter act like the right arrow, so with
    // wrapSelection, Enter in the last column goes on to the next row.
    switch (e.keyCode) {
      case SWT.TAB:
      case SWT.KEYPAD_CR:
      case SWT.CR: {
        moveSelection(SWT.RIGHT);
        break;
      }
      case SWT.ARROW_DOWN: {
        moveSelection(SWT.DOWN);
        break;
      }
      case SWT.ARROW_UP: {
        moveSelection(SWT.UP);
        break;
      }
      case SWT.ARROW_RIGHT: {
        moveSelection(SWT.RIGHT);
        break;
      }
      case SWT.ARROW_LEFT: {
        moveSelection(SWT.LEFT);
        break;
      }
      case SWT.PAGE_UP: {
        pageUp();
        break;
      }
      case SWT.PAGE_DOWN: {
        pageDown();
        break;
      }
    }
  }

  protected void focusGained(FocusEvent e) {

  }

  protected void focusLost(FocusEvent e) {

  }

  protected void mouseDown(MouseEvent e) {
    // Focus is requested first, so it lands in the open editor if there is one and on the grid
    // otherwise. Clicks on the header, below the last row or right of the last column return null
    // here and do nothing.
    setFocus();
    Point p = getCellAt(e.x, e.y);
    if (p == null) return;

    int row = p.y;
    int col = p.x;
    if (logger.isTraceEnabled()) logger.trace("mouseDown " + row + "," + col);

    // セルを選択
    setSelection(row, col);

    // columnにイベントを渡す
    if (0 <= row && 0 <= col && columns != null) {
      Column column = columns.getColumn(col);
      // The column is told about the clicked row even when setSelection refused the move, for
      // example because the editor failed validate.
      column.onClick(e.button, row);
    }

    // Called after the selection attempt and the column's onClick, whether or not the selection
    // moved.
    onMouseDownCell(new Point(e.x, e.y), row, col);
  }

  protected void mouseUp(MouseEvent e) {

  }

  protected void mouseDoubleClick(MouseEvent e) {

  }

  protected void mouseMove(MouseEvent e) {

  }

  @Override
  public boolean setFocus() {
    // Focus goes to the editor when it accepts it. Otherwise the grid takes focus with forceFocus.
    if (currentEditor != null) { // エディタ有り
      if (currentEditor.setFocus()) {
        return true;
      }
    }

    return forceFocus();
  }

  @Override
  public void setEnabled(boolean value) {
    // Redraws because paintGrid picks its background from getEnabled, so a change of state changes
    // every exposed pixel.
    if (getEnabled() == value)
      return;
    super.setEnabled(value);
    redraw();
  }

  /** 行数を設定する。 */
  public void setRowCount(int count) {

    if (rowCount == count) {
      // An unchanged count still repaints, since the row contents may have changed behind the same
      // count.
      redraw(); // 内容が変更されているのかもしれない
      return;
    }

    // 異常チェック
    if (count < 0)
      new IllegalArgumentException();

    // 変更、再配置
    rowCount = count;
    // Keeps the selection in range. For example, shrinking from 10 to 5 rows while row 7 is
    // selected tries row 4 in the same column. With a count of 0, newRow is -1, which
    // canSelectCell lets through, so no row stays selected.
    if (rowCount <= selectedRow) { // 選択行が範囲外だったら移動
      int newRow = rowCount - 1;
      if (canSelectCell(newRow, selectedCol)) {
        setSelection(newRow, selectedCol);
      } else {
        setSelection(-1, -1);
      }
    }
    // Recomputes visibleRowCount, topRow and the slider for the new count. layoutGrid does not
    // read its event argument.
    layoutGrid((ControlEvent)null);
  }

  public int getRowCount() {
    return rowCount;
  }

  /** 列数を設定する */
  public void setColumnCount(int count) {

    // An unchanged count returns without relayout or redraw. Counts of 0 or less are rejected
    // below.
    if (columnCount == count)
      return;

    // 異常チェック
    if (count <= 0)
      throw new IllegalArgumentException();

    columnCount = count;
    layoutGrid((ControlEvent)null);
  }

  public void setColumns(Column[] columnArray) {
    setColumns(new ColumnSet(columnArray));
  }

  /**
   * attachGrid runs before the column count is applied, so every Column can reach the grid before
   * any width is computed. A new set with the same count as the old one triggers no relayout.
   */
  public void setColumns(ColumnSet columns) {
    this.columns = columns;
    columns.attachGrid(this);
    setColumnCount(columns.getCount());
  }

  public ColumnSet getColumns() {
    return columns;
  }

  /** 窓（Shell）のデータ名。10行では画面に収まらない窓で、その表が場所を求める行数（Notebook.select が置く） */
  public static final String ROWS = GridControl.class.getName() + ".rows";

  /** 望ましい大きさ。幅は各列の幅指定（無ければ列名二つ分）の合計、高さは見出しと10行（窓に ROWS があればその行数） */
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    // Starts from the slider width + 4, then adds each column's text width plus columnSpacing. For
    // example, a 16-pixel slider and specs measuring 60 and 80 give 16+4+61+81=162, which is
    // raised to the minimum of 200. The height with headerHeight 19 and rowHeight 19 over 10 rows
    // is 209.
    int width = scrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 4;
    GC gc = new GC(this);
    for (int i = 0; columns != null && i < columns.getCount(); i++) {
      Column c = columns.getColumn(i);
      width += gc.stringExtent(c.widthSpec != null? c.widthSpec : c.getColumnName() + c.getColumnName()).x + columnSpacing;
    }
    gc.dispose();
    // Only an Integer stored under ROWS on the shell changes the row count used. A missing value
    // or any other type falls back to 10.
    Object rows = getShell().getData(ROWS);
    return new Point(wHint != SWT.DEFAULT? wHint : Math.max(width, 200), hHint != SWT.DEFAULT? hHint : headerHeight + rowHeight * (rows instanceof Integer? (Integer) rows : 10));
  }

  /**
   * Relayouts at once. A later setFont replaces the value with fontHeight + 4 again.
   */
  public void setRowHeight(int h) {
    if (rowHeight == h)
      return;
    rowHeight = h;
    layoutGrid((ControlEvent)null);
  }

  public int getRowHeight() {
    return rowHeight;
  }

  public void setHeaderHeight(int h) {
    if (headerHeight == h)
      return;
    headerHeight = h;
    layoutGrid((ControlEvent)null);
  }

  /** ヘッダの表示・非表示。非表示ならヘッダの高さは0 */
  public void setHeaderVisible(boolean value) {
    // The flag is stored so that a later setFont keeps the header hidden or shown. The height
    // comes from the current fontHeight.
    headerVisible = value;
    setHeaderHeight(value ? fontHeight + 4 : 0);
  }

  public int getHeaderHeight() {
    return headerHeight;
  }

  public int getSelectedRow() {
    return selectedRow;
  }

  public int getSelectedCol() {
    return selectedCol;
  }

  /** 複数行選択 */
  public void setMultiSelect(boolean value) {

    if (multiSelect == value)
      return;
    multiSelect = value;
    // Only the current row is redrawn, since that is the only place a switch between cell and row
    // highlight shows.
    redrawRow(selectedRow); // このタイミングでの行選択のクリアは、現在選択されている行のみが再描画されれば良い
  }

  public boolean isMultiSelect() {
    return multiSelect;
  }

  public void setWrapSelection(boolean value) {
    wrapSelection = value;
  }

  public boolean isWrapSelection() {
    return wrapSelection;
  }

  /** 列幅を算出 */
  protected int[] computeColumnWidths(int size) {

    // A ColumnSet computes widths from its own width specs. Only the grid without columns splits
    // the width evenly.
    if (columns != null)
      return columns.computeWidths(this, size);

    // Even split, with the remainder added to the last column. For example, size 100 over 3
    // columns gives 33, 33, 34. columnCount must be above 0 here.
    int[] result = new int[columnCount];
    int oneSize = size / columnCount;
    for (int i = 0; i < result.length; i++) {
      result[i] = oneSize;
    }
    result[result.length - 1] += size - oneSize * columnCount;
    return result;
  }

  /** レイアウト */
  protected void layoutGrid(ControlEvent e) {

    // クライアント矩形
    Rectangle clientArea = getClientArea();
    // totalHeight is the header band plus one (rowHeight + cellSpacing) per row. For example, a
    // 200-pixel client with header 19, spacing 1 and rows of 19 gives visibleRowCount (200-20)/20
    // = 9, and 30 rows make totalHeight 620, which needs the slider.
    int left = clientArea.x;
    int top = clientArea.y;
    int right = left + clientArea.width;
    int bottom = top + clientArea.height;

    // 内容の総高さ
    int totalHeight = headerHeight + cellSpacing + (rowHeight + cellSpacing) * rowCount;

    // 表示可能行数を求める
    visibleRowCount = (clientArea.height - (headerHeight + cellSpacing)) / (rowHeight + cellSpacing);
    // Pulls topRow back when rows were removed or the area grew. For example, 30 rows with 9
    // visible cap it at 21, and 5 rows force it to 0.
    topRow = Math.min(topRow, Math.max(0, rowCount - visibleRowCount));

    // 垂直スクロールバーの表示制御
    if (clientArea.height < totalHeight) { // 表示しきれない

      // 垂直スクロールバーをスクロールバーの存在する右端に必要寸法を確保する
      Point verExtent = scrollBar.computeSize(-1, -1, false);
      // The slider covers the full client height at the right edge, header band included.
      scrollBar.setBounds(right - verExtent.x, top, verExtent.x, clientArea.height);
      // Selection topRow, range 0..rowCount, thumb and page both visibleRowCount, step 1. The
      // reachable selection is therefore 0..rowCount - visibleRowCount, which matches the topRow
      // clamp.
      scrollBar.setValues(topRow, 0, rowCount, visibleRowCount, 1, visibleRowCount);
      scrollBarWidth = verExtent.x;
      scrollBar.setVisible(true);

      if (logger.isTraceEnabled()) logger.trace("scrollBar visible");
    } else {
      // With no slider, the data area gets the full client width back through getDataArea.
      scrollBarWidth = 0;
      scrollBar.setVisible(false);
      if (logger.isTraceEnabled()) logger.trace("scrollBar not visible");
    }

    // Cell positions may have moved, so the open editor is placed over its cell again before the
    // repaint.
    updateEditorBounds();
    redraw();
  }

  /** セル矩形を求める */
  public Rectangle getCellRect(int row, int col) {

    // データ領域の矩形を求める。常に左上。
    Rectangle cellArea = getCellArea();

    // 個々のセルの幅
    int[] colWidths = computeColumnWidths(cellArea.width - columnSpacing * (columnCount - 1));

    // Widths are recomputed on every call from the current data width. x adds each earlier
    // column's width plus columnSpacing; for example, column 2 with widths 50 and 60 and spacing 1
    // starts 112 pixels in. y is relative to topRow, so rows above it get a y above the cell area.
    int x = cellArea.x;
    for (int c = 0; c < col; c++) {
      x += colWidths[c] + columnSpacing;
    }
    int y = cellArea.y + (row - topRow) * (rowHeight + cellSpacing);
    return new Rectangle(x, y, colWidths[col], rowHeight);
  }

  /**
   * Full-width band for one row, using the same y formula as getCellRect.
   */
  protected Rectangle getRowRect(int row) {
    Rectangle cellArea = getCellArea();
    int y = cellArea.y + (row - topRow) * (rowHeight + cellSpacing);
    return new Rectangle(cellArea.x, y, cellArea.width, rowHeight);
  }

  public Point getCellAt(int x, int y) {
    // Returns Point(col, row), that is, x holds the column and y holds the row. null means no cell
    // is under the point.
    if (columnCount <= 0)
      return null;

    // The data area leaves out the slider, so clicks on the slider never map to a cell.
    Rectangle clientArea = getDataArea();
    int client_left = clientArea.x;
    int client_top = clientArea.y;
    int client_right = clientArea.x + clientArea.width;

    if (logger.isTraceEnabled()) logger.trace("clientArea " + clientArea);
    // クライアント座標に変換
    x -= client_left;
    y -= client_top;

    // ここでヘッダ高さに応じてクライアント座標を-してもよい

    // ヘッダをクリックした場合は、何もしない
    if (y < headerHeight + cellSpacing)
      return null;
    // For example, y = 65 after the client offset and a header band of 20 leaves 45. With
    // lineHeight 20 that is row topRow + 2. The spacing line under a row counts as part of that
    // row.
    y -= headerHeight + cellSpacing;

    // 行を計算
    int lineHeight = rowHeight + cellSpacing;
    int row = topRow + y / lineHeight;
    if (row >= rowCount) return null;

    // 実際の列幅を算出する
    int[] colWidths = computeColumnWidths(clientArea.width - columnSpacing * (columnCount - 1));

    // 実幅から列番号を求める
    for (int col = 0; col < columnCount; col++) {
      // The columnSpacing after each column belongs to that column. Points past the last column
      // fall through to the null below.
      if (x < colWidths[col] + columnSpacing) return new Point(col, row);
      x -= colWidths[col] + columnSpacing;
    }
    return null;
  }

  /** データ領域(クライアント領域から縦スクロールバーを除いた領域)を取得する。 */
  protected Rectangle getDataArea() {
    Rectangle result = getClientArea();
    // The slider width is taken off only while the slider is shown, matching what layoutGrid
    // reserved.
    if (scrollBar.isVisible())
      result.width -= scrollBarWidth;
    return result;
  }

  protected Rectangle getCellArea() {
    Rectangle result = getDataArea();
    // Only y moves past the header band. The height keeps the full client height.
    result.y += headerHeight + cellSpacing;
    return result;
  }

  protected Rectangle getHeaderArea() {
    Rectangle result = getDataArea();
    // The header band starts at the top of the data area, so its width matches the cell columns.
    result.height = headerHeight;
    return result;
  }

  /** セル選択 */
  public void setSelection(int row, int col) {

    // Refusal can happen at two points: canSelectCell, and then canCloseEditor. The open editor's
    // validate runs in both. After that, the old editor is closed and the new one is opened only
    // after the row is scrolled into view, so it gets correct bounds.
    if (logger.isTraceEnabled()) logger.trace("setSelection " + row + " " + col);

    // 同じなら何もしない
    if (row == selectedRow && col == selectedCol)
      return;

    // 移動してもよいかどうか
    if (!canSelectCell(row, col))
      return;

    // エディタを閉じることができなかったら移動しない
    if (!canCloseEditor())
      return;

    // エディタを閉じる
    closeEditor();

    // 選択セルをクリア
    if (multiSelect) { // 複数選択ライン
      // In row mode, only a change of row updates the stored row and column, and the whole old and
      // new row bands are redrawn.
      if (selectedRow != row) {
        if (0 <= selectedRow)
          redrawRow(selectedRow);
        selectedRow = row;
        selectedCol = col;
        if (0 <= selectedRow) {
          redrawRow(selectedRow);
        }
      }
    } else {
      // 選択セルを再描画
      if (0 <= selectedRow && 0 <= selectedCol)
        redrawCell(selectedRow, selectedCol);
      // In cell mode, the old cell is redrawn before the indices change and the new one after, so
      // both lose or gain the highlight.
      selectedRow = row;
      selectedCol = col;
      // 新しく選択したセルを再描画
      if (0 <= selectedRow && 0 <= selectedCol)
        redrawCell(selectedRow, selectedCol);
    }

    // 指定行を見えるようにする
    if (row >= 0 && col >= 0)
      ensureRowVisible(row, col);

    // エディタを開く
    openEditor();
    // Listeners are notified after the new editor is open.
    fireSelection();
  }

  /** 選択移動 */
  public boolean moveSelection(int direction) {

    if (logger.isTraceEnabled()) logger.trace("moveSelection " + direction);

    // The rest of the method searches from the current cell. Reaching an edge sets -1,-1, and
    // setSelection(-1,-1) then clears the selection; for example, Up on row 0 deselects. Each
    // probe through canSelectCell also runs the editor's validate.
    int newRow = selectedRow;
    int newCol = selectedCol;

    // まだ選択無しの場合
    if (newRow < 0 || newCol < 0) {
      // データが無ければ選択しない
      if (rowCount <= 0 || columnCount <= 0)
        return false; // 選択未変更
      // 左上かデータの最終かに選択
      switch (direction) {
        // With nothing selected, Down and Right start at (0,0) and Up and Left start at the last
        // cell. If that start cell cannot be selected, the switch below moves on from it, so the
        // start cell itself is skipped.
        case SWT.DOWN:
        case SWT.RIGHT: {
          newRow = 0;
          newCol = 0;
          break;
        }
        default: {
          newRow = rowCount - 1;
          newCol = columnCount - 1;
          break;
        }
      }
      // 選択可だったら行う
      if (canSelectCell(newRow, newCol)) {
        setSelection(newRow, newCol);
        return true; // 選択変更
      }
    }

    // 移動させる
    switch (direction) {
      // Stays in the same column and skips rows that canSelectCell rejects.
      case SWT.UP: { // 上に移動
        while (true) {
          if (newRow <= 0) { // 条件を満たす移動はなかった
            newRow = -1;
            newCol = -1;
            break;
          }
          newRow--;
          if (canSelectCell(newRow, newCol))
            break;
        }
        break;
      }
      case SWT.DOWN: { // 下に移動
        while (true) {
          if (newRow >= rowCount - 1) { // 条件を満たす移動はなかった
            newRow = -1;
            newCol = -1;
            break;
          }
          newRow++;
          if (canSelectCell(newRow, newCol))
            break;
        }
        break;
      }
      case SWT.LEFT: { // 左に移動
        // For example, with 3 columns, Left from (row 2, col 0) lands on (row 1, col 2). From
        // (0,0) no move is left, so the result is -1,-1.
        if (wrapSelection) { // 折り返し
          while (true) {
            if (0 < newCol) { // 今の行でまだ移動できる
              newCol--;
            } else { // 今の行ではもう無理
              if (0 < newRow) { // 次の行に移動できる
                newCol = columnCount - 1;
                newRow--;
              } else {
                newCol = -1; // 条件を満たす移動はなかった
                newRow = -1;
                break;
              }
            }
            if (canSelectCell(newRow, newCol))
              break;
          }
        } else { // 折り返し無し
          // Without wrapping, the search stays in the current row.
          while (true) {
            if (newCol <= 0) { // 条件を満たす移動はなかった
              newRow = -1;
              newCol = -1;
              break;
            }
            newCol--;
            if (canSelectCell(newRow, newCol))
              break;
          }
        }
        break;
      }
      case SWT.RIGHT: { // 右に移動
        // For example, Right from the last column of row 4 lands on (row 5, col 0). Right from the
        // very last cell gives -1,-1.
        if (wrapSelection) { // 折り返し
          while (true) {
            if (newCol < columnCount - 1) { // まだ移動できる
              newCol++;
            } else { // もうこれ以上無理
              if (newRow < rowCount - 1) { // 次の行にはいける
                newCol = 0;
                newRow++;
              } else { // もう次には行けない
                newCol = -1;
                newRow = -1;
                break;
              }
            }
            if (canSelectCell(newRow, newCol))
              break;
          }
        } else { // 折り返し無し
          while (true) {
            if (newCol >= columnCount - 1) { // 条件を満たす移動はなかった
              newRow = -1;
              newCol = -1;
              break;
            }
            newCol++;
            if (canSelectCell(newRow, newCol))
              break;
          }
        }
        break;
      }
    }
    // Returns false only when the search ends on the current cell. Otherwise the result is true
    // even if setSelection then refuses the move.
    if (selectedRow == newRow && selectedCol == newCol)
      return false; // 選択は実際には変わっていない
    setSelection(newRow, newCol); // 選択を行う
    return true; // 選択は実際に変わった
  }

  /** 1ページ上に移動 */
  public void pageUp() {
    // Scrolls only; the selection stays put. For example, topRow 20 with 9 visible asks for row
    // 11, and ensureRowVisible puts it at the top.
    if (rowCount <= 0)
      return;
    int newTopRow = Math.max(0, topRow - visibleRowCount);
    ensureRowVisible(newTopRow, 0);
  }

  /** 1ページ下に移動 */
  public void pageDown() {
    if (rowCount <= 0)
      return;
    // Targets the last row of the next page. For example, topRow 0 with 9 visible gives row 17, so
    // ensureRowVisible sets topRow to 9. The target is clamped to the last row.
    int newBottomRow = Math.min(topRow + visibleRowCount * 2 - 1, rowCount - 1);
    ensureRowVisible(newBottomRow, 0);
  }

  /** 1行上スクロール */
  public void scrollUpOneRow() {
    if (rowCount <= 0)
      return;
    // At topRow 0 the target is already visible, so nothing scrolls.
    int newTopRow = Math.max(0, topRow - 1);
    ensureRowVisible(newTopRow, 0);
  }

  /** 1行下スクロール */
  public void scrollDownOneRow() {
    if (rowCount <= 0)
      return;
    // The row just below the visible ones. For example, topRow 5 with 9 visible asks for row 14,
    // which moves topRow to 6. Near the end, the clamped row is already visible and nothing
    // happens.
    int newBottomRow = Math.min(topRow + visibleRowCount, rowCount - 1);
    ensureRowVisible(newBottomRow, 0);
  }

  /** 許可されたセル選択かどうか */
  protected boolean canSelectCell(int row, int col) {
    // An open editor that fails validate blocks every target, -1,-1 included.
    if (!canCloseEditor())
      return false;

    // 有効セルチェック
    if (col >= 0 && row >= 0) {
      // Real cells are selectable only when the grid is editable and the column's isEditable
      // agrees. A negative row or column always passes.
      if (columns == null) return editable;
      Column column = columns.getColumn(col);
      return editable && column.isEditable();
    }
    return true;
  }

  /** 描画 */
  protected void paintGrid(PaintEvent e) {

    // Paints only the exposed rectangle e. Every coordinate below is relative to the data area and
    // is shifted back by client_left/client_top when drawn.
    if (logger.isTraceEnabled()) logger.trace("paint rows:"+rowCount+" cols:"+columnCount);
    GC gc = e.gc;
    // 列数無し
    if (columnCount <= 0) {
      // With no columns there is nothing to lay out, so the exposed area is simply filled with the
      // enabled or disabled background.
      if (getEnabled())
        gc.setBackground(getBackgroundColor());
      else
        gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      gc.setClipping((Rectangle)null);
      gc.fillRectangle(e.x, e.y, e.width, e.height);
      return;
    }

    // クライアント矩形
    Rectangle clientArea = getDataArea();
    int client_left = clientArea.x;
    int client_top = clientArea.y;
    int client_right = clientArea.x + clientArea.width;

    if (logger.isTraceEnabled()) logger.trace("clientArea " + clientArea);

    // クライアント座標に変換
    int clip_left = e.x - client_left;
    int clip_right = e.x + e.width - client_left;
    int clip_top = e.y - client_top;
    int clip_bottom = e.y + e.height - client_top;

    if (logger.isTraceEnabled())
      logger.trace("clipArea " + clip_left + " " + clip_right + " " + clip_top + " " + clip_bottom);

    // 実際の列幅を算出する
    int[] colWidths = computeColumnWidths(clientArea.width - columnSpacing * (columnCount - 1));

    // クリップ領域に乗っている最初の行と最後の行を計算
    int lineHeight = rowHeight + cellSpacing;

    // offsetTop is clamped at 0, so a repaint that starts inside the header still starts at the
    // first visible row.
    int offsetTop = Math.max(clip_top - (headerHeight + cellSpacing), 0); // ヘッダ以降
    int offsetBottom = clip_bottom - (headerHeight + cellSpacing); // 終端

    // For example, clip 0..200, header band 20, lineHeight 20 and topRow 5 give startRow 5 and
    // endRow 5 + 179/20 = 13, capped at rowCount - 1. Using offsetBottom - 1 picks the row that
    // holds the last exposed pixel.
    int startRow = topRow + offsetTop / lineHeight;
    int endRow = Math.min(rowCount - 1, topRow + (offsetBottom - 1) / lineHeight); // 終端-1を

    // グリッド線を描画する

    // 水平線を描画する
    if (cellSpacing > 0) {

      // ヘッダ行の直下
      if (clip_top < headerHeight + cellSpacing) {
        // The line under the header is drawn in the GC's current foreground colour.
        gc.drawLine(client_left, client_top + headerHeight, client_right, client_top + headerHeight);
      }

      // それ以下の水平線

      gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

      // 各行下線
      int y = headerHeight + cellSpacing + (startRow - topRow) * lineHeight;

      // The first spacing strip sits rowHeight below the first painted row. One strip is drawn per
      // painted row, the last row included.
      y += rowHeight;
      // 最後の行の下線は含む
      for (int row = startRow; row <= endRow; row++) {
        // Each strip covers only the exposed width, not the full row.
        gc.fillRectangle(client_left + clip_left, client_top + y, clip_right - clip_left, cellSpacing);
        y += lineHeight;
      }

      // 垂直線を引く

      // 最初の列の横縦線は飛ばし
      int x = colWidths[0];

      // この線はヘッダ下からクリップ下終端まで(あるいはデータエンドまで)
      int startRowY = headerHeight + cellSpacing + (startRow - topRow) * lineHeight;
      // Vertical strips cover only the painted rows. For example, rows 5..13 give 9 * 20 = 180
      // pixels. They are drawn only when cellSpacing is above 0, even though their width is
      // columnSpacing.
      int rowsHeight = (endRow - startRow + 1) * lineHeight;

      // 列間
      for (int col = 1; col < colWidths.length; col++) {
        // The first separator sits at colWidths[0], and each later one adds a width plus the
        // spacing, which matches the cell x offsets.
        gc.fillRectangle(client_left + x, client_top + startRowY, columnSpacing, rowsHeight);
        x += colWidths[col] + columnSpacing;
      }

      // 最後の列の横縦線は描く
      gc.fillRectangle(client_left + x, client_top + startRowY, columnSpacing, rowsHeight);
    }

    if (logger.isTraceEnabled())
      logger.trace("drawing header " + clip_top + " " + headerHeight + " " + cellSpacing);

    // ヘッダセルを描画する
    if (clip_top < headerHeight + cellSpacing) {
      // The header band starts at the top of the data area.
      int y = 0;
      int x = 0;
      // 列ごとに
      for (int col = 0; col < columnCount; col++) {

        // ヘッダセルが描画矩形内にクリップされるなら
        if (x < clip_right && clip_left < x + colWidths[col]) {
          // Only header cells that overlap the exposed x range are painted.
          Rectangle area = new Rectangle(client_left + x, client_top + y, colWidths[col], headerHeight);

          paintHeaderCell(e.gc, col, area);
        }
        x += colWidths[col];

        // 列間
        if (x < clip_right && clip_left < x + columnSpacing) {
          // paintTextCell leaves the clip set to the last header cell, so it is cleared before the
          // gap is filled.
          gc.setClipping((Rectangle)null);
          gc.setBackground(ColorDefs.headerSeparator);
          gc.fillRectangle(client_left + x, client_top + y, columnSpacing, headerHeight);
        }
        x += columnSpacing;
      } // for

      // Any exposed width right of the last column, for example the strip in front of a shown
      // slider, gets the plain widget background.
      int noHeader = e.x + e.width - (client_left + x);
      if (noHeader > 0) { // ヘッダの無い領域
        gc.setClipping((Rectangle)null);
        gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        gc.fillRectangle(client_left + x, client_top + y, noHeader, headerHeight);
      }
    }

    // セルを描画する
    try {
      // prepareRows and finishRowPaint are paired under the same condition, and the finally block
      // still runs finishRowPaint when a cell paint throws.
      if (startRow <= endRow)
        prepareRows(startRow, endRow - startRow + 1);
      int y = headerHeight + cellSpacing + (startRow - topRow) * lineHeight;

      // 各行ごとに
      for (int row = startRow; row <= endRow; row++) {
        int x = 0;
        // 各列ごとに
        for (int col = 0; col < columnCount; col++) {
          // セル描画アリアが描画矩形内にクリップされるなら
          if (x < clip_right && clip_left < x + colWidths[col]) {

            // セル描画フラグ
            int flags = 0;

            // 選択されていることを表すセル描画フラグ
            if (row == selectedRow && (multiSelect || col == selectedCol)) {
              // 複数選択モードなら行選択
              // 単一選択モードなら列選択
              flags |= CELLPAINT_SELECTED;
            }

            // セルを描画する
            paintCell(e.gc, row, col, new Rectangle(client_left + x, client_top + y, colWidths[col], rowHeight), flags);
          }
          // Each column adds its width plus columnSpacing, matching the layout used by
          // getCellRect.
          x += colWidths[col] + columnSpacing;
        } // col

        // この領域がセルの無い領域なら
        int noCell = e.x + e.width - (client_left + x);
        // Fills the part of the row right of the last column with the plain cell background.
        if (noCell > 0) {
          // この領域を通常背景で描画する
          gc.setClipping((Rectangle)null);
          paintCellBackground(gc, new Rectangle(client_left + x, client_top + y, noCell, rowHeight), 0, null);
        }
        y += lineHeight;
      }

      // この領域が行の無い領域なら
      if (y < clip_bottom) {
        // この領域を通常背景で描画する
        gc.setClipping((Rectangle)null);
        // Below the last painted row, up to the bottom of the damage, the control background is
        // filled, which covers space after the last data row.
        if (getEnabled())
          gc.setBackground(getBackgroundColor());
        else
          gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        gc.fillRectangle(e.x, client_top + y, e.width, clip_bottom - y);
      }

    } // try
    finally {
      if (startRow <= endRow)
        finishRowPaint();
    }
  }

  /** 描画イベント、描画前イベント */
  protected void prepareRows(int row, int count) {}

  protected void finishRowPaint() {

  }

  /** ヘッダセル描画 */
  protected void paintHeaderCell(GC gc, int col, Rectangle rect) {
    // Without a ColumnSet, the headers read "COL0", "COL1" and so on.
    if (columns != null) { // 列が定義されたら
      paintTextCell(gc, rect, columns.getName(col), SWT.CENTER);
    } else {
      paintTextCell(gc, rect, "COL" + col, SWT.CENTER);
    }
  }

  /** セル描画 */
  protected void paintCell(GC gc, int row, int col, Rectangle rect, int flags) {
    // A cell with no ColumnSet, or whose column returns null text (as the base Column does), shows
    // the placeholder "CELL"+row+","+col, left aligned, in the default colours.
    Column column = columns != null ? columns.getColumn(col) : null;
    String content = column != null ? column.getCellText(row) : null;
    if (content != null) {
      // The alignment may be SWT.LEFT/CENTER/RIGHT or 0/1/2. paintCellText maps the small numbers.
      int shift = column.getAlignment(row);
      Color fore = column.getForeground(row);
      Color back = column.getBackground(row);
      paintCellContent(gc, row, col, rect, flags, content, shift, back, fore, column.isEditableCell(row));
    } else {
      paintCellContent(gc, row, col, rect, flags, "CELL" + row + "," + col, SWT.LEFT, null, null, false);
    }
  }

  /** フォーカスフレームを描画 */
  protected void paintFocusFrame(GC gc, Rectangle rect) {
    gc.setForeground(getSelectedBackground());
    // Width and height are reduced by 1 because GC.drawRectangle covers width+1 by height+1
    // pixels, which keeps the frame inside rect.
    gc.drawRectangle(new Rectangle(rect.x, rect.y, rect.width - 1, rect.height - 1));
  }

  /**
   * Used for header cells. The clip stays set to rect after return, so callers that draw elsewhere
   * must reset it.
   */
  protected void paintTextCell(GC gc, Rectangle rect, String s, int shift) {
    gc.setClipping(rect);
    paintHeaderBackground(gc, rect);
    paintCellText(gc, rect, 0, ColorDefs.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND), s, shift);
  }

  /** セル内容描画 */
  protected void paintCellContent(GC gc, int row, int col, Rectangle rect, int flags, String s, int alignment,
      Color backColor, Color foreColor, boolean editable) {
    // The clip keeps text overflow and arrows inside the cell.
    gc.setClipping(rect);
    if (true) {
      paintCellBackground(gc, rect, flags, backColor);
      if (editable) {
        gc.setForeground(ColorDefs.editableFrame);
        // Inset frame for cells the column marks as editable without an editor. For example, width
        // 50 draws from x+1 to x+48.
        gc.drawRectangle(rect.x + 1, rect.y + 1, rect.width - 3, rect.height - 3);
      }

      if (s != null) {
        paintCellText(gc, rect, flags, foreColor, s, alignment);
      }
    }
  }

  protected void paintHeaderBackground(GC gc, Rectangle rect) {
    {
      // Gives the header a raised look: the top and left edges use the highlight shadow, and the
      // bottom and right edges use the normal shadow, each on the cell's last pixel row or column.
      gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
      gc.fillRectangle(rect);
      int left = rect.x;
      int top = rect.y;
      int right = rect.x + rect.width - 1;
      int bottom = rect.y + rect.height - 1;

      gc.setForeground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
      gc.drawLine(left, top, right, top);
      gc.drawLine(left, top, left, bottom);

      gc.setForeground(ColorDefs.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
      gc.drawLine(right, top, right, bottom);
      gc.drawLine(left, bottom, right, bottom);

    }
  }

  protected void paintCellBackground(GC gc, Rectangle rect, int flags, Color backColor) {

    // 背景を決定
    if ((flags & CELLPAINT_SELECTED) != 0) {
      // Priority order: selection colour first, then the column's colour, then the list
      // background.
      gc.setBackground(getSelectedBackground());
    } else {
      if (backColor != null)
        gc.setBackground(backColor);
      else
        gc.setBackground(getBackgroundColor());
    }
    gc.fillRectangle(rect);
  }

  /** セル内文字列描画 */
  protected void paintCellText(GC gc, Rectangle rect, int flags, Color foreColor, String s, int alignment) {

    if (s == null)
      return;
    // 前景色を決定
    if ((flags & CELLPAINT_SELECTED) != 0)
      gc.setForeground(getSelectedForeground());
    else {
      if (foreColor != null)
        gc.setForeground(foreColor);
      else
        gc.setForeground(getForegroundColor());
    }

    // TextColumn returns 1 and RightAlignedColumn returns 2, and these become SWT constants here.
    // Any other value is used as given.
    switch (alignment) {
      case 0:
        alignment = SWT.LEFT;
        break;
      case 1:
        alignment = SWT.CENTER;
        break;
      case 2:
        alignment = SWT.RIGHT;
        break;
    }
    // 文字列描画位置
    int offset = (rect.height - fontHeight) / 2;

    Point extent = gc.stringExtent(s);
    gc.stringExtent(ELLIPSIS);

    // 配置に応じて描画し、はみ出す場合は矢印を描く
    switch (alignment) {
      case SWT.RIGHT:
        // The text ends offset pixels from the right edge. When it is wider than width - offset,
        // it starts left of the cell and a left arrow marks the cut.
        gc.drawString(s, rect.x + rect.width - offset - extent.x, rect.y + offset);
        if (extent.x > rect.width - offset) {
          paintArrowLeft(gc, rect.x, rect.y + offset, extent.y);
        }
        break;
      case SWT.CENTER:
        // Centred text that is wider than the cell is cut on both sides, so both arrows are drawn.
        gc.drawString(s, rect.x + rect.width / 2 - extent.x / 2, rect.y + offset);
        if (extent.x > rect.width) {
          paintArrowLeft(gc, rect.x, rect.y + offset, extent.y);
          paintArrowRight(gc, rect.x + rect.width, rect.y + offset, extent.y);
        }
        break;
      default:
        // Left-aligned text starts offset pixels in. When it overflows, a right arrow marks the
        // cut.
        gc.drawString(s, rect.x + offset, rect.y + offset);
        if (extent.x > rect.width - offset) {
          paintArrowRight(gc, rect.x + rect.width, rect.y + offset, extent.y);
        }
        break;
    }
  }

  protected void paintArrowLeft(GC gc, int x, int y, int height) {
    Color bcolor = gc.getBackground();
    Color fcolor = gc.getForeground();
    // For example, height 15 gives half 7. A 9-pixel strip is cleared in the current background,
    // then a left-pointing triangle at (x+8,y), (x+8,y+15), (x+1,y+7) is filled with arrowFill and
    // outlined in the current foreground.
    int half = height / 2;

    gc.fillRectangle(x, y, half + 2, height);
    int[] points = new int[]{
        x + half + 1, y, x + half + 1, y + height, x + 1, y + half
    };
    gc.setBackground(ColorDefs.arrowFill);
    gc.fillPolygon(points);
    // The background colour is restored so the next fill in the caller uses the cell colour again.
    gc.setBackground(bcolor);
    gc.drawPolygon(points);
  }

  protected void paintArrowRight(GC gc, int x, int y, int height) {
    Color bcolor = gc.getBackground();
    Color fcolor = gc.getForeground();
    int half = height / 2;

    // Mirror of paintArrowLeft: the strip and the triangle end at x, the cell's right edge, with
    // the tip pointing right.
    gc.fillRectangle(x - half - 2, y, half + 2, height);
    int[] points = new int[]{
        x - half - 1, y, x - half - 1, y + height, x - 1, y + half
    };
    gc.setBackground(ColorDefs.arrowFill);
    gc.fillPolygon(points);
    gc.setBackground(bcolor);
    gc.drawPolygon(points);
  }

  /** 背景色 */
  protected Color getBackgroundColor() {
    // Override these four colour methods to recolour the grid. Every background and text choice in
    // paintGrid goes through them.
    return ColorDefs.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
  }

  /** 前景色 */
  protected Color getForegroundColor() {
    return ColorDefs.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
  }

  /** 選択時背景色 */
  protected Color getSelectedBackground() {
    return ColorDefs.getSystemColor(SWT.COLOR_LIST_SELECTION);
  }

  /** 選択時前景色 */
  protected Color getSelectedForeground() {
    return ColorDefs.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
  }

  /** 行を再描画 */
  public void redrawRow(int row) {
    Rectangle r = getRowRect(row);
    // The false argument leaves child controls, such as the editor and the slider, out of the
    // repaint.
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /** セル再描画 */
  public void redrawCell(int row, int col) {
    // The damage is limited to this cell, so paintGrid gets a clip that covers it alone.
    Rectangle r = getCellRect(row, col);

    // 実際には接してるセルも描かないといけない
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /** セル範囲再描画 */
  public void redrawCellRange(int row0, int col0, int row1, int col1) {
    // The area runs from the top-left of the first cell to the bottom-right of the second, so row0
    // <= row1 and col0 <= col1 are expected.
    Rectangle r0 = getCellRect(row0, col0);
    Rectangle r1 = getCellRect(row1, col1);
    int right = r1.x + r1.width;
    int bottom = r1.y + r1.height;

    // 実際には接してるセルも描かないといけない
    redraw(r0.x, r0.y, right - r0.x, bottom - r0.y, false);
  }

  /** ヘッダ領域再描画 */
  public void redrawHeader() {
    Rectangle r = getHeaderArea();
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /** ヘッダセル再描画 */
  public void redrawHeaderCell(int col) {
    // Only the header cell's area is repainted, so paintGrid's clip test skips the cell rows.
    Rectangle r = getHeaderCellRect(col);
    redraw(r.x, r.y, r.width, r.height, false);
  }

  /** ヘッダセル範囲再描画 */
  public void redrawHeaderCells(int col0, int col1) {
    Rectangle r0 = getHeaderCellRect(col0);
    Rectangle r1 = getHeaderCellRect(col1);
    int right = r1.x + r1.width;
    // The height is taken from the first cell, because all header cells share headerHeight.
    redraw(r0.x, r0.y, right - r0.x, r0.height, false);
  }

  /** ヘッダセル矩形を算出 */
  public Rectangle getHeaderCellRect(int col) {

    Rectangle headerArea = getHeaderArea();

    // Same width computation as getCellRect over the same data width, so header cells line up with
    // the cells below.
    int[] colWidths = computeColumnWidths(headerArea.width - columnSpacing * (columnCount - 1));

    int x = headerArea.x;
    for (int c = 0; c < col; c++) {
      x += colWidths[c] + columnSpacing;
    }
    Rectangle r = new Rectangle(x, headerArea.y, colWidths[col], headerHeight);

    if (logger.isTraceEnabled()) logger.trace("getHeaderCellRect " + col + ":" + r);

    return r;
  }

  /** 指定行にスクロール */
  protected void scrollToRow(int newTopRow) {

    // Callers set the slider's selection themselves; this method changes only topRow, the repaint
    // and the editor bounds.
    if (topRow == newTopRow)
      return;

    if (logger.isTraceEnabled()) logger.trace("newTopRow " + newTopRow);

    // クライアント矩形
    Rectangle clientArea = getClientArea();
    int left = clientArea.x;
    int top = clientArea.y;
    int right = left + clientArea.width;
    int bottom = top + clientArea.height;

    // ヘッダ領域を除外
    top += headerHeight + cellSpacing;
    // When no space remains below the header, topRow is left unchanged and only the editor is
    // repositioned.
    if (bottom <= top) {
      // 行が全く表示できないのでエディタを移動
      updateEditorBounds();
      return;
    }

    // topRowを設定
    topRow = newTopRow;
    // 領域全体再描画, also for a move of fewer rows than shown: on GTK 3 a paint asked for runs
    // later, and copying the shown pixels (GC.copyArea) does not move the strips still waiting for
    // their paint, so rows came out repeated or drawn over each other.
    redraw(left, top, right - left, bottom - top, false);
    // The editor is moved after topRow changes, so it follows its cell or is hidden when its row
    // scrolls off the top.
    updateEditorBounds();
  }

  public int getTopRow() {
    return topRow;
  }

  /** 指定行を一番上に表示する */
  public void showRowAtTop(int row) {

    if (logger.isTraceEnabled()) logger.trace("makeRowTop " + row);

    // 既に一番上にある場合なにもしない
    if (row == topRow)
      return;

    // 全行がclient矩形にフィットする場合なにもしない
    if (rowCount <= visibleRowCount)
      return;

    // When everything fits, the method has already returned. A row above the top can always be
    // placed at the top.
    if (row < topRow) { // 現在topRow以上の行を見せる
      // 現在上方向に移動しようとしている、かつ指定行は見えない位置にあるので無条件でスクロール
      scrollBar.setSelection(row);
      scrollToRow(row);
      return;
    }

    // 現在下方向に移動しようとしている

    // 現在の一番上からvisibleRowCount分を満たせるかチェック
    if (row + visibleRowCount > rowCount) { // 満たせない
      // For example, 30 rows with 9 visible and row 25 requested give topRow 21, so the last page
      // stays full.
      row = rowCount - visibleRowCount;
    }
    scrollBar.setSelection(row);
    scrollToRow(row);
  }

  /** 指定行を見えるようにする */
  public void ensureRowVisible(int row, int col) {
    // The column is not used. A row above the view becomes the top row, and a row below it becomes
    // the bottom row; for example, topRow 10 with 9 visible and row 19 gives topRow 11.
    if (row < topRow) {
      // 現在上方向に移動しようとしている、かつ指定行は見えない位置にあるので無条件でスクロール
      scrollBar.setSelection(row);
      scrollToRow(row);
    } else if (topRow + visibleRowCount <= row) {
      // 現在下方向に移動しようとしている、かつ指定行は見えない位置にあるので無条件でスクロール
      int newTopRow = row - visibleRowCount + 1;
      scrollBar.setSelection(newTopRow);
      scrollToRow(newTopRow);
    }
  }

  /** セルエディタを取得する。 */
  protected CellEditor getEditor(int row, int col) {
    if (logger.isTraceEnabled()) logger.trace("getEditor " + row + ", " + col);
    // 列を取得
    if (columns == null) return null;
    // The base Column.createEditor returns null, so such columns open no editor.
    Column column = columns.getColumn(col);
    if (logger.isTraceEnabled()) logger.trace("column " + column);
    // エディタを取得
    CellEditor editor = column.createEditor(row);
    if (logger.isTraceEnabled()) logger.trace("editor " + editor);
    return editor;
  }

  public boolean openEditor() {

    if (logger.isTraceEnabled()) logger.trace("openEditor " + selectedRow + ", " + selectedCol);

    // 既に開いていたら何もしない
    if (currentEditor != null) {
      if (logger.isTraceEnabled()) logger.trace("currentEditor exists");
      // An editor that is already open counts as success and is left as it is.
      return true;
    }

    // セルが無い場合は開けない
    if (selectedRow < 0 || selectedCol < 0) {
      if (logger.isTraceEnabled()) logger.trace("cell out of range");
      return false;
    }

    // エディタを取得する
    currentEditor = getEditor(selectedRow, selectedCol);

    // エディタの取得に失敗したらフォーカスがセル選択のままになるようにする
    if (currentEditor == null) {
      if (logger.isTraceEnabled()) logger.trace("Could not get editor");
      // With no editor, currentEditor is null, so setFocus falls through to forceFocus and keys
      // keep reaching the grid.
      setFocus();
      return false;
    }

    if (logger.isTraceEnabled()) logger.trace("got editor " + currentEditor);
    // Attach runs on every open. CustomTextEditor builds its control only on the first attach to a
    // given grid.
    currentEditor.attachGrid(this);

    if (logger.isTraceEnabled()) logger.trace("opening editor");

    // 移動
    currentEditor.setBounds(getCellRect(selectedRow, selectedCol));

    // 開くのに必要な事前処理
    currentEditor.beginEdit(selectedRow, selectedCol);
    return true;
  }

  public boolean canCloseEditor() {
    if (currentEditor != null) {
      // A CustomTextEditor commits modified text inside validate, so this check can also store the
      // value.
      if (!currentEditor.validate())
        return false;
    }
    return true;
  }

  /** エディタを閉じる */
  public void closeEditor() {
    if (currentEditor != null) {
      // No validation is done here; setSelection calls canCloseEditor before this.
      currentEditor.close();
      currentEditor = null;
    }
  }

  protected void updateEditorBounds() {
    if (currentEditor == null)
      return;
    Rectangle area;
    // A row above topRow gets an empty rectangle. A row below the last visible row keeps its
    // computed rectangle below the visible rows.
    if (selectedRow < topRow) {
      area = new Rectangle(0, 0, 0, 0);
    } else {
      area = getCellRect(selectedRow, selectedCol);
    }
    currentEditor.setBounds(area);
  }

  // ==========================================================================

  /** セルエディタ */
  public static abstract class CellEditor {

    protected GridControl grid;

    protected int editingRow;

    protected int editingCol;

    protected CellEditor(GridControl grid) {
      attachGrid(grid);
    }

    protected CellEditor() {
    }

    /** エディタの稼働対象となるGridのセットアップ */
    protected void attachGrid(GridControl grid) {
      // 複数セットは許容されず、新規生成時のデフォルト動作となる
      assert this.grid == null || this.grid == grid;
      this.grid = grid;
    }

    public abstract boolean setFocus();

    public abstract void setBounds(Rectangle rect);

    public void beginEdit(int row, int col) {
      // Remembers the cell being edited, so a commit during validate can name it.
      editingRow = row;
      editingCol = col;
    }

    public abstract boolean validate();

    public abstract void close();

  }

  /** カスタムテキストのエディタ */
  public static class CustomTextEditor extends CellEditor {

    /**
     * Created on the first attachGrid from controlClass and object, and reused for every cell
     * after that.
     */
    protected TextInput customText;

    protected Class controlClass;

    protected Object object;

    public CustomTextEditor(GridControl grid, Class controlClass, Object object) {
      this.controlClass = controlClass;
      this.object = object;
      attachGrid(grid);
    }

    /**
     * Without a grid the control is not built yet. openEditor's attachGrid builds it.
     */
    public CustomTextEditor(Class controlClass, Object object) {
      this.controlClass = controlClass;
      this.object = object;
    }

    @Override
    protected void attachGrid(GridControl grid) {

      if (logger.isTraceEnabled()) logger.trace("CustomTextEditor#setGrid " + grid);

      assert this.grid == null || this.grid == grid;

      // エディタの対象がGridが変化しない限りsetGridの必要は無い
      if (this.grid == grid)
        return;
      this.grid = grid;

      customText = (TextInput)BaseControl.createCustom(grid, object, controlClass);
      if (logger.isTraceEnabled()) logger.trace("customText created " + customText);
      // Stays hidden until beginEdit.
      customText.setVisible(false);
      final Text editor = customText.getTextControl();

      editor.addKeyListener(new KeyAdapter() {

        @Override
        public void keyPressed(KeyEvent e) {
          CustomTextEditor.this.keyPressed(e);
        }
      });

      editor.addTraverseListener(new TraverseListener() {

        @Override
        public void keyTraversed(TraverseEvent e) {
          CustomTextEditor.this.keyTraversed(e);
          // Cancelling traversal keeps Tab and Enter from moving focus out of the text, so these
          // keys reach keyPressed.
          e.doit = false;
        }
      });

      editor.addFocusListener(new FocusListener() {

        @Override
        public void focusGained(FocusEvent event) {

        }

        @Override
        public void focusLost(FocusEvent event) {
          // テキストコントロールのフォーカスが失われたときに
          if (CustomTextEditor.this.grid.commitOnFocusLoss)
            CustomTextEditor.this.grid.canCloseEditor();
        }
      });
    }

    // トラバース時点での選択文字数
    private int countBeforeTraverse;

    /** フォーカスを取得する */
    @Override
    public boolean setFocus() {
      return customText.setFocus();
    }

    public void setText(String s) {
      customText.setText(s);
    }

    public String getText() {
      return customText.getText();
    }

    public boolean isModified() {
      return customText.isModified();
    }

    @Override
    public void setBounds(Rectangle rect) {
      customText.setBounds(rect);
    }

    /** 編集のための準備を行う */
    @Override
    public void beginEdit(int row, int col) {
      // Order: record the cell, let the subclass load its value, then show and focus the control.
      super.beginEdit(row, col);
      onBeginEdit(row, col);
      customText.setVisible(true); // 最初に表示
      customText.setFocus();
    }

    /** 編集のための準備を行う際のイベント */
    protected void onBeginEdit(int row, int col) {

    }

    @Override
    public void close() {
      // Hides the control so the next cell can reuse it.
      customText.setVisible(false);
    }

    @Override
    public boolean validate() {

      // Invalid input beeps and keeps the editor open. Modified input is passed to onCommit with
      // the cell recorded by beginEdit.
      if (!customText.isValid()) {
        SwtUtils.beep(grid);
        return false;
      }
      // エディタの変更をセルのデータに反映
      if (customText.isModified()) {
        onCommit(editingRow, editingCol);
      }
      return true;
    }

    /** セルのデータを変更する際のイベント */
    protected void onCommit(int row, int col) {

    }

    protected void keyTraversed(TraverseEvent e) {

      // Stores the selection count at traversal time. The arrow cases in keyPressed compare the
      // current character count with it.
      countBeforeTraverse = customText.getSelectionCount();

    }

    protected void keyPressed(KeyEvent e) {

      if (logger.isTraceEnabled()) logger.trace("CustomTextEditor.keyPressed " + e);
      // Every move key validates first, and a failed validate leaves the cursor in the text.
      boolean moved = false;
      int keyCode = e.keyCode;
      switch (keyCode) {
        case SWT.TAB:
        case SWT.CR:
        case SWT.KEYPAD_CR: {
          if (!validate()) return; // 一旦入力は終了
          moved = grid.moveSelection(SWT.RIGHT);
          break;
        }
        case SWT.ARROW_UP: {
          if (!validate()) return; // 一旦入力は終了
          moved = grid.moveSelection(SWT.UP);
          break;
        }
        case SWT.ARROW_DOWN: {
          if (!validate()) return; // 一旦入力は終了
          moved = grid.moveSelection(SWT.DOWN);
          break;
        }
        case SWT.ARROW_LEFT: {
          // カーソル移動前からカーソル移動後に、文字数に変更が無ければ、セルは移動とみなされ、
          // セルの移動を実行する。文字数に変更があった場合は、セルは移動とみなされない。
          if (customText.getCharCount() != countBeforeTraverse) return;

          // The left and right arrows move to another cell only when the text's character count
          // equals countBeforeTraverse.
          if (!validate()) return; // 入力を終了、やり方悪い
          moved = grid.moveSelection(SWT.LEFT);
          break;
        }
        case SWT.ARROW_RIGHT: {
          if (customText.getCharCount() != countBeforeTraverse) return;
          if (!validate()) return;
          moved = grid.moveSelection(SWT.RIGHT);
          break;
        }
        default:
          // Other keys are left to the text control.
          return;
      }
      // When moveSelection reports no change, all the text is selected.
      if (!moved) customText.selectAll(); // 選択できなかった場合は選択状態を
    }
  }

  // ==========================================================================

  /** カラムオブジェクト */
  public static class Column {

    protected String name;

    /**
     * A sample string whose pixel width becomes the column width. null makes the column share the
     * remaining width.
     */
    protected String widthSpec;

    protected ColumnSet owner;

    public Column(String name, String widthSpec) {
      this.name = name;
      this.widthSpec = widthSpec;
    }

    protected String getColumnName() {
      return name;
    }

    protected GridControl getGrid() {
      // Needs the set to be attached to a grid first, because owner is null until then.
      return owner.grid;
    }

    protected CellEditor createEditor(int row) {
      return null;
    }

    protected String getCellText(int row) {
      return null;
    }

    protected int getAlignment(int row) {
      return SWT.LEFT;
    }

    /** この列のセルを選択できるかどうか */
    protected boolean isEditable() {
      return true;
    }

    /** このカラムのセルをクリックした時のイベント */
    protected void onClick(int button, int row) {
      // The mouse button is ignored by default, so any button reports the row.
      onRowClicked(row);
    }

    /** このカラム内の指定セルがクリックされたときのイベント */
    protected void onRowClicked(int row) {

    }

    protected int getCellIndex() {
      // Found by identity. The result is -1 when the column is not in its set.
      return owner.indexOf(this);
    }

    public Rectangle getCellRect(int row) {
      return getGrid().getCellRect(row, getCellIndex());
    }

    protected void redrawRow(int row) {
      getGrid().redrawRow(row);
    }

    /** 前景色 */
    protected Color getForeground(int row) {
      return null;
    }

    /** 背景色 */
    protected Color getBackground(int row) {
      return null;
    }

    /** （編集エディタを使用しない）セル編集が可能かどうか */
    protected boolean isEditableCell(int row) {
      // When true, paintCellContent draws the inset frame on the cell.
      return false;
    }
  }

  /** テキスト表示のカラムオブジェクト */
  public static class TextColumn extends Column {

    public TextColumn(String name, String widthSpec) {
      super(name, widthSpec);
    }


    @Override
    protected int getAlignment(int row) {
      // Maps to SWT.CENTER in paintCellText.
      return 1;
    }
  }

  public static abstract class BooleanColumn extends TextColumn {

    public BooleanColumn(String name, String widthSpec) {
      super(name, widthSpec);
    }

    @Override
    protected String getCellText(int row) {
      // False gives an empty, non-null string, so the cell stays blank instead of showing the
      // placeholder.
      return getBoolean(row) ? "○" : "";
    }

    protected abstract boolean getBoolean(int row);

  }

  /** 右寄せテキストコラム */
  public static class RightAlignedColumn extends Column {

    public RightAlignedColumn(String name, String widthSpec) {
      super(name, widthSpec);
    }

    @Override
    protected int getAlignment(int row) {
      // Maps to SWT.RIGHT in paintCellText.
      return 2;
    }
  }

  public static class NumberColumn extends RightAlignedColumn {

    public NumberColumn(String name, String widthSpec) {
      super(name, widthSpec);
    }

    @Override
    protected String getCellText(int row) {
      Number number = getNumber(row);
      // A null number shows as an empty cell. The default getNumber returns 0, so every row reads
      // "0" until it is overridden.
      if (number == null) {
        return "";
      }
      return formatNumber(number);
    }

    protected String formatNumber(Number n) {
      return n.toString();
    }

    protected Number getNumber(int row) {
      return 0;
    }
  }

  public static class LongColumn extends NumberColumn {

    public LongColumn(String name, String widthSpec) {
      super(name, widthSpec);
    }

    @Override
    protected String formatNumber(Number n) {
      // longValue drops any fractional part before formatting.
      return PriceFormat.toString(n.longValue());
    }
  }

  /** カラムの配列 */
  public static class ColumnSet {

    protected Column[] columnList;

    protected GridControl grid;

    public ColumnSet(String[] names, String[] widthSpecs) {

      // Names and specs must pair up. Plain Columns are built, and they show placeholder cell
      // text.
      if (names.length != widthSpecs.length)
        throw new InternalError();
      columnList = new Column[names.length];
      for (int i = 0; i < columnList.length; i++) {
        columnList[i] = new Column(names[i], widthSpecs[i]);
      }
    }

    public ColumnSet(Column[] columns) {
      // The given array is kept as the set's list.
      columnList = columns;
    }

    protected void attachGrid(GridControl grid) {
      this.grid = grid;
      // Each column's owner is set, so getGrid and getCellIndex work. A column in two sets keeps
      // the later owner.
      for (Column col : columnList) {
        col.owner = this;
      }
    }

    public String getName(int col) {
      return columnList[col].getColumnName();
    }

    public Column getColumn(int col) {
      return columnList[col];
    }

    public int indexOf(Column col) {
      for (int i = 0; i < columnList.length; i++) {
        if (columnList[i] == col)
          return i;
      }
      return -1;
    }

    public int getCount() {
      return columnList.length;
    }

    /**
     * 各列の幅を計算する。各列幅が明示的に指定されていればそれを使用し、なければ残り幅を均等に割ったものを使用する。
     */
    int[] computeWidths(GridControl grid, int size) {

      // Columns with a spec get their measured width, and those without share what is left. For
      // example, size 301 with one spec measuring 80 and two unspecified columns gives 80, 110,
      // 111, with the remainder going to the last unspecified one.
      int[] widths = new int[columnList.length];

      // 各列ごとの幅指定文字からピクセル幅を計算する
      GC gc = new GC(grid);
      gc.setFont(grid.getFont());
      try {

        int totalWidth = 0; // 文字列から各列幅を求めた結果の合計幅
        int nospec = 0; // 独自指定無し

        for (int i = 0; i < columnList.length; i++) {
          // 列毎の幅指定がない場合は、大きさ不明なのでそのまま
          if (columnList[i].widthSpec == null) {
            nospec++;
            continue;
          }
          Point extent = gc.stringExtent(columnList[i].widthSpec);
          widths[i] = extent.x;
          totalWidth += extent.x;
        }

        // 幅未指定の列が有る場合
        if (nospec > 0) { // 幅が不明な列が存在
          // 残部を度数で分配する
          int nospec_width = (size - totalWidth) / nospec;
          int nospec_amari = (size - totalWidth) % nospec;
          for (int i = 0; i < widths.length; i++) {
            if (widths[i] == 0) {
              nospec--;
              widths[i] = nospec_width;
              if (nospec == 0)
                widths[i] += nospec_amari; // 余りは最後の一個に計上
            }
          }
        }
        return widths;
      } finally {
        // The GC is disposed even when measuring throws.
        gc.dispose();
      }
    }
  }

  /**
   * Bit in paintCell's flags. It selects the selection colours in paintCellBackground and
   * paintCellText.
   */
  private static final int CELLPAINT_SELECTED = 1;

  /**
   * Called for every click on a cell, after the selection attempt and the column's onClick.
   */
  protected void onMouseDownCell(Point p, int row, int col) {

  }

  /**
   * Return true to consume the key and skip the grid's arrow, Tab, Enter and paging handling.
   */
  protected boolean onKeyInCell(KeyEvent e, int row, int col) {
    return false;
  }

  private static void println(String s) {
    System.out.println(s);
  }

  protected ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }

  /**
   * The event passed is null, so listeners must read getSelectedRow and getSelectedCol. Listeners
   * are called in the order they were added.
   */
  protected void fireSelection() {
    for (int i = 0; i < selectionListeners.size(); i++) {
      SelectionListener listener = selectionListeners.get(i);
      listener.widgetSelected(null);
    }
  }
}
