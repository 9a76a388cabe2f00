/*
 * Reads one spreadsheet column from a SheetRow and turns its text into a typed value, with null
 * meaning missing or unreadable. The base class returns the raw string. The subclasses trim and
 * drop blank values, additionally normalise characters, or parse whole counts and prices.
 * allConvertible applies convert to every row, so a caller can check that a column is complete
 * before using it.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.chars.CharConverter;
import com.cm55.util.chars.CharNormalizer;

public class CellValueReader<T> {
  private static final Logger logger = LogFactory2.getLogger(CellValueReader.class);
  
  public static class StringReader extends CellValueReader<String> {
    public StringReader(ColumnType colFunc) { super(colFunc); }
  }
  
  static class TrimmedStringReader extends StringReader {
    TrimmedStringReader(ColumnType colFunc) { super(colFunc); }
    @Override
    public String convert(SheetRow record) {
      // A cell holding only whitespace gives null, the same as an empty one.
      String value = super.getRawValue(record);
      if (value == null) return null;
      value = value.trim();
      if (value.length() == 0) return null;
      return value;
    }
  }
  
  static class TextReader extends TrimmedStringReader {
    TextReader(ColumnType colFunc) { super(colFunc); }
    @Override
    public String convert(SheetRow record) {
      String value = super.convert(record);
      if (value == null) return null;
      // Character conversion runs first and normalisation second, both on the already trimmed
      // text.
      return CharNormalizer.convert(CharConverter.convert(value));
    }
  }
  
  
  static class CountReader extends CellValueReader<Integer> {
    CountReader(ColumnType colFunc) { super(colFunc); }
    @Override
    public Integer convert(SheetRow record) {
      // Integer text parses directly; otherwise decimal text is rounded, so "12.6" gives 13 and
      // "12.4" gives 12. Null or non-numeric text fails both parses and gives null.
      try {
        return Integer.parseInt(getRawValue(record));
      } catch (Exception ex) {
        try {
          return (int)Math.round(Double.parseDouble(getRawValue(record)));
        } catch (Exception ex2) {
          return null;
        }
      }
    }
  }
  
  static class PriceReader extends CellValueReader<GsPrice> {
    PriceReader(ColumnType colFunc) { super(colFunc); }
    @Override
    public GsPrice convert(SheetRow record) {
      try {
        // Any exception from the GsPrice constructor turns into null, the same as a missing value.
        return new GsPrice(getRawValue(record));
      } catch (Exception ex) {
        return null;
      }
    }
  }
  
  final ColumnType colFunc;
  
  public CellValueReader(ColumnType colFunc) {
    this.colFunc = colFunc;
  }
  public ColumnType getFunc() {
    return colFunc;
  }
  
  public String getRawValue(SheetRow record) {
    return record.getValue(colFunc);
  }
  
  public T convert(SheetRow sr) {
    // The cast is unchecked and matches only when T is String, as in StringReader; the other
    // subclasses override this method.
    return (T)getRawValue(sr);
  }
  
  /**
   * Stops at the first row whose value converts to null; an empty array returns true.
   */
  public boolean allConvertible(SheetRow[] records) {
    if (logger.isTraceEnabled()) logger.trace("checkedValueCompletion " + colFunc.desc);
    for (SheetRow record: records) {
      T value = convert(record);
      if (logger.isTraceEnabled()) logger.trace(record + " ... " + value);
      if (value == null) return false;
    }
    return true;
  }

  
}
