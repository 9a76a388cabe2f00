package com.cm55.gs.tables;

import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Procedure;

/**
 * ハンディ端末の業務（モード）。メニューに出る名前、結果を溜めるデータファイル、業務の手続きを持つ。
 */
public abstract class ModeBase {

  /** メニューに出る名前 */
  public abstract String getName();

  /** 業務の結果を溜めるファイル */
  public abstract Defs.DataFile getDataFile();

  /** 業務の手続き。モードを選ぶたびに呼ばれる */
  public abstract Procedure createAction();
}
