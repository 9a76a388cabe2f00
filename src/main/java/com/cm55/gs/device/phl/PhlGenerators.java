/*
 * Builds a PHL packet generator for the given model, loaded with the menu that
 * PhlGeneratorFactory.createMenu returns.
 */
package com.cm55.gs.device.phl;

import com.cm55.gs.tables.phl.PhlGeneratorFactory;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.generator.PhlPacketGenerator;

/**
 * POTメニューのためのジェネレータ作成。{@link PhlGeneratorFactory}と同じ業務を載せる。
 */
public class PhlGenerators {
  public static PhlPacketGenerator create(Phl.Model model) {
    return new PhlPacketGenerator(model, PhlGeneratorFactory.createMenu());
  }
}
