/*
 * Writes an Excel workbook through jxl with a cursor: a sheet is created, values are written left
 * to right, nextRow moves down a row, and flush writes and closes the workbook. Each value's
 * runtime class picks the cell type and display format. That format is combined with the top of
 * the border stack and the default font into a WritableCellFormat, which is cached per
 * combination. startSheet or createSheet must come before any write, page break or print-title
 * call, and flush must come last.
 */
package com.cm55.third.excel;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.biff.DisplayFormat;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 比較的容易にExcelブック書き込みを行うためのシンプルなユーティリティクラスである。<br>
 */
public class ExcelWriter {
  private static final Logger log = LogFactory2.getLogger(ExcelWriter.class);

  private OutputStream output;

  private WritableWorkbook workbook;

  /**
   * Null until the first createSheet, which also sets sheetSettings.
   */
  private WritableSheet sheet;
  private SheetSettings sheetSettings;

  /**
   * Index at which the next createSheet inserts; it is raised after each creation so that
   * successive sheets follow in order.
   */
  private int sheetIndex;
  /**
   * Zero-based cursor position; the jxl cell constructors take the column first, then the row.
   */
  private int rowIndex;
  private int colIndex;

  /**
   * 枠線のスタック。先頭の枠線が書き込むセルに適用される。nullは枠線なし。
   */
  private Stack<CellBorder> borderStack = new Stack<CellBorder>();

  /**
   * デフォルトフォント
   */
  private WritableFont defaultFont = WritableWorkbook.ARIAL_10_PT;

  /**
   * 文字コードはWindows31Jがデフォルト。<br>
   * 
   * writeでどんどん書き込んで、最後にflushする。
   * 
   * @param output
   */
  public ExcelWriter(OutputStream output) throws IOException {
    // Workbook settings use the ja_JP locale and the Windows-31J text encoding.
    WorkbookSettings ws = new WorkbookSettings();
    ws.setLocale(new Locale("ja", "JP"));
    ws.setEncoding("Windows-31J");

    // The stream must stay open until flush has written the workbook.
    this.workbook = Workbook.createWorkbook(output, ws);
    this.output = output;
  }

  /**
   * 新しいシートを開始する。
   * 
   * @param title
   *          シート名
   * @param index
   *          インデックス
   */
  public void startSheet(String title, int index) {
    // For example, startSheet("A", 0) followed by createSheet("B") puts B at index 1.
    this.sheetIndex = index;
    createSheet(title);
  }

  public void createSheet(String title) {
    sheet = workbook.createSheet(title, sheetIndex);
    sheetSettings = sheet.getSettings();
    sheetIndex++;
    // Each new sheet starts writing at row 0, column 0.
    resetPosition();

  }

  public void resetPosition() {
    colIndex = 0;
    rowIndex = 0;
  }

  public void nextRow() {
    rowIndex++;
    // The column resets so that the next write lands in column 0 of the new row.
    colIndex = 0;
  }

  public void pushBorder(CellBorder borderDef) {
    // Pushing null turns borders off until the matching pop; each push needs one pop, and
    // java.util.Stack.pop on an empty stack throws EmptyStackException.
    borderStack.push(borderDef);
  }

  public void popBorder() {
    borderStack.pop();
  }

  public void addPageBreak() {
    // The break is placed at the current row index of the current sheet.
    sheet.addRowPageBreak(rowIndex);
  }

  // //////////////////////////////////////////////////////////////
  // 書き込み関連

  /**
   * 次のセルにデータを書き込む。書き込まれたら自動的に次のセルに移動する。
   * 
   * @param object
   *          文字列、数値、日付またはnullを渡すこと
   * @exception WriteException
   *              上手く書き込めなケース
   */
  public void write(Object object) throws WriteException {
    writeCell(object);
    // The cursor moves only after writeCell returns, so a throwing write leaves it on the same
    // cell.
    colIndex++;
  }

  /**
   * 指定のセルに書き込む。 カレント位置も変更する。
   * 
   * @param rowIndex
   * @param colIndex
   * @param object
   */
  public void writeAt(int rowIndex, int colIndex, Object object) throws WriteException {
    // For example, writeAt(2, 3, x) followed by write(y) puts y at row 2, column 4, because the
    // cursor is left one column to the right.
    this.rowIndex = rowIndex;
    this.colIndex = colIndex;
    writeCell(object);
    this.colIndex++;
  }

  private void writeCell(Object object) throws WriteException {
    // The order of tests matters: Integer is tested before java.lang.Number, so only Integer gets
    // integerFormat. Other numbers become doubles with floatFormat. GsQuantity is tested before
    // GsValue, so a value that is both takes the integer path.
    if (object instanceof Integer) {

      Number number = new Number(colIndex, rowIndex, ((Integer) object).intValue(), getCellFormat(integerFormat));
      sheet.addCell(number);
    } else if (object instanceof java.lang.Number) {
      
      Number number = new Number(colIndex, rowIndex, ((java.lang.Number) object).doubleValue(), getCellFormat(floatFormat));
      sheet.addCell(number);
    } else if (object instanceof GsQuantity) { 
      Number number = new Number(colIndex, rowIndex, ((GsQuantity)object).getQuantity().intValue(), getCellFormat(integerFormat));
      sheet.addCell(number);
    } else if (object instanceof GsValue) { 
      GsValue value = (GsValue)object;
      Number number;
      // A value with decimals gets "###,###.##", which shows at most two decimal places; otherwise
      // "###,###" shows only whole numbers with separators.
      if (value.hasDecimals()) {
        number = new Number(colIndex, rowIndex, value.doubleValue(), getCellFormat(decimalFormat));
      } else {
        number = new Number(colIndex, rowIndex, value.doubleValue(), getCellFormat(thousandsFormat));
      }
      sheet.addCell(number);
    } else if (object instanceof EDate) {

      java.util.Date date = ((EDate) object).toDate();
      DateTime dateCell = new DateTime(colIndex, rowIndex, date, getCellFormat(dateFormat));
      sheet.addCell(dateCell);
    } else if (object instanceof ETimestamp) {

      java.util.Date date = ((ETimestamp) object).toDate();
      DateTime dateCell = new DateTime(colIndex, rowIndex, date, getCellFormat(timestampFormat));
      sheet.addCell(dateCell);
    } else {

      // Any other type, and null, becomes a text cell; a non-null value is stored as its toString.
      String value = null;
      if (object != null)
        value = object.toString();
      // Text cells still carry the current border and the default font.
      Label label = new Label(colIndex, rowIndex, value, getCellFormat(NumberFormats.DEFAULT));
      sheet.addCell(label);
    }
  }

  /**
   * 溜まったデータを書き出し、ブックを閉じる
   * 
   * @throws Exception
   */
  public void flush() throws Exception {
    // The workbook is closed right after writing, so no further writes can follow.
    workbook.write();
    workbook.close();
  }

  public void setPrintTitlesRow(int firstRow, int lastRow) {
    // Applies to the current sheet only.
    sheetSettings.setPrintTitlesRow(firstRow, lastRow);
  }

  public void setPrintTitlesCol(int firstCol, int lastCol) {
    sheetSettings.setPrintTitlesCol(firstCol, lastCol);
  }

  // ////////////////////////////////////////////////////////////
  // 表示フォーマット

  // 以下の文字列はWriteした時に相応のフォーマットが表示されるようにするものである。
  // したがって、具体的にセルにこれらの文字列がある訳ではない。
  private DisplayFormat integerFormat = NumberFormats.INTEGER;
  /**
   * The cache keys compare formats by reference, so giving a setter a new format object creates
   * new cache entries for later writes.
   */
  private DisplayFormat floatFormat = NumberFormats.FLOAT;
  private DisplayFormat thousandsFormat = new NumberFormat("###,###");
  private DisplayFormat decimalFormat = new NumberFormat("###,###.##");
  private DisplayFormat dateFormat = new DateFormat("yyyy/MM/dd");
  private DisplayFormat timeFormat = new DateFormat("hh:mm:ss");
  private DisplayFormat timestampFormat = new DateFormat("yyyy/MMM/dd hh:mm:ss");

  /**
   * The setters affect only cells written afterwards; a null format makes the next write throw a
   * NullPointerException in CellFormatKey.hashCode.
   */
  public void setIntegerFormat(DisplayFormat f) {
    this.integerFormat = f;
  }

  public void setFloatFormat(DisplayFormat f) {
    this.floatFormat = f;
  }

  public void setThousandsFormat(DisplayFormat f) {
    this.thousandsFormat = f;
  }

  public void setDecimalFormat(DisplayFormat f) {
    this.decimalFormat = f;
  }

  public void setDateFormat(DisplayFormat f) {
    this.dateFormat = f;
  }

  public void setTimeFormat(DisplayFormat f) {
    this.timeFormat = f;
  }

  public void setTimestampFormat(DisplayFormat f) {
    this.timestampFormat = f;
  }

  // ///////////////////////////////////////////////////////////////

  /**
   * フォーマット用の枠線定義用列挙型
   * 
   */
  public enum BorderStyle {
    /**
     * Each constant carries the jxl line style that getCellFormat applies.
     */
    THIN(BorderLineStyle.THIN), MEDIUM(BorderLineStyle.MEDIUM), THICK(BorderLineStyle.THICK), DOUBLE(
        BorderLineStyle.DOUBLE);

    final BorderLineStyle lineStyle;

    BorderStyle(BorderLineStyle v) {
      this.lineStyle = v;
    }
  }

  /**
   * Border sides for one cell; a null side draws no line.
   */
  public static class CellBorder {
    public BorderStyle top;
    public BorderStyle left;
    public BorderStyle bottom;
    public BorderStyle right;

    public CellBorder() {
    }

    public CellBorder(BorderStyle top, BorderStyle left, BorderStyle bottom, BorderStyle right) {
      this.top = top;
      this.left = left;
      this.bottom = bottom;
      this.right = right;
    }

    @Override
    public int hashCode() {
      // The hash sums the enum hashes of the non-null sides, so equal borders get equal hashes, as
      // equals requires.
      int v = 0;
      if (top != null)
        v += top.hashCode();
      if (left != null)
        v += left.hashCode();
      if (bottom != null)
        v += bottom.hashCode();
      if (right != null)
        v += right.hashCode();
      return v;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CellBorder))
        return false;
      CellBorder that = (CellBorder) o;
      // Sides are enum constants, so comparing them by identity is comparing their values.
      if (top != that.top)
        return false;
      if (left != that.left)
        return false;
      if (bottom != that.bottom)
        return false;
      if (right != that.right)
        return false;
      return true;
    }
  }

  /**
   * CellFormatのキャッシュ
   */
  private Map<CellFormatKey, WritableCellFormat> formatCache = new HashMap<CellFormatKey, WritableCellFormat>();

  /**
   * Every field is compared by reference, so two CellBorder objects with equal sides still give
   * separate cached formats.
   */
  private class CellFormatKey {
    CellBorder border;
    WritableFont font;
    DisplayFormat displayFormat;

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CellFormatKey))
        return false;
      CellFormatKey that = (CellFormatKey) o;
      if (border != that.border)
        return false;
      if (font != that.font)
        return false;
      if (displayFormat != that.displayFormat)
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      // The font and display format must be non-null, while the border may be null.
      return (border == null ? 0 : border.hashCode()) + font.hashCode() + displayFormat.hashCode();
    }
  }

  private WritableCellFormat getCellFormat(DisplayFormat displayFormat) throws WriteException {
    // The stack starts empty; an empty stack means no border, the same as a pushed null.
    CellBorder currentBorder = borderStack.isEmpty() ? null : borderStack.peek();

    CellFormatKey cfdef = new CellFormatKey();
    cfdef.border = currentBorder;
    cfdef.font = defaultFont;
    cfdef.displayFormat = displayFormat;
    WritableCellFormat format = formatCache.get(cfdef);
    // On a cache miss the format is built from the font and display format, and a line is set only
    // on the non-null sides of the current border.
    if (format == null) {
      format = new WritableCellFormat(defaultFont, displayFormat);
      if (currentBorder != null) {
        if (currentBorder.top != null) {
          format.setBorder(Border.TOP, currentBorder.top.lineStyle);
        }
        if (currentBorder.left != null) {
          format.setBorder(Border.LEFT, currentBorder.left.lineStyle);
        }
        if (currentBorder.bottom != null) {
          format.setBorder(Border.BOTTOM, currentBorder.bottom.lineStyle);
        }
        if (currentBorder.right != null) {
          format.setBorder(Border.RIGHT, currentBorder.right.lineStyle);
        }
      }
      // Cells with the same border, font and display format share one format object in the
      // workbook.
      formatCache.put(cfdef, format);
    }
    return format;
  }
}
