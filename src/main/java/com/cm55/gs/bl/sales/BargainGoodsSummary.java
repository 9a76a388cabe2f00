/*
 * Builds a sales report with one row per bargain and goods pair, topped by a grand total row.
 * fillRows reads the stored bargain sum records for the current sum range and date span and groups
 * them by bargain and goods. Each record's sales and customer values go into the cells that
 * getIndices maps its date to. The rows are then sorted and a total accumulated from them is put
 * first. editRow turns a selected row's id into a change notice on the goods store.
 */
package com.cm55.gs.bl.sales;

import static com.cm55.gs.bl.sales.SummaryItem.CUSTOMERS;
import static com.cm55.gs.bl.sales.SummaryItem.SALES_INC;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.counting.SalesBargainSum;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 特売商品別売上集計
 * 
 */
public class BargainGoodsSummary extends SumTable {
  private static final Logger log = LogFactory2.getLogger(BargainGoodsSummary.class);

  public BargainGoodsSummary(Session session) {
    super(session, EnumSet.of(SALES_INC, CUSTOMERS), "特売・商品別売上集計");
  }

  /**
   * 集計の実行
   */
  @Override
  protected void fillRows(ProgressTracker progRoot) {
    // A null tracker is replaced here so the createChild and done calls below need no null checks.
    if (progRoot == null) progRoot = new ProgressTracker();

    EDate startDate = getStartDate();
    EDate endDate = getEndDate();
    if (log.isTraceEnabled())
      log.trace("doEnsure " + startDate + "," + endDate);

    // The array tracker is sized at three units, and record retrieval and row building each take a
    // child of it.
    ProgressTracker progArray = progRoot.createChild(null, 3); 
    SalesBargainSum.SalesBargainSumStore sumStore = session.getStore(SalesBargainSum.class);

    // The sum range goes into the SQL as its enum ordinal while the dates are bound parameters;
    // between is inclusive, so records dated exactly on startDate or endDate are counted.
    SalesBargainSum[] recs = sumStore.queryRecordsWithParams(progArray.createChild("集計レコード取得", 1),
        "select f_id from gs_sales_bargain_sum "
        + " where sbs_range=" + getSumRange().ordinal()
            + " and sbs_date between ? and ?",
            startDate, endDate);

    // 特売・商品毎に行を準備する
    Map<BargainGoodsKey, ReportRow> terminalToRow = new HashMap<>();
    
    ProgressTracker recProgress = progArray.createChild("キー・行マップ", recs.length);

    for (SalesBargainSum rec: recs) {
      recProgress.inc();
      if (log.isTraceEnabled()) log.trace("rec:" + rec);
      Bargain bargain = rec.getBargain();
      Goods goods = rec.getGoods();

      // Rows are found through Pair's equals and hashCode, so several records for the same bargain
      // and goods share one row.
      BargainGoodsKey sc = new BargainGoodsKey(bargain, goods);
      ReportRow row = terminalToRow.get(sc);
      if (row == null) {
        // The row id is the goods id, which editRow later sends with the change notice; the label
        // joins the bargain title and the goods full name.
        row = new ReportRow(sc.second.f_id, sc.first.bgn_title+"："+sc.second.getFullName());
        terminalToRow.put(sc, row);
      }

      // 各指標を設定
      for (int index : getIndices(rec.sbs_date)) {
        ReportCell cell = row.getCell(index);
        cell.setValue(SALES_INC, rec.sbs_sales_price);
        cell.setValue(CUSTOMERS, rec.sbs_customers);
      }
    }
    recProgress.done();

    // 行一覧ができたので、これを配列にして、ランダムアクセス可能とする
    rows = new ArrayList<>(terminalToRow.values());
    // Sorting happens before the total row exists, so the total ends up at index 0 whatever the
    // sort order.
    Collections.sort(rows);
    // 総合計行を作成します
    ReportRow totalRow = new ReportRow("総合計");
    for (ReportRow row: rows) totalRow.accumulate(row);
    // 総合計行を追加します
    rows.add(0, totalRow);
    progRoot.done();
  }

  /**
   * 特売と商品の組によるキー
   */
  private class BargainGoodsKey extends Pair<Bargain, Goods> {
    private BargainGoodsKey(Bargain bargain, Goods goods) {
      super(bargain, goods);
    }
  }

  @Override
  public void editRow(int index) {
    ReportRow row = rows.get(index);
    Long id = row.id;
    // Rows built without an id, such as the total row here, are ignored.
    if (id == null) return;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChanged(this, id);
  }

}
