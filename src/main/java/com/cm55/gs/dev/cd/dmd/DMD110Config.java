/*
 * Device configuration for the printer-type customer display. It gives the name shown for it and
 * makes PrinterOutput the class used to drive it.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Bean;

/**
 * DM-D110用デバイス構成
 */
@Bean
public class DMD110Config extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "EPSON DM-D110シリーズ";
  }

  @Override
  public Class<PrinterOutput> getDeviceClass() {
    return PrinterOutput.class;
  }

}
