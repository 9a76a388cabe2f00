/*
 * Carfare column of the goods price panel that only keeps a reference to its panel.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.gs.db.goods.PriceSlot;

final class CarfareColumn extends GoodsPricePanel.KindColumn {
  CarfareColumn(GoodsPricePanel outer, PriceSlot.PriceKind priceKind, String name) {
    outer.super(priceKind, name);
    this.outer = outer;
  }
  final GoodsPricePanel outer;

}
