/*
 * Dialog for editing the current terminal's list of counting spans, shown as a four-column grid of
 * kind, title, setting and interpretation. load reads the list, and new, edit, delete and reset
 * change only that in-memory list. save writes it back for the terminal. The factory calls save
 * from getOutput, so the output is the stored result. The edit dialog's result replaces or adds an
 * entry only when it is not null.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 集計範囲リスト。
 * <p>
 * 集計時に使用する集計範囲のリストを表す。
 * </p>
 *
 */
public class SpanList extends BasePanel {

  // ロガ
  private static final Logger log = LogFactory2.getLogger(SpanList.class);

  /** スパンのリスト */
  private CountingSpan.AList spanList;


  /** リスト */
  @FieldMarker
  public GridControl2 listGrid;

  /** 編集ボタン */
  @FieldMarker
  public Button editButton;

  /** 削除ボタン */
  @FieldMarker
  public Button deleteButton;

  @Override
  protected HelpPage helpPage() {
    return new HelpPage("window/system/CountingSpanList.html");
  }

  /**
   * getOutput calls save, so producing the dialog's output stores the list, and the output is
   * always true.
   */
  public static class SpanListFactory extends BaseDialog<SpanList, Boolean> {
    public SpanListFactory(Control parentControl) {
      super(parentControl, "集計範囲リスト", new SpanList());
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }

  public SpanList() {

    Item2 buttonsItem = new ItemGroup(new Item2[] {
      new UDButton(null, "新規", "newSpan"),
      new UDButton("editButton", "編集", "editSpan"),
      new UDButton("deleteButton", "削除", "deleteSpan") });

    // The grid sits in the middle, with a bottom row holding the reset button on the left and the
    // new/edit/delete group on the right.
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
      new BorderAttachments.VerticalAttachments(
        null,
        new Bind("listGrid", GridControl2.class),
        new BorderAttachments.HorizontalAttachments(
          new UDButton(null, "ﾃﾞﾌｫﾙﾄに戻す", "toDefault"),
          null,
          buttonsItem))));
  }

  @Override
  protected void load() {
    // Each terminal keeps its own list, read from the session's stored preference.
    spanList = TerminalPreference.getForCurrentTerminal(session, CountingSpan.AList.class);

    listGrid.setMultiSelect(true);
    listGrid.setRowCount(spanList.size());
    // Every column reads spanList by row when drawn, so the row count must be updated whenever the
    // list's size changes.
    listGrid.setColumns(new Column[] {
      new TextColumn("種類", "＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return spanList.get(row).getSumRange().label;
        }
      },
      new Column("タイトル", null) {
        @Override
        protected String getCellText(int row) {
          return spanList.get(row).getTitle();
        }
      },
      new Column("設定", null) {
        @Override
        protected String getCellText(int row) {
          return spanList.get(row).getSpanString();
        }
      },
      new Column("解釈", null) {
        @Override
        protected String getCellText(int row) {
          return spanList.get(row).getInterpretation();
        }
      } });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "listSelection");
    updateButtons();
  }

  /**
   * Only edit and delete need a selected row; new and reset stay enabled.
   */
  protected void updateButtons() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }


  @MethodAnnotation
  public void listSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();
  }

  @MethodAnnotation
  public void toDefault(SelectionEvent e) {
    boolean yes = SwtUtils.askRetry(getShell(), "デフォルトに戻します");
    if (!yes) return;
    // The reset happens in memory; the selection is cleared because old row indexes no longer
    // apply.
    spanList.resetToDefault();
    listGrid.setRowCount(spanList.size());
    listGrid.setSelection(-1, -1);
  }

  @MethodAnnotation
  public void newSpan(SelectionEvent e) {
    CountingSpan newSpan = spanList.createNew();
    // The dialog edits the new span; a null result means nothing is added.
    newSpan = new CountingSpanEditPanel.CountingSpanEditDialog(getShell()).edit(session, newSpan);
    if (newSpan == null) return;
    spanList.add(newSpan);
    listGrid.setRowCount(spanList.size());
    // The new span is last: with four spans, it is selected at row 4.
    listGrid.setSelection(spanList.size()-1, 0);
  }

  @MethodAnnotation
  public void editSpan(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    CountingSpan span = spanList.get(row);
    span = new CountingSpanEditPanel.CountingSpanEditDialog(getShell()).edit(session, span);
    if (span == null) return;
    // The edited result replaces the entry at the same row, so only that row is redrawn.
    spanList.set(row, span);
    listGrid.redrawRow(row);
  }

  @MethodAnnotation
  public void deleteSpan(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = SwtUtils.askRetry(getShell(), "この集計範囲を削除しますか？");
    if (!yes) return;
    spanList.delete(row);
    // Keeps the selection in range: deleting row 2 of three leaves two, so row 1 is selected;
    // deleting the only row gives -1.
    if (row >= spanList.size()) row--;
    listGrid.setRowCount(spanList.size());
    listGrid.setSelection(row, 0);
  }

  /**
   * Stores the whole list for the current terminal and always returns true.
   */
  public Boolean save() {
    TerminalPreference.setForCurrentTerminal(session, spanList);
    return true;
  }



}
