/*
 * Lets the user pick, create, edit, delete and bulk-manage the entries of an AnyDatabase.SqlList,
 * and shows the current entry's title and text read-only. Every change of the current entry goes
 * through setCurrentSql. That method updates the edit and delete buttons and fires a SqlChange
 * event, which QueryPanel turns into a query. The buttons stay disabled until setSqlList receives
 * a list. Each operation that changes the list saves it with AnyDatabase.saveSqlList.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.SelectionMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SqlEditorPanel extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(SqlEditorPanel.class);
  @FieldMarker public Label2 titleLabel;
  @FieldMarker public SizedBase sqlArea;
  @FieldMarker public Button selectButton, newButton, editButton, deleteButton, listButton;
  
  public SqlEditorPanel() {
    Item2 buttonsItem = new ItemGroup(new Item2[] {
      new UDButton("selectButton", "選択", "selectSql"),  
      new UDButton("newButton", "新規", "newSql"),
      new UDButton("editButton", "編集", "editSql"),
      new UDButton("deleteButton", "削除", "deleteSql"),
      new UDButton("listButton", "一括", "sqlList")
    });
    
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new BorderAttachments.HorizontalAttachments(
        null,
        new NamedLabel("titleLabel",""),
        buttonsItem
      ),
      new Bind("sqlArea", SizedBase.class),
      
      null
    ));
  }
  
  @Override
  protected void initControls() {
    // The SQL text is only displayed here; changes go through the SqlEditPanel dialog.
    sqlArea.setEditable(false);
    
    // 選択ボタンは、初期状態では使用不可、SQLコレクションが設定された時点で使用可
    // 新規ボタンは、SQLが一つも登録されていなくても使用可
    // 編集、削除ボタンは、SQLが選択されるまで使用不可
    // 一括ボタンは、SQLコレクションが設定された時点で使用可
    selectButton.setEnabled(false);
    newButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    listButton.setEnabled(false);
  }
  
  /**
   * Null until setSqlList gets a list; the select, new and list buttons stay disabled while it is
   * null, so their handlers use it without a check.
   */
  private AnyDatabase.SqlList sqlList;
  
  /**
   * SQLコレクションをセットする
   * @param sqlList Sqlコレクション
   */
  public void setSqlList(AnyDatabase.SqlList sqlList) {
    
    // Resets the selection without firing SqlChange; listeners keep their own state until the next
    // selection.
    this.sqlList = sqlList;
    this.currentSql = null;
    
    titleLabel.setText("");
    sqlArea.setText("");
    
    selectButton.setEnabled(false);
    newButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    listButton.setEnabled(false);
    
    if (sqlList == null) return;

    // SQLが一つでも登録されていれば、選択可能にする
    selectButton.setEnabled(sqlList.count() > 0);

    // 常に新規作成、一括操作可能
    newButton.setEnabled(true);
    listButton.setEnabled(true);
  }
  
  private AnyDatabase.Sql currentSql;
  
  public AnyDatabase.Sql getCurrentSql() {
    return currentSql;
  }
  
  /**
   * Event fired by setCurrentSql; sql is null when the selection was cleared. Only this panel can
   * create it, through the private constructor.
   */
  public class SqlChange { 
    public final AnyDatabase.Sql sql; 
    private SqlChange(AnyDatabase.Sql sql) { 
      this.sql = sql; 
    } 
  }
  
  @MethodAnnotation
  public void selectSql(SelectionEvent e) {
    // Shows the titles as a menu under the select button. The chosen index is used with
    // sqlList.get, so titles and entries share one order.
    new ContextMenu(getShell(), sqlList.getTitles())
      .show(selectButton, 1024, new SelectionMenu.IndexCallback() {
        @Override
        public void selected(Integer index) { setCurrentSql(sqlList.get(index)); }
    });
  }
  
  @MethodAnnotation
  public void newSql(SelectionEvent e) {
    AnyDatabase.Sql newSql = new AnyDatabase.Sql();
    // A null result means the dialog was cancelled; any other value, true or false, goes on to add
    // the entry.
    Boolean ok = new SqlEditPanel.Dialog(getShell()).open(context, newSql);
    if (ok == null) return;
    
    selectButton.setEnabled(true);
    // The entry is added only after the dialog returns, so a cancelled new SQL never reaches the
    // list.
    sqlList.add(newSql);
    AnyDatabase.saveSqlList(context);
    
    setCurrentSql(newSql);
  }
  
  @MethodAnnotation
  public void editSql(SelectionEvent e) {
    if (currentSql == null) return;
    // Passes currentSql itself to the dialog. Afterwards setCurrentSql with the same object
    // refreshes the title and text and fires SqlChange, so a listener re-runs the SQL.
    Boolean ok = new SqlEditPanel.Dialog(getShell()).open(context, currentSql);
    if (ok == null) return;
    setCurrentSql(currentSql);
    AnyDatabase.saveSqlList(context);
  }
  
  @MethodAnnotation
  public void deleteSql(SelectionEvent e) {
    if (currentSql == null) return;
    // Nothing changes unless the user confirms.
    boolean yes = SwtUtils.askRetry(getShell(), "このSQLを削除しますか？");
    if (!yes) return;
    sqlList.remove(currentSql);
    AnyDatabase.saveSqlList(context);
    // Select stays usable only while entries remain. Deselecting the deleted entry then disables
    // edit and delete and clears the display.
    selectButton.setEnabled(sqlList.count() > 0);
    this.setCurrentSql(null);
  }
  
  @MethodAnnotation
  public void sqlList(SelectionEvent e) {
    Boolean ok = new SqlListPanel.Dialog(getShell()).open(context, sqlList);
    if (ok == null) return;
    // After the bulk dialog, the selection is cleared rather than kept, and listeners get a
    // SqlChange with null.
    this.setCurrentSql(null);
    AnyDatabase.saveSqlList(context);
  }
  
  
  /**
   * Single place that changes currentSql: edit and delete are enabled only while there is a
   * selection, and SqlChange is fired on every call, also for null.
   */
  private void setCurrentSql(AnyDatabase.Sql sql) {
    this.currentSql = sql;
    editButton.setEnabled(currentSql != null);
    deleteButton.setEnabled(currentSql != null);
    if (currentSql == null) {
      titleLabel.setText("");
      sqlArea.setText("");
    } else {
      titleLabel.setText(sql.getTitle());
      sqlArea.setText(sql.getSqlText());
    }
    fireEvent(new SqlChange(currentSql));
  }
}
