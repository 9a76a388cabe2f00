/*
 * Names the device bodies; the nested Program class only re-exports the two Phl.Model constants
 * under this class and cannot be instantiated.
 */
package com.cm55.third.phl;

/**
 * PHL端末本体と、そこに書き込むプログラム。
 */
public class PhlDevice {

  /** 端末本体の機種 */
  public enum Model {
    PHL1600, PHL2600
  }

  /** 端末に書き込むプログラム。{@link Phl.Model}の機種ごとに一本 */
  public static final class Program {
    public static final Phl.Model PHL1600_12 = Phl.Model.PHL1600_12;
    public static final Phl.Model PHL2600_16 = Phl.Model.PHL2600_16;
    private Program() {}
  }
}
