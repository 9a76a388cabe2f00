/*
 * Device page whose config holds only a printer name, edited through an embedded PrinterNamePanel.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig.PrinterName;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * プリンタ名のみを指定する周辺機器パネル。
 *
 */
public class PrinterNameDevicePanel extends DeviceConfigPanel<PrinterName> {

  private static final Logger log = LogFactory2.getLogger(PrinterNameDevicePanel.class);

  protected PrinterNamePanel printerPanel;

  protected PrinterName config;

  public PrinterNameDevicePanel() {

    addPanel(printerPanel = new PrinterNamePanel());
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(printerPanel.getItem(), null, null));
  }

  @Override
  protected void bindEvents() {
  }

  @Override
  public Class<PrinterName> getConfigClass() {
    return PrinterName.class;
  }

  /**
   * Requires a non-null config. A name that is not among SWT's installed printers shows as empty
   * and would be committed as null.
   */
  @Override
  public void setConfig(PrinterName config) {
    this.config = config;
    printerPanel.setPrinter(this.config.printerName);
  }

  /**
   * Returns false until a config is set. Otherwise it copies the chosen printer name, which may be
   * null, into that config.
   */
  @Override
  public boolean commitOutput() {
    if (config == null)
      return false;
    config.printerName = printerPanel.getPrinter();
    return true;
  }
}
