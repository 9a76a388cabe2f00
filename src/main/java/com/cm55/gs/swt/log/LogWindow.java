/*
 * A window hosting a single LogPanel, which getPanel returns with its exact type.
 */
package com.cm55.gs.swt.log;

import com.cm55.gs.swt.dialog.ServerWindowBase;

public class LogWindow extends ServerWindowBase<LogPanel> {
  
  public LogWindow(String title) {
    super(title, new LogPanel(), false, null);
  }
  
  @Override
  public LogPanel getPanel() {
    return panel;
  }
}
