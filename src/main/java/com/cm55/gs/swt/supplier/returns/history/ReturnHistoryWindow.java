/*
 * Window factory that opens a new ReturnHistoryPanel under the given parent with a fixed title.
 */
package com.cm55.gs.swt.supplier.returns.history;

import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入返品履歴のウインドウ
 */
public class ReturnHistoryWindow extends BasePanel.PanelFactory<ReturnHistoryPanel> {
  public ReturnHistoryWindow(Control parentControl) {
    super(parentControl, "仕入返品履歴", new ReturnHistoryPanel());
  }
}
