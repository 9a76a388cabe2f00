package com.cm55.gs.swt.supplier.returns.reason;

import com.cm55.gs.db.supplier.ReturnReason;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.TopAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先への返品理由の一覧と編集
 */
public class ReturnReasonPanel extends BasePanel {

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button newButton, editButton, deleteButton;

  private ArrayList<ReturnReason> reasons;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppReturnReason.html");
  }

  public ReturnReasonPanel() {
    Item2 item = new HorizontalAttachments(null,
      new Bind("listGrid", GridControl2.class),
      new TopAligned(
        new ItemList(
          new UDButton("newButton", "新規", "newReason"),
          new UDButton("editButton", "編集", "editReason"),
          new UDButton("deleteButton", "削除", "deleteReason")
        )
      ));
    panelItem = new ControllerItem(this, item);
  }

  @Override
  protected void initControls() {
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("返品理由", null) {
        @Override
        protected String getCellText(int row) {
          return reasons.get(row).srr_reason;
        }
      }
    });
    listGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    reset();
  }

  /** 全理由を読み直し、選択を解除する */
  private void reset() {
    ReturnReason.ReturnReasonDao store = session.getStore(ReturnReason.class);
    reasons = new ArrayList<>(Arrays.asList(store.getAllRecords(null)));
    listGrid.setRowCount(reasons.size());
    listGrid.setSelection(-1, -1);
    listGrid.redraw();
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @MethodAnnotation
  public void gridSelection() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void newReason(SelectionEvent e) {
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "新規作成", "返品理由を入力", null);
    if (s == null) return;
    ReturnReason.ReturnReasonDao store = session.getStore(ReturnReason.class);
    ReturnReason rec = store.newRecord();
    rec.srr_reason = s;
    rec.write(null);
    reset();
  }

  @MethodAnnotation
  public void editReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    ReturnReason rec = reasons.get(row);
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "理由変更", "返品理由を変更", rec.srr_reason);
    if (s == null) return;
    rec.srr_reason = s;
    rec.write(null);
    reset();
  }

  @MethodAnnotation
  public void deleteReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    ReturnReason rec = reasons.get(row);
    if (!SwtUtils.askRetry(getShell(), "「" + rec.srr_reason + "」を削除しますか？\n※既に使用されている場合は削除できません")) return;
    try {
      rec.delete3(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    }
    reset();
  }
}
