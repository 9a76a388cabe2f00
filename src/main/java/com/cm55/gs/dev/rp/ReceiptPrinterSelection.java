/*
 * Marks a printer-or-device selection as the receipt printer's, and labels it in toString with the
 * inherited deviceConfig.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.util.Bean;

/**
 * レシートプリンターを選択するための辞書データ。
 */
@Bean
public class ReceiptPrinterSelection extends PrinterOrDeviceSelection {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return "ReceiptPrinterSelection:" + deviceConfig;
  }
}
