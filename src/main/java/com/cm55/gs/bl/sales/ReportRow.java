/*
 * Holds one named report row as a list of cells indexed by column, an optional indent level and
 * optional ID. The cell list grows on demand when a column is read or another row is accumulated
 * into it. The total is computed once from the cells and then cached, and clone copies the cells
 * and total so the copy can be changed on its own.
 */
package com.cm55.gs.bl.sales;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

public final class ReportRow implements Cloneable, Comparable<ReportRow> {
  
  private static final Logger log = LogFactory2.getLogger(ReportRow.class);
  
  /**
   * 行のレベル。0以上ならその数だけ名前をインデントする。
   */
  protected int level = -1;

  /**
   * セルの配列
   */
  protected ArrayList<ReportCell> cells;

  /**
   * 総合計
   */
  protected ReportCell total;

  /**
   * 行の名前
   */
  protected String name;
  
  /**
   * Stays null when the name-only constructor is used.
   */
  protected Long id;

  /**
   * コンストラクタ
   */
  protected ReportRow(String name) {
    this(null, name);
  }

  protected ReportRow(Long id, String name) {
    this.id = id;
    this.name = name;
    this.cells = new ArrayList<>();
  }

  /**
   * 名前を取得
   */
  public String getName() {
    return name;
  }

  /**
   * 名前を設定
   */
  public void setName(String value) {
    name = value;
  }

  /**
   * インデントされた名前を取得
   */
  public String getIndentedName() {
    StringBuilder buf = new StringBuilder();
    if (level >= 0) {
      // Prepends one indent character per level; level 2 gives two before the name, and the
      // default -1 gives none.
      for (int i = level; i-- > 0;) buf.append("\u3000");
    }
    buf.append(name);
    return buf.toString();
  }

  /**
   * レベルを設定
   */
  public ReportRow withLevel(int level) {
    this.level = level;
    return this;
  }

  /**
   * レベルを取得
   */
  public int getLevel() {
    return level;
  }
  
  /**
   * セルを取得
   */
  public ReportCell getCell(int col) {
    while (col >= cells.size()) cells.add(new ReportCell());
    // Missing columns are filled with empty cells first; on an empty row, col 3 adds four cells
    // and returns the last.
    return cells.get(col);
  }
  
  /**
   * すべてのセルを取得
   */
  public ReportCell[] getCells() {
    return cells.toArray(new ReportCell[0]);
  }
  
  /**
   * すべてのセルを準備
   */
  public ReportCell[] ensureCells(int colCount) {
    while (colCount > cells.size()) cells.add(new ReportCell());
    assert(cells.size() == colCount);
    return cells.toArray(new ReportCell[0]);
  }

  /**
   * 合計を行う
   */
  public ReportCell getTotal() {
    // Once computed the total is cached, so later changes to cells through getCell or accumulate
    // do not show up in it.
    if (total != null) return total;
    
    total = new ReportCell();
    for (ReportCell cell: cells) total.accumulate(cell);
    return total;
  }
  
  /**
   * 集計を行う。
   * @param that 集計対象
   */
  protected void accumulate(ReportRow that) {
    for (int i = 0; i < that.cells.size(); i++) {
      // Uses getCell so this row grows to the other row's width before adding cell by cell.
      getCell(i).accumulate(that.cells.get(i));
    }
  }
  
  @Override
  public String toString() {
    // Calls getTotal, so printing a row also fixes its cached total.
    return name + " " + getTotal();
  }
  
  @Override
  public Object clone() {
    try {
      ReportRow that = (ReportRow)super.clone();
      if (cells != null) {
        that.cells = new ArrayList<>(cells.size());
        // Each cell is cloned rather than shared, so edits to the copy leave the original row
        // unchanged.
        for (ReportCell cell: cells) that.cells.add((ReportCell)cell.clone()); 
      }
      if (total != null) that.total = (ReportCell)total.clone();
      return that;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
  
  public int compareTo(ReportRow that) {
    // Ordering follows the full string, the name and then the total's text, not the ID or the
    // level.
    return toString().compareTo(that.toString());
  }
}
