/*
 * Same generator under another class name; the constructor passes everything to PhlGenerator
 * unchanged.
 */
package com.cm55.third.phl.generator;

import com.cm55.third.phl.Phl;
import com.cm55.third.phl.program.Procedure;

/**
 * POTメニューが使う名前の{@link PhlGenerator}。作るプログラムは同じ。
 */
public class PhlPacketGenerator extends PhlGenerator {
  public PhlPacketGenerator(Phl.Model model, Procedure main) {
    super(model, main);
  }
}
