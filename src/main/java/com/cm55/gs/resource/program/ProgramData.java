/*
 * Builds the PHL program for one terminal model: load asks PhlGeneratorFactory for that model's
 * generator, runs generate, and copies the resulting Program's commands into this subclass.
 */
package com.cm55.gs.resource.program;

import com.cm55.gs.tables.phl.PhlGeneratorFactory;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.program.Program;

/**
 * 端末に書き込むPHLプログラム。このシステムの業務から機種ごとに作る。
 */
public class ProgramData extends Program {

  private ProgramData(Program program) {
    super(program.getCommands());
  }

  public static ProgramData load(Phl.Model model) {
    return new ProgramData(PhlGeneratorFactory.create(model).generate());
  }
}
