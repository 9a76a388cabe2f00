/*
 * Exports customer trades, given by id, as a titled table written to a file. The constructor
 * copies the ids and notes whether any id repeats; callers read this through getDuplicateError,
 * and export does not check it. export splits progress into two equal steps: the inner
 * TradeListBuilder loads each trade through the session and writes one thirteen-column row per
 * trade, then ReportDialog writes the finished table to the file.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 取引の一覧表を作り、ファイルに出力する。
 */
public class TradeListExporter {
  private static final Logger logger = LogFactory2.getLogger(TradeListExporter.class);
  private Session session;
  private Long[] tradeIds;
  private boolean hasDuplicates;

  public TradeListExporter(Session session, Long[] tradeIds) {
    this.session = session;

    // The ids are copied, so later changes to the caller's array do not alter what gets exported.
    this.tradeIds = new Long[tradeIds.length];
    System.arraycopy(tradeIds, 0, this.tradeIds, 0, tradeIds.length);

    // Duplicates are found by set size: ids 5, 7, 5 give a set of two against a length of three.
    // Two null ids also count as a duplicate.
    Set<Long> idSet = new HashSet<>(Arrays.asList(tradeIds));
    hasDuplicates = (idSet.size() != tradeIds.length);
  }

  /**
   * Returns null when no id repeats, otherwise an error message.
   */
  public String getDuplicateError() {
    if (hasDuplicates) return "取引が重複しています";
    return null;
  }

  /**
   * ヘッダ＋一連の明細表を作り、ファイルに出力する。
   */
  public void export(ProgressTracker progRoot, File file) throws Exception {
    // A null tracker is replaced by a new one so child steps can always be created.
    if (progRoot == null) progRoot = new ProgressTracker();
    // Two child steps of weight 1 each: building the table, then writing the file.
    ProgressTracker progArray = progRoot.createChild(null, 2);

    ExcelTable table = new TradeListBuilder().build(progArray.createChild("一時データ作成中", 1));

    ReportDialog.exportTable(progArray.createChild("ファイル作成中", 1), "取引リスト", table, file);
    progRoot.done();
  }

  private class TradeListBuilder {

    private CustomerTradeGoodsStore customerStore;

    private TradeListBuilder() {
      customerStore = session.getStore(CustomerTradeGoods.class);
    }

    private ExcelTable table;

    /**
     * Current row being filled; addRow replaces it on each call.
     */
    private ExcelRow row;

    private ExcelTable build(ProgressTracker progRoot) {
      if (progRoot == null) progRoot = new ProgressTracker();
      table = new ExcelTable();
      table.setTitle("取引リスト");

      // addRow fills these thirteen columns with one setValue call each, in this same order, so
      // adding or moving a column means changing addRow to match.
      table.addColumns(
          new ExcelColumn("番号", 1, ExcelColumn.RIGHT), // 0
          new ExcelColumn("取引状態", 1, ExcelColumn.LEFT), // 1
          new ExcelColumn("日付", 1, ExcelColumn.LEFT), // 2
          new ExcelColumn("時刻", 1, ExcelColumn.LEFT), // 3
          new ExcelColumn("スタッフ", 1, ExcelColumn.LEFT), // 4
          new ExcelColumn("端末", 1, ExcelColumn.LEFT), // 5
          new ExcelColumn("顧客コード", 1, ExcelColumn.RIGHT), // 6
          new ExcelColumn("顧客名", 1, ExcelColumn.LEFT), // 7
          new ExcelColumn("種別", 1, ExcelColumn.LEFT), // 8
          new ExcelColumn("合計金額", 1, ExcelColumn.LEFT), // 9
          new ExcelColumn("粗利額", 1, ExcelColumn.LEFT), // 10
          new ExcelColumn("粗利率", 1, ExcelColumn.LEFT), // 11
          new ExcelColumn("販売時入金額", 1, ExcelColumn.LEFT) // 12
      );

      // One progress unit per id; inc runs before each row is built.
      ProgressTracker counter = progRoot.createChild(null, tradeIds.length);
      for (Long tradeId : tradeIds) {
        counter.inc();
        // Each id is loaded through session.getRecord and cast to CustomerTrade.
        CustomerTrade custTrade = (CustomerTrade)session.getRecord(tradeId);
        addRow(custTrade);
      }
      progRoot.done();
      return table;
    }

    /**
     * 一行を追加する
     */
    private void addRow(CustomerTrade custTrade) {
      row = table.createRow();
      row.getCells().setValue(custTrade.ctd_serial);
      row.getCells().setValue(custTrade.getTradeState().desc);

      Trace trace = custTrade.getTrace();
      row.getCells().setValue(trace.trc_date);
      row.getCells().setValue(trace.trc_time);
      row.getCells().setValue(trace.getStaff().getName());
      row.getCells().setValue(trace.getTerminal().trm_name);

      Customer customer = custTrade.getCustomer();
      // A trade without a customer still gets two null cells so the later columns stay under their
      // headers.
      if (customer == null) {
        row.getCells().setValue((Object)null);
        row.getCells().setValue((Object)null);
      } else {
        row.getCells().setValue(customer.cst_code);
        row.getCells().setValue(customer.getName());
      }

      row.getCells().setValue(custTrade.getPaymentType().desc);

      row.getCells().setValue(custTrade.ctd_sales_price);
      row.getCells().setValue(custTrade.ctd_gross_profit);
      row.getCells().setValue(custTrade.ctd_gross_profit_rate);
      row.getCells().setValue(custTrade.ctd_on_sales_receiving);
    }
  }
}
