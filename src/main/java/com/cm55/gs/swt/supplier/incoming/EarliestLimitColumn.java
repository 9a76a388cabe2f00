/*
 * Shows one incoming row's earliest limit according to its goods' limit type: dashes when the
 * goods has no limit, a placeholder when the date is unset, and otherwise the full date or its
 * year-month form.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.orm.table.ColumnModel;
import com.cm55.util.YearMonth;

/** 期限 */
final class EarliestLimitColumn extends ColumnModel {
  final IncomingPanel2 incomingPanel;
  EarliestLimitColumn(IncomingPanel2 incomingPanel, String title, Object bdStore) {
    super(title, bdStore);
    this.incomingPanel = incomingPanel;
  }

  /**
   * Reads the incoming record and its goods through the panel's incomingStore, so the panel's init
   * must have run before any cell is drawn.
   */
  @Override public String formatCell(int row) {
    SupplierIncoming rec = incomingPanel.incomingStore.incomingTable.getRecord(row);
    Goods goods = rec.getGoods();
    switch (goods.getLimitType()) {
    case NONE: return "----";
    case DAYS: return  (rec.sin_earliest_limit == null) ? "(未設定)" : rec.sin_earliest_limit.toString();
    case MONTHS: return (rec.sin_earliest_limit == null) ? "(未設定)" : 
      new YearMonth(rec.sin_earliest_limit).toString();
    default: return null;
    }
  }   
  
}
