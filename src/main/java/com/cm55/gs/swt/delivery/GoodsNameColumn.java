/*
 * Grid column whose cell text is the name and spec of the row's DeliveryGoods; it casts every row
 * object to DeliveryGoods.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.orm.grid.DataColumn;
import com.cm55.gs.orm.grid.TableMapping;

final class GoodsNameColumn extends DataColumn {

  GoodsNameColumn(String head, TableMapping column) {
    super(head, column);
  }

  @Override
  public String getText(int row) {
    DeliveryGoods link = (DeliveryGoods)getRowObject(row);
    return link.getGoodsNameSpec();
  }

}
