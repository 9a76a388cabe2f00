/*
 * NameListPanel for payment causes. It lists only records whose pyc_system is null and reads and
 * writes the pyc_name field as the editable name. A nested factory opens the panel as a window
 * titled 支払要因リスト.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.NameListPanel;

import org.eclipse.swt.widgets.Control;

/**
 * 支払要因の一覧と編集。
 * システムが使う要因（pyc_systemのあるもの）は表示しない。
 */
public class PayCausePanel extends NameListPanel<PaymentCause> {

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/payment/PayCause.html");
  }

  public PayCausePanel() {
    super(PaymentCause.class, "支払要因", "支払要因の名称を入力", "名称変更", "支払要因の名称を変更");
  }

  @Override
  protected PaymentCause[] loadRecords(RecordStore<PaymentCause> store) {
    // The store is cast to PaymentCauseDao to run a where-clause query. Causes with pyc_system set
    // are left out and so cannot be renamed here.
    return ((PaymentCause.PaymentCauseDao)store).findWhere(null, "pyc_system is null");
  }

  @Override
  protected String getName(PaymentCause rec) {
    return rec.pyc_name;
  }

  @Override
  protected void setName(PaymentCause rec, String name) {
    // Only the field is changed. Storing the record is left to the base panel.
    rec.pyc_name = name;
  }

  /** 支払要因リストのダイアログ */
  public static class PayCauseDialog extends BasePanel.PanelFactory<PayCausePanel> {
    public PayCauseDialog(Control parentControl) {
      super(parentControl, "支払要因リスト", new PayCausePanel());
    }
  }
}
