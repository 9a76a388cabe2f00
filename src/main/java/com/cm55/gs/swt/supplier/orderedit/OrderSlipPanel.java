/*
 * Displays one order group: its order goods in an embedded goods panel and, beneath them, a line
 * with the group's serial and price totals. refreshView fills these from the current record, or
 * clears them when the record is null. Whether the parent supplier order has a return reason id
 * sets both the goods panel's mode and the total heading. Changes in the goods panel rebuild the
 * total line and fire OrderGroupSelected, which the containing panels listen for. The nested
 * OrderSlipDetailPanel, shown by OrderSlipTab, stacks the parent supplier order above this panel
 * for the same group.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 1伝票(sgr_serial)分の表示を行なう。
 *
 *
 */
@SuppressWarnings("restriction")
public class OrderSlipPanel extends RecordPanel<OrderGroup> {

  private static final Logger logger = LogFactory2.getLogger(OrderSlipPanel.class);

  private OrderGoodsPanel goodsPanel;

  @FieldMarker
  public Label2 serialLabel;

  @FieldMarker
  public Label2 totalLabel;

  /**
   * Set in refreshView: true when the parent supplier order's sor_return_reason_id is non-null,
   * and reset to false when the record is cleared.
   */
  private boolean returnOrder;

  public OrderSlipPanel() {
    super(OrderGroup.class, false);
    addChild(goodsPanel = new OrderGoodsPanel());
    // The goods panel takes the middle of the vertical layout and the serial and total labels sit
    // at the bottom; the names "serialLabel" and "totalLabel" bind these labels to the
    // @FieldMarker fields of the same names.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, goodsPanel.getPanelItem(),
      new TextItem(null, "",
        new BorderAttachments.HorizontalAttachments(new ItemGroup(new Item2[] { new NamedLabel("serialLabel", "　　　　　　　　　　") }), new NamedLabel("totalLabel", ""), null)
      )
    ));
  }

  public void setEditable(boolean value)  {
    goodsPanel.setEditable(value);
  }

  @Override protected void initialize() {
    // The handler is named by string, so the method must keep the name goodsListAction.
    goodsPanel.addListener(OrderGoodsPanel.ChangeNotice.class, this, "goodsListAction");

    totalLabel.setAlignment(SWT.RIGHT);
  }

  /**
   * 選択が変化した場合に呼び出される。
   */
  public void onSelection(SelectionEvent e) {
    // With no record shown there is nothing to update or announce.
    if (record == null) return;

    // The record is updated before OrderGroupSelected fires, so listeners run after the update
    // call.
    record.update();
    fireEvent(new OrderGroupSelected());

  }


  /**
   * Payload-free notice; ReceiptSearchPanel and SerialGridPanel react to it by refocusing and
   * redrawing.
   */
  public class OrderGroupSelected {
  }

  /**
   * 表示を行う。
   */
  @Override protected void refreshView() {

    if (logger.isTraceEnabled()) logger.trace("setupControls "+record);

    // まず全体を除去
    if (record == null) {
      // Passing null clears the goods list, so no rows from a previous group remain.
      goodsPanel.setOrderGoodsList(null, false);
      serialLabel.setText("");
      totalLabel.setText("");
      returnOrder = false;
      return;
    }

    returnOrder = record.getSuppOrder().sor_return_reason_id != null;

    // まず表示
    goodsPanel.setOrderGoodsList(record.getOrderGoods(), record.getSuppOrder().sor_return_reason_id != null);

    // For example, an sgr_serial of 12 shows as "番号：12".
    serialLabel.setText("番号：" + record.sgr_serial);

    // The heading follows returnOrder; the line then shows the total price, a full-width gap and
    // the adjusted price.
    StringBuilder s = new StringBuilder();
    s.append(returnOrder ? "返品申請合計：" : "発注合計：");
    s.append(record.sgr_total_price.toString() + "　　");
    s.append("修正合計：");
    s.append(record.sgr_adjust_price.toString());
    totalLabel.setText(s.toString());

  }

  public void setGoods(SuppOrderGoods orderGoods) {
    // Used by SerialGridPanel when a chain entry points at goods in this group.
    goodsPanel.selectOrderGoods(orderGoods);
  }

  @MethodAnnotation protected void goodsListAction() {
    // Called on the goods panel's ChangeNotice; it rereads the record's current totals and fires
    // OrderGroupSelected so containers can redraw the grid row.
    totalLabel.setText("発注合計：" + record.sgr_total_price.toString() + "　　" + "修正合計：" + record.sgr_adjust_price.toString());
    fireEvent(new OrderGroupSelected());
  }

  public static class OrderSlipTab extends RecordViewDialog<OrderGroup> {

    public OrderSlipTab(Control control) {
      // The dialog shows an OrderSlipDetailPanel, so the slip appears together with its supplier
      // order.
      super(control, "発注伝票", new OrderSlipDetailPanel());
    }
  }


  public static class OrderSlipDetailPanel extends RecordPanel<OrderGroup> {

    protected SuppOrderPanel orderPanel;
    protected OrderSlipPanel groupPanel;

    OrderSlipDetailPanel() {
      super(OrderGroup.class, false);
      addChild(orderPanel = new SuppOrderPanel());
      addChild(groupPanel = new OrderSlipPanel());
      // Supplier order at the top and the slip panel in the middle of the vertical layout.
      panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(orderPanel.getPanelItem(), groupPanel.getPanelItem(), null));
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void refreshView() {
      // A null record clears both subpanels; otherwise the upper panel gets the group's parent
      // supplier order.
      if (record == null) {
        orderPanel.setRecord(null);
      } else {
        orderPanel.setRecord(record.getSuppOrder());
      }
      // This runs in both cases, so null also reaches the slip panel and clears it.
      groupPanel.setRecord(record);
    }
  }

}
