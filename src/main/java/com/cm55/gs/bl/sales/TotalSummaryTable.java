/*
 * Report layout that sums tax-included sales and customer counts per class-tree row and per date
 * column from the customer sum table. loadData routes each result with a customer ID to the rows
 * the node counter returns for it. Results without a customer go to a separate
 * unspecified-customer row. fillRows then, when no node or the root is selected, adds that row's
 * totals into the first row and appends the row itself as the last one.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;

/**
 * 集計表レイアウト
 * <p>
 * この集計表は代表的には下記のようになる。
 * <pre>
 *                 消費税込金額       客数        11月            12月        1月            2月   ...
 * 集計             222,083      2         0          222,083          0          0
 *                 客数      (人）     2              0               2            0          0
 *                 販売原価          (円)     31,125             0              31,125        0          0
 *                 売上粗利          (円)     191,138            0              191,138        0          0
 *                 粗利率           (%)     92.00             0              92.00     87.73      90.40
 *                 点数               (個)     0                  0               0            0          0
 *                 消費税額          (円)      20,189             0              20,189        0          0
 * </pre>
 * このように、行項目の中には顧客というものがなく、顧客が直接行のどこにも入っていない。
 * ただこれは、「報告」の場合のレイアウトであり、「確認」の場合は、例えば顧客であれば、
 * それぞれの列ごとに顧客取引が表される。
 */
public class TotalSummaryTable extends ClassTreeSummary {
  
  private static final Logger log = LogFactory2.getLogger(TotalSummaryTable.class);
  
  private ReportRow totalRow;
  
  public TotalSummaryTable(Session session) {
    // Only SALES_INC and CUSTOMERS are collected in the cells of this table.
    super(session, 
      // 集計項目リスト
      EnumSet.of(
        SummaryItem.SALES_INC, SummaryItem.CUSTOMERS
      ),
      "集計"
    );    
  }

  /**
   * {@link ClassTreeSummary#fillRows(ProgressTracker)} をオーバーライド
   * <p>
   * 集計行を最終行として追加する。
   */
  @Override
  protected void fillRows(ProgressTracker progRoot) {
    super.fillRows(progRoot);
    // With no rows nothing is appended, so the unspecified-customer row never appears on its own.
    if (rows == null || rows.size() == 0) return;
    
    // ノードが選択されていない場合、あるいはルートが選択されている場合に
    // のみ、集計行を有する
    if (selectedNode != null && classTree.getRoot() != selectedNode) return;
    
    // 最終行は集計行
    rows.get(0).accumulate(totalRow);
    
    // The first row has just received the unspecified-customer totals, and the same row object is
    // now also appended, so its figures appear inside the first row and again as the last row.
    rows.add(totalRow);
  }

  /**
   * {@link ClassTreeSummary#loadData} をオーバーライド
   * <p>
   * 親は単に「集計」とするのみ。
   * <p>
   * 集計データを読み込む
   */
  @Override
  protected void loadData(
    // 進度
    ProgressTracker progRoot,
    // このClassTreeSummaryに対応する範囲での商品IDに対応する行を取得するためのもの
    GoodsRowCounter nodeCounter
  ) {
    
    if (progRoot == null) progRoot = new ProgressTracker();
        
    var where = new Session.WhereClause();
    where.add("scs_range="+getSumRange().ordinal());
    where.add("scs_date between ? and ?");
    

    // 顧客指定のない分を集める行
    totalRow = new ReportRow(" (不特定顧客)");    
    // A new row is created on each load, so totals from an earlier load are not carried over.
    totalRow.withLevel(1);
        
    session.query(progRoot, 
      "select scs_customer_id, scs_date, scs_sales_price, scs_trade_count from gs_sales_customer_sum"+where,
      
      new Object[] {getStartDate(), getEndDate()},
      new QueryResult.ResultHandler() {
      @Override
      public void handle(QueryResult qr) {
        // 顧客ID、なければ集計行
        var customerId = (Long)qr.getObject(0);
        ReportRow[] targets;
        if (customerId != null) {
          targets = nodeCounter.getRowsForItem(customerId);
          // Customers outside the current node's range give no target rows and are skipped.
          if (targets.length == 0) return;
        } else {
          targets = new ReportRow[] {totalRow};
        }
        
        // 日付、売上、取引回数
        var date = qr.getDate(1);
        var price = new GsPrice(qr.getDouble(2));
        var tradeCount = qr.getInt(3);
        // Each column the date maps to gets both the sale amount and the trade count, e.g. a
        // result of 5,000 and 2 adds 5,000 to SALES_INC and 2 to CUSTOMERS in every such column of
        // every target row.
        var columns = getIndices(date);
        for (var row: targets) {
          for (var column: columns) {
            var cell = row.getCell(column);
            cell.add(SummaryItem.SALES_INC, price);
            cell.add(SummaryItem.CUSTOMERS, tradeCount);
          }
        }
      }
    });
    
    if (log.isTraceEnabled()) {
      log.trace("nobodyRow "+totalRow);
    }
    
    progRoot.done();
  }
  
}
