/*
 * Edits an EscPosConfig through a shared printer-name chooser plus radio rows for model and paper
 * width. The radio positions are stored in the config as indices into Model.descriptions and
 * PaperWidth.descriptions.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.rp.escpos.EscPosConfig;
import com.cm55.gs.dev.rp.escpos.EscPosConfig.Model;
import com.cm55.gs.dev.rp.escpos.EscPosConfig.PaperWidth;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * EscPosの設定パネル。
 *
 */
public class EscPosPanel extends DeviceConfigPanel<EscPosConfig> {

  private static final Logger log = LogFactory2.getLogger(EscPosPanel.class);

  protected EscPosConfig config;

  private PrinterNamePanel printerPanel;

  public @FieldMarker RowPanel modelRadios;
  public @FieldMarker RowPanel paperRadios;

  public EscPosPanel() {
    
    addPanel(printerPanel = new PrinterNamePanel());

    Item2 settingsItem = new ItemList(new Item2[] {
      printerPanel.getItem(),
      new TextItem(null, "機種", new RadioItem("modelRadios", Model.descriptions, null)),
      new TextItem(null, "紙幅", new RadioItem("paperRadios", PaperWidth.descriptions, null))
    });
    
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(settingsItem, null, null));
  }

  @Override
  public Class<EscPosConfig> getConfigClass() {
    return EscPosConfig.class;
  }

  /**
   * config must be non-null, and it is kept so that commitOutput writes back into the same object.
   * setPrinter clears a printer name that is not in SWT's current printer list, so a later commit
   * stores null for it.
   */
  @Override
  public void setConfig(EscPosConfig config) {
    if (log.isTraceEnabled()) log.trace("setInput " + config);
    this.config = config;
    printerPanel.setPrinter(config.printerName);
    modelRadios.select(config.model);
    paperRadios.select(config.paper);
  }

  /**
   * Returns false until setConfig has run. Otherwise it overwrites printerName, model and paper in
   * place with the widgets' current values.
   */
  @Override
  public boolean commitOutput() {
    if (config == null) return false;
    config.printerName = printerPanel.getPrinter();
    config.model = modelRadios.getSelectionIndex();
    config.paper = paperRadios.getSelectionIndex();
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    return true;
  }
}
