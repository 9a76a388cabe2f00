/*
 * Name column: goods rows show the goods display name, and subtotal rows show a fixed 小計
 * separator.
 */
package com.cm55.gs.swt.register.statechange;

final class GoodsNameColumn extends StateChangePanel.GoodsColumn {
  GoodsNameColumn(final StateChangePanel panel, final String _title, final String sample) {
    panel.super(_title, sample);
  }

  @Override
  public String getCellText(final int row) {
    if (isGoodsRow(row)) {
      return tradeGoodsAt(row).getGoodsDisplayName();
    }
    return "--------小計--------";
  }


  @Override
  public int getAlignment(final int row) {
    // Goods rows and subtotal rows return different alignment codes.
    if (isGoodsRow(row)) {
      return 0;
    }
    return 1;
  }
}
