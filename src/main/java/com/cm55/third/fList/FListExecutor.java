/*
 * Runs an external program on a list of names and loads its output back into the inherited cache.
 * execute builds the parts list, writes it to the temp CSV, derives the result file name and
 * starts the process. The caller then polls checkFinished, which, once the process ends, clears it
 * and calls readResults to fill the cache and delete both files. convert must not be called while
 * a process is running, since its results are still pending.
 */
package com.cm55.third.fList;

import com.cm55.util.Bean;
import com.cm55.util.CsvUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.japanese.NameConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;

/**
 * 外部プログラムFListに氏名一覧を渡して実行し、その結果を取り込むもの
 */
public class FListExecutor extends NameConverter {

  public FListExecutor() {
    
  }
  private static final Logger log = LogFactory2.getLogger(FListExecutor.class);
  
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public File fListFile;
  }
   
  /**
   * Non-null only between execute and the checkFinished call that sees the process end.
   */
  protected Process process;
  
  protected File tempFile;
  protected File resultFile;

  /**
   * fListFile is run directly with the temp CSV path as its only argument; the returned Process
   * lets the caller wait on it or read its streams.
   */
  public Process execute(File fListFile, File tempFile) throws IOException {
    if (log.isTraceEnabled()) log.trace("execute "+fListFile+", "+tempFile);
    buildPartsList(); 
    if (log.isTraceEnabled()) {
      log.trace("partsList ...");
      for (String parts: partsList) log.trace("  ["+parts+"]");
    }

    this.tempFile = tempFile;
    // Must come after tempFile is set, since writePartsCsv writes to it and derives resultFile
    // from its name.
    writePartsCsv();

    // ExternalProcessを開始
    if (log.isTraceEnabled()) log.trace("getRuntime().exec");
    process = Runtime.getRuntime().exec(new String[] { fListFile.toString(), tempFile.toString() });
    return process;
  }
  
  public File getResultFile() {
    return resultFile;
  }
  
  /**
   * CSVファイルに出力
   */
  protected void writePartsCsv() throws IOException {
    if (log.isTraceEnabled()) log.trace("FList#createCSV ...");
    
    // Writes a header and then one name per line in Windows-31J, the encoding readResults also
    // uses.
    PrintStream out = new PrintStream(tempFile, "Windows-31J");
    try {
      out.println("氏名");
      for (String name: partsList) out.println(name);
    } finally {
      out.close();
    }
    
    // 生成する結果ファイル
    String fileName = tempFile.toString();
    // Inserts "_New" before the last dot, so names.csv becomes names_New.csv; the temp file name
    // must contain a dot.
    int pos = fileName.lastIndexOf('.');
    fileName = fileName.substring(0, pos)+"_New"+fileName.substring(pos);    
    resultFile = new File(fileName);
    // Removes any result file left over from an earlier run.
    resultFile.delete();
  }
    
  /**
   * プロセスの終了を調べる。終了していればtrue, そうでなければfalseを返す。
   */
  public boolean checkFinished() throws IOException {
    
    // まだ開始していなければtrue
    if (process == null) return true;    
    
    try {
    	// exitValue throws while the process is still running, which counts as not finished.
    	process.exitValue();
    } catch(Exception ex) {
      return false;
    }
    // 終了していたので結果を読み込む
    
    process = null;
    // process is cleared before reading, so convert's assertion holds even if reading fails; a
    // missing result file surfaces here as an IOException.
    readResults();
    return true;
  }

  /**
   * 管理データを変更することになるので終了を待っている必要がある
   */
  @Override
  public String convert(String part) {
    // Enforced only when assertions are enabled.
    assert process == null;
    return super.convert(part);
  }

  /**
   * FListの出力ファイルから結果を読み込み、キャッシュに。
   * @throws IOException
   */
  protected void readResults() throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile), "Windows-31J"));
    try {
      br.readLine(); // 先頭の見出しをスキップ
      while (true) {
        String line = br.readLine();
        if (line == null) break;
        
        // Each line holds a pair. Whichever column is already a cache key receives the other
        // column as its value, and a pair matching neither key is reported on standard error.
        String[] parts = CsvUtil.splitLine(line);        
        if (cache.containsKey(parts[0])) {
          if (log.isTraceEnabled()) log.trace(parts[0]+"->"+parts[1]);
          cache.put(parts[0], parts[1]);
        } else if (cache.containsKey(parts[1])) {
          if (log.isTraceEnabled()) log.trace(parts[1]+"->"+parts[0]);
          cache.put(parts[1], parts[0]);
        } else {
          System.err.println("?????");
        }
      }
    } finally {
      // Both files are deleted even when reading fails.
      br.close();
      tempFile.delete();
      resultFile.delete();      
    }
  }  
}
