/*
 * Turns a table file into a jagged String[][] in which each inner array is one row of cells.
 * readCsv splits Windows-31J lines and trims each field. readHtmlTables reads the file as XML and
 * demands a strict html/body/table/tr/td layout, throwing FormatException through require whenever
 * the layout differs. parseHtmlTables runs the Swing HTML parser and feeds a TableBuilder from
 * callbacks, keeping only the outermost table's rows and cells. Every reader ends by copying its
 * List rows into arrays.
 */
package com.cm55.gs.bl.tableio;

import com.cm55.util.CsvUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TableFileParser {

  /**
   * Rows from every table in every body are concatenated in document order, so two 3-row tables
   * yield a 6-row result. Rows may differ in length, and a td without a child element yields a
   * null cell rather than "".
   */
  public static String[][] readHtmlTables(File file) throws Exception {
    // Backslashes become slashes so that a Windows path such as C:\a\b.html forms the file URL
    // path C:/a/b.html.
    URL url = new URL("file", "", file.toString().replace('\\', '/'));
    SAXReader reader = new SAXReader();
    // These features turn off external general and parameter entities and external DTD loading, so
    // read touches only the file itself.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document document = reader.read(url);
    Element root = document.getRootElement();
    require(root.getName().equals("html"));
    ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
    // body
    int nbody = 0;
    // Only direct children are scanned, and non-matching elements are skipped at the body, table
    // and tr levels. Each body must contain a table, each table a tr, and each tr a td, or require
    // throws.
    for (Iterator bit = root.elementIterator(); bit.hasNext();) {
      Element be = (Element) bit.next();
      if (!be.getName().equals("body")) continue;
      nbody++;
      // table
      int ntable = 0;
      for (Iterator tit = be.elementIterator(); tit.hasNext();) {
        Element te = (Element) tit.next();
        if (!te.getName().equals("table")) continue;
        ntable++;
        // tr
        int ntr = 0;
        for (Iterator trit = te.elementIterator(); trit.hasNext();) {
          Element tre = (Element) trit.next();
          if (!tre.getName().equals("tr")) continue;
          ntr++;
          ArrayList<String> row = new ArrayList<String>();
          rows.add(row);
          // td
          int ntd = 0;
          for (Iterator tdit = tre.elementIterator(); tdit.hasNext();) {
            ntd++;
            Element tde = (Element) tdit.next();
            // Every child of a tr must be a td; a th or any other element fails the whole read.
            require(tde.getName().equals("td"));
            List pelist = tde.elements();
            // A cell may hold at most one child element (typically a p), and only that element's
            // text is used.
            require(pelist.size() <= 1);
            String value = null;
            if (pelist.size() == 1) {
              // p
              Element pe = (Element) pelist.get(0);
              value = pe.getText();
              if (value == null) value = "";
              // remove non-breaking spaces
              if (value.indexOf(0xA0) >= 0) {
                StringBuilder buf = new StringBuilder(value.length());
                for (char c : value.toCharArray())
                  if (c != 0xA0) buf.append(c);
                value = buf.toString();
              }              
              value = value.trim();
            }
            row.add(value);
          }
          require(ntd > 0);
        }
        require(ntr > 0);
      }
      require(ntable > 0);
    }
    require(nbody > 0);
    
    String[][] data = new String[rows.size()][];
    for (int i=0; i<data.length; i++)
      data[i] = rows.get(i).toArray(new String[0]);
    return data;
  }

  /**
   * Every structural check funnels through here, so a layout violation surfaces as the unchecked
   * FormatException.
   */
  protected static void require(boolean x) {
    if (!x) throw new FormatException();
  }

  public static class FormatException extends RuntimeException {
    public FormatException() {
      super("\u30d5\u30a1\u30a4\u30eb\u306e\u5f62\u5f0f\u304c\u9055\u3044\u307e\u3059");
    }
  }

  /**
   * Each line becomes one row whose fields are trimmed after CsvUtil.splitLine, so row lengths
   * follow the line contents. An empty file returns a zero-length array, and the reader is closed
   * in finally even if splitting throws.
   */
  public static String[][] readCsv(File file) throws Exception {

    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Windows-31J"));
    ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

    try {
      for (;;) {
        String line = in.readLine();
        if (line == null) break;
        String[] array = CsvUtil.splitLine(line);
        for (int i = 0; i < array.length; i++)
          array[i] = array[i].trim();
        ArrayList<String> acc = new ArrayList(Arrays.asList(array));
        data.add(acc);
      }
    } finally {
      in.close();
    }

    String[][] results = new String[data.size()][];
    for (int i = 0; i < results.length; i++) {
      results[i] = data.get(i).toArray(new String[0]);
    }
    return results;
  }

  /**
   * Accumulates rows of string cells in order, and every operation targets the last row and its
   * last cell. startRow must precede addColumn, and addColumn must precede setText, or get(size()
   * - 1) fails on an empty list.
   */
  private static class TableBuilder {
    final List<List<String>> rows = new ArrayList();

    void startRow() {
      rows.add(new ArrayList());
    }

    void addColumn() {
      List<String> columns = rows.get(rows.size() - 1);
      columns.add("");
    }

    /**
     * Appends rather than replaces, because the parser may deliver a cell's text in several
     * chunks: "ab" followed by "c" gives "abc".
     */
    void setText(String text) {
      List<String> columns = rows.get(rows.size() - 1);
      int col = columns.size() - 1;
      String value = columns.get(col);
      columns.set(col, value + text);
    }

    public String[][] toArray() {
      String[][] result = new String[rows.size()][];
      for (int row = 0; row < result.length; row++) {
        List<String> columns = rows.get(row);
        result[row] = new String[columns.size()];
        for (int col = 0; col < columns.size(); col++) {
          result[row][col] = columns.get(col);
        }
      }
      return result;
    }
  }

  public static String[][] parseHtmlTables(File file) throws Exception {
    // parser input
    LineNumberReader in = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "JISAutoDetect"));
    // create the container
    final TableBuilder container = new TableBuilder();
    // collects the cells of the outermost table
    class TableCallback extends HTMLEditorKit.ParserCallback {
      /**
       * Counts open table tags; rows and cells start only at depth 1. Inside a nested table,
       * inCell keeps the outer cell's value, so the nested table's text is appended to that outer
       * cell.
       */
      int tableDepth = 0;
      boolean inCell = false;

      @Override
      public void handleText(char[] data, int pos) {
        if (inCell) container.setText(new String(data));
        super.handleText(data, pos);
      }

      @Override
      public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        if (tag.equals(HTML.Tag.TABLE)) {
          tableDepth++;
        } else if (tag.equals(HTML.Tag.TR)) {
          if (tableDepth == 1) {
            container.startRow();
            inCell = false;
          }
        } else if (tag.equals(HTML.Tag.TD)) {
          if (tableDepth == 1) {
            container.addColumn();
            inCell = true;
          }
        }
        super.handleStartTag(tag, attr, pos);
      }

      @Override
      public void handleEndTag(HTML.Tag tag, int pos) {
        if (tag.equals(HTML.Tag.TABLE)) {
          tableDepth--;
          // Leaving the outermost table stops collection, so text after it is not added to the
          // last cell.
          if (tableDepth == 0) inCell = false;
        } else if (tag.equals(HTML.Tag.TD) && tableDepth == 1) {
          inCell = false;
        }
        super.handleEndTag(tag, pos);
      }

      @Override
      public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        // use the decoded src of an img tag as cell text
        if (inCell && tag.equals(HTML.Tag.IMG)) {
          Object src = attr.getAttribute(HTML.Attribute.SRC);
          if (src == null) return;
          String s = src.toString();
          try {
            // The img src is URL-decoded as UTF-8 and appended to the current cell, so "a%20b.png"
            // becomes "a b.png"; a decode failure leaves the cell unchanged.
            s = URLDecoder.decode(s, "UTF-8");
            container.setText(s);
          } catch (Exception e) {
          }
        }
        super.handleSimpleTag(tag, attr, pos);
      }
    }

    // parse
    TableCallback parserObject = new TableCallback();
    // The true argument tells the parser to ignore any charset declared in the document and keep
    // the JISAutoDetect decoding of the reader.
    new ParserDelegator().parse(in, parserObject, true);
    in.close();
    // result
    return container.toArray();
  }

}
