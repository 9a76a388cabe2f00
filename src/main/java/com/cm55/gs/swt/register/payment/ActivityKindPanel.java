/*
 * Edits the list of cash activity kinds for either the received or the disbursed type. The radio
 * buttons pick the type, and reset() loads that type's kinds into the kinds list that backs the
 * grid row by row. New, edit and delete each write their record at once. Up and down reorder only
 * the in-memory list, and write() stores each list position into rak_order. KindDialog hosts the
 * panel; its saveChanges() calls write() and then commits the transaction captured in show().
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.cash.ActivityKind;
import com.cm55.gs.db.cash.CashTransactionType;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.MarginItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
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
 * 入出金種別を編集する。
 */
public class ActivityKindPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ActivityKindPanel.class);

  @Override protected HelpPage getHelp() { return new HelpPage("window/register/ActivityKind.html"); }

  
  @FieldMarker public GridEvents listGrid;
  /**
   * Grid row i displays kinds.get(i); the list is replaced on each reset().
   */
  private ArrayList<ActivityKind> kinds;
  
  @FieldMarker public RowPanel typeButtons;
  @FieldMarker public Button newButton;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;
  @FieldMarker public Button upButton;
  @FieldMarker public Button downButton;
  
  /** 現在の種別 */
  private CashTransactionType currentType;
  
  /**
   * Assigned in initialize(); it is used by every load and every create.
   */
  protected ActivityKind.Dao kindAccess;
  
  public ActivityKindPanel() {
    Item2 typeItem = new TextItem(null, "タイプ", new RadioItem("typeButtons", new String[] {"入金", "出金"}, "typeSelection"));
    Item2 gridItem = new TextItem(null, "種別リスト", new Bind("listGrid", GridEvents.class));
    Item2 buttonsItem = new ItemList(new Item2[] {
      new UDButton("newButton", "新規(&N)", "newKind"),
      new UDButton("editButton", "編集(&E)", "editKind"),
      new UDButton("deleteButton", "削除(&R)", "deleteKind")
    });
    Item2 upDownItem = new ItemList(new Item2[] {
        new UDButton("upButton", "上へ(&U)", "upKind"),
        new UDButton("downButton", "下へ(&D)", "downKind")});
    Item2 mainItem = new HorizontalAttachments(null, gridItem, new VerticalAttachments(buttonsItem, null, upDownItem));
    // The layout puts the type radio row on top and the grid below it, with edit buttons on the
    // right and up/down buttons at their bottom.
    panelItem = new ControllerItem(this, new VerticalAttachments(typeItem, mainItem, null));
  }

  @Override protected void initialize() {
    // Selecting index 0 first makes the initial reset() load the received kinds.
    typeButtons.select(0);
    kindAccess = (ActivityKind.Dao) session.getDao(ActivityKind.class);
    reset();
    setupKindGrid();
  }
  
  /**
   * リセットする
   */
  protected void reset() {
    // Index 0 maps to RECEIVED; any other index maps to DISBURSED.
    currentType = typeButtons.getSelectionIndex() == 0 ? CashTransactionType.RECEIVED : CashTransactionType.DISBURSED;
    // The result is copied into an ArrayList because the list returned by Arrays.asList cannot
    // grow or shrink, and newKind/deleteKind add and remove entries.
    kinds = new ArrayList<>(Arrays.asList(kindAccess.findByType(currentType)));
    listGrid.setRowCount(kinds.size());
    listGrid.redraw();
  }
  
  /**
   * スロットのグリッドをセットアップする
   */
  private final void setupKindGrid() {
    // The row-dependent buttons start disabled until slotSelection sees a selected row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    listGrid.setColumns(new GridControl.Column[] {nameColumn});
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
    listGrid.setHeaderVisible(true);
  }
  
  /**
   * タイプ選択
   */
  @MethodAnnotation public void typeSelection(SelectionEvent e) {
    // reset() replaces kinds, so up/down moves not yet stored by write() are not carried over to
    // the reloaded list.
    reset();
  }
  
  /**
   * スロット選択
   */
  @MethodAnnotation public void slotSelection() {
    // A negative row means nothing is selected, which disables all four buttons.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    upButton.setEnabled(row >= 0);
    downButton.setEnabled(row >= 0);
  }
  
  /** 新規 */
  @MethodAnnotation public void newKind(SelectionEvent e) {
    String result = InputDialog.promptText(newButton, "新規種別", "新規「" + currentType.desc + "」種別の名称を入力します", null, 42);
    // A null result means the prompt was cancelled, and nothing is created.
    if (result == null) return;
    // 新規作成したスロットを選択したタイプで作成する。
    ActivityKind kind = kindAccess.create();
    kind.rak_name = result;
    kind.setType(currentType);
    // The order value is set to the current list size so the new kind sorts last; with 3 kinds it
    // gets rak_order 3.
    kind.rak_order = kinds.size();
    // The record is inserted right away rather than waiting for saveChanges.
    kind.insert(null);
    kinds.add(kind);
    listGrid.setRowCount(kinds.size());
    // The new row is selected, which is always the last one.
    listGrid.setSelection(kinds.size()-1, 0);
  }
  
  /** 編集 */
  @MethodAnnotation public void editKind(SelectionEvent e) {
    ActivityKind slot = getSelectedKind();
    if (slot == null) return;
    String result = InputDialog.promptText(newButton, "名称変更", "「" + currentType.desc +"」種別の名称を変更します", slot.rak_name, 42);
    if (result == null) return;
    slot.rak_name = result;
    // The rename is written immediately; the grid then redraws the cell from the same object.
    slot.write(null);
    listGrid.redraw();
  }
  
  /** 削除 */
  @MethodAnnotation public void deleteKind(SelectionEvent e) {
    ActivityKind slot = getSelectedKind();
    if (slot == null) return;
    boolean yes = SwtUtils.askRetry(deleteButton.getShell(), "この種別を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!yes)  return;
    // If the delete throws, for example because the kind is in use, a notice is shown and the list
    // and grid stay unchanged.
    try {
      slot.delete(null);
    } catch (Exception e1) {
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
      return;
    }
    kinds.remove(slot);
    listGrid.setRowCount(kinds.size());
    listGrid.redraw();
  }
  
  /** 上へ */
  @MethodAnnotation public void upKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // This guard covers both no selection (-1) and the top row; for row 2, the kind moves to index
    // 1 and that row stays selected.
    if (row <= 0) return;
    ActivityKind slot = kinds.remove(row);
    kinds.add(--row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }
  
  /** 下へ */
  @MethodAnnotation public void downKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The last row returns unchanged; for row 1 of 3, the kind moves to index 2.
    if (row >= kinds.size()-1) return;
    ActivityKind slot = kinds.remove(row);
    kinds.add(++row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }
  
  /**
   * 選択された種別を取得する。無ければnull
   */
  protected ActivityKind getSelectedKind() {
    int row = listGrid.getSelectedRow();
    // 選択されていない
    if (row < 0) return null;
    return kinds.get(row);    
  }
  
  /**
   * スロットを書き込み
   */
  protected void write() {
    // Every kind is renumbered 0..n-1 by its list position and written, so grid order becomes
    // rak_order even for rows that did not move.
    for (int i = 0; i < kinds.size(); i++) {
      ActivityKind slot = kinds.get(i);
      slot.rak_order = i;
      slot.write(null);
    }
  }
  
  /**
   * スロットカラム
   */
  protected class KindColumn extends GridControl.Column {
    protected KindColumn(String name, String width) {
      super(name, width);
    }
    /**
     * Resolves a grid row to the entry at that index in the outer panel's current kinds list.
     */
    protected ActivityKind getKind(int row) {
      return kinds.get(row);
    }  
  }
  
  /**
   * This field initializer runs before the constructor body, so the column exists when
   * setupKindGrid installs it.
   */
  protected KindColumn nameColumn = new KindColumn("名称", null) {
    @Override public String getCellText(int row) {
      return getKind(row).rak_name;
    }
  };
    

  
  public static class KindDialog extends SizedDialog {
    /**
     * The dialog owns its own panel instance. show() must run before saveChanges(), because it
     * sets the transaction that saveChanges() commits.
     */
    protected ActivityKindPanel panel = new ActivityKindPanel();
    /**
     * Set in show() from the session; saveChanges() commits it.
     */
    Transaction transaction;
    public KindDialog(Control parentControl) {
      super(parentControl, "入出金種別", DialogShell.ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this,
        new MarginItem(new VerticalAttachments(
          null,
          panel.getItem(), 
          new HorizontalAttachments(new UDButton(null, "ヘルプ", "help"), null, new UDButton(null, "閉じる", "close"))
        ))
      );
    }
    @MethodAnnotation public void help(SelectionEvent e) {
      new HelpPage("window/register/ActivityKind.html").show();
    }

    @Override
    public void show(Session session) {
      this.transaction = session.getTransaction();
      panel.setup(session, getShell());
      applyValue(session);
    }
    
    @MethodAnnotation public void close(SelectionEvent e) {
      close();
    }
    @Override protected void saveChanges() {
      // The kinds are renumbered and written before the commit so the new order is part of the
      // committed changes.
      panel.write(); 
      transaction.commit();
    }
  }
}
