/*
 * Single-label panel that shows an order's trace description and status text, or blanks the label
 * when no order is given.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.util.FieldMarker;

/**
 * 発注書の履歴表示。発注の日時・端末・担当と状態を表示する。
 */
public class OrderHistoryPanel extends BasePanel {

  /**
   * Its name matches the NamedLabel created in the constructor; keep them equal.
   */
  @FieldMarker public Label2 historyLabel;

  public OrderHistoryPanel() {
    panelItem = new ControllerItem(this, new NamedLabel("historyLabel", ""));
  }

  /** 発注書の履歴を表示する。nullならクリアする */
  public void showHistory(SupplierOrder order) {
    if (order == null) {
      historyLabel.setText("");
      return;
    }
    // Builds one line: the trace description, then the status description after a full-width
    // space.
    historyLabel.setText("発注：" + order.getTrace().describe() + "　状態：" + order.getStatus().desc);
  }
}
