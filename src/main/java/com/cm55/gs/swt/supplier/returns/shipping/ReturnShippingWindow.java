/*
 * Builds the return shipping window by passing the parent control, the title 返品発送 and a new
 * ReturnShippingListPanel to the BasePanel.PanelFactory superclass.
 */
package com.cm55.gs.swt.supplier.returns.shipping;

import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 返品発送のウインドウ
 */
public class ReturnShippingWindow extends BasePanel.PanelFactory<ReturnShippingListPanel> {
  public ReturnShippingWindow(Control parentControl) {
    super(parentControl, "返品発送", new ReturnShippingListPanel());
  }
}
