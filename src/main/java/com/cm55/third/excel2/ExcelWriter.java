/*
 * Builds an old-format (HSSF) Excel workbook in memory and writes it to a file or stream.
 * createSheet must be called before any cell setter, because it sets the current sheet and its row
 * cache, and every later setter targets that sheet. setCell sends a value, after the optional
 * converter, to the numeric, string or blank setter, and each of those fetches its row through
 * getOrCreateRow. All style factories share the single font made in the constructor.
 */
package com.cm55.third.excel2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 出力用ヘルパ
 */
public class ExcelWriter {
  
  /**
   * converter may be null, in which case setCell uses values unchanged.
   */
  public ExcelWriter(ValueConverter converter) {
    this.converter = converter;
    workbook = new HSSFWorkbook();
    dataFormat = workbook.createDataFormat();
    font = workbook.createFont();
    font.setFontName("ＭＳ ゴシック");
  }
  
  /**
   * If convert returns null, setCell keeps the original value.
   */
  public static interface ValueConverter {
    public Object convert(Object value);
  }
  private ValueConverter converter;
  
  protected HSSFWorkbook workbook;
  protected HSSFDataFormat dataFormat;
  protected HSSFFont font;
  
  /**
   * Index of the next sheet to rename; it rises by one per createSheet, matching creation order.
   */
  protected int sheetIndex;
  protected HSSFSheet sheet;  
  /**
   * Row cache for the current sheet, indexed by row number; a null slot is a row not yet created.
   */
  protected ArrayList<HSSFRow> rows;

  /**
   * 新しいシートを作成する
   */
  public void createSheet(String name) {
    // The sheet is created under a placeholder name, then renamed at its index with encoding flag
    // 1, the same flag setStringCell puts on cells.
    sheet = workbook.createSheet("dummy");
    workbook.setSheetName(sheetIndex++, name, (short)1);
    // A fresh cache keeps rows from the previous sheet from being reused.
    rows = new ArrayList<HSSFRow>();
  }
    
  

  public void setCell(int row, int col, HSSFCellStyle cellStyle, Object value) {
    
    if (value == null) {
      setBlankCell(row, col, cellStyle);
      return;
    }
    
    // Conversion happens after the null check, so null values never reach the converter.
    if (converter != null) {
      Object converted = converter.convert(value);
      if (converted != null) value = converted;
    }
    
    // Any Number is stored as a double (Integer 7 becomes 7.0). Any type other than Number or
    // String raises InternalError naming the class.
    if (value instanceof Number) {
      setNumericCell(row, col, cellStyle, ((Number)value).doubleValue());
    } else if (value instanceof String) {
      setStringCell(row, col, cellStyle, (String)value);
    } else {
      throw new InternalError(""+value.getClass());
    }
  }
  
  /**
   * 数値セルの値を出力する
   */
  public void setNumericCell(int row, int col, HSSFCellStyle cellStyle, double value) {
    HSSFRow r = getOrCreateRow(row);            
    // The column is cast to short, and getOrCreateRow casts the row the same way, so both must fit
    // in 0..32767.
    HSSFCell cell = r.createCell((short)col);
    if (cellStyle != null) cell.setCellStyle(cellStyle);
    cell.setCellValue(value);    
  }
  
  /**
   * 文字列セルに値を出力する
   */
  public void setStringCell(int row, int col, HSSFCellStyle cellStyle, String value) {
    HSSFRow r = getOrCreateRow(row);            
    HSSFCell cell = r.createCell((short)col);
    if (cellStyle != null) cell.setCellStyle(cellStyle);    
    cell.setEncoding((short)1);
    cell.setCellValue(value);
  }
    
  /**
   * Creates an empty cell so a style such as a border still shows where there is no value.
   */
  public void setBlankCell(int row, int col, HSSFCellStyle cellStyle) {
    HSSFRow r = getOrCreateRow(row);
    HSSFCell cell = r.createCell((short)col);
    if (cellStyle != null) cell.setCellStyle(cellStyle);
  }
  
  protected HSSFRow getOrCreateRow(int row) {
    while (rows.size() <= row) rows.add(null);      
    HSSFRow result = rows.get(row);      
    if (result == null) {
      result = sheet.createRow((short)row);
      rows.set(row, result);
    }
    return result;
  }
  
  public HSSFCellStyle createStyle(int align) {
    // Each call adds a new style object to the workbook, so the result should be reused across
    // cells.
    HSSFCellStyle cellStyle = workbook.createCellStyle();
    // An align of 1 centers, 2 right-aligns, and any other value keeps the default alignment.
    switch(align) {
    case 1: cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER); break;
    case 2: cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT); break;
    }
    cellStyle.setFont(font);
    return cellStyle;
  }
    
  public HSSFCellStyle createBorderedStyle(int align) {
    HSSFCellStyle cellStyle = createStyle(align);
    // Border value 1 on all four sides draws a full box around the cell.
    cellStyle.setBorderBottom((short)1);
    cellStyle.setBorderLeft((short)1);
    cellStyle.setBorderRight((short)1);
    cellStyle.setBorderTop((short)1);
    return cellStyle;
  }

  public HSSFCellStyle createLeftTopBottomBorderStyle(int align) {
    // Together with the right-side and top-bottom variants below, this lets a run of adjacent
    // cells share one outer box: left end, middle and right end.
    HSSFCellStyle cellStyle = createStyle(align);
    cellStyle.setBorderBottom((short)1);
    cellStyle.setBorderLeft((short)1);
    cellStyle.setBorderTop((short)1);
    return cellStyle;
  }
  
  public HSSFCellStyle createRightTopBottomBorderStyle(int align) {
    HSSFCellStyle cellStyle = createStyle(align);
    cellStyle.setBorderBottom((short)1);
    cellStyle.setBorderRight((short)1);
    cellStyle.setBorderTop((short)1);
    return cellStyle;
  }

  public HSSFCellStyle createTopBottomBorderStyle(int align) {
    HSSFCellStyle cellStyle = createStyle(align);
    cellStyle.setBorderBottom((short)1);
    cellStyle.setBorderTop((short)1);
    return cellStyle;
  }

  /**
   * Returns the workbook's index for a format pattern such as "#,##0", adding the pattern if it is
   * new.
   */
  public short getFormat(String string) {
    return dataFormat.getFormat(string);
  }

  public void write(File fileToSave) throws IOException {
    FileOutputStream outputStream = new FileOutputStream(fileToSave);
    try {
      // The stream is closed in the finally block even if writing fails.
      workbook.write(outputStream);
    } finally {
      outputStream.close();
    }
  }

  public void write(OutputStream outputStream) throws IOException {
    // Leaves the stream open; the caller closes it.
    workbook.write(outputStream);
  }
  
}
