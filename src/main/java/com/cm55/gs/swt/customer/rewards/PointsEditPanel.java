/*
 * Dialog panel for adding or removing points for one customer. It shows the customer's name,
 * offers a popup to pick an operation kind, and takes a point count. PointsEditDialog hands the
 * customer to setCustomer through setInput and builds its output from createResult. createResult
 * shows a notice and returns null when no kind is chosen or the count is not positive. The adding
 * flag only changes the titles and the count label. The PointsRecord holds the entered positive
 * amount and carries no flag for the direction.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客のポイントを加減する
 */
public class PointsEditPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(PointsEditPanel.class);

  protected Customer customer;

  protected RewardsOpeKind kind;

  @FieldMarker
  public Label2 customerLabel;

  @FieldMarker
  public Button kindButton;

  @FieldMarker
  public Label2 kindLabel;

  @FieldMarker
  public EditBase pointsEdit;

  public static class PointsEditDialog extends BasePanel.InputResultDialog<PointsEditPanel, Customer, PointsRecord> {
    public PointsEditDialog(Control control, boolean adding) {
      super(control, adding ? "ポイント追加" : "ポイント削除", new PointsEditPanel(adding));
      skipBounds = true;
      // The shell is packed to its natural size, then its width is doubled and its height kept, so
      // 300x200 becomes 600x200.
      getShell().pack();
      Point size = getShell().getSize();
      getShell().setSize(new Point(size.x * 2, size.y));
    }
    @Override
    protected void setInput(Customer customer) {
      panel.setCustomer(customer);
    }
    @Override
    protected PointsRecord getOutput() {
      // A null result from createResult means the input was refused after a notice.
      return panel.createResult();
    }

  }

  public PointsEditPanel(boolean adding) {
    String title = adding ? "ポイント追加" : "ポイント削除";
    panelItem = new ControllerItem(this,
        new TextItem(null, title, new PairedGroup(
            new NamedLabel(null, "顧客"),
            new NamedLabel("customerLabel", ""),
            new NamedLabel(null, "操作区分"),
            new BorderAttachments.HorizontalAttachments(
                new UDButton("kindButton", "選択", "selectKind"),
                new NamedLabel("kindLabel", ""), null),
            new NamedLabel(null, adding ? "追加ポイント" : "削除ポイント"),
            new Bind("pointsEdit", EditBase.class)
        )));
  }

  /**
   * Built in init, so it offers the kinds that existed when the panel was set up.
   */
  KindSelectDialog kindDialog;

  @Override
  protected void init() {
    kindDialog = new KindSelectDialog(getShell(), session);
  }

  private final void done() {

  }

  @MethodAnnotation
  public void selectKind(SelectionEvent e) {
    // The popup opens below kindButton. The callback stores the chosen kind and shows its name,
    // and kind stays null until then, which createResult checks.
    kindDialog.select(kindButton, SWT.DOWN, new PopupSelector.IndexCallback<RewardsOpeKind>() {
      @Override
      public void onSelected(RewardsOpeKind selectedKind) {
        kind = selectedKind;
        kindLabel.setText(kind.crk_name);
      }
    });
  }

  protected void setCustomer(Customer customer) {
    this.customer = customer;
    // Only the name is shown; the Customer object itself is kept for the result record.
    customerLabel.setText(customer.getName());
  }

  protected PointsRecord createResult() {
    if (kind == null) {
      SwtUtils.showNotice(getShell(), "操作区分を選択してください");
      return null;
    }
    // Zero and negative counts are refused. For example, an entry of 0 shows the notice and
    // returns null, while 5 becomes a GsMoney of 5 below.
    if (pointsEdit.getInt() <= 0) {
      SwtUtils.showNotice(getShell(), "追加ポイント数を指定してください");
      return null;
    }
    return new PointsRecord(customer, kind, new GsMoney(pointsEdit.getInt()));
  }

  /**
   * Immutable result of the dialog: the customer, the chosen kind and the positive point count.
   * Its constructor is private, so only createResult builds one.
   */
  public static class PointsRecord {
    public final Customer customer;
    public final RewardsOpeKind kind;
    public final GsMoney amount;
    private PointsRecord(Customer customer, RewardsOpeKind kind, GsMoney amount) {
      this.customer = customer;
      this.kind = kind;
      this.amount = amount;
    }
  }
}
