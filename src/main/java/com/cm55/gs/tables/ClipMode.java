/*
 * Defines a mode whose data file is clip.dat and whose action edits a ClipTable through the base
 * form, which shows only the name and the delete mark.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Procedure;

public class ClipMode extends ModeBase {
  @Override
  public String getName() { return "ｸﾘｯﾌﾟ"; }
  @Override
  public Defs.DataFile getDataFile() {
    return new Defs.DataFile("clip.dat");
  }
  @Override
  public Procedure createAction() { return new ClipAction(); }

  public static class ClipAction extends TableAction<ClipTable, FormBase> {
    public ClipAction() {
      ClipTable table = new ClipTable();
      setup(table, new FormBase(table, true));
    }
  }
}
