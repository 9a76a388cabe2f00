/*
 * Lets the user choose the starting value for customer codes and applies it when the dialog
 * closes. The constructor binds one text edit to valueEdit. InitialValueDialog's getOutput calls
 * applyInitialValue, which passes the entered number to the customer store's issueCode and reports
 * success only when the returned code matches.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class CustomerCodeInitPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(CustomerCodeInitPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/setting/CustomerCodeInit.html");
  }

  @FieldMarker
  public EditBase valueEdit;

  public CustomerCodeInitPanel() {
    Item2 item = new TextItem(null, "顧客コードの初期値を決めてください", new Bind("valueEdit", EditBase.class));
    panelItem = new ControllerItem(this, item);
  }

  /**
   * Returns true only when issueCode gives back exactly the requested value; every other path
   * shows a notice and returns null. For example, 0 stops at the range check before the store is
   * touched, and 100 answered with 250 reports 250 as the next value.
   */
  public Boolean applyInitialValue() {
    int initialValue = valueEdit.getInt();
    if (initialValue < 1) {
      SwtUtils.showNotice(getShell(), "初期値は１以上でなければいけません");
      return null;
    }
    CustomerStore store = (CustomerStore)session.getDao(Customer.class);
    int finalValue = store.issueCode(initialValue);

    if (finalValue == initialValue) {
      SwtUtils.showAlert(getShell(), initialValue + " に設定されました。");
      return true;
    }
    SwtUtils.showNotice(getShell(), "設定できません。次の値は " + finalValue + " です");
    return null;
  }

  public static class InitialValueDialog extends BaseDialog<CustomerCodeInitPanel, Boolean> {
    public InitialValueDialog(Control parent) {
      super(parent, "顧客コード初期値設定", new CustomerCodeInitPanel());
      // The shell is sized to fit the single-field panel.
      getShell().pack();
      skipBounds = true;
    }

    @Override
    protected Boolean getOutput() {
      return panel.applyInitialValue();
    }
  }
}
