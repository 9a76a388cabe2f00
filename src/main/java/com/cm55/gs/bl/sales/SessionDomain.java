/*
 * Fills a class-tree report with sales and purchase figures per goods item and period column.
 * loadData reads purchase sums first and sales sums second, each reporting progress into its own
 * child tracker. Both queries are limited to the current sum range and date window, and optionally
 * to the selected subtree's goods ids. For every result row, the values are added into every
 * report row the GoodsRowCounter returns for that goods item.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;
import java.util.Set;

/**
 * 売上・仕入を集計する
 * 
 */
public class SessionDomain extends ClassTreeSummary {

  private static final Logger LOG = LogFactory2.getLogger(SessionDomain.class);

  public SessionDomain(Session session) {
    super(session,
        EnumSet.of(
            SummaryItem.SALES_INC,
            SummaryItem.SALES_EXC,
            SummaryItem.COST,
            SummaryItem.GROSS_PROFIT,
            SummaryItem.PROFIT_RATE,
            SummaryItem.CUSTOMERS,
            SummaryItem.BUYING_EXC
            ),
        "集計");
  }

  /**
   * クラスツリータイプ
   */
  @Override
  protected void loadData(ProgressTracker progRoot, GoodsRowCounter nodeCounter) {
    if (LOG.isTraceEnabled()) LOG.trace("normalCount");
    // A null tracker is replaced so the child trackers below can still be created.
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker progArray = progRoot.createChild(null,2);
    accumulateBuyingGoods(progArray.createChild(null, 1), nodeCounter);
    accumulateSalesGoods(progArray.createChild(null, 1), nodeCounter);
    progRoot.done();
  }

  /**
   * 商品の売上集計
   */
  private void accumulateSalesGoods(ProgressTracker progRoot, final GoodsRowCounter nodeCounter) {

    // 条件節作成
    Session.WhereClause where = new Session.WhereClause();
    // 期間指定
    where.add("sgd_range="+getSumRange().ordinal());
    where.add("sgd_date between ? and ?");

    // 範囲指定。商品IDのリストが指定できるならそれを適切な形にする
    Long[]goodsIdsParam = null;

    // The goods-id filter is added only when a non-root node is selected and its item ids fit
    // within the session's limit on IN parameters. Otherwise the query reads every goods item, and
    // the row lookup in the handler drops those outside the subtree.
    if (selectedNode != null && selectedNode != classTree.getRoot()) {
      Set<Long> targetIds = nodeCounter.getItemIds();
      if (targetIds.size() <= session.getMaxInParams()) {
        where.add("sgd_goods_id in ([)");
        // Without the filter, this stays null and is still passed as the third parameter after the
        // two dates.
        goodsIdsParam = nodeCounter.getItemIds().toArray(new Long[0]);
      }
    }

    // 集計キーとなるカラムです。
    String groupTarget = "sgd_date";

    if (LOG.isTraceEnabled()) {
      if (goodsIdsParam == null) LOG.trace("no where in");
      else LOG.trace("use where in "+goodsIdsParam.length);
    }

    StringBuilder sql = new StringBuilder();
    sql.append(
        "select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers),"+groupTarget);
    sql.append(" from gs_sales_goods_detail_sum");
    sql.append(where.toString());
    sql.append("group by sgd_goods_id, "+groupTarget);

    if (LOG.isTraceEnabled()) {
      LOG.trace("getSalesGoodsDetailSum:"+ sql);
    }

    EDate startDate = getStartDate();
    EDate endDate = getEndDate();

    session.query(progRoot, sql.toString(), new Object[]{startDate, endDate, goodsIdsParam}, new QueryResult.ResultHandler() {
      @Override
      public void handle(QueryResult qr) {
        // Column order follows the select list: goods id, summed sales, cost, gross profit,
        // customers, then the grouping date.
        Long goodsId = (Long)qr.getObject(0);

        ReportRow rows[] = nodeCounter.getRowsForItem(goodsId);
        // An empty result means the goods item is not under the start node, as can happen when the
        // IN filter was left out.
        if (rows.length == 0) return;
        GsPrice sales = new GsPrice(qr.getAmount(1));
        GsPrice cost = new GsPrice(qr.getAmount(2));
        GsPrice profit = new GsPrice(qr.getAmount(3));
        int customers = qr.getInt(4);
        int[]indices = getIndices(qr.getDate(5));

        for (ReportRow row: rows) {
          // Each value is added to every column the date maps to, and that is repeated for every
          // node row that lists the goods item.
          for (int index: indices) {
            ReportCell cell = row.getCell(index);
            cell.add(SummaryItem.SALES_INC, sales);
            // Sales excluding tax is taken as cost plus gross profit; for example, cost 600 and
            // profit 300 give 900.
            cell.add(SummaryItem.SALES_EXC, cost.add(profit));
            cell.add(SummaryItem.COST, cost);
            cell.add(SummaryItem.GROSS_PROFIT, profit);
            cell.add(SummaryItem.CUSTOMERS, customers);
          }
        }
      }
    });
  }

  private void accumulateBuyingGoods(ProgressTracker progRoot, final GoodsRowCounter nodeCounter) {
    // 条件節作成
    Session.WhereClause where = new Session.WhereClause();

    // 範囲指定。商品IDのリストが指定できるならそれを適切な形にする
    where.add("bgs_range="+getSumRange().ordinal());
    where.add("bgs_date between ? and ?");

    // Same rule as for sales: the id array is filled only for a non-root selection small enough
    // for one IN list, otherwise it stays null.
    Long[]goodsIdsParam = null;

    // 検索対象となる商品IDリストが明確な場合、最初に作ったNodeCounterから商品IDを集める。
    if (selectedNode != null && selectedNode != classTree.getRoot()) {
      // 選択ノード以下商品IDのリストを取り出す
      Set<Long> targetIds = nodeCounter.getItemIds();
      // 商品IDリストが範囲個数以下
      if (targetIds.size() <= session.getMaxInParams()) {
        // 商品ID範囲条件を加える
        where.add("bgs_goods_id in ([)");
        goodsIdsParam = nodeCounter.getItemIds().toArray(new Long[0]);
      }
    }

    if (LOG.isTraceEnabled()) {
      if (goodsIdsParam == null) LOG.trace("no where in");
      else LOG.trace("use where in "+goodsIdsParam.length);
    }

    StringBuilder sql = new StringBuilder();
    sql.append("select bgs_goods_id, sum(bgs_price), bgs_date");
    sql.append(" from gs_buying_goods_sum");
    sql.append(where.toString());
    sql.append(" group by bgs_goods_id, bgs_date");

    if (LOG.isTraceEnabled()) {
      LOG.trace("getBuyingGoodsSum:" + sql);
    }

    // Parameters bind in order: start date, end date, then the optional goods-id array.
    session.query(progRoot, sql.toString(), new Object[]{getStartDate(),getEndDate(), goodsIdsParam}, new QueryResult.ResultHandler() {

      @Override
      public void handle(QueryResult qr) {
        Long goodsId = (Long)qr.getObject(0);

        ReportRow rows[] = nodeCounter.getRowsForItem(goodsId);
        if (rows.length == 0) return;
        GsPrice buyingPrice = new GsPrice(qr.getAmount(1));
        // Purchase amounts feed only BUYING_EXC, spread over every column the date maps to.
        int[]indices = getIndices(qr.getDate(2));

        for (ReportRow row: rows) {
          for (int index: indices) {
            ReportCell cell = row.getCell(index);
            cell.add(SummaryItem.BUYING_EXC, buyingPrice);
          }
        }
      }});
  }

}
