/*
 * Produces one report row per configured goods id for a SumTable, holding sales, cost, gross
 * profit and customers by period. fillRows selects the ids of sum records whose range, date and
 * goods match, loads each record, and writes its values into the cells for the positions that
 * getIndices gives for its date. The rows are then emitted in goodsIds order, and goods with no
 * records get a row carrying only their name. setGoodsIds must be called after construction.
 */
package com.cm55.gs.bl.sales;

import static com.cm55.gs.bl.sales.SummaryItem.*;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.counting.SalesGoodsSum;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

final class GoodsSummary extends SumTable {

  static final private Logger log = LogFactory2.getLogger(GoodsSummary.class);

  GoodsSummary(Session session) {
    super(session, 
      EnumSet.of(SALES_INC, COST, CUSTOMERS),
      "基本分類別売上集計");
  }

  /**
   * Starts empty, so until setGoodsIds is called, fillRows runs no query and yields no rows.
   */
  private Long goodsIds[] = new Long[0];

  /**
   * このオブジェクトが作成された後に設定されるべきもの
   * @param goodsIds 集計対象の商品ID
   */
  void setGoodsIds(Long goodsIds[]) {
    assert goodsIds!=null;
    this.goodsIds = goodsIds;
    reset();
  }

  Long[] getGoodsIds() { return goodsIds; }

  int indexOfGoods(Long goodsId) {
    for (int i = 0; i < goodsIds.length; i++) {
      if (goodsIds[i].equals(goodsId)) return i;
    }
    return -1;
  }

  @Override
  protected void fillRows(ProgressTracker progRoot) {
    //全端末の、countingWhenから集計すべき範囲
    EDate countingWhen1 = getStartDate();
    EDate countingWhen2 = getEndDate();
    if (log.isTraceEnabled()) log.trace("doEnsure " + countingWhen1 + "," + countingWhen2);

    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Map<Long, ReportRow> idToRow = new HashMap<Long, ReportRow>();
    // The query is skipped for an empty id list, which then also yields an empty row list.
    if (goodsIds.length > 0) {

      // 読み出すレコード
      SalesGoodsSum.SalesGoodsSumStore sumStore = session.getStore(SalesGoodsSum.class);
      // The range ordinal is concatenated into the SQL, while the two dates and the id array are
      // passed as parameters.
      session.query(null, 
        "select f_id from gs_sales_goods_sum "
          + "where sgs_range=" + getSumRange().ordinal() 
          + " and sgs_date between ? and ?"
          + " and sgs_goods_id in ([)",
        new Object[] {countingWhen1, countingWhen2, goodsIds},
        new QueryResult.ResultHandler() {
            public void handle(QueryResult qr) {
              Long id = (Long)qr.getObject(0);
              SalesGoodsSum rec = sumStore.findRecord(id);
              Long goodsId = rec.sgs_goods_id;
              ReportRow row = idToRow.get(goodsId);
              // A row is created when its goods first appears in the results, and its full name is
              // looked up from the goods store.
              if (row == null) {
                row = new ReportRow(goodsId, goodsStore.findRecord(goodsId).getFullName());
                idToRow.put(goodsId, row);
              }
              //日付上の単位数
              for (int peg: getIndices(rec.sgs_date)) {
                ReportCell cell = row.getCell(peg);
                cell.put(SALES_INC, rec.sgs_sales_price);                    
                cell.put(COST, rec.sgs_cost_price);
                cell.put(GROSS_PROFIT, rec.sgs_gross_profit);
                // 客数
                cell.put(CUSTOMERS, rec.sgs_customers);
              }
              
            }
        } 
      );
    }
    this.rows = new ArrayList<ReportRow>();
    //iはgoodsIds中でのindex
    for (int i = 0; i < goodsIds.length; i++) {
      Long goodsId = goodsIds[i];
      ReportRow row = idToRow.get(goodsId); // 該当goodsIdのrowを
      // A goods with no records still gets a named row, built without the goods id argument.
      if (row == null) row = new ReportRow(goodsStore.findRecord(goodsId).getFullName());
      rows.add(row);
    }
  }
  
  
}
