/*
 * Exports the goods slots of a DebtModel as one table. The configured goods columns come first,
 * followed by four fixed columns for delivery number, billed quantity, amount and goods type. Each
 * slot yields one row; its goods data is fetched by goods id through the column set, and the fixed
 * cells come from the slot itself.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 請求書作成の商品リストのエクスポート。商品の表示項目に続けて、伝票番号・請求数量・金額・マークを一行ずつ書き出す。
 */
@Bean
public class DebtGoodsExporter extends GoodsExporter<DebtModel> {
  private static final long serialVersionUID = 1L;

  @Override
  public ExcelTable[] getTables(ProgressTracker progress, Session session, DebtModel model) {
    // A null tracker is replaced so that callers may omit progress.
    if (progress == null) progress = new ProgressTracker();

    VarColArray cols = columns.getVarColArray();
    // The column set is given the session before getRowData reads goods data with it.
    cols.setSession(session);

    ExcelTable table = new ExcelTable();
    List<ExcelColumn> excelCols = new ArrayList<>();
    for (VarColumn<?, ?> col: cols) {
      excelCols.add(new ExcelColumn(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal()));
    }
    excelCols.add(new ExcelColumn("伝票番号", 8, 0));
    excelCols.add(new ExcelColumn("請求数量", 5, 2));
    excelCols.add(new ExcelColumn("金額", 6, 2));
    excelCols.add(new ExcelColumn("請求", 2, 1));
    table.setColumns(excelCols.toArray(new ExcelColumn[0]));

    // The child tracker has one unit per goods slot and is advanced at the start of each row.
    ProgressTracker counter = progress.createChild(null, model.getGoodsCount());
    for (int i = 0; i < model.getGoodsCount(); i++) {
      counter.inc();
      DebtModel.GoodsSlot slot = model.getGoodsSlot(i);
      // Return slips have their quantity and amount negated; for example, a return of 3 units
      // worth 600 is written as -3 and -600.
      boolean reverse = slot.getBuyingGroup().getBuyingType() == BuyingType.RETURN;
      ExcelRow excelRow = table.addRow();
      // The cells from getRowData fill the configured columns in order, so their count has to
      // match the columns added above.
      for (Object value: cols.getRowData(slot.getBuyingGoods().sbg_goods_id)) {
        excelRow.getCells().add(value);
      }
      excelRow.getCells().add(slot.getBuyingGroup().sbp_delivery_number);
      excelRow.getCells().add(slot.getPurchaseCount().negateIf(reverse));
      excelRow.getCells().add(slot.getBuyingGoods().getTotalPrice().negateIf(reverse));
      excelRow.getCells().add(slot.getGoodsType().desc);
    }
    // The parent tracker is marked done after every row has been added.
    progress.done();
    return new ExcelTable[] { table };
  }
}
