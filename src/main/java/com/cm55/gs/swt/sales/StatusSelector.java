/*
 * Offers every TradeState constant for selection in declaration order, each labelled by its desc
 * field.
 */
package com.cm55.gs.swt.sales;

import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class StatusSelector extends DepotListBase<TradeState> {

  StatusSelector() {
    super("状態選択");
  }

  @Override
  protected void loadObjects() {
    objects = TradeState.values();
    labels = new ArrayConverter<TradeState, String>(String.class) {
      @Override public String convert(TradeState value) {
        return value.desc;
      }
    }.convertToArray(objects);
  }

}
