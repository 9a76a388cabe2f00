/*
 * Shows amounts in a right-aligned label, filled from a GsPrice's display string or from a plain
 * long through PriceFormat, or blanked.
 */
package com.cm55.gs.swt;

import com.cm55.ui.LabelControl;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.PriceFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 価格ラベル
 *
 */
public class AmountLabel extends LabelControl {
  
  @Override
  public Control createControl(Composite parent) {
    // Right alignment is applied after the parent builds the control, so the inherited
    // createControl must return a Label for this cast to succeed.
    Control control = super.createControl(parent);
    ((Label)control).setAlignment(SWT.RIGHT);
    return control;
  }
  
  public void setAmount(GsPrice price) {
    setText(price.toDisplayString());
  }
  
  /**
   * Formats a plain long through PriceFormat, with no GsPrice needed.
   */
  public void setNumber(long value) {
    setText(PriceFormat.toString(value));
  }
  
  public void clear() {
    setText("");
  }
}
