/*
 * A right-aligned grid column that shows each price-difference row's okayed amount, read through
 * priceDiff.diffModel by row index.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.ui.GridControl.RightAlignedColumn;

final class OkayedColumn extends RightAlignedColumn {
  final PriceDiff priceDiff;
  
  OkayedColumn(PriceDiff priceDiff, String title, String sampleText) {
    super(title, sampleText);
    this.priceDiff = priceDiff;
  }
  
  @Override
  protected String getCellText(int row) {
    SupplierPriceDiff diff = priceDiff.diffModel.getRow(row).diff;
    // Only confirmed or completed records show an okayed amount; all other statuses print dashes.
    switch (diff.getProcType()) {
    case CONFIRMED:
    case COMPLETED:
      return ""+diff.spd_okayed;
    }
    return "----";
  }
}
