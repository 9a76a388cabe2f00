/*
 * Lists time slots in a grid and lets the user add, rename, delete and reorder them. The slots
 * list is loaded sorted in initPanel and is the grid's row source through SlotColumn.slotAt. Add,
 * rename and delete reach the store at once. Moving a row up or down only reorders the in-memory
 * list; the new order is stored when the creator's save calls write, which renumbers tsl_order
 * from each slot's list position.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.timeslot.TimeSlot.TimeSlotFinder;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.help.HelpPage;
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
 * 時間帯編集パネル.
 *
 */
public class TimeSlotPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(TimeSlotPanel.class);

  public static class TimeSlotPanelCreator extends BasePanel.PanelFactory<TimeSlotPanel> {
    public TimeSlotPanelCreator(Control parent) {
      super (parent, "時間帯", new TimeSlotPanel());
    }

    /**
     * This is the only path shown here that stores the order produced by upSlot and downSlot.
     */
    @Override
    protected void save() {
      panel.write();
    }
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/delivery/TimeSlot.html");
  }

  @FieldMarker
  public GridControl2 listGrid;

  /**
   * List index equals grid row, so moving an entry here moves its row on screen.
   */
  private ArrayList<TimeSlot> slots;

  public TimeSlotPanel() {

    Item2 list = new TextItem(null, "時間帯リスト", new Bind("listGrid", GridControl2.class));
    Item2 buttons = new ItemList(new Item2[] {
      new UDButton("newButton", "新規(&N)", "newSlot"),
      new UDButton("editButton", "編集(&E)", "editSlot"),
      new UDButton("deleteButton", "削除(&R)", "deleteSlot")
    });
    Item2 upDown = new ItemList(new Item2[] {
      new UDButton("upButton", "上へ(&U)", "upSlot"),
      new UDButton("downButton", "下へ(&D)", "downSlot")
    });
    panelItem = new ControllerItem(this, new HorizontalAttachments(null, 
      list, new VerticalAttachments(buttons, null, upDown)
    ));

  }

  /**
   * Kept as a field because newSlot needs it to create records after initPanel.
   */
  protected TimeSlotFinder slotStore;

  @Override
  protected void initPanel() {
    // The table is fetched in initPanel rather than the constructor because session is only
    // used here after construction.
    slotStore = (TimeSlotFinder) session.getTable(TimeSlot.class);
    // Copied into an ArrayList because Arrays.asList is fixed-size, while newSlot, deleteSlot and
    // the move methods add and remove entries.
    slots = new ArrayList<>(Arrays.asList(slotStore.listSorted()));
    listGrid.setRowCount(slots.size());
    listGrid.redraw();
    initGrid();
  }

  @FieldMarker
  public Button newButton;
  @FieldMarker
  public Button editButton;
  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public Button upButton;
  @FieldMarker
  public Button downButton;

  /**
   * All four row buttons stay disabled until slotSelection sees a selected row. The grid has a
   * single column, nameColumn.
   */
  private final void initGrid() {

    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);

    // カラムリスト
    listGrid.setColumns(new GridControl.Column[] {
      nameColumn
    });

    // 選択変更処理
    listGrid.addListener(GridSelectionEvent.class, this, "slotSelection");
    listGrid.setMultiSelect(true);
  }

  /**
   * Resolves a row through the outer panel's current slots list, so cells show the live order
   * after moves without rebuilding the columns.
   */
  protected class SlotColumn extends GridControl.Column {
    protected SlotColumn(String title, String sampleText) {
      super(title, sampleText);
    }
    protected TimeSlot slotAt(int row) {
      return TimeSlotPanel.this.slots.get(row);
    }
  }

  /**
   * Built as a field initializer during construction, so it already exists when initPanel later
   * calls initGrid.
   */
  protected SlotColumn nameColumn = new SlotColumn("名称", null) {
    @Override public String getCellText(int row) {
      return slotAt(row).tsl_name;
    }
  };


  @MethodAnnotation
  public void slotSelection() {
    // A negative row, meaning no selection, disables all four buttons together.
    int selectedRow = listGrid.getSelectedRow();
    editButton.setEnabled(selectedRow >= 0);
    deleteButton.setEnabled(selectedRow >= 0);
    upButton.setEnabled(selectedRow >= 0);
    downButton.setEnabled(selectedRow >= 0);
  }


  @MethodAnnotation
  public void newSlot(SelectionEvent e) {

    String name = InputDialog.promptText(
      newButton, "新規時間帯", "新規時間帯の名称を入力します", null, 42);
    
    // A null result ends the method with nothing created.
    if (name == null) {
      return;
    }

    TimeSlot newSlot = slotStore.newRecord();
    newSlot.tsl_name = name;
    // The new slot is placed after the existing ones. With 4 slots it gets tsl_order 4, which
    // matches its appended index.
    newSlot.tsl_order = slots.size();
    newSlot.insert(null);

    slots.add(newSlot);
    listGrid.setRowCount(slots.size());
    listGrid.setSelection(slots.size()-1, 0);
  }

  @MethodAnnotation
  public void editSlot(SelectionEvent e) {
    TimeSlot slot = selectedSlot();
    if (slot == null) {
      return;
    }

    String name = InputDialog.promptText(
      newButton, "名称変更", "時間帯の名称を変更します", slot.tsl_name, 42);
    
    if (name == null) {
      return;
    }

    slot.tsl_name = name;
    // A rename is written immediately and does not wait for save.
    slot.write(null);

    listGrid.redraw();
  }

  @MethodAnnotation
  public void deleteSlot(SelectionEvent e) {

    TimeSlot slot = selectedSlot();
    if (slot == null) return;
    
    boolean yes = SwtUtils.askYesNo(
      deleteButton.getShell(),
        "この時間帯を削除しますか？\n"
      + "※既に使用されている場合は削除できません。"
    );
    if (!yes) return;

    try {
      // If deleteRecord throws, a notice is shown and the slot is kept in the list and grid.
      slot.deleteRecord(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
      return;
    }

    this.slots.remove(slot);
    listGrid.setRowCount(slots.size());
    listGrid.redraw();

  }

  @MethodAnnotation
  public void upSlot(SelectionEvent e) {
    int selectedRow = listGrid.getSelectedRow();
    // Row 0 cannot move up, and no selection (-1) is stopped here too.
    if (selectedRow <= 0) return;

    TimeSlot slot = slots.remove(selectedRow);
    // Removes the entry and reinserts it one index earlier. For example, row 2 moves to row 1 and
    // the selection follows it; nothing is stored until write.
    slots.add(--selectedRow, slot);

    listGrid.redraw();
    listGrid.setSelection(selectedRow, 0);
  }

  @MethodAnnotation
  public void downSlot(SelectionEvent e) {
    int selectedRow = listGrid.getSelectedRow();
    // The last row cannot move down. With 5 slots, row 4 is stopped here.
    if (selectedRow >= slots.size() - 1) return;

    TimeSlot slot = slots.remove(selectedRow);
    // Row 1 is removed and reinserted at index 2, and the selection moves to 2.
    slots.add(++selectedRow, slot);

    listGrid.redraw();
    listGrid.setSelection(selectedRow, 0);
  }

  /**
   * Returns the list entry for the selected row, or null when nothing is selected.
   */
  protected TimeSlot selectedSlot() {
    int selectedRow = listGrid.getSelectedRow();
    if (selectedRow < 0) return null;
    return slots.get(selectedRow);
  }

  protected void write() {
    // Every slot is rewritten with tsl_order equal to its list index, changed or not. For example,
    // after row 2 moves up, the slots get orders 0, 1, 2, … in their new sequence.
    for (int i = 0; i < slots.size(); i++) {
      TimeSlot ss = slots.get(i);
      ss.tsl_order = i;
      ss.write(null);
    }
  }
}
