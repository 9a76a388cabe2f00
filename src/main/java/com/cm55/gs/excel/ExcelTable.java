/*
 * Collects what is needed to print or export a table: a title, header text lines, column
 * definitions, rows and footer text lines. Each part is built through its own add methods, many of
 * which are plain aliases. Rows and text lines are kept in call order. addLine and its aliases
 * choose header or footer by whether any row exists yet. Getters return clones or unmodifiable
 * views, so the table's lists change only through its methods. toString writes a tab-separated
 * text dump in display order.
 */
package com.cm55.gs.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.cm55.gs.report.ReportHeader;

/**
 * 印刷あるいはExcel出力する表。タイトル、表の上の文字行、列定義、行、表の下の文字行からなる。
 * 文字行はそれぞれ文字の大きさ（mm）と揃え（{@link ExcelColumn}と同じ）を持つ。
 */
public class ExcelTable {

  /** 表の上下に置く文字行 */
  public static class TextLine {
    public final String text;
    public final float size;
    public final int alignment;
    public TextLine(String text, float size, int alignment) {
      this.text = text;
      this.size = size;
      this.alignment = alignment;
    }
    @Override public String toString() {
      return text;
    }
  }

  private String title = "";
  /**
   * Starts as an empty array rather than null, so toString and getColumns work before any columns
   * are set.
   */
  private ExcelColumn[] columns = new ExcelColumn[0];
  private final List<ExcelRow> rows = new ArrayList<>();
  private final List<TextLine> headers = new ArrayList<>();
  private final List<TextLine> footers = new ArrayList<>();

  /** ページ上部の印字。サブクラスが変える */
  protected ReportHeader getHeader() {
    return new ReportHeader();
  }

  /** 印字するページ上部 */
  public ReportHeader getPageHeader() {
    return getHeader();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void addTitle(String title) {
    setTitle(title);
  }

  public String getTitle() {
    return title;
  }

  public void setColumns(ExcelColumn... columns) {
    // The array is cloned, so later changes to the caller's array do not affect the table.
    this.columns = columns.clone();
  }

  public void addColumns(ExcelColumn... columns) {
    // Appends to the existing columns by building a new array; for example, two columns followed
    // by addColumns with one more give three.
    List<ExcelColumn> list = new ArrayList<>(Arrays.asList(this.columns));
    list.addAll(Arrays.asList(columns));
    this.columns = list.toArray(new ExcelColumn[0]);
  }

  public void defineColumns(ExcelColumn... columns) {
    setColumns(columns);
  }

  public ExcelColumn[] getColumns() {
    return columns.clone();
  }

  /** 行を追加して返す */
  public ExcelRow addRow() {
    ExcelRow row = new ExcelRow();
    rows.add(row);
    return row;
  }

  public ExcelRow createRow() {
    return addRow();
  }

  public ExcelRow newRow() {
    return addRow();
  }

  public List<ExcelRow> getRows() {
    // An unmodifiable view: rows added later show through it, but callers cannot add or remove
    // rows. The ExcelRow objects themselves can still be changed.
    return Collections.unmodifiableList(rows);
  }

  public int getRowCount() {
    return rows.size();
  }

  /** 表の上に文字行を加える */
  public void addHeader(String text, float size, int alignment) {
    headers.add(new TextLine(text, size, alignment));
  }

  public void addHeaderLine(String text, float size, int alignment) {
    addHeader(text, size, alignment);
  }

  public void addCaption(String text, float size, int alignment) {
    addHeader(text, size, alignment);
  }

  public void addParagraph(String text, float size, int alignment) {
    addHeader(text, size, alignment);
  }

  public void addDescription(String text, float size, int alignment) {
    addHeader(text, size, alignment);
  }

  /** 表の下に文字行を加える */
  public void addFooter(String text, float size, int alignment) {
    footers.add(new TextLine(text, size, alignment));
  }

  public void addFooterLine(String text, float size, int alignment) {
    addFooter(text, size, alignment);
  }

  /**
   * 文字行を今の位置に加える。まだ行が無ければ表の上、行を追加した後なら表の下。
   */
  public void addLine(String text, float size, int alignment) {
    // Call order matters. A line added before the first addRow goes above the table, and any line
    // added after it goes below, even if more rows follow.
    if (rows.isEmpty()) addHeader(text, size, alignment);
    else addFooter(text, size, alignment);
  }

  public void addTextLine(String text, float size, int alignment) {
    addLine(text, size, alignment);
  }

  public void addTextBlock(String text, float size, int alignment) {
    addLine(text, size, alignment);
  }

  public void addSummary(String text, float size, int alignment) {
    addLine(text, size, alignment);
  }

  public List<TextLine> getHeaders() {
    return Collections.unmodifiableList(headers);
  }

  public List<TextLine> getFooters() {
    return Collections.unmodifiableList(footers);
  }

  /** タブ区切りの文字列。タイトル、上の文字行、列名、各行、下の文字行 */
  @Override public String toString() {
    StringBuilder s = new StringBuilder();
    // A null or empty title writes no line.
    if (title != null && title.length() > 0) s.append(title).append('\n');
    for (TextLine line: headers) s.append(line.text).append('\n');
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) s.append('\t');
      s.append(columns[i].getTitle());
    }
    // The column line always ends with a newline, so a table with no columns still writes an empty
    // line here.
    s.append('\n');
    // Each row is written through ExcelRow.toString, one tab-separated line per row.
    for (ExcelRow row: rows) s.append(row).append('\n');
    for (TextLine line: footers) s.append(line.text).append('\n');
    return s.toString();
  }
}
