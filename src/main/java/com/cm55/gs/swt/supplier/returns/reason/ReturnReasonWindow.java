/*
 * Window factory that opens a new ReturnReasonPanel under the given parent with a fixed title.
 */
package com.cm55.gs.swt.supplier.returns.reason;

import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入返品理由リストのウインドウ
 */
public class ReturnReasonWindow extends BasePanel.PanelFactory<ReturnReasonPanel> {
  public ReturnReasonWindow(Control parentControl) {
    super(parentControl, "仕入返品理由リスト", new ReturnReasonPanel());
  }
}
