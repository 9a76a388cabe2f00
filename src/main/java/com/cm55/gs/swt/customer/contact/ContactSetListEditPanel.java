/*
 * Wraps a ContactSetListPanel with new, edit, delete and export buttons for bulk contact sets. The
 * list publishes RowSelection events, and listSelection turns those into the enabled state of the
 * edit, delete and export buttons. All three start disabled in initialize until a selection
 * arrives. New and edit open ContactSetEditor with null or the selected set, then add the result
 * to the list or redraw its row. Delete is handed to the list itself. Export gathers the set's
 * customer ids and passes them to a CustomerExporter.General export dialog.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.exportsettings.ExportPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 一括コンタクトリストと編集パネル。
 *
 *
 */
public class ContactSetListEditPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(ContactSetListEditPanel.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/CustContactSetListEdit.html");
  }

  public static class ContactSetListWindow extends PanelFactory<ContactSetListEditPanel> {

    public ContactSetListWindow(Control parentControl) {
      super(parentControl, "一括コンタクト一覧", new ContactSetListEditPanel());
    }
  }

  private ContactSetListPanel contactSetList;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public Button exportButton;

  public ContactSetListEditPanel() {
    addSubPanel(contactSetList = new ContactSetListPanel());

    // Places the set list on the left and a top-aligned column of buttons on the right; the empty
    // LabelItem puts a gap between delete and export.
    Item2 i = new BorderAttachments.HorizontalAttachments(null, contactSetList.getItem(),
        new AlignedItem.TopAligned(
            new ItemList(new Item2[] { new UDButton(null, "新規", "newSet"), new UDButton("editButton", "編集", "editSet"),
                new UDButton("deleteButton", "削除", "deleteSet"), new LabelItem(null, ""),
                new UDButton("exportButton", "ｴｸｽﾎﾟｰﾄ", "export") })));


    panelItem = new ControllerItem(this, i);
  }

  @Override
  protected void initialize() {
    // The handler is named by string, so it must match listSelection exactly.
    contactSetList.subscribe(ContactSetListPanel.RowSelection.class, this, "listSelection");
    // No row is selected when the panel opens, so the row-dependent buttons start off until a
    // RowSelection arrives.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    exportButton.setEnabled(false);
  }

  // ///////////////////////////////////////////////////////////////
  //
  // イベント
  //
  // ///////////////////////////////////////////////////////////////

  /**
   * リスト選択イベント
   *
   * @param event
   */
  @MethodAnnotation
  public void listSelection(ContactSetListPanel.RowSelection event) {
    // A row of -1 means no selection and disables all three buttons; any row of 0 or more enables
    // them.
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
    exportButton.setEnabled(event.row >= 0);
  }

  /**
   * 新規作成。
   *
   * @param event
   */
  @MethodAnnotation
  public void newSet(SelectionEvent event) {

    // エディタ
    ContactSet rec = (new CustomerContactSetWindow.ContactSetEditor(getShell())).open(session, null);
    // Only a non-null set returned by the editor is appended to the list, which also selects it.
    if (rec == null)
      return;

    contactSetList.addSet(rec);
  }

  /**
   * 編集時。
   */
  @MethodAnnotation
  public void editSet(SelectionEvent event) {
    // Nothing happens when no set is selected.
    ContactSet rec = contactSetList.getSelectedSet();
    if (rec == null)
      return;

    (new CustomerContactSetWindow.ContactSetEditor(getShell())).open(session, rec);
    if (rec == null)
      return;

    // removeSelectedRow only redraws the selected row, so the set's edited values are shown
    // without changing the row count.
    contactSetList.removeSelectedRow();
  }

  /**
   * 削除時。
   */
  @MethodAnnotation
  public void deleteSet(SelectionEvent event) {
    // The list panel does its own selection check, confirmation and deletion.
    contactSetList.deleteSelectedSet();
  }

  /**
   * エクスポート。
   */
  @MethodAnnotation
  public void export(SelectionEvent event) {
    ContactSet rec = contactSetList.getSelectedSet();
    if (rec == null)
      return;

    // コンタクトエクスポートパネル
    if (logger.isTraceEnabled())
      logger.trace("export start");

    // A set with no customer ids shows a notice and opens no export dialog.
    Set<Long> customerIds = rec.findCustomerIds();
    if (customerIds.size() == 0) {
      SwtUtils.showNotice(getShell(), "データがありません");
      return;
    }

    if (logger.isTraceEnabled())
      logger.trace("got ids " + customerIds.size());
    // The ids go to the export dialog as a Long array, typed with CustomerExporter.General.
    new ExportPanel.ExportDialog<CustomerExporter.General, Long[]>(getShell(), new ExportPanel.CustomerExportPanel<CustomerExporter.General, Long[]>())
        .runExport(session, CustomerExporter.General.class, customerIds.toArray(new Long[0]));
  }
}
