/*
 * Generates a placeholder screen: it clears the display, shows a message on row 3, and waits for
 * input into a key register without echo before releasing that register.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Procedure;

public class UnavailableScreen extends Procedure {
  @Override
  protected void generate(Context ctx) {
    Defs.Register keyReg = ctx.allocKeyRegister();
    ctx.add(
      new Command.DisplayClear(), 
      new Command.DisplayString(3, 0, "未作成です"),
      new Command.NoEchoInput(keyReg)
    );
    ctx.release(new Defs.Register[] { keyReg });
  }
}
