/*
 * Builds a LabelBean for each record id, passing the session and the caller's extra data through
 * unchanged.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelBean;
import com.cm55.gs.orm.Session;

/**
 * 顧客ラベルのデータモデル。レコードは顧客（Customer）である。
 */
public class CustomerLabelSource extends LabelSource {

  public CustomerLabelSource(Session session) {
    super(session);
  }

  @Override
  public Object getModel(Long id, Object extraData) {
    return new LabelBean(session, id, extraData);
  }
}
