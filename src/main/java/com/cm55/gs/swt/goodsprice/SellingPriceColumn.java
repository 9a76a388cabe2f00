/*
 * Selling price column that refuses editing on rows for which the panel's isFractionRow is true
 * while the current record has gds_frac_selling false.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;

final class SellingPriceColumn extends GoodsPricePanel.KindColumn {
  SellingPriceColumn(GoodsPricePanel outer,   PriceSlot.PriceKind priceKind,String name) {
    outer.super(priceKind,name);
    this.outer = outer;
  }
  final GoodsPricePanel outer;
  /* (non-Javadoc)
   * @see com.cm55.gs.swt.goodsprice.GoodsPricePanel.KindColumn#canEdit(int)
   */
  @Override
  protected boolean canEdit(int row) {
    // Editing is refused only when both conditions hold; if gds_frac_selling is true every row
    // stays editable.
    if (outer.record.gds_frac_selling == false
        && outer.isFractionRow(row))
      return false;
    return true;
  }

}
