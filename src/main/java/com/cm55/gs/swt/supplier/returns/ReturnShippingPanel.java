/*
 * Ships one return buying group. setBuyingGroup wraps the group in a BuyingGroupReturn model and
 * sizes the grid, and each column reads its slot from that model by row. Depot selection and
 * quantity edits change the model and redraw the grid. ship validates the model, asks for
 * confirmation, then has the model queue the incoming-group writes and runs them inside a
 * transaction. ReturnShippingDialog passes the group in through setInput and takes ship's result
 * as its output.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.gs.bl.supplier.returns.BuyingGroupReturn;
import com.cm55.gs.bl.supplier.returns.BuyingGroupReturn.BuyingGroupSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 返品仕入の発送。
 * 返品仕入グループの各商品について今回発送する数量を決め、発送（返品入庫）を行う。
 * 発注を経ていない返品仕入では、在庫を減らすデポを先に指定する。
 */
public class ReturnShippingPanel extends BasePanel {

  @FieldMarker public Label2 infoLabel;
  @FieldMarker public GridControl2 slotGrid;
  @FieldMarker public Button quantityButton;

  /**
   * Chooses the depot that stock leaves from. It is enabled only for a new model, and
   * depotSelection ignores it otherwise.
   */
  private DisplayableDepotList depotPanel;

  /** 返品発送モデル */
  private BuyingGroupReturn model;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/ReturnShipping.html");
  }

  public ReturnShippingPanel() {
    // Registered as a child before the layout below uses its item.
    addChild(depotPanel = new DisplayableDepotList(false, "出庫デポ"));
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemGroup(new Item2[] {depotPanel.getItem(), new NamedLabel("infoLabel", "")}),
      new Bind("slotGrid", GridControl2.class),
      new HorizontalAttachments(null, null, new UDButton("quantityButton", "数量変更", "changeQuantity"))
    ));
  }

  @Override
  protected void initControls() {
    // Every column reads model, so setBuyingGroup must run before the grid paints any rows.
    slotGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("コード", "1234567") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(model.getSlot(row).getGoods().gds_code);
        }
      },
      new GridControl.Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getGoods().getFullName();
        }
      },
      new GridControl.Column("返品仕入数", "99999.99") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getBuyingGoods().sbg_quantity.toString();
        }
      },
      new GridControl.Column("今回発送数", "99999.99") {
        @Override
        protected String getCellText(int row) {
          return model.getSlot(row).getQuantity().toString();
        }
      },
      new GridControl.Column("デポ在庫", "99999.99") {
        @Override
        protected String getCellText(int row) {
          BuyingGroupSlot slot = model.getSlot(row);
          // Slots that came through an order take their stock from the allocation.
          if (slot.hasStockAlloc() || slot.getDepot() == null) return "";
          // Reached only for a slot with a depot and no stock allocation.
          return slot.getDepotStock().toString();
        }
      }
    });
    // Handlers are named by string, so "slotSelection" and "depotSelection" must match the public
    // methods below.
    slotGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
    depotPanel.addListener(DepotSelectedEvent.class, this, "depotSelection");
    // Starts disabled until a row is selected.
    quantityButton.setEnabled(false);
  }

  /** 返品仕入グループを設定する */
  public void setBuyingGroup(BuyingGroup group) {
    // Replaces any previous model, so quantity or depot edits made for an earlier group are
    // dropped.
    model = new BuyingGroupReturn(group);
    infoLabel.setText(model.getInfoString());
    // The same isNew rule guards depotSelection, so the enabled state and the handler agree.
    depotPanel.setEnabled(model.isNew());
    slotGrid.setRowCount(model.size());
    slotGrid.redraw();
  }

  @MethodAnnotation
  public void depotSelection(DepotSelectedEvent e) {
    // Ignores events that arrive before any group is set or when the group is not new.
    if (model == null || !model.isNew()) return;
    model.setDepot((Depot)e.selection);
    slotGrid.redraw();
  }

  @MethodAnnotation
  public void slotSelection() {
    // getSelectedRow is negative when no row is selected, which disables the button.
    quantityButton.setEnabled(slotGrid.getSelectedRow() >= 0);
  }

  @MethodAnnotation
  public void changeQuantity(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGroupSlot slot = model.getSlot(row);
    GsQuantity value = new QuantityInputDialog(getShell(), "今回発送数")
      .setInitialValue(slot.getGoods().gds_frac_quantity).open();
    // A cancelled input dialog returns null and leaves the slot unchanged.
    if (value == null) return;
    slot.setQuantity(value);
    slotGrid.redraw();
  }

  /**
   * 発送を実行する。
   * @return 発送した場合true、しなかった場合null
   */
  public Boolean ship() {
    // Blocking errors stop the shipment with a notice. A stock problem only warns, and the user
    // may go on.
    String error = model.getError();
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }
    String stockError = model.getStockError();
    if (stockError != null && !SwtUtils.askYesNo(getShell(), stockError + "\n\nそれでも発送しますか？")) return null;
    // Final confirmation. Declining returns null, which the dialog passes on as "nothing shipped".
    if (!SwtUtils.askRetry(getShell(), "返品を発送します")) return null;

    // The trace is obtained before the transaction begins.
    Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
    Transaction transaction = session.beginTransaction();
    try {
      // The model queues its writes into txs. They run against the session inside the open
      // transaction and are committed together.
      DelayedTrxQueue txs = new DelayedTrxQueue();
      model.createIncomingGroup(trace, txs);
      txs.execute(session);
      transaction.commit();
    } finally {
      transaction.rollback();
    }
    // Reached only when no exception escaped the transaction block.
    return true;
  }

  /**
   * 返品発送ダイアログ。入力は返品仕入グループ、出力は発送したかどうか。
   */
  public static class ReturnShippingDialog extends InputResultDialog<ReturnShippingPanel, BuyingGroup, Boolean> {

    public ReturnShippingDialog(Control parent) {
      super(parent, "返品発送", new ReturnShippingPanel());
    }

    @Override
    protected void setInput(BuyingGroup group) {
      // Runs with the dialog's input, so the model exists before the grid shows rows.
      panel.setBuyingGroup(group);
    }

    @Override
    protected Boolean getOutput() {
      // true when the return was shipped; null when it was stopped by an error or declined.
      return panel.ship();
    }
  }
}
