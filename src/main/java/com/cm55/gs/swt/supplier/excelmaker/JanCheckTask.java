/*
 * Progress-dialog task that walks every row of the panel's goods list and copies rows whose JAN
 * attribute kind is ABSENCE or REGISTERED into a MakerGoodsList. Each copied entry carries the JAN
 * code, the maker cell and the goods name cell. If there is no name column, the reading column is
 * used, and any missing column gives an empty string. Rows with a null attribute, or whose
 * attribute lookup throws, are skipped. The method returns null.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.pricing.MakerGoodsList;
import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.bl.supplier.xls.GoodsList;
import com.cm55.gs.bl.supplier.xls.GoodsList.JanAttribute;
import com.cm55.ui.ProgressDialog;
import com.cm55.util.ProgressTracker;

final class JanCheckTask implements ProgressDialog.Task<Object> {

  final SupplierGoodsImportPanel panel;
  private final Template.Column janColumn;
  private final Template.Column makerColumn;
  private final Template.Column goodsNameColumn;
  private final Template.Column goodsYomiColumn;
  private final MakerGoodsList checkModel;

  JanCheckTask(SupplierGoodsImportPanel panel, Template.Column janColumn, Template.Column makerColumn, Template.Column goodsNameColumn, Template.Column goodsYomiColumn, MakerGoodsList checkModel) {
    this.panel = panel;
    this.janColumn = janColumn;
    this.makerColumn = makerColumn;
    this.goodsNameColumn = goodsNameColumn;
    this.goodsYomiColumn = goodsYomiColumn;
    this.checkModel = checkModel;
  }

  @Override
  public Object execute(ProgressTracker info) {

    // 各行に対して
    ProgressTracker counter = info.createChild(null, panel.goodsList.getRowCount());
    for (int y = 0; y < panel.goodsList.getRowCount(); y++) {
      if (SupplierGoodsImportPanel.logger.isTraceEnabled()) SupplierGoodsImportPanel.logger.trace("line "+y);
      counter.inc();

      GoodsList.Row row = panel.goodsList.getRow(y);
      JanAttribute janAttr = null;
      try {
        janAttr = row.getJanAttribute();
        if (janAttr == null) continue;
      } catch (Exception ex) {
        continue;
      }

      // Kinds other than ABSENCE and REGISTERED match no case and add nothing.
      switch (janAttr.getKind()) {
        case ABSENCE:
        case REGISTERED:

          // JANコード
          String janCode = janAttr.janCode;

          // メーカー名
          String makerName = "";
          if (makerColumn != null) makerName = row.getCell(makerColumn).text;

          // 商品名または商品読み
          String goodsName = "";
          if (goodsNameColumn != null) goodsName = row.getCell(goodsNameColumn).text;
          else if (goodsYomiColumn != null) goodsName = row.getCell(goodsYomiColumn).text;

          // チェックデータに追加する
          checkModel.add(janCode, makerName, goodsName);

      }
    }
    info.done();
    return null;
  }

}
