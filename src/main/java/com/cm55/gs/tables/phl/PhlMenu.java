/*
 * Generates the handheld menu loop. It clears the screen, shows a heading and one numbered line
 * per mode, reads a key without echo, and compares it with "1" up to the number of modes. A match
 * calls that mode as a subroutine wrapped in ModeProcedure, then jumps back to the menu. Any other
 * key redraws the menu.
 */
package com.cm55.gs.tables.phl;

import com.cm55.gs.tables.ModeBase;
import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Procedure;

/**
 * 端末のメニュー。業務を番号付きで並べ、数字キーで選んだ業務を行い、終わればメニューに戻る。
 */
public class PhlMenu extends Procedure {

  protected final ModeBase[] modes;

  public PhlMenu(ModeBase[] modes) {
    this.modes = modes;
  }

  @Override
  protected void generate(Context ctx) {
    Defs.Register keyReg = ctx.allocKeyRegister();
    Command.Label menu = ctx.newLabel();
    ctx.add(menu, new Command.DisplayClear(), new Command.DisplayString(0, 0, "ﾒﾆｭｰ").withAttribute(16));
    for (int i = 0; i < modes.length; i++) {
      // Mode i is shown on screen row i + 1 as number i + 1, so the first mode appears as "1."
      // directly under the heading.
      ctx.add(new Command.DisplayString(i + 1, 0, (i + 1) + "." + modes[i].getName()));
    }
    ctx.add(new Command.NoEchoInput(keyReg));
    Command.Label[] calls = new Command.Label[modes.length];
    for (int i = 0; i < modes.length; i++) {
      calls[i] = ctx.newLabel();
      ctx.add(new Command.JumpIf(keyReg, Defs.Compare.EQ, String.valueOf(i + 1), calls[i]));
    }
    // Reached only when no comparison matched, so an unknown key redraws the menu.
    ctx.add(new Command.Jump(menu));
    for (int i = 0; i < modes.length; i++) {
      // Each mode's label sits after the fallback jump, and each call returns to the menu when the
      // mode finishes.
      ctx.add(calls[i], new Command.Call(ctx.subroutine(new ModeProcedure(modes[i]))), new Command.Jump(menu));
    }
    ctx.release(new Defs.Register[] { keyReg });
  }

  /** 業務の画面の見出しを出して、業務の手続きを行う */
  static class ModeProcedure extends Procedure {
    final ModeBase mode;

    ModeProcedure(ModeBase mode) {
      this.mode = mode;
    }

    @Override
    protected void generate(Context ctx) {
      // Clears the screen and shows the mode name with the same attribute as the menu heading,
      // then runs the mode's procedure.
      ctx.add(new Command.DisplayClear(), new Command.DisplayString(0, 0, mode.getName()).withAttribute(16), mode.createAction());
    }
  }
}
