/*
 * Builds a table of named columns whose rows hold arbitrary objects, then writes it out as CSV or
 * as an Excel sheet. addColumn records each name's position in columnIndexByName. Each Row sizes
 * its cells array from the column count at creation and uses that map to place values by name.
 * Both writers walk columns and rows in insertion order.
 */
package com.cm55.gs.bl.tableio;

import com.cm55.gs.db.value.GsValue;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.ArrayConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class TableModel {

  private String title;
  private List<Column> columns = new ArrayList<>();
  private Map<String, Integer> columnIndexByName = new HashMap<>();
  private List<Row> rows = new ArrayList<>();


  public TableModel() {
  }
  
  public TableModel setTitle(String title) {
    this.title = title;
    return this;
  }
  
  public String getTitle() {
    return title;
  }
  public void addColumns(String[] columnNames) {
    for (String name: columnNames) addColumn(name);
  }

  /**
   * A column's index is its position at insertion, so the first column added is 0; a repeated name
   * throws before anything changes.
   */
  public Column addColumn(String columnName) {
    if (columnIndexByName.containsKey(columnName))
      throw new IllegalArgumentException("Duplicated name");
    columnIndexByName.put(columnName, columns.size());
    Column column = new Column(columnName);
    columns.add(column);
    return column;
  }

  public Row addRow() {
    Row row = new Row();
    rows.add(row);
    return row;
  }

  /** A column of the table */
  private class Column {
    private String name;
    private Class clazz;

    private Column(String name) {
      this.name = name;
    }

    private String getName() {
      return name;
    }

    private Column setClazz(Class clazz) {
      this.clazz = clazz;
      return this;
    }

    private Class getClazz() {
      return clazz;
    }
  }

  public class Row {
    private Object[] cells;

    private Row() {
      // The array length is fixed here, so all columns must be added before rows. For a column
      // added later, setCell finds an index past the end of this array. Unset cells stay null.
      cells = new Object[columns.size()];
    }

    public <T> Row setCell(String columnName, T data) {
      Integer idx = columnIndexByName.get(columnName);
      if (idx == null)
        throw new IllegalArgumentException("No column name:" + columnName);
      Column column = columns.get(idx);
      cells[idx] = data;
      return this;
    }

    public <T> T getCell(String columnName) {
      Integer idx = columnIndexByName.get(columnName);
      Column column = columns.get(idx);
      return (T) cells[idx];
    }

  }

  public void writeCsv(boolean columnNames, File f) throws IOException {
    PrintStream out = new PrintStream(f);
    try {
      if (columnNames) {
        // The header line maps each Column to its name through ArrayConverter, in the same order
        // as the cells.
        out.println(com.cm55.gs.db.util.CsvUtil.toLine(new ArrayConverter<Column, String>(String.class) {
          @Override
          public String convert(Column column) {
            return column.name;
          }
        }.convertCollection(columns)));
      }
      for (Row row: rows) {
        // Cells go to CsvUtil.toLine unconverted, including nulls for cells never set.
        out.println(com.cm55.gs.db.util.CsvUtil.toLine(row.cells));
      }
    } finally {
      out.close();
    }
  }

  /** Writes the table as an Excel file */
  public void writeExcel(boolean titleIncluded, File f) throws IOException {
    // GsValue cells are converted to their cell values, and any other value is passed to the
    // converter yields null.
    var wb = new ExcelWriter(new ExcelWriter.ValueConverter() {
      @Override
      public Object convert(Object val) {
        if (val instanceof GsValue) {
          return ((GsValue)val).toCellValue();
        }
        return null;
      }
    });
    wb.createSheet("\u5546\u54c1\u30ea\u30b9\u30c8");

    var rowNumber = 0;
    {
      HSSFCellStyle cellStyle = wb.createBorderedStyle(1);
      var colNumber = 0;
      // The header row holds column names, not the title, and it shifts every data row down one
      // row.
      if (titleIncluded) {
        for (Column column: columns) {
          wb.setCell(rowNumber, colNumber, cellStyle, column.name);
          colNumber++;
        }
        rowNumber++;
      }
    }
    {
      HSSFCellStyle leftCellStyle = wb.createBorderedStyle(0);
      HSSFCellStyle rightCellStyle = wb.createBorderedStyle(2);
      for (Row row: rows) {
        Object[] cells = row.cells;
        var colNumber = 0;
        for (Object cell: cells) {
          // Number cells use rightCellStyle and all other cells use leftCellStyle; column
          // positions follow each row's cells array.
          if (cell instanceof Number) {
            wb.setCell(rowNumber, colNumber, rightCellStyle, cell);
          } else {
            wb.setCell(rowNumber, colNumber, leftCellStyle, cell);
          }
          colNumber++;
        }
        rowNumber++;
      }
    }
    wb.write(f);
  }

}
