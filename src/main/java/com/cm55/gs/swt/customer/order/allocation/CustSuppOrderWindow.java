/*
 * Window factory titled 客注振分 that uses a newly created CustSuppOrderPanel as its content.
 */
package com.cm55.gs.swt.customer.order.allocation;

import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 客注振分のウインドウ
 */
public class CustSuppOrderWindow extends BasePanel.PanelFactory<CustSuppOrderPanel> {
  public CustSuppOrderWindow(Control parentControl) {
    super(parentControl, "客注振分", new CustSuppOrderPanel());
  }
}
