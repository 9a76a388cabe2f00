/*
 * Sums daily goods sales per maker group over a date span, then computes a commission at a given
 * rate and writes the rows to an Excel sheet. The date span must be set before count, which
 * rebuilds the row list from one grouped query. commissionOf and export both read those rows and
 * the current rate, so count runs before export.
 */
package com.cm55.gs.bl.counting;

import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 期間中の売上をメーカー（出品者）ごとに集計し、手数料率から手数料と支払額を求めてExcelに出力する。
 * 売上は日別の商品別売上集計（gs_sales_goods_sum）から、商品のメーカーごとに合計する。
 */
public class MakerGroupCounter {

  /** メーカー一件の集計 */
  public static class Row {
    public final String makerName;
    public final GsPrice sales;
    public final int customers;
    Row(String makerName, GsPrice sales, int customers) {
      this.makerName = makerName;
      this.sales = sales;
      this.customers = customers;
    }
  }

  private final Session session;
  private DateSpan dateSpan;
  /**
   * A whole-number percent; it stays 0 until set, which gives zero commission.
   */
  private int commissionRate;
  private List<Row> rows = new ArrayList<>();

  public MakerGroupCounter(Session session) {
    this.session = session;
  }

  public void setDateSpan(DateSpan dateSpan) {
    this.dateSpan = dateSpan;
  }

  /** 手数料率（％） */
  public void setCommissionRate(int rate) {
    this.commissionRate = rate;
  }

  public List<Row> getRows() {
    return rows;
  }

  /** 期間の売上をメーカーごとに集計する。メーカーの無い商品は「メーカー無し」にまとめる */
  public void count(ProgressTracker progress) {
    // A fresh list replaces the old one, so a second count does not append to earlier rows.
    rows = new ArrayList<>();
    // Only summary rows whose range is DAY and whose date lies between the span's start and end
    // inclusive are summed. The outer joins keep goods with no maker or group, grouped under a
    // null name.
    QueryResult qr = session.query(
        "select G.grp_name, sum(S.sgs_sales_price), sum(S.sgs_customers)"
        + " from gs_sales_goods_sum S join gs_goods GDS on GDS.f_id=S.sgs_goods_id"
        + " left outer join gs_maker M on M.f_id=GDS.gds_maker_id"
        + " left outer join br_group G on G.f_id=M.mkr_group_id"
        + " where S.sgs_range=? and S.sgs_date between ? and ?"
        + " group by G.grp_name order by G.grp_name",
        SumRange.DAY.ordinal(), dateSpan.getStart(), dateSpan.getEnd());
    try {
      while (qr.next()) {
        if (progress != null) progress.reportActivity();
        String name = qr.getString(0);
        Number sales = qr.getNumber(1);
        Number customers = qr.getNumber(2);
        // A null name becomes メーカー無し and null sums become zero.
        rows.add(new Row(name == null? "メーカー無し":name,
            new GsPrice(sales == null? 0:sales.doubleValue()), customers == null? 0:customers.intValue()));
      }
    } finally {
      // The result is closed even when reading a row fails; done is reported only after a full
      // read.
      qr.close();
    }
    if (progress != null) progress.done();
  }

  /** 手数料。売上×手数料率を円に丸める */
  public GsMoney commissionOf(Row row) {
    // Example: sales of 12,345 at 10 percent give 1,234.5 before toMoney converts it to money.
    return row.sales.multiply(commissionRate).divide(100).toMoney();
  }

  /** 集計結果をExcelファイルに書く */
  public void export(ProgressTracker progress, File file) throws IOException {
    ExcelWriter wb = new ExcelWriter(null);
    wb.createSheet("メーカー別集計");
    HSSFCellStyle title = wb.createStyle(1);
    HSSFCellStyle left = wb.createStyle(0);
    HSSFCellStyle right = wb.createStyle(2);
    wb.setCell(0, 0, left, "期間：" + dateSpan + "　手数料率：" + commissionRate + "%");
    String[] titles = { "メーカー", "売上(込)", "客数", "手数料", "支払額" };
    for (int c = 0; c < titles.length; c++) wb.setCell(1, c, title, titles[c]);
    // Row 0 holds the span and rate, row 1 holds the titles, and data starts at row 2.
    int r = 2;
    for (Row row: rows) {
      GsMoney sales = row.sales.toMoney();
      GsMoney commission = commissionOf(row);
      wb.setCell(r, 0, left, row.makerName);
      wb.setCell(r, 1, right, sales.getValue());
      wb.setCell(r, 2, right, row.customers);
      wb.setCell(r, 3, right, commission.getValue());
      // The payment is sales minus commission, both as money, so it uses the same commission as
      // column 3.
      wb.setCell(r, 4, right, sales.subtract(commission).getValue());
      r++;
    }
    wb.write(file);
    if (progress != null) progress.done();
  }
}
