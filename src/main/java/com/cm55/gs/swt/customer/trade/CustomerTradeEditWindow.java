/*
 * Defines a window registered with a launcher dialog under a title and typed to take and return a
 * SaleModel. The launcher ignores its input and returns null as its output, and the window's init
 * does nothing.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.swt.lock.BasePanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客取引を編集するためのウィンドウ。
 */
public class CustomerTradeEditWindow extends BasePanel {

  public static class CustomerTradeEditLauncher extends DialogBase<CustomerTradeEditWindow, SaleModel> {

    public CustomerTradeEditLauncher(Control parentControl) {
      super(parentControl, "顧客取引編集", new CustomerTradeEditWindow());
    }

    @Override
    protected void setInput(SaleModel value) {
    }

    @Override
    protected SaleModel getOutput() {
      return null;
    }
  }

  private final static Log log = LogFactory.getLog(CustomerTradeEditWindow.class);

  @Override
  protected void init() {
  }

}
