/*
 * Reads a table file into memory by parsing it as XML with dom4j. Every tr of every table of every
 * body is appended as one row of a single TableData. A td may hold at most one child element,
 * whose data becomes the cell, or no child element, which gives a null cell. Any break in the
 * html, body, table, tr, td nesting, or a level with no children of the expected name, throws
 * FormatException through check.
 */
package com.cm55.gs.bl.pricing;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.cm55.gs.orm.Session;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * HTMLからテーブルデータを読み込む
 */
final class HtmlTableReader {

  private TableData tableData;
  private Session session;

  HtmlTableReader(Session session, File file) throws Exception {
    this.session = session;
    parseFile(file);
  }

  // ファイルをパース
  private void parseFile(File file) throws Exception {
    this.tableData = new TableData();
    // Backslashes become forward slashes so that a Windows path forms a valid file URL path.
    URL url = new URL("file", "", file.toString().replace('\\', '/'));
    // dom4jによるパース
    SAXReader reader = new SAXReader();
    // 外部一般実体は読み込まない
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // This is a strict XML parse, so a file that is not well-formed fails here with dom4j's own
    // exception rather than FormatException.
    Document document = reader.read(url);
    // ルートはhtmlでなければならない
    Element root = document.getRootElement();
    check(root.getName().equals("html"));
    // tableの取得
    int bodyCount = 0;
    // Only direct children are scanned at each level and other element names are skipped, so a
    // table nested inside another element such as a div is never read.
    for (Iterator it = root.elementIterator(); it.hasNext();) {
      Element bodyElement = (Element) it.next();
      if (!bodyElement.getName().equals("body")) {
        continue;
      }
      bodyCount++;

      int tableCount = 0;
      for (Iterator it2 = bodyElement.elementIterator(); it2.hasNext();) {
        Element tableElement = (Element) it2.next();
        if (!tableElement.getName().equals("table")) { 
          continue;
        }
        tableCount++;

        int trCount = 0;
        for (Iterator it3 = tableElement.elementIterator(); it3.hasNext();) {
          Element trElement = (Element) it3.next();
          if (!trElement.getName().equals("tr")) {
            continue;
          }
          trCount++;
          // The row is added before its cells are checked; a failure throws out of the
          // constructor, so no partly read reader is returned.
          ArrayList<Object> row = tableData.addRow();
          int tdCount = 0;
          for (Iterator it4 = trElement.elementIterator(); it4.hasNext();) {
            // Every child element of tr is counted, but a child that is not a td fails the check
            // just below.
            tdCount++;
            // td要素か？
            Element tdElement = (Element) it4.next();
            check(tdElement.getName().equals("td"));
            // 子要素を取得する
            List list = tdElement.elements();
            check(list.size() <= 1);
            if (list.size() == 1) {
              Element childElement = (Element) list.get(0);
              // Only the single child's getData value is kept, so text placed directly in the td
              // with no child element gives a null cell.
              Object data = childElement.getData();
              row.add(data);
            } else {
              row.add(null); // 子要素がない場合
            }
          } // td
          // trの下には少なくとも1つのtdが必要
          check(tdCount > 0);
        } // tr
        // tableの下には少なくとも1つのtrが必要
        check(trCount > 0);
      } // table
      // bodyの下には少なくとも1つのtableが必要
      check(tableCount > 0);
    } // body
    // html -> body
    check(bodyCount > 0);
  }

  private void check(boolean v) {
    if (!v) {
      throw new FormatException();
    }
  }

  private TableData getTableData() {
    return tableData;
  }

  /**
   * 読み込んだテーブルのデータ
   */
  private static class TableData {

    private TableData() {
    }

    // 列数
    private int columnCount = -1;

    // 各行の配列
    private ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

    // 列数を取得する
    private int getColumnCount() {
      // The count is computed on the first call and cached. It starts at -1, so a table with no
      // rows yields -1, and rows of 3 and 5 cells yield 5.
      if (columnCount >= 0) {
        return columnCount;
      }
      for (ArrayList<Object> row : rows) {
        columnCount = Math.max(row.size(), columnCount);
      }
      return columnCount;
    }

    // 行数を取得する
    private int getRowCount() {
      return rows.size();
    }

    // 新しい行を追加する
    private ArrayList<Object> addRow() {
      ArrayList<Object> row = new ArrayList<Object>();
      rows.add(row);
      return row;
    }

    // セル取得
    private Object getCell(int y, int x) {
      ArrayList<Object> row = rows.get(y);
      // Rows can differ in length, so a column past the end of a shorter row reads as null, the
      // same as an empty td.
      if (x >= row.size()) {
        return null;
      }

      return row.get(x);
    }

    // データ表示
    private void show() {
      for (ArrayList<Object> row : rows) {
        for (Object col : row) {
          System.out.print(col + ",");
        }
        System.out.println("");
      }
    }
  } // TableData

  // 形式違い例外
  private static class FormatException extends RuntimeException {
    public FormatException() {
      super("\u30d5\u30a1\u30a4\u30eb\u306e\u5f62\u5f0f\u304c\u9055\u3044\u307e\u3059");
    }
  }

}
