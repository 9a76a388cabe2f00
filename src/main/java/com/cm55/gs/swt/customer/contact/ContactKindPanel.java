/*
 * Lets the user maintain the list of customer contact kinds through a grid of names and buttons
 * for new, edit and delete. The grid reads names straight from a CustomerCategoryList built on the
 * session in initialize. Each action changes that list and then resets the grid's row count or
 * selection to match. Edit and delete start disabled and follow the grid selection, and their
 * handlers also return when no row is selected.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.bl.billing.CustomerCategoryList;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.TopAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ContactKindPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(ContactKindPanel.class);

  @FieldMarker public GridControl2 grid;

  private CustomerCategoryList kindStore;

  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/CustContactKindList.html");
  }

  public ContactKindPanel() {
    this.panelItem = new ControllerItem(this, //
        new HorizontalAttachments(null, new Bind("grid", GridControl2.class), //
            new TopAligned(new ItemList(new Item2[] {
                new UDButton(null, "新規", "newKind"), new UDButton("editButton", "編集", "editKind"), new UDButton("deleteButton", "削除", "deleteKind")})//
            )//
        )//
    );

  }

  @Override
  protected void initialize() {
    // Built from the panel's session here; the name column and every handler read kinds by grid
    // row.
    kindStore = new CustomerCategoryList(session);

    grid.setColumns(new Column[] { //
        new Column("名称", null) { // NO-NLS
          @Override
          protected String getCellText(int row) {
            return kindStore.getCategory(row).cck_name;
          }
        },
    });

    grid.addListener(GridSelectionEvent.class, this, "gridSelection");

    grid.setRowCount(kindStore.count());

    // Nothing is selected at first, so edit and delete stay disabled until gridSelection enables
    // them.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

  }

  @MethodAnnotation
  public void gridSelection(GridSelectionEvent gridSelectionEvent) {
    // A negative row means the selection was cleared, which disables both buttons again.
    editButton.setEnabled(gridSelectionEvent.row >= 0);
    deleteButton.setEnabled(gridSelectionEvent.row >= 0);
  }

  @MethodAnnotation
  public void newKind(SelectionEvent se) {
    String name;
    name = InputDialog.promptTextWithDefaultIme(getShell(), "新規顧客コンタクト種類", "新規顧客コンタクト種類", null);
    // A null result means the prompt was cancelled, and nothing is added.
    if (name == null)
      return;

    kindStore.add(name);

    grid.setRowCount(kindStore.count());
    // Selects the last row, index count − 1: with 6 kinds after adding, row 5 is selected.
    grid.setSelection(kindStore.count() - 1, 0);
  }

  @MethodAnnotation
  public void editKind(SelectionEvent se) {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;

    String name = kindStore.getCategory(row).cck_name;
    // The prompt starts with the current name; cancelling returns null and leaves the name
    // unchanged.
    name = InputDialog.promptTextWithDefaultIme(getShell(), "顧客コンタクト種類編集", "顧客コンタクト種類編集", name);
    if (name == null)
      return;
    kindStore.setName(row, name);
    // The row count does not change on a rename, so only the view is scrolled back to the edited
    // row.
    grid.scrollTo(row);
  }

  @MethodAnnotation
  public void deleteKind(SelectionEvent se) {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;
    String message = "この種類を削除しますか？\n※既に使用中の場合は削除できません";
    // Returns without deleting unless the user confirms.
    if (!SwtUtils.askRetry(getShell(), message)) return;

    try {
      kindStore.delete(row);
    } catch (DbException e) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }
    grid.setRowCount(kindStore.count());
    // If the last row was deleted the selection moves up one: with 5 kinds and row 4 deleted, 4
    // remain and row 3 is selected. Deleting the only kind leaves row at -1.
    if (row >= kindStore.count())
      row--;
    grid.setSelection(row, 0);
  }

  public static class ContactKindDialog extends PanelFactory<ContactKindPanel> {
    public ContactKindDialog(Control parentControl) {
      super(parentControl, "顧客コンタクト区分", new ContactKindPanel());
    }
  }

}
