/*
 * Wraps a JProgressBar with range 0 to 100 that paints its percentage as text.
 */
package com.cm55.swing;

import javax.swing.JProgressBar;

import com.cm55.ui2.ProgressBar2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class ProgressItem extends ComponentItem<JProgressBar> implements ProgressBar2 {

  private static final Logger log = LogFactory2.getLogger(ProgressItem.class);
  
  public ProgressItem() {
    component = new JProgressBar(0, 100);
    component.setStringPainted(true);
  }

  @Override
  public void setProgress(int progress) {
    // JProgressBar moves a value outside 0 to 100 to the nearest bound.
    component.setValue(progress);
  }

  @Override
  public JProgressBar realize() {
    return component;
  }

}
