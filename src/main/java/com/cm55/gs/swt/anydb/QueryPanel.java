/*
 * Shows the rows of an AnyDatabase query in a result table and exports them to a file. A query
 * comes either from a table name, run as "select * from" that name, or from the SQL selected in
 * the embedded SqlEditorPanel, whose SqlChange events arrive at sqlSelection. The radio selection
 * decides which of the two sources counts. setInput must come first, since executeQuery uses the
 * database it stores. Each query replaces queryResult, which fillEvent reads to fill table rows
 * and exportResult passes to TableExporter.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.Task;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;

public class QueryPanel extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(QueryPanel.class);
  /**
   * Set by setInput; tableOrSQLSelection returns early while it is null.
   */
  private AnyDatabase database;

  @FieldMarker public RowPanel tableOrSqlRadios;
  /**
   * Indices of the radio choices in the order the constructor lists them: table first, SQL second.
   */
  private static final int TABLE_MODE = 0, SQL_MODE = 1;
  
  @FieldMarker public Label2 tableNameLabel;
  /**
   * Null until setTableName runs, and null again after setInput; in table mode a null name clears
   * the result instead of querying.
   */
  private String tableName;
  
  private SqlEditorPanel sqlEditor;
  

  /**
   * Holds the columns and rows of the last query. executeQuery replaces it, clearResult sets it to
   * null, and exportResult refuses to export while it is null or has no rows.
   */
  private AnyDatabase.ResultAccepter queryResult;
  @FieldMarker public DataTable resultTable;
  @FieldMarker public Label2 statusLabel;
  
  public QueryPanel() {
    addChild(sqlEditor = new SqlEditorPanel());
    
    // Top area: the vertical radio choice on the left, and to its right the table name label above
    // the SQL editor.
    Item2 selectionItem = new BorderAttachments.HorizontalAttachments(
      new RadioItem("tableOrSqlRadios",
        new String[] {"テーブル", "SQL",},
        "tableOrSQLSelection").makeVertical(),
      new BorderAttachments.VerticalAttachments(
        new NamedLabel("tableNameLabel",""),
        sqlEditor.getPanelItem(),
        null
      ),
      null
    );
    
    // Bottom area: the result table fills the center, with the row-count status and the two export
    // buttons beneath it.
    Item2 resultItem = new BorderAttachments.VerticalAttachments(
      null,
      new Bind("resultTable", DataTable.class),
      new BorderAttachments.HorizontalAttachments(
        null,
        new NamedLabel("statusLabel", ""),
        new ItemGroup(new Item2[] {
          new UDButton(null, "excel出力", "exportExcel"),
          new UDButton(null, "CSV出力", "exportCSV")
        })
      )
    );
    
    // Splits the panel into the two areas with weights 30 and 70, so the results get the larger
    // share.
    panelItem = new ControllerItem(this, new WeightedRowGroup(
      new Item2[] { selectionItem, resultItem }, new int[] { 30, 70 }
    ));
  }

  @Override 
  protected void initControls() {
    // テーブルとSQLのラジオボタンによる選択は不可能にし、デフォルトはテーブルにする
    tableOrSqlRadios.select(TABLE_MODE);
    tableOrSqlRadios.setEnabled(false);
    
    // SQLが選択されたときに受け取る
    sqlEditor.addListener(SqlEditorPanel.SqlChange.class, this, "sqlSelection");
    
    // 結果表の行の埋め込み要求を受け取る
    resultTable.addListener(FillItemEvent.class, this, "fillEvent");
  }
  
  /**
   * 対象データベースを指定する。 同時にSQLコレクションも設定される。
   * @param otherDB データベース
   */
  public void setInput(AnyDatabase otherDB) {
    if (logger.isTraceEnabled())
      logger.trace("setInput " + otherDB);
    this.database = otherDB;
    
    // データベースが無いならラジオボタンも使用不可
    tableOrSqlRadios.setEnabled(otherDB != null);
    
    // Drops the table chosen for the previous database; the new one starts with no table until
    // setTableName is called.
    tableNameLabel.setText("");
    tableName = null;

    // A null database also empties the SQL editor, which disables all of the editor's buttons.
    if (otherDB == null) {
      sqlEditor.setSqlList(null);
    } else {
      sqlEditor.setSqlList(otherDB.getSqlList());
    }

    // Removes the rows of any earlier query.
    clearResult();
  }
  
  /**
   * テーブルを選択する。
   * @param tableName テーブル名
   */
  public void setTableName(String tableName) {
    this.tableName = tableName;
    tableNameLabel.setText(tableName);
    // Runs the query only in table mode; in SQL mode the name is just remembered and shown, and
    // switching to table mode later runs it. Example: the name ITEMS gives select * from ITEMS.
    if (tableOrSqlRadios.getSelectionIndex() == TABLE_MODE) executeQuery("select * from " + tableName);
  }
  
  /**
   * テーブルまたはSQLが選択された。
   * @param e event
   */
  @MethodAnnotation
  public void tableOrSQLSelection(SelectionEvent e) {
    
    if (database == null) return;
    
    // Re-runs the query for whichever source the radio now selects; a missing table name or SQL
    // clears the result instead.
    switch(tableOrSqlRadios.getSelectionIndex()) {
    case TABLE_MODE:
      if (tableName == null) { clearResult(); return; }
      executeQuery("select * from " + tableName);
      break;
    case SQL_MODE:
      AnyDatabase.Sql sql = sqlEditor.getCurrentSql();
      if (sql == null) { clearResult(); return; }
      executeQuery(sql.getSqlText());
      break;
    }
  }
  
  /**
   * SQLが選択された
   * 
   * @param e SqlEditorPanel.SqlChange
   */
  @MethodAnnotation
  public void sqlSelection(final SqlEditorPanel.SqlChange e) {
    // SQL changes are ignored in table mode; the editor's current SQL is picked up when the user
    // switches to SQL mode.
    if (tableOrSqlRadios.getSelectionIndex() != SQL_MODE) return;
    
    // A deselected SQL, as after a delete or a bulk edit in the editor, clears the result.
    if (e.sql == null || e.sql.getSqlText() == null) { clearResult(); return; }
    executeQuery(e.sql.getSqlText());
  }
  
  /**
   * Runs sql against the stored database and rebuilds the result table's columns from the returned
   * column list. On failure, the stack trace is printed, the message is shown and the table stays
   * empty.
   */
  private void executeQuery(String sql) {
    
    // 表をクリア
    resultTable.clear();
    
    // 返す結果表
    queryResult = new AnyDatabase.ResultAccepter();
    
    try {
      database.query(sql, 0, queryResult);
    } catch (Exception ex) {
      ex.printStackTrace();
      SwtUtils.showNotice(getShell(), ex.getMessage());
      return;
    }
    
    // 結果表を設定する。
    resultTable.initColumns(true);
    // Each result column becomes a table column of width 100; numeric columns get a different
    // third argument than the others.
    for (int col = 0; col < queryResult.columns.length; col++) {
      AnyDatabase.Column slot = queryResult.columns[col];
      resultTable.addColumn(slot.getName(), 100, slot.isNumeric() ? 2 : 0);
    }
    // Only the row count is given to the table; the cell texts are supplied later, row by row, by
    // fillEvent.
    resultTable.setItemCount(queryResult.rows.size());
    statusLabel.setText(queryResult.rows.size() + " 行");
  }
  
  /**
   * Empties the table and the status line and drops queryResult, so a later export reports that
   * there is no data.
   */
  private void clearResult() {
    resultTable.clear();
    queryResult = null;
    statusLabel.setText("");
  }
  
  /**
   * Fills one table row from queryResult and ignores indexes past the last row. Each value becomes
   * text by string concatenation, so {12, null, "A"} shows as "12", "null", "A".
   */
  @MethodAnnotation
  public void fillEvent(final FillItemEvent e) {
    if (e.index >= queryResult.rows.size()) return;
    
    final Object[] values = queryResult.rows.get(e.index);
    String[] texts = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      texts[i] = values[i] + "";
    }
    e.item.setText(texts);
    
  }
  
  @MethodAnnotation
  public void exportExcel(SelectionEvent e) {exportResult(true);}
  
  @MethodAnnotation
  public void exportCSV(SelectionEvent e) { exportResult(false); }
  
  /**
   * Asks for a destination with the extension xls or csv, then writes queryResult through
   * TableExporter inside a ProgressDialog. Cancelling the chooser stops without a message.
   */
  private void exportResult(final boolean excel) {
    
    // 結果が無い
    if (queryResult == null || queryResult.rows.size() == 0) {
      SwtUtils.showNotice(getShell(), "データがありません");
      return;
    }

    // 出力先ファイルを選ぶ
    final File destFile = FileChooser.chooseFile(
      getShell(), "エクスポート先ファイル",
      excel ? "xls" : "csv", null, true);
    if (destFile == null) return;

    try {
      
      // バックグラウンド処理で出力する
      new ProgressDialog(getShell(), "エクスポート中").run(
        new Task<Object>() { 
        @Override 
        public Object execute(ProgressTracker info) {
          try {
            if (excel) new TableExporter().exportExcel(info, queryResult, destFile);
            else new TableExporter().exportCsv(info, queryResult, destFile);
            return null;
          } catch (Exception ex) {
            // Checked exceptions from the exporter are wrapped so they can leave execute, which
            // declares none; the outer catch then shows the cause's message.
            throw new RuntimeException(ex);
          }
        }
      });
      return;
    } catch (RuntimeException ex) {
      SwtUtils.showNotice(getShell(), "エクスポートできません：" + ex.getCause().getMessage());
      return;
    }
  }

}
