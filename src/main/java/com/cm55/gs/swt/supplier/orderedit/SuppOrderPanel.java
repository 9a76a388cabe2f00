/*
 * Displays a supplier order in two labels: the first holds supplier name, trace and slip serial
 * range, and the second holds the price totals. The totals' headings switch when
 * sor_return_reason_id is non-null. refreshView clears both labels when the record is null.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

/**
 * 発注伝票パネル。
 * このパネルが表示する情報はSupplierOrder中のデータからのみ構成される。
 */
public class SuppOrderPanel extends RecordPanel<SupplierOrder> {

  private static final Log log = LogFactory.getLog(SuppOrderPanel.class);

  @FieldMarker
  public Label label1;

  @FieldMarker
  public Label label2;

  public SuppOrderPanel() {
    super(SupplierOrder.class, false);
    // label1 and label2 are bound by name to the @FieldMarker fields.
    panelItem = new ControllerItem(this, new ItemList(new Item2[] {
      new LabelItem("label1", ""),
      new LabelItem("label2", "")
    }));
  }

  @Override
  protected void initialize() {
  }

  /**
   * 表示を構成する。
   */
  @Override
  protected void refreshView() {
    if (log.isTraceEnabled()) log.trace("setupControls "+record);
    if (record == null) {
      label1.setText("");
      label2.setText("");
      return;
    }
    SupplierOrder suppOrder = record;
    StringBuilder s = new StringBuilder();
    s.append(suppOrder.getSupplier().getName()+"　　");
    s.append(suppOrder.getTrace().toDisplayString()+"　　");
    // For a range 100 to 104 this reads "伝票番号：100～104".
    s.append("伝票番号：" + suppOrder.sor_serial_start + "～" + suppOrder.sor_serial_end);
    label1.setText(s.toString());
    // 返品申請かどうかで見出しを切り替える
    boolean rtn = suppOrder.sor_return_reason_id != null;
    StringBuilder s1 = new StringBuilder();
    s1.append(rtn ? "返品申請合計：" : "発注合計：");
    s1.append(suppOrder.sor_total_price.toString() + "　　");
    s1.append("修正合計：");
    s1.append(suppOrder.sor_adjust_price.toString()+"　　");
    s1.append(rtn ? "発送済合計：":"入荷済合計：");
    s1.append(suppOrder.sor_done_price.toString()+"　　");
    s1.append(rtn ? "仕入(赤)合計：":"仕入合計：");
    s1.append(suppOrder.sor_buying_price.toString()+"　　");
    s1.append(rtn ? "未発送合計：" : "未納合計：");
    // The outstanding amount is the adjusted total minus the done total: 5000 adjusted and 3000
    // done gives 2000.
    s1.append(suppOrder.sor_adjust_price.subtract(suppOrder.sor_done_price).toString());
    label2.setText(s1.toString());
  }
}
