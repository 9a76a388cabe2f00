/*
 * Serializable bean holding barcode printer settings: driver and printer names plus X and Y print
 * offset adjustments, shown by toString as printer(driver), x, y.
 */
package com.cm55.gs.swt.barcode;

import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * バーコード印刷設定
 */
public class BarcodeSettings {
  
  @Bean
  public static class Def implements Serializable {    
    private static final long serialVersionUID = 1L;

    public String driverName;

    public String printerName;
    
    public int adjustX;
    
    public int adjustY;

    @Override
    public String toString() {
      return ""+printerName+"("+driverName+")"+", "+adjustX+", "+adjustY;
    }
  }
}
