/*
 * Reads an Excel workbook with the jxl library and flattens every sheet into one array of string
 * rows. readFile opens the file, hands the stream to readStream and closes it afterwards.
 * readStream walks the sheets in index order and appends each row of cell contents, so rows of
 * later sheets follow earlier ones with no separator, and row lengths can differ between sheets.
 */
package com.cm55.third.excel;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Excelブック読み込みを行うためのシンプルなユーティリティクラスである。<br>
 */
public class ExcelReader {
  private static final Logger log = LogFactory2.getLogger(ExcelReader.class);

  public static String[][] readFile(File file) throws Exception {    

    InputStream in = new FileInputStream(file);
    try {
      return readStream(in);
    } finally {
      // A failed close is ignored so that the result or exception from readStream is what reaches
      // the caller.
      try {in.close();} catch (IOException ex) {}
    }
    
  }
  
  public static String[][] readStream(InputStream in) throws Exception {
    List<String []>rowList = new ArrayList<String []>();
    
    Workbook workbook = Workbook.getWorkbook(in);
    int sheetCount = workbook.getNumberOfSheets();
    if (log.isTraceEnabled()) log.trace("sheetCount:"+sheetCount);
    
    for (int sh = 0; sh < sheetCount; sh++) {
      Sheet sheet = workbook.getSheet(sh);
      
      int colCount = sheet.getColumns();
      int rowCount = sheet.getRows();
      if (log.isTraceEnabled()) log.trace("sheet:"+sh+", rowCount:" + rowCount + ", colCount:" + colCount);
      for (int y = 0; y < rowCount; y++) {
        // The width comes from sheet.getColumns(), so all rows of one sheet have the same length.
        String[] row = new String[colCount];
        for (int x = 0; x < colCount; x++) {
          Cell cell = sheet.getCell(x, y);
          row[x] = cell.getContents();
        }
        rowList.add(row);
      }
      
    }
    
    // For example, sheets of 3 and 2 rows give a 5-row array; a workbook without rows gives an
    // empty array.
    return rowList.toArray(new String [0][]);
    
  }

  
  

}
