/*
 * A panel that defines no layout or controls beyond what BasePanel provides.
 */
package com.cm55.gs.swt.placeholder;

import com.cm55.gs.swt.lock.BasePanel;

public class PlaceholderPanel extends BasePanel {
  
  public PlaceholderPanel() {
  }
}
