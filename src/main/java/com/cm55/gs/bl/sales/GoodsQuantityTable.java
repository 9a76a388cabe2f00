/*
 * Builds, per goods ID, an array of summed sales quantities for each column of a period range,
 * read in one grouped query over the goods detail sum table. The condition and the ID list are set
 * first, and each setter drops the cached rows. The next getRowCount, getRow or load then rebuilds
 * them: load makes one QuantityRow per ID and routes query results to it through a map from goods
 * ID to row. Later calls return the cached rows until a setter clears them again.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品の期間内の各日の個数一覧を作成する
 */
public class GoodsQuantityTable {
  
  private static final Logger log = LogFactory2.getLogger(GoodsQuantityTable.class);
  
  private Session session;
  
  /**
   * 個数集計範囲
   */
  private PeriodRange condition = new PeriodRange();

  
  /**
   * 対象商品IDリスト
   */
  private Long[] goodsIds = new Long[0];

  /**
   * 商品個数行
   */
  private QuantityRow[] rows;

  /**
   * コンストラクタ
   */
  public GoodsQuantityTable(Session session) {
    this.session = session;
  }

  /**
   * 個数集計範囲を設定する
   */
  public void setCondition(PeriodRange value) {
    this.condition = value;
    reset();
  }
  
  public PeriodRange getCondition() {
    return condition;
  }
  
  /**
   * 対象となる商品IDを設定する
   */
  public void setGoodsIds(Long[] goodsIds) {
    // null is refused here; an empty array is allowed and yields zero rows.
    assert(goodsIds != null);
    this.goodsIds = goodsIds;
    reset();
  }
  
  private void reset() {
    this.rows = null;
  }
  
  /**
   * 商品の個数
   */
  public int getRowCount() {
    // Passing null lets load create its own tracker, so the first read of the count runs the
    // query.
    load(null);
    return rows.length;
  }
  
  /**
   * 指定した商品の個数データ
   */
  public QuantityRow getRow(int index) {
    load(null);
    return rows[index];
  }
    
  /**
   * データを読み込む
   */
  public void load(ProgressTracker progRoot) {
    
    if (progRoot == null) progRoot = new ProgressTracker();
    
    // When rows are already built, the tracker is still marked done so anything waiting on
    // progress finishes.
    if (rows != null) {
      progRoot.done();
      return;
    }
    
    if (log.isTraceEnabled()) log.trace("ensuring ...");
    
    // ここでSQLやる
    var where = new Session.WhereClause();
    where.add("sgd_range="+condition.getSumRange().ordinal());
    // 開始・終了日の間
    where.add("sgd_date between ? and ?");    
    // 商品IDがgoodsIdsにある
    where.add("sgd_goods_id in ([)");
        
    StringBuilder sql = new StringBuilder();
    sql.append("select sgd_goods_id, sgd_date, sum(sgd_quantity)");
    sql.append(" from gs_sales_goods_detail_sum");
    sql.append(where.toString());
    sql.append("group by sgd_goods_id, sgd_date");

    Map<Long, QuantityRow> goodsIdToRow = new HashMap<Long, QuantityRow>();

    // 行配列を生成し、Mapも作成
    rows = new QuantityRow[goodsIds.length];
    for (var i = 0; i < rows.length; i++) {
      var row = new QuantityRow(goodsIds[i], condition.getColumnCount());
      rows[i] = row;
      // If goodsIds holds the same ID twice, the map keeps only the later row, so the earlier
      // duplicate stays all zero.
      goodsIdToRow.put(row.goodsId, row);
    }
    
    // 計算開始日
    EDate startDate = condition.getStartDate();
    // 計算終了日
    EDate endDate = condition.getEndDate();
        
    if (log.isTraceEnabled()) {
      log.trace("getSalesGoodsDetailSum:"+sql+", "+startDate+", "+endDate);
    }
    
    // with no goods the id list would expand to "in ()", which the database refuses
    if (goodsIds.length == 0) { progRoot.done(); return; }

    // The three parameters bind in order to the two date placeholders and then to the ID list.
    session.query(progRoot, sql.toString(), new Object [] {startDate, endDate, goodsIds},
      new QueryResult.ResultHandler() {
      @Override
      public void handle(QueryResult qr) {
        
        // 行取得
        var goodsId = (Long)qr.getObject(0);
        var row = goodsIdToRow.get(goodsId);
        // Results for IDs that are not in the list are ignored.
        if (row == null) return;
        
        // 商品詳細集計の日付を取得
        var date = qr.getDate(1);
        var quantity = new GsQuantity(qr.getDouble(2));
        
        // 日付をインデックスに変換
        var indices = condition.getColumnIndices(date);
        // getColumnIndices may return several indices for one date, and each of them receives the
        // full quantity.
        for (var index: indices) {
          var column = row.quantities[index];
          row.quantities[index] = column.add(quantity);
        }        
      }
    });        
    
    progRoot.done();
  }
  
  /**
   * 商品１つ分の、各期間の品数データ
   */
  public class QuantityRow {
    public final Long goodsId;
    public final GsQuantity[] quantities;
    
    /**
     * Every column starts at GsQuantity.ZERO, so add can be applied without null checks.
     */
    public QuantityRow(Long goodsId, int colCount) {
      this.goodsId = goodsId;
      quantities = new GsQuantity[colCount];
      for (var i = 0; i < colCount; i++) quantities[i] = GsQuantity.ZERO;
    }
    
    /**
     * 商品を取得する
     */
    public Goods getGoods() {
      // As an inner class it uses the outer table's session, and the lookup runs again on each
      // call.
      return (Goods)session.findById(goodsId);
    }
    
    /**
     * 個数を取得する
     */
    public GsQuantity getQuantity(int index) {
      return quantities[index];
    }
    
    /**
     * 個数の合計
     */
    public GsQuantity getTotal() {
      // Sums across all columns; e.g. columns holding 2, 0 and 5 give 7.
      var cell = GsQuantity.ZERO;
      for (var quantity: quantities) {
        cell = cell.add(quantity);
      }
      return cell;
    }    
  }
  
}
