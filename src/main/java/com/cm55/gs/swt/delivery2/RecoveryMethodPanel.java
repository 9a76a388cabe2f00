/*
 * Lists all recovery methods in a grid and lets the user add, edit and delete them, using
 * RecoveryMethodEditPanel's dialog for add and edit. The methods list is loaded once in initPanel
 * and is the grid's row source: each column reads methods.get(row), so every add or removal
 * changes the list first and then resets the row count. Edit and delete start disabled, and
 * slotSelection enables them once a row is selected. Records are stored by the dialog (insert or
 * write) and by deleteSlot; the list here only mirrors those results.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 回収方法編集.
 *
 */
public class RecoveryMethodPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(RecoveryMethodPanel.class);

  public static class RecoveryMethodPanelCreator extends BasePanel.PanelFactory<RecoveryMethodPanel> {
    public RecoveryMethodPanelCreator(Control parent) {
      super (parent, "回収方法", new RecoveryMethodPanel());
    }
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/delivery/RecoveryMethodList.html");
  }

  @FieldMarker
  public GridControl2 listGrid;

  /**
   * Grid row index equals list index, so the list order must match what the grid shows.
   */
  protected ArrayList<RecoveryMethod> methods;

  public RecoveryMethodPanel() {

    Item2 list = new TextItem(null, "回収方法リスト", new Bind("listGrid", GridControl2.class));
    
    Item2 buttons = new ItemList(new Item2[] {
      new UDButton("newButton", "新規(&N)", "newSlot"),
      new UDButton("editButton", "編集(&E)", "editSlot"),
      new UDButton("deleteButton", "削除(&R)", "deleteSlot")
    });
    
    panelItem = new ControllerItem(this, new HorizontalAttachments(null, 
      list, new VerticalAttachments(buttons, null, null)
    ));

  }

  @Override
  protected void initPanel() {

    RecoveryMethodStore methodStore = (RecoveryMethodStore) session.getTable(RecoveryMethod.class);
    methodStore = (RecoveryMethodStore) session.getTable(RecoveryMethod.class);
    // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and newSlot and
    // deleteSlot need to add and remove entries.
    methods = new ArrayList<>(Arrays.asList(methodStore.findAllSorted()));
    
    listGrid.setRowCount(methods.size());
    listGrid.redraw();

    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    // カラムリスト
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("名称", null) {
        @Override protected String getCellText(int row) {
          return methods.get(row).rmd_name;
        }
      },
      // 請求書無し
      new GridControl.TextColumn("請求書無", "請求書無  ") {
        @Override protected String getCellText(int row) {
          // A mark is shown only when rmd_no_debt_note is true; otherwise the cell is blank.
          return methods.get(row).rmd_no_debt_note ? "○" : "";
        }
      }
    });

    // 選択変更処理
    listGrid.addListener(GridSelectionEvent.class, this, "slotSelection");
    listGrid.setMultiSelect(true);

  }
  
  @FieldMarker
  public Button newButton;
  @FieldMarker
  public Button editButton;
  @FieldMarker
  public Button deleteButton;

  /**
   * Combined with the selection state in slotSelection, so both buttons need this flag set and a
   * row selected.
   */
  private boolean editable = true;


  @MethodAnnotation
  public void slotSelection() {
    // A negative row means nothing is selected, which disables edit and delete.
    int selectedRow = listGrid.getSelectedRow();
    editButton.setEnabled(editable && selectedRow >= 0);
    deleteButton.setEnabled(editable && selectedRow >= 0);
  }


  @MethodAnnotation
  public void newSlot(SelectionEvent e) {

    // 画面表示
    RecoveryMethod newMethod = new RecoveryMethodEditPanel.RecoveryMethodEditCreator(getShell()).open(session, null);
    if (newMethod == null) return;
    
    // 更新
    methods.add(newMethod);
    listGrid.setRowCount(methods.size());
    // Selects the appended row. With 3 methods, the new one sits at index 3 and the row count
    // becomes 4.
    listGrid.setSelection(methods.size()-1, 0);

  }

  @MethodAnnotation
  public void editSlot(SelectionEvent e) {
    RecoveryMethod slot = selectedMethod();

    // 画面表示
    slot = new RecoveryMethodEditPanel.RecoveryMethodEditCreator(getShell()).open(session, slot);
    if (slot == null) return;

    listGrid.redraw();
  }

  @MethodAnnotation
  public void deleteSlot(SelectionEvent e) {

    RecoveryMethod slot = selectedMethod();
    if (slot == null) return;
    
    // Numbers below 100 are refused with a notice before any confirmation. For example, rmd_number
    // 5 cannot be deleted, while 120 reaches the yes/no prompt.
    if (slot.rmd_number < 100) {
      SwtUtils.showNotice(deleteButton, "システム使用のため削除できません");
      return;
    }

    boolean yes = SwtUtils.askYesNo(
      deleteButton.getShell(),
      "この回収方法を削除しますか？\n"
    + "※既に使用されている場合は削除できません。"
    );
    if (!yes) return;

    // If deleteRecord throws, a notice is shown and the row is kept, so the list stays in step
    // with the stored records.
    try {
      slot.deleteRecord(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
      return;
    }

    // Removal is by object, then the row count shrinks to match.
    this.methods.remove(slot);
    listGrid.setRowCount(methods.size());
    listGrid.redraw();

  }

  /**
   * Maps the current grid row to its list entry, or returns null when no row is selected.
   */
  protected RecoveryMethod selectedMethod() {
    int selectedRow = listGrid.getSelectedRow();
    if (selectedRow < 0) return null;
    return methods.get(selectedRow);
  }

  protected void write() {
    
  }
}
