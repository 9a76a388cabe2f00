/*
 * Fills the class-tree summary with customer sales from gs_sales_customer_sum for the selected
 * range and dates, grouped by customer and date. Each row's sales and trade count are added to
 * every report row the customer belongs to, in each column its date falls in. The where clause and
 * the parameter array follow the same order: range, start, end, then the optional customer ids.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;
import java.util.Set;

/**
 * 顧客分類ごとに売上を集計する。顧客別売上集計（gs_sales_customer_sum）の販売額と取引回数を、
 * 顧客分類ツリーのノードに加える。
 */
public class CustomerSessionDomain extends ClassTreeSummary {

  private static final Logger LOG = LogFactory2.getLogger(CustomerSessionDomain.class);

  public CustomerSessionDomain(Session session) {
    super(session, EnumSet.of(SummaryItem.SALES_INC, SummaryItem.CUSTOMERS), "顧客分類別集計");
  }

  @Override
  protected void loadData(ProgressTracker progRoot, final GoodsRowCounter nodeCounter) {
    // A local tracker lets callers pass null.
    if (progRoot == null) progRoot = new ProgressTracker();
    Session.WhereClause where = new Session.WhereClause();
    where.add("scs_range=?");
    where.add("scs_date between ? and ?");

    // 選択ノード以下の顧客が範囲個数以下なら、それらに限定する
    Long[] customerIdsParam = null;
    if (selectedNode != null && selectedNode != classTree.getRoot()) {
      Set<Long> targetIds = nodeCounter.getItemIds();
      // Too many ids for one IN list leaves the query unfiltered; the handler still drops
      // customers outside the nodes.
      if (targetIds.size() <= session.getMaxInParams()) {
        where.add("scs_customer_id in ([)");
        customerIdsParam = targetIds.toArray(new Long[0]);
      }
    }

    String sql = "select scs_customer_id, sum(scs_sales_price), sum(scs_trade_count), scs_date"
        + " from gs_sales_customer_sum" + where.toString()
        + " group by scs_customer_id, scs_date";
    if (LOG.isTraceEnabled()) LOG.trace("loadData:" + sql);

    session.query(progRoot, sql, new Object[] { getSumRange().ordinal(), getStartDate(), getEndDate(), customerIdsParam },
        new QueryResult.ResultHandler() {
      @Override
      public void handle(QueryResult qr) {
        Long customerId = (Long)qr.getObject(0);
        // Rows without a customer id are skipped.
        if (customerId == null) return;
        ReportRow[] rows = nodeCounter.getRowsForItem(customerId);
        // 集計対象のノードに属さない顧客は除く
        if (rows.length == 0) return;
        GsPrice sales = new GsPrice(qr.getAmount(1));
        int trades = qr.getInt(2);
        // A date can fall in several columns, and each receives the same amounts.
        int[] indices = getIndices(qr.getDate(3));
        for (ReportRow row: rows) {
          for (int index: indices) {
            ReportCell cell = row.getCell(index);
            cell.add(SummaryItem.SALES_INC, sales);
            cell.add(SummaryItem.CUSTOMERS, trades);
          }
        }
      }
    });
    progRoot.done();
  }
}
