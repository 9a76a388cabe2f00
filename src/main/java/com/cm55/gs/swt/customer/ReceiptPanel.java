/*
 * Shows one customer receipt read-only: four text lines for customer, remit date, method and
 * amounts, with a remarks area below them. refreshView rebuilds every line from the record on each
 * call and blanks them all when there is no record.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SizedItem;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

public class ReceiptPanel extends RecordPanel<CustomerReceiving> {

  private static final Log log = LogFactory.getLog(ReceiptPanel.class);

  @FieldMarker
  public Label customerLabel;
  @FieldMarker
  public Label moneyLabel;
  @FieldMarker
  public Label methodLabel;
  @FieldMarker
  public Label remitLabel;
  /**
   * Remarks area, 50 high in the layout and made read-only in initialize.
   */
  @FieldMarker
  public SizedBase remarksArea;

  public ReceiptPanel() {
    super(CustomerReceiving.class, false);
    if (log.isTraceEnabled()) log.trace("ReceivingPanel");
    Item2 params = new ItemList(new Item2[] { //
        // ラベル
        new LabelItem("customerLabel", ""), //
        new LabelItem("remitLabel", ""), //
        new LabelItem("methodLabel", ""), //
        new LabelItem("moneyLabel", ""), //
    });

    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(params, //
        new SizedItem(-1, 50, new Bind("remarksArea", SizedBase.class)), null // 備考
    ));
  }

  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");

    remarksArea.setEditable(false);

  }

  @Override
  protected void refreshView() {
    // A refresh that arrives after the panel is disposed is skipped.
    if (this.isDisposed()) return;

    if (record == null) {
      customerLabel.setText("");
      moneyLabel.setText("");
      methodLabel.setText("");
      remitLabel.setText("");
      remarksArea.setText("");
      return;
    }

    // 金額
    StringBuilder s = new StringBuilder();
    // The deemed amount is added only when a transfer fee or a discount was shown: with both zero
    // the label holds just the received amount, while a nonzero fee adds the fee and then the
    // deemed amount from getNetAmount.
    boolean needDeemed = false;
    s.append("入金金額：" + record.crc_amount.toString() + "円　　");
    if (record.crc_transfer_fee.isNonZero()) {
      s.append("手数料負担：" + record.crc_transfer_fee.toString() + "円　　");
      needDeemed = true;
    }

    if (record.crc_discount.isNonZero()) {
      s.append("入金値引：" + record.crc_discount.toString() + "円　　");
      needDeemed = true;
    }
    if (needDeemed) s.append("みなし入金額：" + record.getNetAmount().toString() + "円");

    moneyLabel.setText(s.toString());

    // 方法
    StringBuilder s1 = new StringBuilder();
    s1.append("入金方法：" + record.getMethod().cpm_name);
    // The bank name is appended in brackets only when the receipt has a bank.
    Bank bank = record.getBank();
    if (bank != null) {
      s1.append("（" + bank.bnk_name + "）");
    }
    methodLabel.setText(s1.toString());

    if (record.crc_remit_date != null) {
      remitLabel.setText("入金日：" + record.crc_remit_date.toString());
    } else {
      remitLabel.setText("(入金日未指定)");
    }

    // 顧客ラベル
    if (record.crc_customer_id != null) {
      // The customer is looked up through the session on every refresh to build its code, name and
      // description.
      CustomerInfo info = CustomerInfo.find(session, record.crc_customer_id);
      customerLabel.setText(info.code + "：" + info.name + " 　　" + info.getDescription());
    } else {
      customerLabel.setText("(顧客未指定)");
    }

    remarksArea.setText(record.crc_remarks);

  }

  @Override
  public void onSessionClear() {
    if (log.isTraceEnabled()) log.trace("disposed");
    super.onSessionClear();
  }

}
