/*
 * Shows the financial institution (Bank) records in a one-column grid and lets the user add,
 * rename, delete and reorder them. load fetches the sorted records into slots, which backs the
 * grid through nameColumn, and the buttons are wired by method name to the slot handlers. Insert,
 * rename and delete are written to the database at once. Reordering only moves entries in slots.
 * write, called from the factory's save, stores each entry's list position as its bnk_order.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 金融機関のリスト。
 *
 */
public class BankList extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(BankList.class);

  /** リスト */
  @FieldMarker
  public GridControl2 listGrid;

  /** スロット集合 */
  private ArrayList<Bank> slots;

  @Override
  protected HelpPage helpPage() {
    return new HelpPage("window/delivery/BankList.html");
  }

  /** 新規ボタン */
  @FieldMarker
  public Button newButton;

  /** 編集ボタン */
  @FieldMarker
  public Button editButton;

  /** 削除ボタン */
  @FieldMarker
  public Button deleteButton;

  /** 上へボタン */
  @FieldMarker
  public Button upButton;

  /** 下へボタン */
  @FieldMarker
  public Button downButton;

  /**
   * コンストラクタ。
   */
  public BankList() {
    // The Bind name matches the listGrid field, and the grid is wrapped in a titled item.
    Item2 gridItem = new TextItem(null, "金融機関リスト", new Bind("listGrid", GridControl2.class));
    Item2 buttonsItem = new ItemList(new Item2[] {
      new UDButton("newButton", "新規(&N)", "newSlot"),
      new UDButton("editButton", "編集(&E)", "editSlot"),
      new UDButton("deleteButton", "削除(&R)", "deleteSlot") });
    Item2 upDownItem = new ItemList(new Item2[] {
      new UDButton("upButton", "上へ(&U)", "upSlot"),
      new UDButton("downButton", "下へ(&D)", "downSlot") });

    // No left item, the grid in the middle and a button column on the right; the column places the
    // new/edit/delete group first and the up/down pair last.
    panelItem = new ControllerItem(this,
      new BorderAttachments.HorizontalAttachments(
        null, gridItem,
        new BorderAttachments.VerticalAttachments(buttonsItem, null, upDownItem)));
  }

  @Override
  protected void load() {
    // slotDao is set here, so every handler that creates records needs load to have run first.
    slotDao = (Bank.BankFinder) session.getFinder(Bank.class);
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList because the
    // handlers add and remove entries; the raw Collection cast lets the finder's array elements be
    // taken as Bank.
    slots = new ArrayList<>((Collection) Arrays.asList(slotDao.listSorted()));
    // The grid has no data of its own; the row count must follow slots.size(), and cell text is
    // read from slots by row.
    listGrid.setRowCount(slots.size());
    listGrid.redraw();
    refreshButtons();
  }

  /**
   * Nothing is selected right after load, so all four row buttons start disabled; the grid's
   * single column, its selection listener and multi-select are also set here.
   */
  private final void refreshButtons() {
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);

    listGrid.setColumns(new Column[] { nameColumn });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
    listGrid.setMultiSelect(true);
  }

  @MethodAnnotation
  public void slotSelection() {
    // A negative row means no selection, and all four buttons follow that one test.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    upButton.setEnabled(row >= 0);
    downButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void newSlot(SelectionEvent e) {
    String result = InputDialog.promptText(listGrid.getControl(), "新規金融機関", "新規金融機関の名称を入力します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", null, 42);
    // A null result means the prompt was cancelled, and nothing is created.
    if (result == null)
      return;
    Bank slot = slotDao.newRecord();
    slot.bnk_name = result;
    // The new record goes after the existing ones: with three banks at orders 0 to 2, it gets
    // order 3.
    slot.bnk_order = slots.size();
    slot.insert(null);
    slots.add(slot);
    listGrid.setRowCount(slots.size());
    // Select the new last row so the user sees the added entry.
    listGrid.setSelection(slots.size() - 1, 0);
  }

  @MethodAnnotation
  public void editSlot(SelectionEvent e) {
    Bank slot = getSelectedSlot();
    if (slot == null)
      return;
    String result = InputDialog.promptText(listGrid.getControl(), "名称変更", "金融機関の名称を変更します\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", slot.bnk_name, 42);
    if (result == null)
      return;
    slot.bnk_name = result;
    // The rename is written at once; redraw makes nameColumn show the new name.
    slot.write(null);
    listGrid.redraw();
  }

  @MethodAnnotation
  public void deleteSlot(SelectionEvent e) {
    Bank slot = getSelectedSlot();
    if (slot == null)
      return;

    // Only a true answer goes on to delete.
    boolean yes = SwtUtils.askRetry(deleteButton.getShell(), "この金融機関を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!yes)
      return;

    // The prompt says a bank already in use cannot be deleted; on any exception, slots and the
    // grid stay unchanged.
    try {
      slot.delete(null);
    } catch (Exception e1) {
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
      return;
    }
    // Removed only after the database delete succeeds, so the list keeps matching the stored
    // records.
    slots.remove(slot);
    listGrid.setRowCount(slots.size());
    listGrid.redraw();
  }

  @MethodAnnotation
  public void upSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Row 0 cannot move up, and no selection (-1) also returns.
    if (row <= 0)
      return;
    Bank slot = slots.remove(row);
    // Pre-decrement gives the target index: selected row 2 is removed and reinserted at 1, and the
    // selection follows it to 1.
    slots.add(--row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }

  @MethodAnnotation
  public void downSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The last row cannot move down: with three rows, row 2 returns, and row 0 moves to 1.
    if (row >= slots.size() - 1)
      return;
    Bank slot = slots.remove(row);
    slots.add(++row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }

  /**
   * Returns null when no row is selected; edit and delete rely on this to do nothing.
   */
  protected Bank getSelectedSlot() {
    int row = listGrid.getSelectedRow();
    if (row < 0)
      return null;
    return slots.get(row);
  }

  /**
   * Renumbers each record to its list position and writes it, so orders stay contiguous: after
   * moving the third of three up, the orders are 0, 1, 2 in the new sequence.
   */
  protected void write() {
    for (int i = 0; i < slots.size(); i++) {
      Bank slot = slots.get(i);
      slot.bnk_order = i;
      slot.write(null);
    }
  }

  /**
   * The factory owns one panel; its save hands off to write so the reordering is stored.
   */
  public static class BankListFactory extends PanelFactory<BankList> {
    public BankListFactory(Control control) {
      super(control, "金融機関", new BankList());
    }

    @Override
    protected void save() {
      panel.write();
    }

  }

  protected Bank.BankFinder slotDao;

  /**
   * The base column type for this grid; it reads a row's Bank straight from slots.
   */
  protected class SlotColumn extends Column {
    protected SlotColumn(String name, String width) {
      super(name, width);
    }

    protected Bank getSlot(int row) {
      return slots.get(row);
    }
  }

  /**
   * Shows bnk_name; refreshButtons installs it as the grid's only column.
   */
  protected SlotColumn nameColumn = new SlotColumn("名称", null) {
    @Override
    public String getCellText(int row) {
      return getSlot(row).bnk_name;
    }
  };

}
