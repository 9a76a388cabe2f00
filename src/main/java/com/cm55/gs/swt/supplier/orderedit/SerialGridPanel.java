/*
 * Shows every order group of one supplier order as a grid row, with the chain panel under the grid
 * and a slip panel for the selected group beside it. setOrder and setOrderAndGroup store the order
 * and the group to select, then refresh reloads the orders array from the order, sizes the grid,
 * selects a row and passes the order to the chain panel. Grid selection events push orders[row]
 * into the slip panel. Slip notices refocus the grid and redraw the selected row. Chain entries
 * select the row of the entry's group and then that goods line inside the slip. The orders array
 * is shared by all of these and is indexed by grid row.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 複数の伝票グループが画面に表示される。
 * すべての伝票グループをグリッドで表示するが、一部のみを選択することができて
 * その場合には、伝票グループが表示され、編集ができる。
 */
public class SerialGridPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SerialGridPanel.class);

  @FieldMarker
  public GridControl2 serialGrid;

  protected OrderSlipPanel groupPanel;
  protected SupplierChainPanel chainPanel;


  /**
   * Row i of the grid shows orders[i]; null while no order is set.
   */
  protected OrderGroup[] orders;

  protected SupplierOrder order;

  /**
   * 選択したい伝票グループ。nullの場合には先頭の伝票グループを選択する。
   */
  protected OrderGroup orderGroup;

  public SerialGridPanel() {
    addChild(groupPanel = new OrderSlipPanel());
    addChild(chainPanel = new SupplierChainPanel());
    // The left column gets weight 15 of 100 and splits into grid 60 and chain panel 40; the slip
    // panel takes the remaining 85.
    panelItem = new ControllerItem(this, new WeightedColumnGroup(null, new Item2[]{
      new WeightedRowGroup(null, new Item2[] { new Bind("serialGrid", GridControl2.class), chainPanel.getPanelItem() }, new int[] {60,40}),
      groupPanel.getPanelItem()
    }, new int[] {15,85}));

  }



  public void setEditable(boolean value)  {
    groupPanel.setEditable(value);
  }

  private GridControl.Column columnSerial = new GridControl.Column("番号", null) {
    @Override public int getAlignment(int row) { return 2; };
    @Override public String getCellText(int row) {
      // The serial cell is filled from orders[row], so the row count must match orders.length.
      return ""+orders[row].sgr_serial;
    }
  };


  // 入荷(未使用)
  private GridControl.Column columnReceipt = new GridControl.Column("入荷", "入荷**") {
    @Override public int getAlignment(int row) { return 1; };
    @Override public String getCellText(int row) {
      return "";
    }
  };


  // 仕入
  private GridControl.Column columnCost = new GridControl.Column("仕入", "仕入**") {
    @Override public int getAlignment(int row) { return 1; };
    @Override public String getCellText(int row) {
      // The cell shows the description of the group's completion state, so redrawRow picks up
      // changes made in the slip.
      return orders[row].getCompletion().desc;
    }
  };


  /**
   * 開始。
   */
  @Override protected void initialize() {
    // Only the serial and buying columns are installed.
    serialGrid.setColumns(new GridControl.Column[] {
      columnSerial, columnCost
    });
    // All three handlers are bound by method name, so they must keep these names.
    serialGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    groupPanel.addListener(OrderSlipPanel.OrderGroupSelected.class, this, "groupAction");
    chainPanel.addListener(SupplierChainPanel.ChainEntry.class, this, "orderChainSelection");
    serialGrid.setMultiSelect(true);
  }

  /**
   * 新たなレコードを設定する。
   * 表示の更新を行う
   */
  public void setOrder(SupplierOrder order) {
    setOrderAndGroup(order,null);
  }

  public void setOrderAndGroup(SupplierOrder order, OrderGroup orderGroup) {
    // Precondition: a given group must belong to the given order.
    assert orderGroup == null || orderGroup.getSuppOrder() == order;
    if (log.isTraceEnabled()) log.trace("setRecord "+order);
    this.order = order;
    this.orderGroup = orderGroup;
    refresh();
  }

  private final void refresh() {
    if (order == null) {
      // With no order the grid is emptied and the slip panel is cleared before orders is dropped.
      serialGrid.setRowCount(0);
      groupPanel.setRecord(null);
      orders = null;
    } else {
      orders = order.getOrderGroups();
      serialGrid.setRowCount(orders.length);
      // The row is derived from the serial, which relies on getOrderGroups listing groups in
      // serial order from sor_serial_start: start 100 and serial 103 select row 3.
      if (orderGroup == null) serialGrid.setSelection(0, 0);
      else serialGrid.setSelection(orderGroup.sgr_serial - order.sor_serial_start, 0);
    }
    // The chain panel is updated even when the order is null.
    chainPanel.setOrder(order);
  }

  @MethodAnnotation public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, so the slip panel is cleared.
    if (e.row < 0) {
      groupPanel.setRecord(null);
      return;
    }
    groupPanel.setRecord(orders[e.row]);
  }

  @MethodAnnotation public void groupAction() {
    int row = serialGrid.getSelectedRow();
    // Reads orders[row] for the trace message before the row is checked.
    if (log.isTraceEnabled()) log.trace("groupAction "+row+" "+orders[row].sgr_buying_completed);
    serialGrid.setFocus();
    // The row is redrawn so its cells show the group's updated values.
    if (row >= 0) serialGrid.redrawRow(row);
  }

  @MethodAnnotation public void orderChainSelection(SupplierChainPanel.ChainEntry e) {
    if (log.isTraceEnabled()) log.trace("orderChainSelection "+e);
    SuppOrderGoods orderGoods = e.chain.getSuppOrderGoods();
    OrderGroup orderGroup = orderGoods.getOrderGroup();
    int serialIndex = -1;
    // The search compares by identity, so the group must be the same instance that getOrderGroups
    // returned.
    for (int i = 0; i < orders.length; i++) {
      if (orders[i] == orderGroup) {
        serialGrid.setSelection(i, 0);
        serialIndex = i;
        break;
      }
    }
    // If the entry's group is not in this order, neither the grid nor the slip panel changes.
    if (serialIndex < 0) return;

    // The grid selection above has already put this group into the slip panel, which now selects
    // the goods line.
    groupPanel.setGoods(orderGoods);
  }


}
