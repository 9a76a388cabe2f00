/*
 * Shows and edits a supplier record's list of closing-day and payment-day pairs in a two-column
 * grid. refreshView copies the record's pairs into the slots list, and both grid columns read that
 * list by row index. The editor subclass adds and removes entries in slots only, and buildResult
 * later writes the whole list back onto the record as an array. A day value of 0 is displayed as
 * end of month. The viewer lays out only the grid, while the editor adds new and delete buttons
 * whose enabled state follows the grid selection.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class ClosePayDatePanel extends RecordPanel<Supplier> {

  private static final Logger log = LogFactory2.getLogger(ClosePayDatePanel.class); 
 
  /**
   * Filled through the Bind named "grid" in each subclass layout, so it is usable only after the
   * controls are built.
   */
  @FieldMarker public GridControl2 grid;

  /**
   * Working copy of the pairs: grid row i shows slots.get(i). It is replaced on every refresh, so
   * additions or deletions not yet written by buildResult are lost when the view refreshes.
   */
  protected List<Supplier.ClosePayDate> slots = new ArrayList<>();
   
  protected ClosePayDatePanel(boolean editMode) {
    super(Supplier.class, editMode);
  }
  
  @Override
  protected void initControls() {
    grid.setMultiSelect(true);
    
    grid.setColumns(new Column[] {
        new RightAlignedColumn("締日",null) { 
          @Override
          protected String getCellText(int row) { 
            // A 0 is rendered as end of month, so closeDate 20 shows "20" and closeDate 0 shows
            // "末日"; the payment column below follows the same rule.
            int d = slots.get(row).closeDate;
            if (d==0) return "末日";
            return ""+d;
          }
        },
        new RightAlignedColumn("支払日",null) {
          @Override
          protected String getCellText(int row) {
            int d = slots.get(row).payDate;
            if (d==0) return "末日";
            return ""+d;
          }
        }
      });
    
    // The handler is looked up by the method name "gridSelection". The base version ignores the
    // event, and the editor overrides it to drive the delete button.
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e1) {    
  }
  
  @Override
  protected void refreshView() {
    
    if (log.isTraceEnabled()) log.trace("setupControls "+record);
    // The list and the row count are reset before the null check, so a null record leaves an empty
    // grid instead of the previous supplier's rows.
    slots = new ArrayList<>();
    grid.setRowCount(0);
    if (record == null) return;
    for (Supplier.ClosePayDate slot:record.getClosePayDates()) {
      slots.add(slot);
    }
    // The row count is set only after slots is filled, so every row the grid asks for has an
    // entry; setSelection(-1, -1) then leaves no row selected.
    grid.setRowCount(slots.size());
    grid.setSelection(-1, -1);
  }

  /**
   * 閲覧のみ
   *
   */
  public  static class ClosePayDateViewer extends ClosePayDatePanel {
    
    public ClosePayDateViewer() {
      super(false);
      // The read-only layout is a titled box holding just the bound grid.
      panelItem = new ControllerItem(this,new TextItem(null,"締日・支払日",
        new Bind("grid",GridControl2.class)
      ));
    }

    @Override
    protected void refreshView() {
      if (log.isTraceEnabled()) log.trace("Viewer.setupControls");
      super.refreshView();
    }
    
  }
  
  /**
   * 編集
   *
   */
  public static class ClosePayDateEditor extends ClosePayDatePanel {
    
    /**
     * Bound by name from the UDButton "delButton" in the editor layout.
     */
    @FieldMarker public Button delButton;
    
    public ClosePayDateEditor() {
      super(true);
      panelItem = new ControllerItem(this,new TextItem(null,"締日・支払日",
          new BorderAttachments.Vertical(
              null,
              new Bind("grid",GridControl2.class),
              new RightAligned(new ItemGroup(new Item2[] {new UDButton(null,"新規","newSlot"),new UDButton("delButton","削除","delSlot")}))
              )
          ));
    }
    
    @Override
    protected void refreshView() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls");
      super.refreshView();
      // Refreshing clears the selection, so delete starts disabled until gridSelection reports a
      // row.
      delButton.setEnabled(false);
    }
    
    @Override
    @MethodAnnotation
    public void gridSelection(GridEvents.GridSelectionEvent e1) {
      // A row of -1 means nothing is selected, which disables delete.
      delButton.setEnabled(e1.row>=0);      
    }
    
    @MethodAnnotation
    public void newSlot(SelectionEvent e) {
      
      Integer closeInt = null;
      // Re-prompts until a valid day is entered. Cancel (null) abandons the whole addition, a
      // negative value silently asks again, and 0 to 28 is accepted. For example, entering 31
      // shows the notice and asks again, and entering 0 means end of month.
      for (;;) {
        closeInt = new IntInputDialog(getShell(),"締日").open();
        if (closeInt == null) return;
        if (closeInt < 0) continue;
        if (closeInt < 29) break;
        SwtUtils.showNotice(getShell(), "29以降は指定できません。末日の指定は０です");
      }
      
      Integer payInt = null;
      // The payment day follows the same rules; cancelling here also discards the closing day
      // already entered.
      for (;;) {
        payInt = new IntInputDialog(getShell(),"支払日").open();
        if (payInt == null) return;
        if (payInt < 0) continue;
        if (payInt < 29) break;
        SwtUtils.showNotice(getShell(), "29以降は指定できません。末日の指定は０です");
      }
      
      // Only slots changes here; the record keeps its old pairs until buildResult runs.
      Supplier.ClosePayDate slot = new Supplier.ClosePayDate(closeInt, payInt);
      slots.add(slot);
      grid.setRowCount(slots.size());
      // Selects the newly appended last row.
      grid.setSelection(slots.size() - 1, 0);
    }
    
    @MethodAnnotation
    public void delSlot(SelectionEvent e) {
      int row = grid.getSelectedRow();
      // Without a selected row there is nothing to delete.
      if (row < 0) return;
      boolean result = SwtUtils.askRetry(getShell(),"この行を削除しますか？");
      if (!result) return;
      slots.remove(row);
      // Keeps the selection in range. With 3 rows, deleting row 2 leaves 2 rows, so row 1 is
      // selected. Deleting the only row gives -1.
      if (row >= slots.size()) row--;
      grid.setRowCount(slots.size());
      grid.setSelection(row,0);
    }
    
    @Override
    public RecordResult buildResult() {
      if (log.isTraceEnabled()) log.trace("Editor.write "+record);
      if (record == null) return null; 
      // The record's pairs are replaced by the current slots, in grid order. Both paths return
      // null, and nothing is written when no record is set.
      Supplier.ClosePayDate[] array = slots.toArray(new Supplier.ClosePayDate[0]);
      if (log.isTraceEnabled()) log.trace("array "+array.length);
      record.setClosePayDates(array);
      return null;
    }

  }
}
