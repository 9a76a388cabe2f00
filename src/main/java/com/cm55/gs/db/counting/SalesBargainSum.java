/*
 * Sales per bargain and goods for each day, month or year, with a customer count, rebuilt from
 * trade goods lines. sumForDay clears the day and sums real price times quantity per trade,
 * bargain and goods. It then folds those per-trade rows into one record per bargain and goods
 * pair, counting each trade as one customer. The changed goods ids go into a BargainChangeInfo.
 * sumRange rebuilds a month or year from rows of the next lower range, limited to the changed
 * goods when change info is given.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.QueryResult.ResultHandler;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.val;

/**
 * 特売・商品ごとの売上データ.
 * 
 * その特売で日別に見て、どの商品がどのくらい売れたかを表現している。
 * 特売定義によって顧客がどのくらい呼び込まれたかにもなる。
 */
@TableMapping(
  tableName="gs_sales_bargain_sum",
  keyClass = SalesBargainSum.SalesBargainSumStore.class,
  description = "特売・商品ごとの売上",
  indexColumns = { "0:sbs_date", "1:sbs_range" },
  sequenceName="sbs")
public class SalesBargainSum extends SalesSumBase {
  
  // Changes are tracked by goods id rather than by bargain, so sumRange deletes and rebuilds every
  // bargain's rows for a changed goods.
  static class BargainChangeInfo extends ChangeInfo<BargainChangeInfo> {
    /** 更新されるべき商品ＩＤ */
    Set<Long> goodIds = new HashSet<>();
    
    /**
     * 他の変更オブジェクトの変更情報をマージする。
     */
    @Override protected void merge(BargainChangeInfo x) {
      this.goodIds.addAll(x.goodIds);
    }
  }
  
  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(SalesBargainSum.class);

  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate sbs_date;
  
  @Column(description="集計範囲")  
  public int sbs_range;
  // sbs_range holds the SumRange ordinal, as in the customer sum.
  public SumRange getRange() { return SumRange.values()[sbs_range]; }
  public void setRange(SumRange range) { this.sbs_range = range.ordinal(); }
 
  /**
   * 金額（税込）。商品毎の単価×数量の合計。
   */
  @Column(description="税込販売金額", type=Double.class)
  public GsPrice sbs_sales_price = GsPrice.ZERO;
  
  @Column(description="特売定義ＩＤ",refClass=Bargain.class)
  public Long sbs_bargain_id;
  public Bargain getBargain() {
    val store = (Bargain.BargainStore) getSession().getStore(Bargain.class);
    return store.findById(sbs_bargain_id);
  }
  
  @Column(description="商品ＩＤ",refClass=Goods.class)
  public Long sbs_goods_id;
  public Goods getGoods() {
    val store = (Goods.GoodsStore) getSession().getStore(Goods.class);
    return store.findById(sbs_goods_id);
  }
  
  // At day level, this counts the trades that bought this goods under this bargain; higher ranges
  // add up the lower counts.
  @Column(description="客数")
  public int sbs_customers;

  public static class SalesBargainSumStore extends SumMaker<SalesBargainSum, BargainChangeInfo> {
    
    public SalesBargainSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() {
      return "sbs_date";
    }

    @Override public String getRangeFieldName() {
      return "sbs_range";
    }
    
    /**
     * 更新処理
     * 
     * 対象日のレコードを一旦削除し、取引商品レコードの金額×数量を特売・商品ごとに集計し直す。
     */
    @Override protected BargainChangeInfo sumForDay(ProgressTracker progRoot, EDate countingDate) {
      if (LOG.isTraceEnabled()) LOG.trace("makeupForDay "+countingDate);
      
      BargainChangeInfo changeInfo = new BargainChangeInfo();
      // Goods that already had a day row are recorded too, since their day row is cleared below.
      changeInfo.goodIds.addAll(session.queryIdSet(
          "select sbs_goods_id from gs_sales_bargain_sum where sbs_range=? and sbs_date=?", SumRange.DAY.ordinal(), countingDate));

      deleteRange(SumRange.DAY, countingDate);
      
      if (progRoot == null) progRoot = new ProgressTracker();
      
      // Keyed by bargain id and goods id; the query returns one row per trade for each pair, and
      // those rows are merged here.
      Map<Pair<Long, Long>,SalesBargainSum> map = new HashMap<>();
      
      List<Object> params = new ArrayList<>();
      // Limits the query to the counting day, to valid trades and to goods lines sold under a
      // bargain. The CTG.f_id check drops traces whose outer joins found no goods line.
      WhereClause where = new WhereClause();
      where.add(countingDay.makeCondition(countingDate, "trc_date", "trc_time",  params));
      where.add("ctd_valid=1");
      where.add("ctg_bargain_id is not null");
      where.add("CTG.f_id is not null");
      
      // Grouping also by CTD.f_id yields one row per trade, so each row means one customer. For
      // example, two trades buying the goods under one bargain for 300 and 500 become one record
      // with 800 and 2 customers.
      String sql =
        "select ctg_bargain_id,ctg_goods_id,"+
        "sum(ctg_real_price * ctg_quantity) "+
        "from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id "+
        "left outer join gs_cust_trade_goods CTG on ctg_cust_trade_id=CTD.f_id"+where+
        " group by CTD.f_id,ctg_bargain_id,ctg_goods_id";
      
      val rs = session.query(sql,  params.toArray());
      try 
      {
        while (rs.next())
        {
          int cindex = 0;
          Pair<Long, Long> key = new Pair<Long, Long>(
            (Long)rs.getObject(cindex++),
            (Long)rs.getObject(cindex++)
            );
          
          // Each returned goods id is added even when its pair was already seen; the set removes
          // the repeats.
          changeInfo.goodIds.add(key.second);
  
          SalesBargainSum b = map.get(key);
          if (b == null)
          {
            b = newRecord();
            b.sbs_date = countingDate;
            b.setRange(SumRange.DAY);
            b.sbs_bargain_id = key.first;
            b.sbs_goods_id = key.second;
            map.put(key,  b);
          }
          // This reads the sum column without advancing cindex, so the next line reads the same
          // column again.
          if (LOG.isTraceEnabled()) LOG.trace(countingDate+","+key.first+","+key.second+","+rs.getInt(cindex));
          b.sbs_sales_price = b.sbs_sales_price.add(rs.getDouble(cindex++));
          b.sbs_customers++;
        }
      } finally {
        rs.close();
      }
      
      // Records are inserted only after every trade row for their pair has been folded in and the
      // result set is closed.
      for (SalesBargainSum rec: map.values())
      {
        if (LOG.isTraceEnabled()) LOG.trace("... "+rec.sbs_date+","+rec.sbs_bargain_id+","+rec.sbs_goods_id+","+rec.sbs_sales_price);
        rec.insert(null);
      }
      return changeInfo;
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, BargainChangeInfo changeInfo) {
      
      if (changeInfo == null) {
        deleteRange(range, firstDate);
      } else {
        // Deletes the changed goods' rows for this period across all bargains; the rebuild below
        // restores them for the same goods.
        deleteRecords(range, firstDate, "sbs_goods_id in ([)", changeInfo.goodIds.toArray(new Long[0]));
      }
      
      if (progRoot == null) progRoot = new ProgressTracker();
      
      if (LOG.isTraceEnabled()) LOG.trace("makeupForRange "+range+","+firstDate+","+lastDate);
      
      Object[] goodsIdArray = null;
      WhereClause where = new WhereClause();
      where.add("sbs_range="+(range.ordinal()-1));
      where.add("sbs_date between ? and ?");
      if (changeInfo != null) {
        goodsIdArray = changeInfo.goodIds.toArray(new Long[0]);
        // An empty id set is replaced by a single 0 so the in list always has an element.
        if (goodsIdArray.length == 0) goodsIdArray = new Object[] { 0 }; // reject allであるべき
        where.add("sbs_goods_id in ([)");
      }
      
      String sql =
        "select sbs_bargain_id,sbs_goods_id, "+
        "sum(sbs_sales_price),sum(sbs_customers) from gs_sales_bargain_sum"+where+
        " group by sbs_bargain_id, sbs_goods_id";
      
      // The bound values are firstDate, lastDate and the id array for the in list. Without change
      // info the array is null and no in condition was added.
      session.queryEach(null, sql, new Object[] { firstDate, lastDate, goodsIdArray }, new ResultHandler() {
        @Override
        public void handle(QueryResult rs) {
          int cindex = 0;
          
          SalesBargainSum b = newRecord();
          // Each grouped row becomes one record dated at firstDate, with price and customers
          // summed from the lower range.
          b.sbs_date = firstDate;
          b.setRange(range);
          b.sbs_bargain_id = (Long)rs.getObject(cindex++);
          b.sbs_goods_id = (Long)rs.getObject(cindex++);
          b.sbs_sales_price = new GsPrice(rs.getDouble(cindex++));
          b.sbs_customers = rs.getInt(cindex++);
          b.insert(null);
          if (LOG.isTraceEnabled()) LOG.trace(" ... "+b.sbs_sales_price+","+b.sbs_customers);
        }
      });
      
      progRoot.done();
    }
  }
  
}
