/*
 * Sums customer sales by location. Each customer sales summary row is traced through customer,
 * person and household to a household location, or through customer group to a group location. Its
 * sales price and trade count are then added to the rows for that location in the LOCATION class
 * tree. Rows with neither location go to a separate row for unidentified customers, and the
 * finished rows are led by a total row.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.EnumSet;

/**
 * 地区別売上集計
 */
final class RegionSalesSummary extends SumTable
{
  private static final Logger logger = LogFactory2.getLogger(RegionSalesSummary.class);

  RegionSalesSummary(Session session)
  {
    super(session, EnumSet.of(SummaryItem.SALES_INC, SummaryItem.CUSTOMERS), "地区別売上集計");
  }

  private ClassTree getClassTree()
  {
    // The LOCATION tree is fetched from its store again on each call.
    ClassTree.ClassTreeStore ctStore = session.getStore(ClassTree.class);
    return ctStore.getTree(ClassTree.LOCATION);
  }

  /**
   * サマライズを実行する
   * @param progRoot
   */
  @Override
  protected void fillRows(ProgressTracker progRoot)
  {
    if (progRoot == null) progRoot = new ProgressTracker();
    if (logger.isTraceEnabled()) logger.trace("doEnsure ");

    // 進捗を設定する
    ProgressTracker progArray = progRoot.createChild("地区別売上集計", 5);

    // 分類表の行を生成する
    GoodsRowCounter nodeCounter = new GoodsRowCounter(
        getClassTree().getRoot(), -1);

    final ReportRow nobodyRow = new ReportRow("0.不特定顧客");

    session.queryEach(
    progArray.createChild("集計レコード取得", 1),
        "select H.hsh_location_id, G.grp_location_id, CS.scs_date, CS.scs_sales_price, CS.scs_trade_count from " +
        " gs_sales_customer_sum CS left outer join gs_customer C on C.f_id=CS.scs_customer_id" +
        " left outer join br_person P on P.f_id=C.cst_person_id" +
        " left outer join br_household H on H.f_id=P.psn_household_id" +
        " left outer join br_group G on G.f_id=C.cst_group_id" +
        " where scs_range="+this.getSumRange().ordinal()+
        " and scs_date between ? and ?",
        new Object[] { this.getStartDate(), this.getEndDate() }, new QueryResult.ResultHandler()
    {
      @Override
      public void handle(QueryResult qr)
      {
        Long locationId = (Long)qr.getObject(0);
        // The household's location takes precedence, and the group's location is used only when
        // the household gives none.
        if (locationId == null) locationId = (Long)qr.getObject(1);
        EDate date = qr.getDate(2);
        GsPrice salesPrice = new GsPrice(qr.getDecimal(3));
        int tradeCount = qr.getInt(4);

        ReportRow[] rows;
        // Sales with no location from either source are counted in the 不特定顧客 row instead of a tree
        // row.
        if (locationId == null) { rows = new ReportRow[] {nobodyRow}; }
        else rows = nodeCounter.getRowsForItem(locationId);

        // 日付に対する列を求める
        int[]cols = getIndices(date);

        for(ReportRow row:rows) {
          for (int col:cols) {
            ReportCell cell = row.getCell(col);
            cell.add(SummaryItem.SALES_INC, salesPrice);
            cell.add(SummaryItem.CUSTOMERS, tradeCount);
          }
        }
      }
    });

    rows = nodeCounter.getRows();
    // The unidentified row is put first, ahead of the rows produced by the counter.
    rows.add(0, nobodyRow);

    // The total adds up the unidentified row and, when present, the first counter row. Inserting
    // it at index 0 gives the order: total, unidentified, then the counter rows.
    ReportRow totalRow = new ReportRow("0.合計");
    totalRow.accumulate(rows.get(0));
    if (rows.size() > 1) { totalRow.accumulate(rows.get(1)); }
    rows.add(0, totalRow);
    progRoot.done();
  }

}
