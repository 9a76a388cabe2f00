/*
 * Shows a one-label text summary of the incoming row being entered. Callers pick clear or one of
 * the show methods to suit the row's kind, and each call replaces the whole label text. For a row
 * tied to an order line, showDetail loads that order goods record through the session and builds a
 * multi-line description of it.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

/**
 * 入荷入力中の行の詳細。発注に基づく行では、その発注商品の発注日・数量・入荷済数を表示する。
 */
public class IncomingDetailPanel extends BasePanel {

  /**
   * Has the same name as the label declared in the constructor's layout, so keep the two names
   * equal.
   */
  @FieldMarker public Label2 detailLabel;

  public IncomingDetailPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "詳細", new NamedLabel("detailLabel", "")));
  }

  public void clear() {
    detailLabel.setText("");
  }

  /** 保留行 */
  public void showSuspended() {
    detailLabel.setText("保留中の入荷です");
  }

  /** セット親の行 */
  public void showParent() {
    detailLabel.setText("セット商品の親です。数量は子の行で振り分けます");
  }

  /**
   * 行の詳細を表示する。
   * @param orderGoodsId 発注商品のID。発注に基づかない行ではnull
   */
  public void showDetail(Long orderGoodsId) {
    if (orderGoodsId == null) {
      detailLabel.setText("発注に基づかない入荷です");
      return;
    }
    // A record that cannot be found leaves the label empty instead of keeping the previous row's
    // text.
    SuppOrderGoods orderGoods = session.getRecord(orderGoodsId);
    if (orderGoods == null) {
      clear();
      return;
    }
    SupplierOrder order = orderGoods.getSuppOrder();
    StringBuilder s = new StringBuilder();
    s.append(orderGoods.getDisplayName()).append("\n");
    // The order line is added only when both the owning order and its trace exist; otherwise the
    // text goes straight from the name to the quantities.
    if (order != null && order.getTrace() != null) s.append("発注：").append(order.getTrace().describe()).append("\n");
    // Ordered, received and remaining quantities share one line, separated by full-width spaces.
    s.append("発注数：").append(orderGoods.sog_adjust_qty);
    s.append("　入荷済：").append(orderGoods.sog_done);
    s.append("　残：").append(orderGoods.getRemainingQty());
    detailLabel.setText(s.toString());
  }
}
