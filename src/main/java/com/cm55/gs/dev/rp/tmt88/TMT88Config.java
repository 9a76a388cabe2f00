/*
 * Printer-name setting that returns a fixed display name and names this package's Tmt88Printer as
 * the class to build from it. The printer is chosen by the printerName field it inherits.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Bean;

/**
 * EPSON TM-T88をOSのプリンタドライバを通して使う設定
 */
@Bean
public class TMT88Config extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "EPSON TM-T88";
  }

  @Override
  public Class<Tmt88Printer> getPrinterClass() {
    return Tmt88Printer.class;
  }
}
