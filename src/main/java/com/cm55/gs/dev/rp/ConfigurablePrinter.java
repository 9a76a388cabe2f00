/*
 * Stores the device configuration handed to configure, so subclasses can read it while printing.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

/**
 * 設定可能なプリンターの共通実装
 *
 * @param <T>
 */
public abstract class ConfigurablePrinter<T extends DeviceConfig> implements ReceiptOutput {

  protected T config;

  public void configure(T config) {
    this.config = config;
  }
}
