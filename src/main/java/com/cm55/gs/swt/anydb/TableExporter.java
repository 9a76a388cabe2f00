/*
 * Writes a query result to a file as an Excel sheet or a CSV file. createTable first copies the
 * result's columns and rows into an ExcelTable. Exporter.SheetExporter then writes that table with
 * an Excel or CSV writer. Progress is reported through a ProgressTracker, and callers may pass
 * null for it.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.db.export.Exporter;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.Serializable;

public class TableExporter {
  private static final Logger logger = LogFactory2.getLogger(TableExporter.class);

  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;

    // 出力先ディレクトリ
    public String destDir;

  }

 

  /**
   * Excelでエクスポートする。
   * @param progRoot 進捗
   * @param result 結果表
   * @param destFile 出力先ファイル
   * @throws Exception if occured
   */
  public void exportExcel(ProgressTracker progRoot, AnyDatabase.ResultAccepter result, File destFile) throws Exception {
    export(progRoot, result, destFile, true);
  }

  
  /**
   * CSVでエクスポートする。
   * @param progRoot 進捗
   * @param result 結果表
   * @param destFile 出力先ファイル
   * @throws Exception if occured
   */
  public void exportCsv(ProgressTracker progRoot, AnyDatabase.ResultAccepter result, File destFile) throws Exception {
    export(progRoot, result, destFile, false);
  }
  
  @SuppressWarnings("rawtypes")
  private void export(ProgressTracker progRoot, AnyDatabase.ResultAccepter result, File destFile, boolean excel) throws Exception {
    // Without a tracker a new one is created, so the rest of the method never checks for null.
    if (progRoot == null) progRoot = new ProgressTracker();

    // エクスポート可能なテーブルを作成する
    ProgressTracker progArray = progRoot.createChild(null, 2);
    // The child tracker gets two units, and one of them is handed to createTable for building the
    // table.
    com.cm55.gs.excel.ExcelTable table = createTable(progArray.createChild(null, 1), result);

    // 出力形式を選ぶ
    @SuppressWarnings("unchecked")
    Exporter.TableWriter onlyTableExporter;
    if (excel) {
      onlyTableExporter = new Exporter.ExcelWriter();
    } else {
      onlyTableExporter = new Exporter.CsvWriter();
    }
    
    // テーブルをファイルに出力する
    new Exporter.SheetExporter<>(onlyTableExporter).export(null, "外部データベーステーブル", table, destFile);
    progRoot.done();
  }

  /**
   * 結果の表を生成する。
   */
  private com.cm55.gs.excel.ExcelTable createTable(ProgressTracker progRoot, AnyDatabase.ResultAccepter result) {

    if (logger.isTraceEnabled())
      logger.trace("createTable");

    if (progRoot == null) progRoot = new ProgressTracker();

    // 結果行カラム数と同じ数だけテーブルにカラムを作成する。
    int colCount = result.columns.length;
    com.cm55.gs.excel.ExcelTable table = new com.cm55.gs.excel.ExcelTable();
    com.cm55.gs.excel.ExcelColumn[] columns = new com.cm55.gs.excel.ExcelColumn[colCount];
    for (int i = 0; i < columns.length; i++) {
      // Every column gets width 100 and 0 as its third argument, whether numeric or not.
      columns[i] = new com.cm55.gs.excel.ExcelColumn(result.columns[i].getName(), 100, 0);
    }
    table.setColumns(columns);

    // 全行を出力
    ProgressTracker progCounter = progRoot.createChild(null, result.rows.size());
    for (int i = 0; i < result.rows.size(); i++) {
      progCounter.inc();

      // 新しいエクスポート行
      com.cm55.gs.excel.ExcelRow line = table.addRow();

      // 行からセルの値を取得して、行にセットする
      Object[] values = result.rows.get(i);
      // Cells are filled in column order, reading exactly colCount values from each row array.
      for (int j = 0; j < colCount; j++) {
        line.nextCell().setValue(values[j]);
      }
    }
    progRoot.done();
    return table;
  }

}
