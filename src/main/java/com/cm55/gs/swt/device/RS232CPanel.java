/*
 * Edits an RS232C config: port text, speed number, and radio rows for data bits, stop bits and
 * parity. Radio positions map to enum ordinals, so each descriptions array must list its entries
 * in the same order as its enum's values().
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig.RS232C;
import com.cm55.gs.dev.SerialSettings.DataBits;
import com.cm55.gs.dev.SerialSettings.Parity;
import com.cm55.gs.dev.SerialSettings.StopBits;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextInput;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RS232C周辺機器のパネル
 */
public class RS232CPanel extends DeviceConfigPanel<RS232C> {

  private static final Log log = LogFactory.getLog(RS232CPanel.class);

  protected RS232C config;

  public @FieldMarker TextInput portEdit;
  public @FieldMarker EditBase speedEdit;
  public @FieldMarker RowPanel dataBitsRadios;
  public @FieldMarker RowPanel stopBitsRadios;
  public @FieldMarker RowPanel parityRadios;

  public RS232CPanel() {

    Item2 item = new PairedGroup(
      new Item2[] { 
        new NamedLabel(null, "ポート"), new Bind("portEdit",TextInput.class) , 
        new NamedLabel(null, "速度"), new Bind("speedEdit",EditBase.class) , 
        new NamedLabel(null, "データビット"), new RadioItem("dataBitsRadios", DataBits.descriptions, null), 
        new NamedLabel(null, "ストップビット"), new RadioItem("stopBitsRadios", StopBits.descriptions, null), 
        new NamedLabel(null, "パリティ"), new RadioItem("parityRadios", Parity.descriptions, null)
      }
    );
    panelItem = new ControllerItem(this, item);
  }

  @Override
  protected void bindEvents() {
  }

  private final void initLocal() {
  }

  @Override
  public Class<RS232C> getConfigClass() {
    return RS232C.class;
  }

  /**
   * config must be non-null. Each enum is shown by its ordinal; for example, a config holding the
   * third Parity constant selects the third parity radio.
   */
  @Override
  public void setConfig(RS232C config) {
    if (log.isTraceEnabled()) log.trace("setInput " + this.config);
    this.config = config;
    portEdit.setText(this.config.port );
    speedEdit.setIntValue(this.config.speed);
    dataBitsRadios.select(this.config.getDataBits().ordinal());
    stopBitsRadios.select(this.config.getStopBits().ordinal());
    parityRadios.select(this.config.getParity().ordinal());
  }

  /**
   * Returns false until setConfig has run. Otherwise it reads each radio index back through
   * values(), the inverse of setConfig, so picking stop-bits radio 0 stores StopBits.values()[0].
   * The port text and integer speed are copied as entered.
   */
  @Override
  public boolean commitOutput() {
    if (config == null) return false;
    config.port = portEdit.getText();
    config.speed = speedEdit.getInt();
    config.setDataBits(DataBits.values()[dataBitsRadios.getSelectionIndex()]);
    config.setStopBits(StopBits.values()[stopBitsRadios.getSelectionIndex()]);
    config.setParity(Parity.values()[parityRadios.getSelectionIndex()]);
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    return true;
  }
}
