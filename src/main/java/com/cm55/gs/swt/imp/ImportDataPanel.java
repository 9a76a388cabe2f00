/*
 * Shows the rows of an ImportDataModel in a DataTable whose rows are filled on request.
 * setDataModel empties the table, subscribes this panel to the new model's DataModelEvent and
 * builds one TableColumn per visible model column. After that, the table fires FillItemEvent and
 * fillItem reads each requested row from the model. Column resizes made by the user are written
 * back into the model, and model events either rebuild the columns or only redraw. The handlers
 * all read the shared dataModel field, so they rely on setDataModel having been given a non-null
 * model first.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.imp.ImportDataModel.DataModelEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * データを表にして表示する
 */
public class ImportDataPanel
extends BasePanel {

  /** ログ */
  private static final Logger log = LogFactory2.getLogger(ImportDataPanel.class);

  /** 表表示 */
  @FieldMarker
  public DataTable dataTable;

  /**
   * インポートデータモデル
   */
  private ImportDataModel dataModel;

  /**
   * コンストラクタ
   */
  public ImportDataPanel() {
    // パネルの構成要素の設定
    panelItem =
      new ControllerItem(this,
         new Bind("dataTable", DataTable.class)
      );
  }

  /**
   * The handler is bound by its method name, so renaming fillItem without changing this string
   * would leave rows unfilled.
   */
  @Override
  protected void bindEvents() {
    dataTable.addListener(FillItemEvent.class,this, "fillItem");
  }

  /**
   * Builds the text for table row e.index from the first getVisibleColumnCount model columns,
   * turning null cells into "" so setText never gets a null element; for example, values "A",
   * null, "C" become {"A", "", "C"}.
   */
  @MethodAnnotation
  public void fillItem(FillItemEvent e) {
    assert e.index < dataModel.getRowCount();
    // 一行ぶん

    String[] rowAsStr = new String[dataModel.getVisibleColumnCount()];
    dataModel.getRow(e.index);
    int col = 0;
    for (int i = 0; i < dataModel.getVisibleColumnCount(); i++) {
      String str = dataModel.getRow(e.index).getString(i);
      if (str == null) str = "";
      rowAsStr[col++] = str;
    }
    e.item.setText(rowAsStr);
  }

  /**
   * DataModelの設定
   */
  public void setDataModel(ImportDataModel newModel) {

    // The row count is set to zero and the columns are removed before the model is swapped, so no
    // row or column from the previous model remains if the new model is null.
    if (log.isTraceEnabled()) log.trace("setDataModel " + newModel);
    // いったんテーブルの行数を0にする
    dataTable.setItemCount(0);
    // 列を削除する
    dataTable.clear();

    // DataModelがすでにある場合は、外す
    if (dataModel != null) {
      // Detaching stops the old model from calling dataModelRefreshed on this panel once it has
      // been replaced.
      dataModel.removeListener(DataModelEvent.class, this);
    }
    // 新しいデータモデルと置き換える
    dataModel = newModel;

    // null以外の場合は、イベントを受け取るようにリスナを追加し、テーブルを再度作成する
    if (dataModel != null) {
      // With a null model the table stays empty and has no columns.
      dataTable.setItemCount(newModel.getRowCount());
      setupTableColumns();
      dataModel.addListener(DataModelEvent.class, this, "dataModelRefreshed");
    }
  }

  /**
   * Finds the resized column's index by identity among the table's columns and stores its width in
   * the model under that index, so the next rebuild reuses it; table index and visible model index
   * match because setupTableColumns creates the columns in model order.
   */
  protected ControlListener columnResizeListener = new ControlListener() {
    @Override
    public void controlMoved(ControlEvent e) {
    }

    @Override
    public void controlResized(ControlEvent e) {
      TableColumn tc = (TableColumn) e.getSource();
      Table table = dataTable.getViewer().getTable();
      for (int col = 0; col < table.getColumnCount(); col++) {
        if (tc == table.getColumn(col)) {
          dataModel.setColumnWidth(col, tc.getWidth());
          return;
        }
      }
      assert false;
    }
  };

  /**
   * A column change needs a full rebuild, which also resets the item count, while a content change
   * only needs a redraw so the visible cells are filled again.
   */
  @MethodAnnotation
  public void dataModelRefreshed(DataModelEvent e) {
    // 変更があったのは列情報
    if (e.columnsChanged) {
      setupTableColumns();
    } else {
      // 変更があったのはカラムの内容
      // 再描画を促す。
      dataTable.redraw();
    }
  }

  /**
   * 指定されたモデルからVisibleな列を取得し、TableColumnを構築する
   */
  private void setupTableColumns() {
    if (log.isTraceEnabled()) {
      log.trace("setupTableColumns ...");
      log.trace("  visibleColCount " + dataModel.getVisibleColumnCount());
    }
    dataTable.clear();

    dataTable.setHeaderVisible(true);

    // The default width is based on the total column count, not the visible count; for example, 8
    // model columns with 4 visible gives 800 / 8 = 100 pixels for each column that has no stored
    // width.
    final int defaultWidth = 800 / dataModel.getColumnCount();

    for (int col = 0; col < dataModel.getVisibleColumnCount(); col++) {
      String title = dataModel.getColumnTitle(col);
      int width = dataModel.getColumnWidth(col);
      // A stored width of zero or less is treated as "no width saved yet".
      if (width <= 0) width = defaultWidth;
      int shift;
      // Alignment code 0 means left, 1 means centre, and any other value means right.
      switch (dataModel.getColumnAlign(col)) {
        case 0: // 左揃え
          shift = SWT.NONE | SWT.LEFT;
          break;
        case 1: // 中央揃え
          shift = SWT.NONE| SWT.CENTER;
          break;
        default: // 右揃え
          shift = SWT.NONE| SWT.RIGHT;
      }
      if (log.isTraceEnabled()) log.trace("title:" + title + ", width:" + width + ", shift:" + shift);
      TableColumn tableColumn = new TableColumn(dataTable.getViewer().getTable(), shift);
      tableColumn.setText(title);
      tableColumn.setWidth(width);
      // Without this listener, user resizes would not reach the model and would be lost on the
      // next rebuild.
      tableColumn.addControlListener(columnResizeListener);
    }
    // The item count is set after the columns exist, so rows are requested against the new column
    // set.
    dataTable.setItemCount(dataModel.getRowCount());
  }
}
