/*
 * Lets staff record, for each delivery slot, how many goods came back and why, then completes the
 * delivery. setDelivery builds a model from the delivery and setUp defines the grid columns.
 * Either may run first, so each one sets the row count only when both model and grid exist.
 * Clicking any cell of a row runs editSlot for that row, which writes the result into the slot,
 * and complete asks for a staff member before completing the model. The dialog class returns TRUE
 * when complete succeeds and null otherwise.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.bl.delivery.DeliveryCompletedModel;
import com.cm55.gs.bl.delivery.DeliveryCompletedModel.DeliverySlot;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

/**
 * 配送完了。配送商品毎に持ち帰った数量と理由を入力させ、配送を完了する。
 */
public class DeliveryCompletion extends BasePanel {

  /** 配送商品のグリッド */
  @FieldMarker
  public GridControl2 slotGrid;

  protected DeliveryCompletedModel model;

  public DeliveryCompletion() {
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      new LabelItem(null, "持ち帰った商品があれば、その行をクリックして数量と理由を入力してください"),
      new Bind("slotGrid", GridControl2.class),
      null));
  }

  /** 完了する配送 */
  public void setDelivery(Delivery delivery) {
    model = new DeliveryCompletedModel(delivery);
    // The grid is null until setUp has built it, and in that case setUp sets the count instead.
    if (slotGrid != null) slotGrid.setRowCount(model.getSlotCount());
  }

  @Override
  protected void setUp() {
    slotGrid.setColumns(new Column[] {
      new Column("顧客", null) {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getCustomer().getName();
        }
        @Override
        protected void onRowClicked(int row) {
          editSlot(row);
        }
      },
      new Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getDeliveryGoods().getGoodsNameSpec();
        }
        @Override
        protected void onRowClicked(int row) {
          editSlot(row);
        }
      },
      new Column("配送数", "1234567") {
        @Override
        protected String getCellText(int row) {
          return "" + model.getSlot(row).getDeliveryGoods().dvg_quantity;
        }
        @Override
        protected void onRowClicked(int row) {
          editSlot(row);
        }
      },
      new Column("持帰数", "1234567") {
        @Override
        protected String getCellText(int row) {
          GsQuantity q = model.getSlot(row).getQuantity();
          // A zero return count shows as blank, so only rows with goods brought back show a
          // number.
          return q.isZero()? "":"" + q;
        }
        @Override
        protected void onRowClicked(int row) {
          editSlot(row);
        }
      },
      new Column("持ち帰り理由", "持ち帰り理由持ち帰り理由") {
        @Override
        protected String getCellText(int row) {
          UndeliveryReason reason = model.getSlot(row).getUndeliveredReason();
          return reason == null? "":reason.udr_reason;
        }
        @Override
        protected void onRowClicked(int row) {
          editSlot(row);
        }
      }
    });
    if (model != null) slotGrid.setRowCount(model.getSlotCount());
  }

  /** 持ち帰り数量と理由を入力させる */
  protected void editSlot(int row) {
    // A negative row is ignored.
    if (row < 0) return;
    DeliverySlot slot = model.getSlot(row);
    String text = InputDialog.promptTextWithoutIme(slotGrid.getControl(), "持ち帰り数量",
      "持ち帰った数量を入力してください", slot.getQuantity().isZero()? "0":"" + slot.getQuantity());
    if (text == null) return;
    GsQuantity quantity;
    try {
      // The text is trimmed before parsing, so " 2 " reads as 2. Text the quantity type rejects
      // shows a notice and leaves the slot unchanged.
      quantity = new GsQuantity(text.trim());
    } catch (RuntimeException ex) {
      SwtUtils.showNotice(getShell(), "数量が正しくありません");
      return;
    }
    UndeliveryReason reason = null;
    // A reason is asked for only with a non-zero count, and cancelling that choice abandons the
    // whole edit. A zero count stores a null reason.
    if (quantity.isNonZero()) {
      reason = new DeliverySelector(slotGrid.getControl(), "持ち帰り理由", "持ち帰り理由", null).open(session);
      if (reason == null) return;
    }
    // For example, entering 2 and choosing a reason stores both, while entering 0 clears any
    // earlier reason.
    slot.setResult(quantity, reason);
    slotGrid.redraw();
  }

  /** 完了する。スタッフが選ばれなければ何もせずfalse */
  public boolean complete() {
    Staff staff = StaffManager.chooseStaff(slotGrid.getControl(), session);
    // Without a staff member, the model is not completed.
    if (staff == null) return false;
    model.complete(Terminal.getCurrent(), staff);
    return true;
  }

  /**
   * 配送完了ダイアログ。完了すればTRUE、キャンセルならnullを返す。
   */
  public static class DeliveryCompletor extends BasePanel.InputResultDialog<DeliveryCompletion, Delivery, Boolean> {

    public DeliveryCompletor(Control parent) {
      super(parent, "配送完了", new DeliveryCompletion());
    }

    @Override
    protected void setInput(Delivery delivery) {
      panel.setDelivery(delivery);
    }

    @Override
    protected Boolean getOutput() {
      // A false from complete becomes null, the same value a cancel gives.
      return panel.complete()? Boolean.TRUE:null;
    }

    /** 配送を完了する。キャンセルならnull */
    public Boolean complete(Session session, Delivery delivery) {
      return showDialog(session, delivery);
    }
  }
}
