/*
 * Defines a mode backed by stock.dat whose action edits a StockTable through a location form, so
 * StockTable must extend LocationTable.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Procedure;

public class StockMode extends ModeBase {

  @Override
  public String getName() { return "棚卸"; }

  @Override
  public Defs.DataFile getDataFile() {
    return new Defs.DataFile("stock.dat");
  }

  @Override
  public Procedure createAction() { return new StockAction(); }

  public static class StockAction extends TableAction.RecordAction<StockTable, FormBase.LocationForm<StockTable>> {
    public StockAction() {
      StockTable table = new StockTable();
      setup(table, new StockPanel(table));
    }

    /**
     * Adds nothing to LocationForm; passing true makes it set its full item list of name, mark,
     * location and quantity.
     */
    private class StockPanel extends FormBase.LocationForm<StockTable> {
      private StockPanel(StockTable stockTable) {
        super(stockTable, true);
      }
    }
  }
}
