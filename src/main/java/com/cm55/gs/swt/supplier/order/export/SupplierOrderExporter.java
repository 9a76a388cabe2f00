/*
 * Writes one file per SupplierOrder into a chosen directory, either as a spreadsheet or as CSV.
 * Callers set the directory with setDestDir and the format with setFileType before calling
 * listExistingFiles or export, because both methods depend on that state through fileName. export
 * builds an ExcelTable for each order with buildTable, then hands it to exportXls or exportCsv.
 * buildTable emits one row per ordered goods across all order groups, writing totals only on
 * group-ending rows. Progress is reported through a tree of ProgressTracker children.
 */
package com.cm55.gs.swt.supplier.order.export;

import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.excel.ExcelCell;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import java.io.File;
import java.io.Serializable;

/**
 * サプライヤーへの発注伝票をエクスポートする。
 */
public class SupplierOrderExporter {
  
  private static final Logger logger = LogFactory2.getLogger(SupplierOrderExporter.class);
  
  /** Exel形式で作成します */
  public static final int FILE_TYPE_XLS = 0;
  /** CSV形式で作成します */
  public static final int FILE_TYPE_CSV = 1;
  
  /**
   * The array passed to the constructor is held as is, and it defines both which files are
   * produced and the order they are written in.
   */
  private SupplierOrder[] orders;
  
  public SupplierOrderExporter(SupplierOrder[] supplierOrders) {
    this.orders = supplierOrders;
  }

  /**
   * ファイル保存先ディレクトリ。ファイル名は発注書 or 返品申請書　に応じたものにする
   */
  private File destDir;
  
  public SupplierOrderExporter setDestDir(File destDir) {
    // The directory check runs only when assertions are enabled. The method returns this so
    // configuration calls can be chained.
    assert destDir.isDirectory();
    this.destDir = destDir;
    return this;
  }

  private int fileType = FILE_TYPE_XLS;
  
  /**
   * Only the two FILE_TYPE constants give an extension. Any other value falls into the default
   * branch of fileName, which appends no extension when assertions are off.
   */
  public SupplierOrderExporter setFileType(int fileType) {
    this.fileType = fileType;
    return this;
  }
  
  /**
   * 既存ファイルの一覧を作る。
   */
  public String listExistingFiles() {
    // This returns null when none of the target files exists. Once a name has been written, a line
    // break is added before each later order, so orders whose files do not exist leave blank
    // lines. For example, if orders A and C exist and B does not, the result is "A\n\nC".
    StringBuilder buf = new StringBuilder();
    for (SupplierOrder order:orders) {
      if (buf.length() > 0) buf.append("\n");
      String fileName = fileName(order);
      File check = new File(destDir, fileName);
      if (check.exists()) buf.append(fileName);
    }
    if (buf.length() == 0) return null;
    return buf.toString();
  }
  
  /**
   * ファイル名を得る。形式は、発注書 or　返品申請書　に応じたものとする。
   */
  private String fileName(SupplierOrder order) {
    
    StringBuilder buf = new StringBuilder();
    // サプライヤーから
    buf.append(order.getSupplier().getName() + "御中" + " ");
    // 発注書か返品申請か
    if (order.sor_return_reason_id == null) buf.append("発注書　");
    else buf.append("返品申請書　");

    // When the start and end serials are equal, only one number is written instead of a range.
    if (order.sor_serial_start == order.sor_serial_end) buf.append(order.sor_serial_start + "");
    else buf.append(order.sor_serial_start + "-" + order.sor_serial_end);
      
    switch (fileType) {
    case FILE_TYPE_XLS: buf.append(".xls"); break;
    case FILE_TYPE_CSV: buf.append(".csv"); break;
    default: assert false;
    }
    return buf.toString();
  }
  
  /**
   * エクスポートを行う。
   * 
   * ファイルを作成して、フォルダへexportする。
   * FILE名は、"[発注先]御中 発注書　10002-10004" 等の形式とする。
   */
  public void export(ProgressTracker progRoot) throws Exception {
    // A null tracker is replaced by a fresh one so that callers may pass null.
    if (progRoot == null) progRoot = new ProgressTracker();
    // The child tracker gets one step per order, and each buildTable call receives its own
    // one-step child.
    ProgressTracker progCounter = progRoot.createChild(null, orders.length);
    
    // トラッカーは 全体の1ポイントとして
    for (SupplierOrder order:orders) {
      ExcelTable excelTable = buildTable(progCounter.createChild(null, 1), order);
      // The file name comes from the same fileName that listExistingFiles checks, so the names
      // listed as existing are exactly the files that get overwritten here.
      File destFile = new File(destDir, fileName(order));
      // タイトルは発注書と返品申請書に基づき
      switch (fileType) {
      case FILE_TYPE_XLS: exportXls(order, excelTable, destFile); break;
      case FILE_TYPE_CSV: exportCsv(order, excelTable, destFile); break;
      default: assert false;
      }
    }
    progRoot.done();
  }
  
  /**
   * 伝票番号、行番号、商品連番、JANコード、メーカー名、商品名、
   * 税、上代、数量、単位、単価、金額、貴社品番、
   * 備考、伝票計、税別総合計　
   * 項目から構成される
   */
  private ExcelTable buildTable(ProgressTracker progRoot, SupplierOrder suppOrder) {
    // The check avoids building the trace message when tracing is off.
    if (logger.isTraceEnabled()) logger.trace("createTable");
    
    boolean isReturn = suppOrder.sor_return_reason_id != null;
    
    Session em = suppOrder.getSession();

    if (progRoot == null) progRoot = new ProgressTracker();

    ExcelTable table = new ExcelTable();    
    
    // カラム定義
    
    table.setColumns(
        // 伝票id 
        new ExcelColumn("伝票番号", 100, 2),
        // 行番号
        new ExcelColumn("行番号", 100, 2),
        // 商品連番
        new ExcelColumn("商品連番", 100, 2),
        // JAN
        new ExcelColumn("JANコード", 100, 2),
        // メーカー名（name）
        new ExcelColumn("メーカー名", 100, 0),
        // 商品名（name）
        new ExcelColumn("商品名", 100, 0),
        // 税
        new ExcelColumn("税", 100, 1),
        // 上代（価格）
        new ExcelColumn("上代", 100, 0),
        // 数量
        new ExcelColumn("数量", 100, 2),
        // 単位, 
        new ExcelColumn("単位", 100, 0),
        // 単価
        new ExcelColumn("単価", 100, 2),
        // 金額
        new ExcelColumn("金額", 100, 2),
        // 貴社品番
        new ExcelColumn("貴社品番", 100, 2),
        // 備考
        new ExcelColumn("備考", 100, 2),
        // 伝票計
        new ExcelColumn("伝票計", 100, 2),
        // 税別総合計
        new ExcelColumn("税別総合計", 100, 2)
        );

    PurchasePrice.PurchasePriceStore suppInfoStore = em.getStore(PurchasePrice.class);
    // The maker list price used for each row is looked up as of the current time, which is
    // captured once for the whole table.
    PriceSlot.PriceSlotDao priceStore = em.getStore(PriceSlot.class);
    // 有効である上代を得るために、現在日時を得る
    EDate now = new EDate();

    // このサプライヤーオーダーの、サプライヤー
    Supplier sup = suppOrder.getSupplier();
    
    OrderGroup[] orderGroups = suppOrder.getOrderGroups();
    
    // 伝票グループごとに
    
    ProgressTracker progCounter = progRoot.createChild(null, orderGroups.length);
    // Progress advances once at the start of each order group.
    for(int i = 0; i < orderGroups.length; i++) {
      progCounter.inc();

      OrderGroup orderGroup = orderGroups[i];
      
      SuppOrderGoods[] sogs = orderGroup.getOrderGoods();    
      
      // The line number k+1 restarts at 1 in each group. For example, groups of 3 and 2 goods are
      // numbered 1, 2, 3, 1, 2.
      for (int k = 0; k < sogs.length; k++) {
        SuppOrderGoods sog = sogs[k];
        Goods goods = sog.getGoods();
        
        
        // 現在有効なメーカー側の上代
        GsPrice price = 
          priceStore.priceOfKind(goods, PriceSlot.PriceKind.Maker, now).getPrice();
        
        // 仕入価格レコードを得る
        PurchasePrice suppInfo = suppInfoStore.findBySupplierAndGoods(sup.f_id, goods.f_id);
        
        // When no purchase-price record exists for this supplier and goods, the supplier's
        // goods-code cell is left blank.
        ExcelRow tableRow = table.addRow();
        // --------------------- カラムセット
        // 伝票id 
        tableRow.addCell().setValue(orderGroup.sgr_serial);
        // 行番号
        tableRow.addCell().setValue(k+1);
        // 商品連番
        tableRow.addCell().setValue(goods.gds_code);
        // JAN
        tableRow.addCell().setValue(goods.getJanString());
        // メーカー名（name）
        tableRow.addCell().setValue(goods.getMakerName());
        // 商品名（name）
        tableRow.addCell().setValue(goods.getFullName());
        // 税 非課税の場合は「非課税」、その他の場合は空文字
        tableRow.addCell().setValue(goods.gds_nontaxable ? "非課税" : "");
        // 上代（価格）
        tableRow.addCell().setValue(price);
        // 数量
        tableRow.addCell().setValue(sog.sog_quantity);
        // 単位, 
        tableRow.addCell().setValue(goods.getUnit());
        // 単価
        tableRow.addCell().setValue(sog.sog_unit_price);
        // 金額
        GsMoney linePrice = sog.getOrderAmount();
        tableRow.addCell().setValue(linePrice);
        // 貴社品番
        tableRow.addCell().setValue(suppInfo != null ? suppInfo.getTypedGoodsCode(): "");
        // 備考は空欄
        tableRow.addCell().setValue("");
        // 伝票計
        ExcelCell orderGroupCountCell = tableRow.addCell();
        // 税別総合計
        ExcelCell sumAmountCell = tableRow.addCell();
        
        // Only the last row of each group gets that group's total, and only the last row of the
        // last group also gets the order total. For example, with groups of 3 and 2 goods, row 3
        // shows group 1's total, and row 5 shows group 2's total and the order total. A group with
        // no goods never writes its total.
        if (k == sogs.length - 1) {
          orderGroupCountCell.setValue(orderGroup.sgr_total_price);
          // 総合計は最後の伝票の最終行にのみ出力
          if (i == orderGroups.length - 1) {
            sumAmountCell.setValue(suppOrder.sor_total_price);
          }
        }
      }   
    }
    
    // The destination text is added as one extra single-cell row after all goods rows, but only
    // when it is not blank.
    String fullnames = suppOrder.getDestinationText();
    if (TextUtil.nullIfBlank(fullnames) != null) {
      ExcelRow tableRow = table.addRow();
      tableRow.addCell().setValue(fullnames);
    }
    
    progRoot.done();

    return table;
  }
  
  /**
   * The sheet title is 発注書 for an order and 返品申請書 when a return reason is set.
   */
  public void exportXls(SupplierOrder order, ExcelTable excelTable, File wb) throws Exception {
    // ワークシート作成
    new Exporter.SheetExporter<>(new Exporter.ExcelWriter())
      .export(
          null, order.sor_return_reason_id == null ? "発注書" : "返品申請書", excelTable, wb);
  }
  
  public void exportCsv(SupplierOrder order, ExcelTable excelTable, File wb) throws Exception {
      // ワークシート作成
      new Exporter.SheetExporter<>(new Exporter.CsvWriter())
        .export(
            null, "", excelTable, wb);
  }

  /**
   * This serializable bean holds the chosen destination directory as a path string.
   */
  @Bean
  public static class Preference implements Serializable {
    private static final long serialVersionUID = 1L;
    public String destDir;
  }


}
