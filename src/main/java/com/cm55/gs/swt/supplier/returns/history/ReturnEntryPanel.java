/*
 * Builds supplier return requests from goods the user enters. Each goods entry asks for a quantity
 * and adds a row to a SupplierReturnOrder model, using the depot currently selected. Grid columns
 * read slots from the model by row, and the button handlers edit or remove the selected slot.
 * execute copies the chosen reason and order kind into the model, validates, confirms the supplier
 * count, lets the model build the orders, commits and runs the queued work. The dialog returns
 * execute's IDs.
 */
package com.cm55.gs.swt.supplier.returns.history;

import com.cm55.gs.bl.supplier.returns.SupplierReturnOrder;
import com.cm55.gs.bl.supplier.returns.SupplierReturnOrder.ReturnSlot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.supplier.order.OrderKindPanel;
import com.cm55.gs.swt.supplier.returns.reason.ReturnReasonPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入先への返品の入力。返品する商品と数量を出庫デポとともに並べ、返品理由と発注書種類を選んで、
 * 仕入先ごとの返品申請（返品理由の付いた発注）を作る（{@link SupplierReturnOrder}）。
 */
public class ReturnEntryPanel extends BasePanel {

  @FieldMarker public GridControl2 goodsGrid;
  @FieldMarker public Button quantityButton, deleteButton;

  /**
   * All four child panels are created with the instance and registered as children in the
   * constructor, before the layout uses their items.
   */
  private final GoodsEntryPanel selectPanel = new GoodsEntryPanel();
  private final ReturnReasonPanel reasonPanel = new ReturnReasonPanel();
  private final OrderKindPanel kindPanel = new OrderKindPanel();
  private final DisplayableDepotList depotPanel = new DisplayableDepotList(false, "出庫デポ");

  /**
   * Null until initControls runs.
   */
  private SupplierReturnOrder model;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppReturnHistory.html#Entry");
  }

  public ReturnEntryPanel() {
    addChild(selectPanel);
    addChild(reasonPanel);
    addChild(kindPanel);
    addChild(depotPanel);
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new WeightedColumnGroup(new Item2[] {
        new TextItem(null, "返品理由", reasonPanel.getItem()), new TextItem(null, "発注書種類", kindPanel.getItem())
      }, new int[] {50, 50}),
      new Bind("goodsGrid", GridControl2.class),
      new HorizontalAttachments(new ItemGroup(depotPanel.getItem(), selectPanel.getItem()), null,
        new ItemGroup(new UDButton("quantityButton", "数量変更", "changeQuantity"), new UDButton("deleteButton", "行削除", "deleteRow")))
    ));
  }

  @Override
  protected void initControls() {
    // Created before setColumns because every column reads from it.
    model = new SupplierReturnOrder(session);
    goodsGrid.setColumns(new GridControl.Column[] {
      new GridControl.NumberColumn("コード", "1234567") {
        // A NumberColumn gets a number from getNumber instead of cell text.
        @Override protected Number getNumber(int row) { return model.getSlot(row).getGoods().gds_code; }
      },
      new GridControl.Column("商品", null) {
        @Override protected String getCellText(int row) { return model.getSlot(row).getGoods().getFullName(); }
      },
      new GridControl.Column("返品先", "仕入先仕入先") {
        @Override protected String getCellText(int row) {
          ReturnSlot slot = model.getSlot(row);
          // Blank for a slot with no supplier.
          return slot.getSupplier() == null ? "" : slot.getSupplier().getName();
        }
      },
      new GridControl.Column("デポ", "デポデポデポ") {
        @Override protected String getCellText(int row) {
          Depot depot = model.getSlot(row).getDepot();
          return depot == null ? "" : depot.dpt_name;
        }
      },
      new GridControl.RightAlignedColumn("在庫", "99999.99") {
        @Override protected String getCellText(int row) { return model.getSlot(row).getAvailableText(); }
      },
      new GridControl.RightAlignedColumn("数量", "99999.99") {
        @Override protected String getCellText(int row) { return model.getSlot(row).getQuantityText(); }
      },
      new GridControl.RightAlignedColumn("単価", "9,999,999.99") {
        @Override protected String getCellText(int row) { return model.getSlot(row).getUnitPrice().toString(); }
      },
      new GridControl.RightAlignedColumn("金額", "99,999,999") {
        @Override protected String getCellText(int row) { return model.getSlot(row).getTotalPrice().toString(); }
      }
    });
    // Handlers are named by string, so the names must match the public methods below.
    goodsGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");
    selectPanel.subscribe(GoodsEntryEvent.class, this, "goodsEntry");
    depotPanel.addListener(DepotSelectedEvent.class, this, "depotSelection");
    // Sets the starting button state; with no rows selected, both buttons are disabled.
    slotSelection();
  }

  /**
   * Used after the row count changes; edits that keep the count only call redraw. It also
   * refreshes the button states.
   */
  private void redrawGrid() {
    goodsGrid.setRowCount(model.size());
    goodsGrid.redraw();
    slotSelection();
  }

  @MethodAnnotation
  public void slotSelection() {
    quantityButton.setEnabled(goodsGrid.getSelectedRow() >= 0);
    deleteButton.setEnabled(goodsGrid.getSelectedRow() >= 0);
  }

  /** 商品が入力された。数量を問い、選ばれているデポから返品する行を加える */
  @MethodAnnotation
  public void goodsEntry(GoodsEntryEvent e) {
    // Fractions are allowed only when the goods' flag permits them. Cancelling returns null, and
    // no row is added.
    GsQuantity quantity = new QuantityInputDialog(getShell(), "返品数量").setAllowFraction(e.goods.gds_frac_quantity).showDialog();
    if (quantity == null) return;
    // The new row takes the depot currently selected in the depot panel.
    model.addGoods(e.goods, quantity, depotPanel.getSelected(), null);
    redrawGrid();
    // Selects the newly added last row, then moves focus back to goods entry for the next item.
    goodsGrid.setSelection(model.size() - 1, 0);
    selectPanel.setFocus();
  }

  /** 出庫デポを変えると全ての行のデポになる */
  @MethodAnnotation
  public void depotSelection(DepotSelectedEvent e) {
    // Overwrites the depot on every row, including rows added earlier under a different depot.
    for (int row = 0; row < model.size(); row++) model.getSlot(row).setDepot(depotPanel.getSelected());
    goodsGrid.redraw();
  }

  @MethodAnnotation
  public void changeQuantity(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    ReturnSlot slot = model.getSlot(row);
    // Same prompt as goodsEntry, applied to an existing slot. The row count does not change, so a
    // redraw is enough.
    GsQuantity quantity = new QuantityInputDialog(getShell(), "返品数量").setAllowFraction(slot.getGoods().gds_frac_quantity).showDialog();
    if (quantity == null) return;
    slot.setQuantity(quantity);
    goodsGrid.redraw();
  }

  @MethodAnnotation
  public void deleteRow(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    model.removeSlot(row);
    // Selection is cleared before redrawGrid, so both buttons end up disabled and no stale index
    // points past the shorter list.
    goodsGrid.setSelection(-1, -1);
    redrawGrid();
  }

  /**
   * 返品申請を作成する。
   * @return 作成した発注のID。作成しなかった場合null
   */
  public Long[] execute() {
    // Reason and kind are read at execution time, so changes made in those panels after rows were
    // added still count.
    model.setReturnReason(reasonPanel.getSelected());
    model.setOrderKind(kindPanel.getOrderKind());
    String error = model.getError();
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }
    // The prompt states how many suppliers' requests will be made, using the model's supplier
    // count.
    if (!SwtUtils.askRetry(getShell(), "返品申請を" + model.countSuppliers() + "仕入先分作成します")) return null;
    model.sortSlots();
    DelayedTrxQueue txs = new DelayedTrxQueue();
    // Staff are chosen through a dialog at this point. The model returns the created order IDs and
    // queues follow-up work into txs.
    Long[] ids = model.execute(Terminal.getCurrent(), StaffManager.chooseStaff(getShell(), session), txs);
    session.commit();
    // The queued transactions run with retry against the database only after the session commit.
    txs.executeWithRetry(session.getDatabase());
    return ids;
  }

  /** 返品入力ダイアログ。結果は作成した発注のID */
  public static class ReturnEntryDialog extends BasePanel.InputResultDialog<ReturnEntryPanel, Void, Long[]> {
    public ReturnEntryDialog(Control parent) {
      super(parent, "仕入先返品入力", new ReturnEntryPanel());
    }

    @Override
    protected Long[] getOutput() {
      // Null means nothing was created; ReturnHistoryPanel reloads its list only for a non-null
      // result.
      return panel.execute();
    }
  }
}
