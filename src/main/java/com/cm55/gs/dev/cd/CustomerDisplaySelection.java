/*
 * Stores a terminal's customer display choice as a serializable bean preference, using the
 * inherited deviceConfig field.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.util.Bean;

/**
 * CustomerDisplayの接続形式。
 */
@Bean
public class CustomerDisplaySelection extends PrinterOrDeviceSelection {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return "CustomerDisplaySelection:" + deviceConfig;
  }

}
