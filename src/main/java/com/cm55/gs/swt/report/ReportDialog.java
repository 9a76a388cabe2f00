/*
 * Shows one or more ExcelTable objects in a modal SWT dialog, one tab per table, and lets the user
 * print them or save them to files. The static entry points that take a Control open the dialog.
 * The ones that take a copy count print straight to the default printer, and fall back to the
 * dialog when there is no default printer. Saving goes through export, which writes CSV or an HSSF
 * .xls workbook depending on the file extension. Printing draws each table page by page with a GC
 * and repeats the column titles on every continuation page. The constructor builds all widgets,
 * and open then runs the event loop until the shell is disposed.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.excel.ExcelCell;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.ui.FileChooser;
import com.cm55.ui.SwtUtils;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 帳票の表示。表をタブごとに表示し、印刷あるいはExcel・CSVファイルへの保存を行う。
 */
public class ReportDialog {

  /**
   * Passed to export as the sheet name on save. A null or empty title shows the default caption
   * instead.
   */
  private final String title;
  private final ExcelTable[] tables;
  private final Shell shell;

  private ReportDialog(Shell parent, String title, ExcelTable[] tables) {
    this.title = title;
    this.tables = tables;
    // APPLICATION_MODAL blocks input to the application's other windows while this dialog is open.
    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
    shell.setText(title == null || title.isEmpty() ? "帳票" : title);
    shell.setLayout(new GridLayout(1, false));

    TabFolder folder = new TabFolder(shell, SWT.NONE);
    folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    for (ExcelTable table : tables) {
      TabItem item = new TabItem(folder, SWT.NONE);
      // An untitled table falls back to the shell's caption, which is the dialog title or the
      // default.
      item.setText(table.getTitle() == null || table.getTitle().isEmpty() ? shell.getText() : table.getTitle());
      item.setControl(createPreview(folder, table));
    }

    Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    buttons.setLayout(new GridLayout(3, true));
    button(buttons, "印刷(&P)").addListener(SWT.Selection, e -> printWithDialog());
    button(buttons, "保存(&S)").addListener(SWT.Selection, e -> save());
    button(buttons, "閉じる(&C)").addListener(SWT.Selection, e -> shell.close());
    shell.setSize(800, 600);
  }

  private static Button button(Composite parent, String text) {
    Button button = new Button(parent, SWT.PUSH);
    button.setText(text);
    button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    return button;
  }

  /** 表の内容をそのまま並べる。上の文字行は表の上、下の文字行は表の下に置く */
  private static Control createPreview(Composite parent, ExcelTable table) {
    Composite page = new Composite(parent, SWT.NONE);
    page.setLayout(new GridLayout(1, false));
    // Header lines become plain Labels above the table, and footer lines become Labels below it.
    // The TextLine alignment is not used in the preview.
    for (ExcelTable.TextLine line : table.getHeaders()) new Label(page, SWT.NONE).setText(line.text);
    Table view = new Table(page, SWT.BORDER | SWT.FULL_SELECTION);
    view.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    view.setHeaderVisible(true);
    view.setLinesVisible(true);
    ExcelColumn[] columns = table.getColumns();
    for (ExcelColumn column : columns) {
      TableColumn tc = new TableColumn(view, alignmentOf(column.getAlignment()));
      tc.setText(column.getTitle());
    }
    for (ExcelRow row : table.getRows()) {
      TableItem item = new TableItem(view, SWT.NONE);
      // Cells beyond the column count are dropped because the Table has no column to hold them.
      // Rows with fewer cells leave the remaining columns blank.
      for (int i = 0; i < row.getCellCount() && i < columns.length; i++) item.setText(i, textOf(row.getCell(i)));
    }
    // Packed after all rows are added, so each width fits both the title and the widest cell text.
    for (TableColumn tc : view.getColumns()) tc.pack();
    for (ExcelTable.TextLine line : table.getFooters()) new Label(page, SWT.NONE).setText(line.text);
    return page;
  }

  /**
   * Any alignment value other than RIGHT or CENTER maps to LEFT.
   */
  private static int alignmentOf(int alignment) {
    if (alignment == ExcelColumn.RIGHT) return SWT.RIGHT;
    if (alignment == ExcelColumn.CENTER) return SWT.CENTER;
    return SWT.LEFT;
  }

  /**
   * Shared by the preview, CSV, Excel and printing. A null cell and a null text both give "".
   */
  private static String textOf(ExcelCell cell) {
    if (cell == null) return "";
    String text = cell.getText();
    return text == null ? "" : text;
  }

  /**
   * Blocks until the shell is disposed, by the Close button or the window frame. Because of this,
   * the static show methods return only after the dialog is gone.
   */
  private void open() {
    shell.open();
    Display display = shell.getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
  }

  private void printWithDialog() {
    PrinterData data = new PrintDialog(shell, SWT.NONE).open();
    // A null result means the user cancelled the print dialog.
    if (data == null) return;
    print(data, tables);
  }

  private void save() {
    File file = FileChooser.chooseFile(shell, "保存", "xls", null, true);
    if (file == null) return;
    try {
      for (int i = 0; i < tables.length; i++) {
        File dest = file;
        // 複数の表は番号を付けた別ファイルにする
        if (tables.length > 1) dest = new File(file.getParentFile(), (i + 1) + "_" + file.getName());
        export(null, title, tables[i], dest);
      }
    } catch (Exception ex) {
      // The first failure stops the loop. Files already written for earlier tables remain.
      SwtUtils.showNotice(shell, "保存できませんでした：" + ex.getMessage());
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // 呼び出し
  //////////////////////////////////////////////////////////////////////////

  /** 表を表示する */
  public static void show(Control parent, String title, ExcelTable... tables) {
    new ReportDialog(parent.getShell(), title, tables).open();
  }

  public static void open(Control parent, String title, ExcelTable... tables) {
    show(parent, title, tables);
  }

  public static void showReport(Control parent, String title, ExcelTable... tables) {
    show(parent, title, tables);
  }

  /** 伝票など、表を既定のプリンタに指定部数印刷する。プリンタが無ければ表示する */
  public static void show(String title, ExcelTable[] tables, int copies) {
    PrinterData data = Printer.getDefaultPrinterData();
    if (data == null) {
      // プリンタが無ければ画面に表示する。そこから保存もできる
      new ReportDialog(Display.getDefault().getActiveShell(), title, tables).open();
      return;
    }
    // Prints immediately with no dialog, so the user never sees the tables.
    data.copyCount = copies;
    print(data, tables);
  }

  public static void open(String title, ExcelTable[] tables, int copies) {
    show(title, tables, copies);
  }

  public static void showReport(String title, ExcelTable[] tables, int copies) {
    show(title, tables, copies);
  }

  /** 表をファイルに書き出す。拡張子がcsvならCSV、それ以外はExcel */
  public static void export(ProgressTracker progRoot, String title, ExcelTable table, File file) throws Exception {
    // A throwaway tracker lets done() be called without a null check.
    if (progRoot == null) progRoot = new ProgressTracker();
    // The extension test is case-insensitive, so DATA.CSV gives CSV. Any other name, including one
    // with no extension, gives Excel.
    if (file.getName().toLowerCase().endsWith(".csv")) writeCsv(table, file);
    else writeExcel(title, table, file);
    // Reached only when writing succeeded. On a failure the exception propagates and done() is not
    // called.
    progRoot.done();
  }

  public static void exportTable(ProgressTracker progRoot, String title, ExcelTable table, File file) throws Exception {
    export(progRoot, title, table, file);
  }

  //////////////////////////////////////////////////////////////////////////
  // ファイル出力
  //////////////////////////////////////////////////////////////////////////

  private static void writeExcel(String title, ExcelTable table, File file) throws Exception {
    // Row 0 holds the column titles and each table row follows it. Header and footer text lines
    // are not written.
    HSSFWorkbook book = new HSSFWorkbook();
    HSSFSheet sheet = book.createSheet(sheetName(title));
    short rowIndex = 0;
    HSSFRow header = sheet.createRow(rowIndex++);
    ExcelColumn[] columns = table.getColumns();
    for (short c = 0; c < columns.length; c++) {
      header.createCell(c).setCellValue(new HSSFRichTextString(columns[c].getTitle()));
    }
    for (ExcelRow row : table.getRows()) {
      HSSFRow xlsRow = sheet.createRow(rowIndex++);
      // Unlike the preview, every cell of the row is written, even past the column count.
      for (short c = 0; c < row.getCellCount(); c++) {
        ExcelCell cell = row.getCell(c);
        HSSFCell xlsCell = xlsRow.createCell(c);
        // Number values become numeric cells. Everything else, including a null cell, becomes text
        // via textOf.
        Object value = cell == null ? null : cell.getValue();
        if (value instanceof Number) xlsCell.setCellValue(((Number) value).doubleValue());
        else xlsCell.setCellValue(new HSSFRichTextString(textOf(cell)));
      }
    }
    // try-with-resources closes the stream even when write throws.
    try (FileOutputStream out = new FileOutputStream(file)) {
      book.write(out);
    }
  }

  /** シート名に使えない文字を置き換え、31文字以内にする */
  private static String sheetName(String title) {
    // Example: "Sales/March" becomes "Sales_March". A name longer than 31 characters is cut to 31,
    // and a leading or trailing apostrophe becomes "_", so "'Q1'" becomes "_Q1_".
    if (title == null || title.isEmpty()) return "Sheet1";
    String name = title.replaceAll("[\\\\/?*\\[\\]:]", "_");
    if (name.length() > 31) name = name.substring(0, 31);
    return name.replaceAll("^'|'$", "_");
  }

  private static void writeCsv(ExcelTable table, File file) throws Exception {
    // The first line holds the column titles, and each row follows as one line. Rows may have more
    // or fewer fields than there are titles.
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "Windows-31J")) {
      List<String> titles = new ArrayList<>();
      for (ExcelColumn column : table.getColumns()) titles.add(column.getTitle());
      out.write(csvLine(titles));
      for (ExcelRow row : table.getRows()) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getCellCount(); i++) cells.add(textOf(row.getCell(i)));
        out.write(csvLine(cells));
      }
    }
  }

  private static String csvLine(List<String> cells) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < cells.size(); i++) {
      if (i > 0) buf.append(',');
      // Every field is quoted, and embedded quotes are doubled: a"b is written as "a""b". Commas
      // and line breaks therefore stay inside the field.
      buf.append('"').append(cells.get(i).replace("\"", "\"\"")).append('"');
    }
    // CRLF ends every line, including the last one.
    return buf.append("\r\n").toString();
  }

  //////////////////////////////////////////////////////////////////////////
  // 印刷
  //////////////////////////////////////////////////////////////////////////

  /** 表を順に印刷する。各表は新しいページから始まり、列幅は列定義の幅の比で割り振る */
  private static void print(PrinterData data, ExcelTable[] tables) {
    Printer printer = new Printer(data);
    try {
      // When the job cannot start, nothing is drawn. The outer finally still disposes the printer.
      if (!printer.startJob("report")) return;
      GC gc = new GC(printer);
      try {
        Rectangle area = printer.getClientArea();
        Point dpi = printer.getDPI();
        // The margin is half an inch, taken from the horizontal DPI and used on all four sides. At
        // 600 dpi it is 300 pixels.
        int margin = dpi.x / 2;
        int left = area.x + margin, top = area.y + margin;
        int width = area.width - margin * 2, bottom = area.y + area.height - margin;
        // The line pitch is the font height plus 1/24 inch. At 600 dpi that adds 25 pixels.
        int lineHeight = gc.getFontMetrics().getHeight() + dpi.y / 24;
        for (ExcelTable table : tables) {
          int[] xs = columnPositions(table.getColumns(), left, width);
          // Each table starts on a fresh page.
          printer.startPage();
          int y = top;
          for (ExcelTable.TextLine line : table.getHeaders()) {
            // Header lines span the full printable width. They are not checked against the bottom
            // margin.
            drawAligned(gc, line.text, line.alignment, left, left + width, y);
            y += lineHeight;
          }
          y = drawColumnTitles(gc, table.getColumns(), xs, y, lineHeight);
          for (ExcelRow row : table.getRows()) {
            // A row that would cross the bottom margin goes to a new page. That page repeats the
            // column titles from the top but not the header lines.
            if (y + lineHeight > bottom) {
              printer.endPage();
              printer.startPage();
              y = drawColumnTitles(gc, table.getColumns(), xs, top, lineHeight);
            }
            // xs.length - 1 equals the column count, so surplus cells are not printed.
            for (int i = 0; i < row.getCellCount() && i < xs.length - 1; i++) {
              drawAligned(gc, textOf(row.getCell(i)), table.getColumns()[i].getAlignment(), xs[i], xs[i + 1], y);
            }
            y += lineHeight;
          }
          for (ExcelTable.TextLine line : table.getFooters()) {
            // Footers that overflow continue on a new page without column titles.
            if (y + lineHeight > bottom) {
              printer.endPage();
              printer.startPage();
              y = top;
            }
            drawAligned(gc, line.text, line.alignment, left, left + width, y);
            y += lineHeight;
          }
          printer.endPage();
        }
      } finally {
        // endJob sits in the finally block, so the job is closed even if drawing throws.
        gc.dispose();
        printer.endJob();
      }
    } finally {
      printer.dispose();
    }
  }

  /**
   * xs must hold columns.length + 1 boundaries, as columnPositions returns. The underline runs
   * from the first left edge to the last right edge, 2 pixels above the next line.
   */
  private static int drawColumnTitles(GC gc, ExcelColumn[] columns, int[] xs, int y, int lineHeight) {
    for (int i = 0; i < columns.length; i++) drawAligned(gc, columns[i].getTitle(), columns[i].getAlignment(), xs[i], xs[i + 1], y);
    gc.drawLine(xs[0], y + lineHeight - 2, xs[xs.length - 1], y + lineHeight - 2);
    return y + lineHeight;
  }

  /** 各列の左端。可変幅の列は固定幅の列の平均幅とする */
  private static int[] columnPositions(ExcelColumn[] columns, int left, int width) {
    int fixedTotal = 0, fixedCount = 0;
    for (ExcelColumn column : columns) {
      if (column.isVariable()) continue;
      fixedTotal += column.getWidth();
      fixedCount++;
    }
    // A variable column gets the average fixed width, or 100 when every column is variable.
    // Example: fixed widths 10 and 30 plus one variable column give 20, for a total of 60.
    int variableWidth = fixedCount == 0 ? 100 : Math.max(1, fixedTotal / fixedCount);
    int total = 0;
    for (ExcelColumn column : columns) total += column.isVariable() ? variableWidth : Math.max(1, column.getWidth());
    int[] xs = new int[columns.length + 1];
    xs[0] = left;
    int sum = 0;
    for (int i = 0; i < columns.length; i++) {
      sum += columns[i].isVariable() ? variableWidth : Math.max(1, columns[i].getWidth());
      // The long arithmetic keeps width * sum from overflowing. Continuing the example with left
      // 300 and width 3000, the boundaries are 300, 800, 2300 and 3300. The last boundary always
      // lands on left + width.
      xs[i + 1] = left + (int) ((long) width * sum / Math.max(1, total));
    }
    return xs;
  }

  private static void drawAligned(GC gc, String text, int alignment, int x0, int x1, int y) {
    if (text == null) return;
    int w = gc.textExtent(text).x;
    int x = x0;
    // Right alignment leaves a 4-pixel gap. Example: cell 800 to 2300 with text width 300 gives x
    // = 1996.
    if (alignment == ExcelColumn.RIGHT) x = x1 - w - 4;
    else if (alignment == ExcelColumn.CENTER) x = x0 + (x1 - x0 - w) / 2;
    // Clamping to x0 keeps text that is wider than its cell from starting left of it. It can still
    // run past the right edge.
    gc.drawText(text, Math.max(x0, x), y, true);
  }
}
