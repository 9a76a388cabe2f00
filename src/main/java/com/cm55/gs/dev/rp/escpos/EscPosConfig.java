/*
 * Printer-name configuration for an ESC/POS printer. It keeps the model and paper width as enum
 * ordinals in plain int fields and names EscPosPrinter as the class to build. Each enum's
 * descriptions array lists the desc strings in declaration order, so index i in it matches ordinal
 * i.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;

/**
 * エプソン規格、prnnameのプリンター設定
 */
@Bean
public class EscPosConfig extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;

  public enum Model {  TMT88("TM-T88");

    public final String desc;
    Model(String desc) {
      this.desc = desc;
    }
    /**
     * Built once when the class loads, from values() in declaration order.
     */
    public static final String[]descriptions = new ArrayConverter<Model, String>(String.class) {
      @Override
      public String convert(Model v) { return v.desc; }
    }.convertToArray(values());
  };

  public enum PaperWidth {
    Paper80("80mm", 576), Paper58("58mm", 408);
    public final String desc;
    public final int pixels;
    PaperWidth(String desc, int pixels) { this.desc = desc; this.pixels = pixels;}
    public static final String[]descriptions = new ArrayConverter<PaperWidth, String>(String.class) {
      @Override
      public String convert(PaperWidth v) { return v.desc; }
    }.convertToArray(values());
   };

  public int model = 0;
  /**
   * Defaults to 80mm paper. getPaperWidth maps the stored ordinal back, and a value outside the
   * enum range throws ArrayIndexOutOfBoundsException.
   */
  public int paper = PaperWidth.Paper80.ordinal();

  public PaperWidth getPaperWidth() { return PaperWidth.values()[paper]; }

  @Override
  public String getName() {
    return "EPSON ESC/POSプリンタ";
  }

  @Override
  public Class<EscPosPrinter> getPrinterClass() {
    return EscPosPrinter.class;
  }

}
