/*
 * View-only form of the buying detail dialog that shows the slip's recorded deduction through a
 * DeductionDiffPanel; readOnly is set once in the constructor.
 */
package com.cm55.gs.swt.supplier.buying.edit;

import com.cm55.gs.swt.supplier.buying.DeductionDiffPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入表示。仕入伝票の明細と、値引およびその値引で解消した仕入単価異常を表示する。
 */
public class BuyingViewDialog extends BuyingDetailDialog {

  public BuyingViewDialog(Control parent) {
    super(parent, "仕入表示", new BuyingDetailPanel(null, new DeductionDiffPanel()));
    setReadOnly(true);
  }
}
