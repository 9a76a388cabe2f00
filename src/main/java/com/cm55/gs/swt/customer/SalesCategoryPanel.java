/*
 * Maintains sales categories in a grid with new, edit and delete buttons. initialize loads every
 * record into the categories list, which the grid columns read by row index. Each handler writes
 * to the store first, then updates the list and the grid's row count so the rows stay aligned with
 * list positions. Categories with sct_system set are marked in the grid and refused by deleteCat.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesCategoryStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.AlignedItem.TopAligned;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SalesCategoryPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(SalesCategoryPanel.class);

  @FieldMarker
  public GridControl2 catGrid;
  
  /**
   * Holds the rows in grid order: grid row n shows categories.get(n).
   */
  private ArrayList<SalesCategory> categories = new ArrayList<SalesCategory>();

  @FieldMarker
  public Button newButton;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/SalesCategory.html");
  }

  public SalesCategoryPanel() {
    Item2 btns = new ItemList(
      new UDButton("newButton", "新規", "newCat"),
      new UDButton("editButton", "編集", "editCat"),
      new UDButton("deleteButton", "削除", "deleteCat")
    );
    panelItem = new ControllerItem(this, 
      new HorizontalAttachments(null, 
        new Bind("catGrid", GridControl2.class),
        new TopAligned(btns)
      )
    );
    
  }
  @SuppressWarnings("rawtypes")
  @Override
  protected void initialize() {
    categoryDao = (SalesCategoryStore)session.getDao(SalesCategory.class);
    // The array is copied into an ArrayList because the list returned by Arrays.asList is
    // fixed-size, and newCat and deleteCat add and remove entries.
    categories = new ArrayList<SalesCategory>(Arrays.asList(categoryDao.getAllRecords(null)));
            
    catGrid.setColumns(new Column[] {
      new Column("ｼｽﾃﾑ", "ｼｽﾃﾑ*") {
        @Override
        public String getCellText(int row) {
          // Shows ○ for any category whose sct_system is non-null.
          return categories.get(row).sct_system != null ? "○" : ""; 
        }
        @Override
        public int getAlignment(int row) {
          return 1;
        }

      },
      new Column("名称", null) {
        @Override
        public String getCellText(int row) {
          return categories.get(row).sct_name;
        }
      }
    });
    // The row count is set only after the list is filled, so every drawn row has an entry.
    catGrid.setRowCount(categories.size());
    catGrid.addListener(GridSelectionEvent.class, this, "catSelection");

    // 初めは選択しない
    catGrid.setMultiSelect(true);
    // Edit and delete start disabled; catSelection enables them once a row is selected.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }
  
  
  private final void noOp() {}
  
  /**
   * Assigned in initialize, so the button handlers depend on initialize having run.
   */
  private SalesCategoryStore categoryDao;
  
  @MethodAnnotation
  public void newCat(SelectionEvent e) {
    String catName = (String)InputDialog.promptCustom(
        getShell(),
        "新規販売区分",
        "新規販売区分名称の入力　　　　",
        NameTextField.class,
        null
    );
    // Cancelling the prompt returns null, and nothing is created.
    if (catName == null) return;
    SalesCategory cat = categoryDao.newRecord();
    cat.sct_name = catName;
    // The record is written before it is added to the list. The grid then grows by one and selects
    // the new last row.
    cat.write(null);
    categories.add(cat);
    catGrid.setRowCount(categories.size());
    catGrid.setSelection(categories.size() - 1, 0);
  }
  
  @MethodAnnotation
  public void editCat(SelectionEvent e) {
    int row = catGrid.getSelectedRow();
    if (row < 0) return;
    SalesCategory cat = categories.get(row);
    
    String catName = (String)InputDialog.promptCustom(
        getShell(),
        "販売区分名称変更",
        "販売区分名称変更　　　　　　",
        NameTextField.class,
        cat.sct_name
    );
    // On cancel, the old name and record are left untouched.
    if (catName == null) return;
    cat.sct_name = catName;
    cat.write(null);
    // Only this row is redrawn, because the row count does not change.
    catGrid.redrawRow(row);
  }
  
  @MethodAnnotation
  public void deleteCat(SelectionEvent e) {
    int row = catGrid.getSelectedRow();
    if (row < 0) return;
    SalesCategory cat = categories.get(row);
    // System categories are refused before the user is asked to confirm.
    if (cat.sct_system != null) {
      SwtUtils.showNotice(getShell(), "システム区分は削除できません");
      return;
    }
    boolean yes = SwtUtils.askRetry(
        getShell(),
        "この販売区分を削除しますか？\n※既に仕様されている場合は削除できません"
    );
    if (!yes) return;
    
    try {
      // A DbException from deleteRecord keeps the row in the list; the message says a category already
      // in use cannot be deleted.
      cat.deleteRecord(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    }
    // The list entry is removed only after deleteRecord succeeds, keeping the list in step with
    // the store.
    categories.remove(row);

    catGrid.setRowCount(categories.size());
    // Keeps the selection inside the shrunken list. Deleting row 2 of 3 leaves size 2 and selects
    // row 1. Deleting the only row leaves size 0 and passes -1.
    if (row >= categories.size()) row--;
    catGrid.setSelection(row, 0);
  }
  
  @MethodAnnotation
  public void catSelection(GridSelectionEvent e) {
    // Both buttons follow the event: enabled for a row at or above 0, disabled otherwise.
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }

  public static class SalesCategoryDialog extends PanelFactory<SalesCategoryPanel> {
    public SalesCategoryDialog(Control parent) {
      // The dialog wraps a new panel under the title 販売区分.
      super(parent, "販売区分", new SalesCategoryPanel());
    }
  }
}
