package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 持ち帰り理由の編集。追加・名称変更・削除・並べ替えを行い、並び順をudr_orderに保存する。
 */
public class UndeliveredReasonList extends BasePanel {

  public static class Factory extends BasePanel.PanelFactory<UndeliveredReasonList> {
    public Factory(Control parent) {
      super(parent, "持帰理由", new UndeliveredReasonList());
    }
  }

  @FieldMarker public GridControl2 listGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;
  @FieldMarker public Button upButton;
  @FieldMarker public Button downButton;

  private List<UndeliveryReason> reasons = new ArrayList<>();

  public UndeliveredReasonList() {
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null,
        new TextItem(null, "持帰理由", new Bind("listGrid", GridControl2.class)),
        new BorderAttachments.VerticalAttachments(
            new ItemList(new Item2[] {
                new UDButton(null, "新規(&N)", "newReason"),
                new UDButton("editButton", "編集(&E)", "editReason"),
                new UDButton("deleteButton", "削除(&R)", "deleteReason") }),
            null,
            new ItemList(new Item2[] {
                new UDButton("upButton", "上へ(&U)", "upReason"),
                new UDButton("downButton", "下へ(&D)", "downReason") }))));
  }

  @Override
  protected void initPanel() {
    UndeliveryReason.UndeliveryReasonStore store = session.getStore(UndeliveryReason.class);
    UndeliveryReason[] all = store.getAllRecords(null);
    Arrays.sort(all, (a, b) -> Integer.compare(a.udr_order, b.udr_order));
    reasons = new ArrayList<>(Arrays.asList(all));
    listGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("理由", "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return reasons.get(row).udr_reason; }
        }
    });
    listGrid.addListener(GridSelectionEvent.class, this, "reasonSelection");
    listGrid.setRowCount(reasons.size());
    reasonSelection();
  }

  @MethodAnnotation
  public void reasonSelection() {
    boolean selected = listGrid.getSelectedRow() >= 0;
    editButton.setEnabled(selected);
    deleteButton.setEnabled(selected);
    upButton.setEnabled(selected);
    downButton.setEnabled(selected);
  }

  @MethodAnnotation
  public void newReason(SelectionEvent e) {
    String name = InputDialog.promptText(getShell(), "新規持帰理由", "持帰理由を入力します", null, SwtUtils.IME_KANJI);
    if (name == null) return;
    UndeliveryReason.UndeliveryReasonStore store = session.getStore(UndeliveryReason.class);
    UndeliveryReason reason = store.newRecord();
    reason.udr_reason = name;
    reason.udr_order = reasons.size();
    reason.insert(null);
    reasons.add(reason);
    listGrid.setRowCount(reasons.size());
    listGrid.setSelection(reasons.size() - 1, 0);
  }

  @MethodAnnotation
  public void editReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    UndeliveryReason reason = reasons.get(row);
    String name = InputDialog.promptText(getShell(), "持帰理由変更", "持帰理由を変更します", reason.udr_reason, SwtUtils.IME_KANJI);
    if (name == null) return;
    reason.udr_reason = name;
    reason.write(null);
    listGrid.redraw();
  }

  @MethodAnnotation
  public void deleteReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    if (!SwtUtils.askYesNo(getShell(), "この持帰理由を削除しますか？\n※既に使用されている場合は削除できません。")) return;
    try {
      reasons.get(row).delete3(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }
    reasons.remove(row);
    listGrid.setRowCount(reasons.size());
    listGrid.redraw();
    writeOrder();
  }

  @MethodAnnotation
  public void upReason(SelectionEvent e) {
    move(listGrid.getSelectedRow(), -1);
  }

  @MethodAnnotation
  public void downReason(SelectionEvent e) {
    move(listGrid.getSelectedRow(), 1);
  }

  private void move(int row, int delta) {
    int to = row + delta;
    if (row < 0 || to < 0 || to >= reasons.size()) return;
    reasons.add(to, reasons.remove(row));
    writeOrder();
    listGrid.redraw();
    listGrid.setSelection(to, 0);
  }

  /** 並び順をudr_orderとして保存する */
  private void writeOrder() {
    for (int i = 0; i < reasons.size(); i++) {
      UndeliveryReason reason = reasons.get(i);
      if (reason.udr_order == i) continue;
      reason.udr_order = i;
      reason.write(null);
    }
  }
}
