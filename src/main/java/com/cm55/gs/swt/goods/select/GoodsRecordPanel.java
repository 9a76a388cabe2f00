/*
 * A record-select dialog for Goods that shows each record as "code：full name", the same format as
 * the lines of GoodsListPanel.
 */
package com.cm55.gs.swt.goods.select;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.lock.RecordPanel;

import org.eclipse.swt.widgets.Control;

public class GoodsRecordPanel extends RecordPanel.RecordSelectDialog<Goods>  {
  /**
   * The constructor is protected, so a subclass must supply the list panel that the dialog selects
   * from.
   */
  protected GoodsRecordPanel(Control parent, String title, RecordPanel<Goods> listPanel) {
    super(parent, title, Goods.class, listPanel);
  }

  @Override
  protected String describeRecord(Goods record) {
    return record.gds_code+"："+record.getFullName();
  }
}
