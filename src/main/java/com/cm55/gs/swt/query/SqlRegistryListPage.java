/*
 * Lists SqlRegistry records in a two-column grid and lets the user add, copy, edit and delete
 * them. onInit loads the records ordered by sqr_order into list, which backs the grid: the columns
 * read list by row index. Each database change is therefore mirrored in list, and then the row
 * count or the row is refreshed. New, copy and edit go through the SqlRegistryEditFactory dialog,
 * where a null result means nothing is saved.
 */
package com.cm55.gs.swt.query;

import com.cm55.gs.db.SqlRegistry;
import com.cm55.gs.db.SqlRegistry.SqlRegistryStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.query.SqlRegistryEditPage.SqlRegistryEditFactory;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SqlRegistryListPage extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(SqlRegistryListPage.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/system/SQLRegistryList.html");
  }

  @FieldMarker
  public GridControl2 regiGrid;
  @FieldMarker
  public Button 
    newButton,
    copyButton,
    editButton,
    deleteButton;

  private ArrayList<SqlRegistry>list;

  public SqlRegistryListPage() {
    // The first string of each UDButton matches a Button field and the third a handler method of
    // this class by name, so renaming either means changing the string. The empty LabelItem sits
    // between the delete and edit buttons.
    panelItem = new ControllerItem<SqlRegistryListPage>(this, 
      new VerticalAttachments(
        null, 
        new Bind("regiGrid", GridControl2.class),
        new RightAligned(new ItemGroup(new Item2[] {
          new UDButton("newButton", "新規登録", "newRegistry"),
          new UDButton("copyButton", "複写登録", "copyRegistry"),
          new UDButton("deleteButton", "登録削除", "deleteRegistry"),
          new LabelItem(null, ""),
          new UDButton("editButton", "編集・実行", "editRegistry")
        })))
    );
  }

  private final void reset() {  }
  
  @Override
  protected void onInit() {
    SqlRegistryStore store = appContext.getStore(SqlRegistry.class);
    // The array is copied into an ArrayList because Arrays.asList gives a fixed-size list, and the
    // later add and remove calls need a resizable one.
    list = new ArrayList<SqlRegistry>(
      Arrays.asList(store.query((ProgressTracker)null, "select f_id from gs_sql_registry order by sqr_order"))
    );
    regiGrid.setHeaderVisible(true);
    regiGrid.setColumns(new Column[] {
      new Column("名称", null) {
        @Override
        protected String getCellText(int row) { return list.get(row).sqr_name;  }
      },
      new Column("説明", null) {
        @Override
        protected String getCellText(int row) { return list.get(row).sqr_desc; }
      }
    });
    regiGrid.setRowCount(list.size());
    regiGrid.addListener(GridSelectionEvent.class, this, "regiSelection");
    // Copy, edit and delete start disabled, and regiSelection enables them only while the event's
    // row is 0 or above.
    copyButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @MethodAnnotation
  public void regiSelection(GridSelectionEvent e1) {
    copyButton.setEnabled(e1.row >= 0);
    editButton.setEnabled(e1.row >= 0);
    deleteButton.setEnabled(e1.row >= 0);
  }

  @MethodAnnotation
  public void newRegistry(SelectionEvent e1) {
    SqlRegistryStore store = appContext.getStore(SqlRegistry.class);
    SqlRegistry rec = store.createNew();
    rec = new SqlRegistryEditFactory(getShell()).edit(
      appContext, rec);
    if (rec== null) return;
    // The record is inserted only after the dialog returns it and is appended at the end of list,
    // whatever its sqr_order, so it shows last until the page is loaded again.
    rec.insert(null);
    list.add(rec);
    regiGrid.setRowCount(list.size());
  }

  @MethodAnnotation
  public void copyRegistry(SelectionEvent e1) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry src = list.get(row);

    SqlRegistryStore store = appContext.getStore(SqlRegistry.class);
    SqlRegistry dst = store.createNew();
    // Only the three text fields are copied, and the other fields of dst keep the values from
    // createNew.
    dst.sqr_name = src.sqr_name;
    dst.sqr_desc = src.sqr_desc;
    dst.sqr_sql = src.sqr_sql;

    dst = new SqlRegistryEditFactory(getShell()).edit(appContext, dst);
    if (dst==null) return;

    dst.insert(null);
    list.add(dst);
    regiGrid.setRowCount(list.size());
  }

  @MethodAnnotation
  public void editRegistry(SelectionEvent e1) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry rec = list.get(row);
    rec = new SqlRegistryEditFactory(getShell()).edit(appContext, rec);
    if (rec == null) return;
    // list is not updated here, so the redraw shows the edit only if the returned record is the
    // one at row, as getRegistry returns the record it was given.
    rec.write(null);
    regiGrid.redrawRow(row);
  }

  @MethodAnnotation
  public void deleteRegistry(SelectionEvent e1) {
    int row = regiGrid.getSelectedRow();
    if (row < 0) return;
    SqlRegistry rec = list.get(row);
    boolean yes = SwtUtils.askRetry(getShell(), "この登録を削除しますか？");
    if (!yes) return;
    // Runs only after the user confirms. The database record goes first, then the list entry at
    // the same index, which keeps list and the grid rows aligned.
    rec.delete(null);
    list.remove(row);
    regiGrid.setRowCount(list.size());
  }

  public static class SqlRegistryListFactory extends PanelFactory<SqlRegistryListPage> {
    public SqlRegistryListFactory(Control control) {
      super(control, "簡易SQLリスト", new SqlRegistryListPage());
    }
  }
}
