/*
 * Window factory that opens the supplier bill list panel under the title 仕入先買掛一覧.
 */
package com.cm55.gs.swt.supplier.debt.note;

import com.cm55.gs.swt.lock.BasePanel;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先買掛（請求書）一覧のウインドウ
 */
public class SupplierDebtNoteWindow extends BasePanel.PanelFactory<DebtNoteListPanel> {
  public SupplierDebtNoteWindow(Control parentControl) {
    super(parentControl, "仕入先買掛一覧", new DebtNoteListPanel());
  }
}
