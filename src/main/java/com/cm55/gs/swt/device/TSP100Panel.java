/*
 * Edits a TSP100Config through a printer-name chooser plus one radio row for paper size. The paper
 * size is stored in the config as the radio's index into PaperSize.DESCRIPTIONS.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.rp.tsp100.TSP100Config;
import com.cm55.gs.dev.rp.tsp100.TSP100Config.PaperSize;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * TSP100の設定パネル。
 *
 */
public class TSP100Panel extends DeviceConfigPanel<TSP100Config>  {

  private static final Logger log = LogFactory2.getLogger(TSP100Panel.class);

  protected TSP100Config config;

  private PrinterNamePanel printerPanel;

  public @FieldMarker RowPanel paperRadios;

  public TSP100Panel() {
    
    addPanel(printerPanel = new PrinterNamePanel());

    Item2 settingsItem = new ItemList(new Item2[] {
      printerPanel.getItem(),
      new RadioItem("paperRadios", PaperSize.DESCRIPTIONS, null)
    });
    
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(settingsItem, null, null));
  }

  @Override
  public Class<TSP100Config> getConfigClass() {
    return TSP100Config.class;
  }

  /**
   * config must be non-null and is kept for commitOutput. A printer name that is not currently
   * installed is cleared, so committing without a new pick stores null.
   */
  @Override
  public void setConfig(TSP100Config config) {
    if (log.isTraceEnabled()) log.trace("setInput " + this.config);
    this.config = config;
    printerPanel.setPrinter(this.config.printerName);
    paperRadios.select(this.config.paper);
  }

  /**
   * Returns false before any setConfig. Otherwise it overwrites printerName and paper in the held
   * config with the widgets' values.
   */
  @Override
  public boolean commitOutput() {
    if (config == null) return false;
    config.printerName = printerPanel.getPrinter();
    config.paper = paperRadios.getSelectionIndex();
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    return true;
  }
}
