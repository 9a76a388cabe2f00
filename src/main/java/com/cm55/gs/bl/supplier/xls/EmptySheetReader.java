/*
 * A SheetReader for when there is no sheet: it reports a null sheet name and loads zero goods.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.util.ProgressTracker;

class EmptySheetReader extends SheetReader {

  EmptySheetReader(GoodsList goodsList) {
    super(goodsList);
  }

  @Override
  public String getSheetName() {
    return null;
  }

  @Override
  public Goods[] loadGoods(ProgressTracker progRoot) {
    return new Goods[0];
  }
}
