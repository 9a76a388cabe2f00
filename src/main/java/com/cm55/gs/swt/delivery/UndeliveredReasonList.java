/*
 * Edits the list of reasons for goods brought back, on top of the shared reason list panel, and
 * adds up and down buttons. The reasons list holds display order, and each record's udr_order is
 * kept equal to its index. A new reason takes the next index, and after a delete or a move,
 * writeOrder renumbers the list. The constructor's comparator sorts reasons by udr_order.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.ReasonListPanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 持ち帰り理由の編集。追加・名称変更・削除・並べ替えを行い、並び順をudr_orderに保存する。
 */
public class UndeliveredReasonList extends ReasonListPanel<UndeliveryReason> {

  public static class Factory extends BasePanel.PanelFactory<UndeliveredReasonList> {
    public Factory(Control parent) {
      super(parent, "持帰理由", new UndeliveredReasonList());
    }
  }

  @FieldMarker public Button upButton;
  @FieldMarker public Button downButton;

  public UndeliveredReasonList() {
    super(UndeliveryReason.class, "持帰理由", "理由", (a, b) -> Integer.compare(a.udr_order, b.udr_order),
        new ItemList(new Item2[] {
            new UDButton("upButton", "上へ(&U)", "upReason"),
            new UDButton("downButton", "下へ(&D)", "downReason") }));
  }

  @Override
  protected String getReason(UndeliveryReason rec) {
    return rec.udr_reason;
  }

  @Override
  protected void setReason(UndeliveryReason rec, String reason) {
    rec.udr_reason = reason;
  }

  @Override
  @MethodAnnotation
  public void reasonSelection() {
    super.reasonSelection();
    // The move buttons are enabled only while a row is selected.
    boolean selected = listGrid.getSelectedRow() >= 0;
    upButton.setEnabled(selected);
    downButton.setEnabled(selected);
  }

  @Override
  protected void beforeInsert(UndeliveryReason reason) {
    // Gives the new record the index it will have at the end of the list, for example 3 when three
    // reasons exist.
    reason.udr_order = reasons.size();
  }

  @Override
  protected void afterDelete() {
    // Closes the gap a delete leaves. For example, orders 0, 1, 2 with the middle one deleted
    // leave 0, 2, which become 0, 1.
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
    // A move past either end, or with no row selected, does nothing.
    if (row < 0 || to < 0 || to >= reasons.size()) return;
    // Removing and then inserting at the target index shifts the row by one place. For example,
    // row 2 with delta -1 lands at 1, and the old row 1 moves to 2.
    reasons.add(to, reasons.remove(row));
    writeOrder();
    listGrid.redraw();
    // The selection follows the moved row, so repeated clicks keep moving it.
    listGrid.setSelection(to, 0);
  }

  /** 並び順をudr_orderとして保存する */
  private void writeOrder() {
    for (int i = 0; i < reasons.size(); i++) {
      UndeliveryReason reason = reasons.get(i);
      // Only records whose order changed are written.
      if (reason.udr_order == i) continue;
      reason.udr_order = i;
      reason.write(null);
    }
  }
}
