/*
 * Defines a mode backed by return.dat whose action edits a ReturnTable through a DepotForm; the
 * form's type bound requires ReturnTable to be a DepotTable, carrying quantity and depot columns.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Procedure;

public class ReturnMode extends ModeBase {
  @Override
  public String getName() { return "返品"; }
  @Override
  public Defs.DataFile getDataFile() {
    return new Defs.DataFile("return.dat");
  }
  @Override
  public Procedure createAction() { return new ReturnAction(); }

  private static class ReturnAction extends TableAction.DepotAction<ReturnTable, FormBase.DepotForm<ReturnTable>> {
    public ReturnAction() {
      ReturnTable table = new ReturnTable();
      setup(table, new FormBase.DepotForm<ReturnTable>(table, true));
    }

  }
}
