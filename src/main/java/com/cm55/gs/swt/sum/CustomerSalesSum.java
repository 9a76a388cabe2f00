/*
 * Customer-classification sales summary that supplies the base summary with a CustomerGoodsPanel
 * and a customer session model.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.sales.CustomerSessionDomain;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.detail.CustomerGoodsPanel;
import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 客別売上集計
 *
 */
public class CustomerSalesSum extends SalesSumBase {

  @Override
  protected HelpPage helpPage() {
    return new HelpPage("window/counting/CustomerTreeSalesSum.html");
  }

  public static class CustomerSalesSumFactory extends BasePanel.PanelFactory<CustomerSalesSum> {
    public CustomerSalesSumFactory(Control parentControl) {
      super(parentControl, "顧客分類別売上集計", new CustomerSalesSum());
    }
    @Override
    public void prepare(Session session) {
      // The panel is attached to the session and shell before its model is set, and only then is
      // it opened.
      panel.attach(session, getShell());
      panel.setModel(new CustomerSessionDomain(session));
      open(session);
    }
  }

  public CustomerSalesSum() {
    // No extra item is added under the goods panel.
    super(new CustomerGoodsPanel(), null);
  }

}
