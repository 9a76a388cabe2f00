package com.cm55.gs.db.label;

import com.cm55.third.elem.Element;

/**
 * 要素ツリーを、描画あるいは送信できるラベル（Drawer）に変換する。
 * 画面・SWTプリンタ向けと、ラベルプリンタ向けの具象クラスがある。
 */
public abstract class Realizer {

  /**
   * ルート要素からラベルを作成する
   * @param view ルート要素。ラベル種別のビュークラスのインスタンス
   * @return 描画オブジェクト
   */
  public abstract Drawer createLabel(Element view);
}
