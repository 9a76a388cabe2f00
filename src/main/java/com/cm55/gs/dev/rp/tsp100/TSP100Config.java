/*
 * Holds the TSP100 settings as a bean: the inherited printer name plus the chosen paper size. The
 * paper size is kept as an enum ordinal and turned back into a PaperSize, whose pixel width
 * Tsp100Printer uses as the page width.
 */
package com.cm55.gs.dev.rp.tsp100;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;

@Bean
public class TSP100Config extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;
  
  public enum PaperSize {
    Paper72("72mm", 576),
    Paper51("51mm", 408);
    PaperSize(String desc, int pixels) {
      this.desc = desc;
      this.pixels = pixels;
    }
    
    public final String desc;
    public final int pixels;
    
    /**
     * Built in values() order, so index i matches ordinal i, the number stored in paper.
     */
    public static final String[] DESCRIPTIONS = new ArrayConverter<PaperSize, String>(String.class) {
      @Override
      public String convert(PaperSize value) {
        return value.desc;
      }
    }.convertToArray(PaperSize.values());
  }

  /**
   * Stored as an ordinal, so reordering the enum constants would change the meaning of saved
   * values. The default is Paper72.
   */
  public int paper = PaperSize.Paper72.ordinal();

  public PaperSize getPaperSize() {
    // Any value outside 0..1 throws ArrayIndexOutOfBoundsException.
    return PaperSize.values()[paper];
  }

  @Override
  public String getName() {
    return "スター精密 TSP100シリーズ";
  }

  @Override
  public Class<Tsp100Printer> getPrinterClass() {
    return Tsp100Printer.class;
  }

}
