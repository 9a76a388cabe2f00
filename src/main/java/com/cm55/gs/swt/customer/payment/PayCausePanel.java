package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PaymentCause;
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
import org.eclipse.swt.widgets.Control;

/**
 * 支払要因の一覧と編集。
 * システムが使う要因（pyc_systemのあるもの）は表示しない。
 */
public class PayCausePanel extends BasePanel {

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button newButton, editButton, deleteButton;

  private ArrayList<PaymentCause> causes;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/payment/PayCause.html");
  }

  public PayCausePanel() {
    Item2 item = new HorizontalAttachments(null,
      new Bind("listGrid", GridControl2.class),
      new TopAligned(
        new ItemList(
          new UDButton("newButton", "新規", "newCause"),
          new UDButton("editButton", "編集", "editCause"),
          new UDButton("deleteButton", "削除", "deleteCause")
        )
      ));
    panelItem = new ControllerItem(this, item);
  }

  @Override
  protected void initControls() {
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("支払要因", null) {
        @Override
        protected String getCellText(int row) {
          return causes.get(row).pyc_name;
        }
      }
    });
    listGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    reset();
  }

  private void reset() {
    PaymentCause.PaymentCauseDao store = session.getStore(PaymentCause.class);
    causes = new ArrayList<>(Arrays.asList((PaymentCause[])store.findWhere(null, "pyc_system is null")));
    listGrid.setRowCount(causes.size());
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
  public void newCause(SelectionEvent e) {
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "新規作成", "支払要因の名称を入力", null);
    if (s == null) return;
    PaymentCause.PaymentCauseDao store = session.getStore(PaymentCause.class);
    PaymentCause rec = store.newRecord();
    rec.pyc_name = s;
    rec.write(null);
    reset();
  }

  @MethodAnnotation
  public void editCause(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    PaymentCause rec = causes.get(row);
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "名称変更", "支払要因の名称を変更", rec.pyc_name);
    if (s == null) return;
    rec.pyc_name = s;
    rec.write(null);
    reset();
  }

  @MethodAnnotation
  public void deleteCause(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    PaymentCause rec = causes.get(row);
    if (!SwtUtils.askRetry(getShell(), "「" + rec.pyc_name + "」を削除しますか？\n※既に使用されている場合は削除できません")) return;
    try {
      rec.delete3(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    }
    reset();
  }

  /** 支払要因リストのダイアログ */
  public static class PayCauseDialog extends BasePanel.PanelFactory<PayCausePanel> {
    public PayCauseDialog(Control parentControl) {
      super(parentControl, "支払要因リスト", new PayCausePanel());
    }
  }
}
