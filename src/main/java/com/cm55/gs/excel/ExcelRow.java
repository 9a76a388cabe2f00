/*
 * A row that grows only on the right. Every add method, and each write through a Cells view,
 * appends a new ExcelCell to the same list. There is no method here to insert or replace a cell.
 */
package com.cm55.gs.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表の行。セルは左から順に追加する。
 */
public class ExcelRow {

  private final List<ExcelCell> cells = new ArrayList<>();

  /** 次の（右隣の）セルを追加して返す */
  public ExcelCell addCell() {
    ExcelCell cell = new ExcelCell();
    cells.add(cell);
    return cell;
  }

  /**
   * Same as addCell: each call appends a new cell and never returns an existing one.
   */
  public ExcelCell nextCell() {
    return addCell();
  }

  public ExcelCell newColumn() {
    return addCell();
  }

  /** 値を書くたびに次のセルを追加する書き込み口 */
  public Cells getCells() {
    return new Cells();
  }

  /**
   * Being an inner class, each Cells writes into the row that created it; each of its four methods
   * appends one cell and sets its value.
   */
  public class Cells {
    public ExcelCell setValue(Object value) {
      return addCell().setValue(value);
    }
    public ExcelCell setText(String text) {
      return addCell().setText(text);
    }
    public ExcelCell add(Object value) {
      return setValue(value);
    }
    public ExcelCell write(Object value) {
      return setValue(value);
    }
  }

  public int getCellCount() {
    return cells.size();
  }

  /** 指定位置のセル。無ければnull */
  public ExcelCell getCell(int index) {
    // Only the upper bound is checked here; a negative index throws from the list.
    return index < cells.size()? cells.get(index):null;
  }

  public List<ExcelCell> getCellList() {
    return Collections.unmodifiableList(cells);
  }

  @Override public String toString() {
    StringBuilder s = new StringBuilder();
    for (ExcelCell cell: cells) {
      // A tab goes only between cells, so an empty row gives an empty string.
      if (s.length() > 0) s.append('\t');
      s.append(cell.getText());
    }
    return s.toString();
  }
}
