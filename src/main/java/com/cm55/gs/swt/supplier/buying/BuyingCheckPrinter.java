/*
 * Builds a printable check report for one buying group and opens it in a report dialog. The header
 * names the report, the buying serial and the supplier. Above the table go a title line (supplier,
 * serial, buying type) and a line on the order, delivery and charge date. The table has one row
 * per bought goods, with the ordered quantity looked up from the linked order group by goods id.
 * Footers hold the remarks and a total that takes the deduction or return type into account.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.report.ReportHeader;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

class BuyingCheckPrinter {

  protected Session orm;
  protected BuyingGroup group;

  public BuyingCheckPrinter(BuyingGroup group) {
    this.group = group;
    this.orm = group.getSession();
  }

  public void showReport(Shell shell) {
    Supplier supplier = group.getSupplier();

    ReportHeader pref = new ReportHeader() {
      @Override
      protected String[] getHeaderLines() {
        return new String[] { // 
          "仕入チェック", // タイトル
              null, "%d %t", "仕入番号：" + group.sbp_serial, // 日付・時刻
          "%p / %c", supplier.getName(), };
      }
    };

    ExcelTable table = new ExcelTable() {
      @Override
      protected ReportHeader getHeader() {
        return pref;
      }
    };

    OrderGroup orderGroup = group.getOrderGroup();

    StringBuilder s = new StringBuilder();
    s.append("仕入先：" + supplier.getName() + " ");
    s.append("仕入番号：" + group.sbp_serial + " ");
    // The title gets a tag for the buying type; any other type trips the assert when assertions
    // are enabled, and otherwise the title goes out with no tag.
    switch(group.getBuyingType()) {
    case NORMAL: s.append("[仕入]"); break;
    case RETURN: s.append("[返品]"); break;
    case DEDUCTION: s.append("[値引]");break;
    default: assert false;
    }
    
    table.setTitle(s.toString());

    StringBuilder s1 = new StringBuilder();
    // A buying with no order group gets placeholder text in place of the order date and number.
    if (orderGroup != null) {
      s1.append("発注日：" + orderGroup.getSuppOrder().getTrace().trc_date + " No.：" + orderGroup.sgr_serial + "　");
    } else {
      s1.append("発注無し　");
    }
    s1.append("納品日：" + group.sbp_delivery_date + " No.：" + group.sbp_delivery_number + "　");
    s1.append("仕入番号：" + group.sbp_serial + " 計上日：" + group.sbp_charged_date);
    table.addHeaderLine(s1.toString(), 3, 0);

    // Maps each goods id to its adjusted order quantity; if the order lists the same goods twice,
    // the later entry wins.
    Map<Long, GsQuantity> orderedQtyMap = new HashMap<Long, GsQuantity>();
    if (orderGroup != null) {
      for (SuppOrderGoods oGoods : orderGroup.getOrderGoods()) {
        orderedQtyMap.put(oGoods.sog_goods_id, oGoods.sog_adjust_qty);
      }
    }
    // 表のタイトル行をセット
    table.setColumns(new ExcelColumn[] { //
        new ExcelColumn("発注数", 2, 2),//
        new ExcelColumn("ｺｰﾄﾞ", 3, 2),//
        new ExcelColumn("商品", -80, 0),//     
        new ExcelColumn("メーカー", -20, 0),//     
        new ExcelColumn("JAN", 7, 2),//
        new ExcelColumn("仕入先品番", 4, 2),//
        new ExcelColumn("単価", 4, 2),//
        new ExcelColumn("仕入数", 2, 2) });

    // 各明細単位の情報をセット
    for (BuyingGoods bGoods : group.getBuyingGoods()) {
      ExcelRow row = table.addRow();

      Goods goods = bGoods.getGoods();      
      // Goods bought without being on the order have no map entry, so the ordered cell is left
      // blank.
      GsQuantity orderedQty = orderedQtyMap.get(goods.f_id);
      if (orderedQty == null) {
        row.addCell().setText("");
      } else {
        row.addCell().setText("" + orderedQty);
      }
      row.addCell().setText(goods.gds_code + "");

      row.addCell().setText(goods.getFullName());
      row.addCell().setText(goods.getMakerName());
      row.addCell().setText(goods.getJanString());
      
      // With no purchase price record, the supplier part-number cell is blank.
      PurchasePrice price = bGoods.getPriceStore(false);
      if (price == null) {
        row.addCell().setText("");
      } else {
        row.addCell().setText(price.pcp_goods_code);
      }
      row.addCell().setText(bGoods.sbg_unit_price + "");
      row.addCell().setText(bGoods.sbg_quantity + "");
    }

    if (group.sbp_remarks != null) {
      // Each line of the remarks becomes its own footer line.
      for (String s2 : TextUtil.splitLines(group.sbp_remarks, true)) {
        table.addFooterLine(s2, 3, 0);
      }
    }
    
    
    // With a deduction, the footer shows goods total, deduction and net, e.g. 10000 and 1500 give
    // 8500. One more line follows for each price difference attached to the deduction.
    if (group.sbp_deduction_id != null) {
      assert group.getBuyingType() != BuyingGroup.BuyingType.RETURN;
      StringBuilder s2 = new StringBuilder();
      s2.append("仕入商品合計：" + group.sbp_total_price.toString() + "　");
      Deduction deduction = group.getDeduction();      
      s2.append("値引額:" + deduction.sdd_deduction.toString() + "　");
      s2.append("合計：" + group.sbp_total_price.subtract(deduction.sdd_deduction).toString());
      table.addFooterLine(s2.toString(), 3, 2);
      
      deduction.getSpdDeductions();
      for (SupplierPriceDiff diff: deduction.getSpdDeductions()) {
        table.addFooterLine("値引対象異常値：" + diff.getTrace().getDateTimeString() + "　申請額：" + diff.spd_difference.toString() + "　了承額：" + diff.spd_okayed.toString(), 2.5f, 2);
      }
      
    } else {
      // Without a deduction a return shows its total negated, e.g. 3000 prints as -3000.
      table.addFooterLine("合計：" + (group.getBuyingType() == BuyingGroup.BuyingType.RETURN ? group.sbp_total_price.negate() : group.sbp_total_price).toString(), 3, 2);
    }
    
    ReportDialog.show(shell, "仕入チェック", new ExcelTable[] { table });
  }
}
