/*
 * Placeholder goods record panel that shows only a "未作成" label and does nothing on initialisation
 * or refresh.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelItem;

public class UncreatedPanel extends RecordPanel<Goods> {
 
  /**
   * 未作成パネル。<br>
   */
  public UncreatedPanel() {
    super(Goods.class, false);
    panelItem = new ControllerItem(this, 
        new LabelItem(null, "未作成"));
  }
  
  /**
   * No controls are bound and nothing comes from the record, so both hooks stay empty.
   */
  @Override
  protected void initControls() {}
  
  @Override
  protected void refreshView() {}

}
