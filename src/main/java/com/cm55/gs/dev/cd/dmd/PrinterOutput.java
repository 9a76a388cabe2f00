/*
 * Sends text to the customer display through an ordinary printer driver using SWT printing, with
 * one print job per output call. startJob looks up the named printer on first use, keeps the
 * Printer, and creates the font of every LineFont entry; later calls reuse both. Each PrintJob
 * starts a job and a page, and every font change ends the current page and starts another. So the
 * control text, the first row and the second row each go on their own page, drawn at the origin.
 * Text is re-encoded first so that each MS932 byte becomes one char.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.swt.device.SwtPrinterUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * DMD110のOutputDevice実装。
 */
public class PrinterOutput implements OutputDevice {

  /**
   * Font settings for one kind of page. Only name and pointSize are used to build the font, which
   * startJob stores in the font field.
   */
  private static class LineFont {

    private LineFont(String name, int width, int height, float point) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.pointSize = point;
    }

    private String name;
    private int width;
    private int height;
    private float pointSize;
    private Font font;
  }

  private static final Log log = LogFactory.getLog(PrinterOutput.class);

  /**
   * Indexed by CONTROL, FIRST_LINE and SECOND_LINE. The array is static, so every PrinterOutput
   * shares these entries and their fonts.
   */
  private static final LineFont lineFonts[] = {
      new LineFont("Control", 5, 7, 7),
      new LineFont("DM-D 1st Line", 5, 7, 7),
      new LineFont("DM-D 2nd Line", 5, 7, 7)
  };

  public static final int CONTROL = 0;
  public static final int FIRST_LINE = 1;
  public static final int SECOND_LINE = 2;

  private String printerName;

  private Printer printer;

  private final static int LINE_WIDTH = 20;
  
  /**
   * プリンタ名を指定して自身を構築する。
   */
  public PrinterOutput(String printerName) {
    this.printerName = printerName;
  }

  /**
   * 文字列を出力する。
   */
  @Override
  public void output(String str) {
    PrintJob context = startJob("DM-D110");
    // When the printer cannot be found, the text is dropped with no error.
    if (context == null) return;
    try {
      context.print(str);
    } finally {
      context.close();
    }
  }

  /**
   * クローズする処理は無い。
   */
  @Override
  public void close() {
  }

  /**
   * ジョブを開始する。
   */
  public PrintJob startJob(String jobName) {

    assert printerName != null;

    // まだプリンターが設定されていなければ
    if (printer == null) {
      PrinterData data = SwtPrinterUtil.findPrinter(printerName);
      // printer stays null here, so the next call looks the printer up again.
      if (data == null) return null;
      printer = new Printer(data);
      // 各行のフォントを設定する
      for (int i = 0; i < lineFonts.length; i++) {
        LineFont pf = lineFonts[i];
        // The point size is truncated to int, so 7 gives a 7-point font.
        pf.font = new Font(printer, pf.name, (int) pf.pointSize, SWT.NONE);
      }
    }
    // ジョブを設定する
    return new PrintJob(jobName);
  }

  /**
   * SWTによる出力
   */
  public class PrintJob {

    private GC gc;                // アクティブなGC
    private int x, y;             // 描画位置

    private LineFont currentLine; // 現在の行設定

    private boolean pageOpen;     // ページが現在オープンのとき

    /**
     * PrinterJobを設定する。
     */
    private PrintJob(String jobName) {
      // ジョブを開始する
      if (!printer.startJob(jobName)) throw new InternalError();

      // GCをオープンする
      gc = new GC(printer);

      // １ページ目をオープンする
      printer.startPage();
      // This sets pageOpen, so close ends this page even if nothing else is printed.
      setFont(CONTROL);

      // なにやら２行出力する
      gc.drawString("d", 0, 0, true);
      gc.drawString("a", 0, 0, true);
    }

    /**
     * ジョブをクローズする
     */
    public void close() {
      // Order matters here: the open page is ended before the job, and the GC is disposed last.
      if (pageOpen) printer.endPage();
      pageOpen = false;
      printer.endJob();

      if (gc != null) gc.dispose();
    }

    /**
     * 指定したフォントを設定する。
     * フォントを変更すると、ページを改める必要がある。
     */
    protected void setFont(int fontNo) {
      if (log.isTraceEnabled())
        log.trace("setFont " + fontNo);
      // A page is ended before the font changes, so each font gets a fresh page.
      if (pageOpen) printer.endPage();
      pageOpen = true;
      printer.startPage();
      currentLine = lineFonts[fontNo];
      gc.setFont(currentLine.font);
    }

    /**
     * 文字列を出力する
     */
    public void print(String str) {
      if (log.isTraceEnabled())
        log.trace("print [" + str + "]");

      // 半角or全角/DMD以外のデータを変換
      str = convert(str);

      // 出力する文字列を生成
      String firstLine = str;
      // The 20-column limit is counted on the converted text, so a double-byte character uses two
      // columns. For example, 25 converted chars put chars 0–19 on the first page and 20–24 on the
      // second.
      if (firstLine.length() > 0) {
        int size = Math.min(firstLine.length(), LINE_WIDTH);
        firstLine = firstLine.substring(0, size);
      }

      // 1行目用フォントを指定し
      setFont(FIRST_LINE);
      if (log.isTraceEnabled())
        log.trace("firstLine[" + firstLine + "]");
      gc.drawString(firstLine, 0, 0, true);
      // Text of 20 converted chars or fewer produces no second-row page.
      if (str.length() <= LINE_WIDTH) return;

      setFont(SECOND_LINE);
      // The second row is not trimmed to 20.
      gc.drawString(str.substring(LINE_WIDTH), 0, 0, true);
    }

    /**
     * DMDフォントは、Unicodeで表すことができない。
     * MS932はUnicodeで表すことができる(CP932と同じ）。しかし画面表示する都合、文字コード変換をかけて
     * MS932のバイト値をそのまま、2byte値として持っていることとする。
     * これをDMDに出力する。
     */
    protected String convert(String data) {
      byte bytes[];
      try {
        // If MS932 encoding fails, an empty string is printed instead.
        bytes = data.getBytes("MS932");
      } catch (Exception ex) {
        ex.printStackTrace();
        return "";
      }
      char chars[] = new char[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
        // Masking with 255 maps each byte to 0–255, so one MS932 byte becomes exactly one char.
        chars[i] = (char) (bytes[i] & 255);
      }
      return new String(chars);
    }
  }
}
