/*
 * Holds a procedure that, when generated, adds one command showing a bracketed notice at row 5,
 * column 0, with display attribute 16.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Procedure;

/**
 * ある機能を動かせない場合に表示する
 * 汎用的な画面群を定義する。
 *
 */
public class UnavailableDisplays {
  public static class UnavailableDisplay extends Procedure {

    @Override
    protected void generate(Context ctx) {
      
      ctx.add(
        new Command.DisplayString(5, 0, "[表示不可]").withAttribute(16)
      );
      
    }
  }
}
