/*
 * Pairs a model with a main procedure and turns the procedure into a Program through a fresh
 * Context; the model only labels the generator and is handed out through getModel.
 */
package com.cm55.third.phl.generator;

import com.cm55.third.phl.Phl;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Procedure;
import com.cm55.third.phl.program.Program;

/**
 * 機種ごとのPHLプログラムを作る。主手続き（メニュー）を展開し、サブルーチンを後ろに置く。
 */
public class PhlGenerator {

  protected final Phl.Model model;
  protected final Procedure main;

  public PhlGenerator(Phl.Model model, Procedure main) {
    this.model = model;
    this.main = main;
  }

  public Phl.Model getModel() {
    return model;
  }

  /** プログラムを作る。呼ぶたびに作り直す */
  public Program generate() {
    // A new Context on each call restarts label numbers and register use, so repeated calls give
    // independent programs.
    Context ctx = new Context();
    ctx.add(main);
    return ctx.finish();
  }

  @Override
  public String toString() {
    // This name is what the simulator shows in its model list.
    return model.name();
  }
}
