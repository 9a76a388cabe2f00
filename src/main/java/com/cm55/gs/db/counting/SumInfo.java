package com.cm55.gs.db.counting;

/**
 * 集計の変更情報の基底クラス。日の集計で変化したものを、月・年の集計に伝える。
 */
class SumInfo<T extends SumInfo<T>> {

  /** 他の変更情報を合わせる。既定では何もしない */
  protected void merge(T x) {}
}
