/*
 * Lists the registered external JDBC databases on the left and, for the selected one, its tables
 * and views below them. A QueryPanel child fills the right side and receives the selected database
 * and table name. initPanel loads the database list from the session, sets the grid columns and
 * hooks both grids' selection events. Selecting a database opens a JDBC connection, reads the
 * table names from its metadata and closes it. Add, edit and delete change databases.list in
 * place, save it through AnyDatabase.saveSqlList and update the grid. The grid cell callbacks
 * index databases.list and tableNames by row, so each grid's row count is reset whenever its list
 * changes.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 各種変換。登録した外部データベース（JDBC）のテーブルやSQLの結果を表示し、ファイルに出力する。
 */
public class AnyDbPanel extends BasePanel {

  /**
   * Factory that opens the panel as the window titled "各種変換".
   */
  public static class OtherDbsDialog extends BasePanel.PanelFactory<AnyDbPanel> {
    public OtherDbsDialog(Control parent) {
      super(parent, "各種変換", new AnyDbPanel());
    }
  }

  @FieldMarker public GridControl2 dbGrid;
  @FieldMarker public GridControl2 tableGrid;

  private final QueryPanel queryPanel;

  private AnyDatabase.Databases databases;

  /**
   * Table names of the selected database, indexed by tableGrid row; each database selection
   * replaces the whole list.
   */
  private List<String> tableNames = new ArrayList<>();

  public AnyDbPanel() {
    // The query panel is created and added as a child first, because its panel item is placed in
    // the layout built below.
    addChild(queryPanel = new QueryPanel());
    Item2 dbItem = new TextItem(null, "データベース", new BorderAttachments.VerticalAttachments(null,
        new Bind("dbGrid", GridControl2.class),
        new ItemList(new Item2[] {
            new UDButton(null, "追加", "addDatabase"),
            new UDButton(null, "編集", "editDatabase"),
            new UDButton(null, "削除", "deleteDatabase") })));
    Item2 tableItem = new TextItem(null, "テーブル", new Bind("tableGrid", GridControl2.class));
    // The database and table lists take 25 and the query panel 75 of the width.
    panelItem = new ControllerItem(this, new WeightedColumnGroup(
        new Item2[] { new BorderAttachments.VerticalAttachments(null, dbItem, tableItem), queryPanel.getPanelItem() },
        new int[] { 25, 75 }));
  }

  @Override
  protected void initPanel() {
    databases = AnyDatabase.getDatabases(session);
    dbGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("名称", "あいうえおかきく") {
          @Override protected String getCellText(int row) { return databases.list.get(row).name; }
        }
    });
    tableGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("テーブル名", "ABCDEFGHIJKLMNOP") {
          @Override protected String getCellText(int row) { return tableNames.get(row); }
        }
    });
    dbGrid.addListener(GridSelectionEvent.class, this, "databaseSelection");
    tableGrid.addListener(GridSelectionEvent.class, this, "tableSelection");
    dbGrid.setRowCount(databases.list.size());
  }

  private AnyDatabase selectedDatabase() {
    int row = dbGrid.getSelectedRow();
    // getSelectedRow gives a negative row when nothing is selected, which maps to null.
    return row < 0 ? null : databases.list.get(row);
  }

  /** データベースを選ぶと、そのテーブル一覧を読む */
  @MethodAnnotation
  public void databaseSelection() {
    AnyDatabase db = selectedDatabase();
    // The query panel is told even when db is null, so it never keeps a database that is no longer
    // selected.
    queryPanel.setInput(db);
    tableNames = new ArrayList<>();
    if (db != null) {
      // Null catalog and schema with pattern "%" match every table name, limited to the types
      // TABLE and VIEW; try-with-resources closes the result set and connection.
      try (Connection con = DriverManager.getConnection(db.url, db.user, db.password);
           ResultSet rs = con.getMetaData().getTables(null, null, "%", new String[] { "TABLE", "VIEW" })) {
        while (rs.next()) tableNames.add(rs.getString("TABLE_NAME"));
      } catch (Exception ex) {
        tableGrid.setRowCount(0);
        SwtUtils.showNotice(getShell(), "接続できません：" + ex.getMessage());
      }
    }
    // 前のデータベースで選んだ行は残さない（残すと、その行を押しても選び直しにならない）
    tableGrid.setSelection(-1, -1);
    tableGrid.setRowCount(tableNames.size());
    tableGrid.redraw();
  }

  @MethodAnnotation
  public void tableSelection() {
    int row = tableGrid.getSelectedRow();
    // Ignores the event when no table row is selected.
    if (row < 0) return;
    queryPanel.setTableName(tableNames.get(row));
  }

  @MethodAnnotation
  public void addDatabase(SelectionEvent e) {
    AnyDatabase db = new AnyDatabase();
    // edit returns false on cancel, so the new entry is neither added nor saved.
    if (!edit(db)) return;
    databases.list.add(db);
    // Saves the whole list after each change, then sets the row count so the new row can be drawn.
    AnyDatabase.saveSqlList(session);
    dbGrid.setRowCount(databases.list.size());
    dbGrid.redraw();
  }

  @MethodAnnotation
  public void editDatabase(SelectionEvent e) {
    AnyDatabase db = selectedDatabase();
    // edit writes into the existing object only after all four prompts return, so cancelling
    // leaves it unchanged.
    if (db == null || !edit(db)) return;
    AnyDatabase.saveSqlList(session);
    dbGrid.redraw();
    // Rereads the tables, since the URL, user or password may have changed.
    databaseSelection();
  }

  @MethodAnnotation
  public void deleteDatabase(SelectionEvent e) {
    AnyDatabase db = selectedDatabase();
    if (db == null) return;
    if (!SwtUtils.askYesNo(getShell(), db.name + "を削除しますか？")) return;
    databases.list.remove(db);
    AnyDatabase.saveSqlList(session);
    dbGrid.setRowCount(databases.list.size());
    dbGrid.redraw();
    // Rereads the tables for whatever row the grid now reports as selected, or clears them if
    // there is none.
    databaseSelection();
  }

  /** 名称・URL・ユーザ・パスワードを順に入力する。キャンセルでfalse */
  private boolean edit(AnyDatabase db) {
    String name = InputDialog.promptTextWithDefaultIme(getShell(), "データベース", "名称", db.name);
    if (name == null) return false;
    String url = InputDialog.promptTextWithoutIme(getShell(), "データベース", "JDBC URL", db.url);
    if (url == null) return false;
    String user = InputDialog.promptTextWithoutIme(getShell(), "データベース", "ユーザ名", db.user);
    if (user == null) return false;
    // The password prompt has no default, so every edit asks for the password again.
    String password = InputDialog.promptPassword(getShell(), "データベース", "パスワード");
    if (password == null) return false;
    db.name = name;
    db.url = url;
    db.user = user;
    db.password = password;
    return true;
  }
}
