/*
 * Base for anything that expands into commands when handed to Context.add; If builds a two-way
 * branch from a conditional jump, an unconditional jump and two fresh labels.
 */
package com.cm55.third.phl.program;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;

/**
 * 命令の並びを作る手続き。{@link Context#add(Object...)}に渡すと、その場に命令が展開される。
 */
public abstract class Procedure {

  /** 命令をコンテキストに足す */
  protected abstract void generate(Context ctx);

  /**
   * レジスタの値を比べて、成り立てばthen側、成り立たなければelse側を行う。
   * 両側は命令か手続き（nullは何もしない）。
   */
  public static class If extends Procedure {
    protected final Defs.Register reg;
    protected final Defs.Compare compare;
    protected final String value;
    protected final Object thenPart, elsePart;

    /** 値が等しいとき */
    public If(Defs.Register reg, String value, Object thenPart, Object elsePart) {
      this(reg, Defs.Compare.EQ, value, thenPart, elsePart);
    }

    public If(Defs.Register reg, Defs.Compare compare, String value, Object thenPart, Object elsePart) {
      this.reg = reg;
      this.compare = compare;
      this.value = value;
      this.thenPart = thenPart;
      this.elsePart = elsePart;
    }

    @Override
    protected void generate(Context ctx) {
      // Layout: JumpIf to thenLabel, else part, Jump to endLabel, thenLabel, then part, endLabel;
      // the else part runs on a false test, and the then part is reached only through the jump.
      Command.Label thenLabel = ctx.newLabel();
      Command.Label endLabel = ctx.newLabel();
      ctx.add(new Command.JumpIf(reg, compare, value, thenLabel));
      if (elsePart != null) ctx.add(elsePart);
      // The Jump is emitted even when there is no else part, so a false test always skips the then
      // part.
      ctx.add(new Command.Jump(endLabel), thenLabel);
      if (thenPart != null) ctx.add(thenPart);
      ctx.add(endLabel);
    }
  }
}
