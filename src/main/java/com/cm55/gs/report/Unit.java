/*
 * Measurement units keyed by symbol, each converting a value to printer dots; only millimetres
 * exist, and forSymbol gives null for a symbol not in the map.
 */
package com.cm55.gs.report;

import java.util.HashMap;
import java.util.Map;

public enum Unit {
  MM("mm") {
    public int toDots(int dpi, double value) {
      // At 300 dpi, 25.399 mm gives exactly 300 dots.
      return (int)Math.round(dpi * value / mmPerInch);
    }
  };
  
  private static final float mmPerInch = 25.399f;
  public final String  name;
  private static Map<String,Unit> byName = new HashMap<String,Unit>();
  
  static {
    for (Unit unit:Unit.values()) {
      byName.put(unit.name, unit);      
    }
  }
  
  Unit(String symbol) {
    this.name = symbol;
  }
  
  public abstract int toDots(int dpi, double value);
  
  public static Unit forSymbol(String symbol) {
    return byName.get(symbol);
  }
  
}
