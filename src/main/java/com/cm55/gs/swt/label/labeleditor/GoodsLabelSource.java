/*
 * getModel hands off to the protected createBean(Session, Long, Object), which subclasses can
 * override, and by default builds a LabelBean from the session, the id and the data. That
 * three-argument createBean is an overload and not an override of LabelSource.createBean(Long,
 * Object). The inherited method reaches it through getModel.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelBean;
import com.cm55.gs.orm.Session;

/**
 * 商品ラベルのデータモデル。レコードは商品（Goods）である。
 */
public class GoodsLabelSource extends LabelSource {

  public GoodsLabelSource(Session session) {
    super(session);
  }

  @Override
  public Object getModel(Long id, Object extraData) {
    return createBean(session, id, extraData);
  }

  /**
   * 商品のラベルビーンを作成する。NON-PLUの値を与える場合はオーバーライドする。
   */
  protected LabelBean createBean(Session session, Long id, Object data) {
    // The default adds nothing of its own beyond the plain LabelBean.
    return new LabelBean(session, id, data);
  }
}
