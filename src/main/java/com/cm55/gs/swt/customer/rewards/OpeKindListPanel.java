/*
 * Maintains the list of rewards operation kinds in a one-column grid of names, with buttons to
 * add, rename or delete a kind. init sets up the grid and calls reset. reset reads the kinds from
 * the store, sizes the grid to match, clears the selection and disables edit and delete. A grid
 * selection with a row turns those two buttons back on. Each action that writes to the store calls
 * reset afterwards, so the grid rows and the kinds indices keep pointing at the same freshly read
 * array.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class OpeKindListPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(OpeKindListPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/RewardsOpeKind.html");
  }

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  private RewardsOpeKind.RewardsOpeKindStore kindStore;
  /**
   * Indexed by grid row: the name column and the edit and delete handlers all read kinds[row], so
   * this array must only be replaced together with setRowCount.
   */
  private RewardsOpeKind[] kinds;

  /**
   * Wraps the panel in a dialog titled with the kind-list caption.
   */
  public static class OpeKindListDialog extends BasePanel.PanelFactory<OpeKindListPanel> {
    public OpeKindListDialog(Control control) {
      super(control, "ポイント操作区分リスト", new OpeKindListPanel());
    }
  }

  public OpeKindListPanel() {

    // The grid sits with a top-aligned column of buttons beside it. The Bind and UDButton names
    // match this class's @FieldMarker fields, and each third UDButton argument names the
    // @MethodAnnotation handler it calls, such as newKind.
    panelItem = new ControllerItem(this,
    new BorderAttachments.HorizontalAttachments(null,
      new Bind("listGrid", GridControl2.class),
      new AlignedItem.TopAligned(
        new ItemList(
          new UDButton(null, "新規", "newKind"),
          new UDButton("editButton", "編集", "editKind"),
          new UDButton("deleteButton", "削除", "deleteKind")
        )
      )
    )
    );
  }

  @Override
  protected void init() {

    listGrid.setColumns(
      new GridControl.Column("名称", null) {
        @Override
        public String getCellText(int row) {
          return kinds[row].crk_name;
        }
      }
    );
    listGrid.setMultiSelect(true);
    // Selection changes are routed to kindSelection by method name.
    listGrid.addChildListener(GridEvents.GridSelectionEvent.class, this, "kindSelection");

    reset();
  }

  private final void done() {
  }

  protected void reset() {
    // The store is fetched again on every reset, and the edit and delete handlers use it through
    // kindStore.
    kindStore = (RewardsOpeKind.RewardsOpeKindStore)session.getStore(RewardsOpeKind.class);
    kinds = kindStore.getAllRecords(null);
    listGrid.setRowCount(kinds.length);
    // Clearing the selection is why both buttons are disabled just below.
    listGrid.setSelection(-1, -1);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @MethodAnnotation
  public void kindSelection(GridEvents.GridSelectionEvent gse) {
    // A negative row means no row is selected, so both actions stay off.
    editButton.setEnabled(gse.row >= 0);
    deleteButton.setEnabled(gse.row >= 0);
  }

  @MethodAnnotation
  public void newKind(SelectionEvent se) {
    String name = InputDialog.promptText(
      getShell(), "新規ポイント操作区分", "新規ポイント操作区分の名称を入力", null, 42
    );
    // A null name ends the action without touching the store.
    if (name == null) return;
    RewardsOpeKind kind = kindStore.newRecord();
    kind.crk_name = name;
    kind.insert(null);
    // Rereading makes the new kind show up as a grid row.
    reset();
  }

  @MethodAnnotation
  public void editKind(SelectionEvent se) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // The row indexes the kinds array from the last reset, which matches the rows currently shown.
    RewardsOpeKind kind = kinds[row];
    String name = InputDialog.promptText(
      getShell(), "ポイント操作区分編集", "ポイント操作区分の名称を編集", kind.crk_name, 42
    );
    if (name == null) return;
    kind.crk_name = name;
    // write updates the existing record, unlike insert in newKind, so the kind keeps its identity
    // and only its name changes.
    kind.write(null);
    reset();
  }

  @MethodAnnotation
  public void deleteKind(SelectionEvent se) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RewardsOpeKind kind = kinds[row];

    // Kinds still in use cannot be removed; deleteRecord then throws DbException, which is reported and
    // leaves the list unchanged.
    boolean yes = SwtUtils.askRetry(getShell(), "「" + kind.crk_name + "」を削除しますか？\n"
      + "※使用中の場合は削除できません");
    // Declining leaves both the record and the list untouched.
    if (!yes) return;
    try {
      kind.deleteRecord(null);
      reset();
    } catch (DbException e) {
      SwtUtils.showNotice(getShell(), "削除できません");
    }
  }

}
