package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.orm.Session;

/**
 * ラベルのテンプレートに与えるデータモデルを、レコードIDから作成する。
 */
public abstract class LabelSource {

  protected final Session session;

  protected LabelSource(Session session) {
    this.session = session;
  }

  /**
   * データモデルを作成する
   * @param id レコードID
   * @param extraData 印刷する側の付加データ、無ければnull
   * @return データモデル
   */
  public abstract Object getModel(Long id, Object extraData);

  /**
   * 印刷用のデータモデルを作成する
   */
  public Object createBean(Long id, Object data) {
    // Delegates to getModel, so the print model and the editor model are the same unless a
    // subclass overrides this.
    return getModel(id, data);
  }
}
