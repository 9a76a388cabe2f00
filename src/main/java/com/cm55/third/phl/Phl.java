/*
 * Lists the handheld models that programs are built for, each tying a device body to a screen size
 * that the simulator uses to size its character grid.
 */
package com.cm55.third.phl;

/**
 * PHLシリーズのハンディ端末。プログラムを作る機種（画面の大きさ）の一覧を持つ。
 */
public class Phl {

  /** プログラムを作る機種。名前の数字は機種とフォントのドット数 */
  public enum Model {
    /**
     * Both models give an 8-row, 16-column screen.
     */
    PHL1600_12(PhlDevice.Model.PHL1600, 8, 16),
    PHL2600_16(PhlDevice.Model.PHL2600, 8, 16);

    /** 端末本体 */
    public final PhlDevice.Model device;
    /** 画面の行数 */
    public final int rows;
    /** 画面の桁数（半角） */
    public final int columns;

    Model(PhlDevice.Model device, int rows, int columns) {
      this.device = device;
      this.rows = rows;
      this.columns = columns;
    }
  }
}
