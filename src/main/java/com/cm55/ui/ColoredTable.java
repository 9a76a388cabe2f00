/*
 * A table grid in which every cell without an explicit background gets a per-row color from a
 * ColorProvider, with alternating colors by default.
 */
package com.cm55.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * フィールドタイプがTableの項目について、GridControl２を使っているので、
 * 色つき指定を取り入れる。
 */
public class ColoredTable extends GridControl {

  public ColoredTable(Composite parent) {
    super(parent);
  }

  protected ColorProvider rowColoring = new AlternatingColors();
  
  public void setRowColoring(ColorProvider rowColoring) {
    this.rowColoring = rowColoring;
  }
  
  @Override
  protected void paintCellContent(GC gc, int rowIndex, int colIndex, Rectangle rect, int xPadding, String text, 
      int alignment, Color backColor, Color foreColor, boolean highlight) {
    
    // An explicit cell color always wins; only a null backColor is replaced by
    // rowColoring.colorAt(rowIndex) before the normal painting.
    if (backColor == null) {
      backColor = rowColoring.colorAt(rowIndex);
    }
    super.paintCellContent(gc, rowIndex, colIndex, rect, xPadding, text, alignment, backColor, foreColor, highlight);
  }
}
