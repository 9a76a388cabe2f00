/*
 * Grid whose `createGrid` builds a `ColoredTable` and keeps it. `setRowColoring` passes the color
 * provider to that table, so it works only after `createGrid` has run.
 */
package com.cm55.ui;

import org.eclipse.swt.widgets.Composite;

public class GridControl2 extends GridEvents {

  private ColoredTable table;
  
  @Override
  protected GridControl createGrid(Composite parent) {
    table = new ColoredTable(parent);
    return table;
  }
  
  public void setRowColoring(ColorProvider rowColoring) {
    table.setRowColoring(rowColoring);
  }
  
}
