/*
 * Form item that reads a record's mark field and shows a deleted label at its position when the
 * mark is "*", clearing that area otherwise.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Form;
import com.cm55.third.phl.program.Procedure;
import com.cm55.third.phl.program.Table;

public class DeleteField extends Form.Item {
  protected int y, x;
  public Table.Field recordField;

  public DeleteField(int y, int x, Table.Field recField) {
    this.recordField = recField;
    this.y = y;
    this.x = x;
  }

  @Override
  public Object getClearCommand() {
    // Six columns fit the three full-width label characters at two columns each, the same width
    // the display branch clears.
    return new Command.DisplayPartClear(y, x, 6);
  }
  
  @Override
  public Object getDisplayProcedure() {
    return new Procedure() {

      @Override
      public void generate(Context ctx) {
        Defs.Register validReg = ctx.allocRegister();
        // Only a starred record prints the label; a blank or any other mark just clears it.
        ctx.add(
            recordField.load(validReg),
            new Procedure.If (
                validReg, Defs.Compare.NE, "*",
                new Command.DisplayPartClear(y, x, 6),
                new Command.DisplayString(y, x, "削除済")
            )
        );
        ctx.release(new Defs.Register [] {validReg});
      }   
        
      
    };
  }

}
