/*
 * Stores daily and coarser buying totals per supplier and goods, and builds them from buying lots.
 * sumForDay reads one delivery date's normal lots and return lots and nets them into one record
 * per supplier and goods pair. It writes those as DAY records. sumRange then rebuilds a coarser
 * range by summing the records stored one range ordinal below, limited to the change info's goods
 * when one is given. A day run's change info therefore has to hold every goods ID whose totals may
 * have moved, including IDs whose rows just vanished. sumByGoods and sumByDate read the stored
 * totals back.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 日別/商品別の仕入集計レコード
 *
 */
@TableMapping(
    tableName="gs_buying_goods_sum",
    keyClass=BuyingGoodsSum.BuyingGoodsSumDao.class,
    description="仕入集計レコード",
    sequenceName="bgs",
    indexColumns={"0:bgs_date","1:bgs_range"}
)
public class BuyingGoodsSum extends SumRecord {

  private static final Logger log = LogFactory2.getLogger(BuyingGoodsSum.class);

  // Goods IDs touched by a recount. merge takes the union, so merging the infos of several days
  // yields each ID once.
  static class BuyingGoodsChangeInfo extends ChangeInfo<BuyingGoodsChangeInfo> {
    Set<Long> goodsIds = new HashSet<Long>(); // 処理すべき商品IDのセット
    @Override protected void merge(BuyingGoodsChangeInfo that) {
      this.goodsIds.addAll(that.goodsIds);
    }
    @Override public String toString() {
      return "MyChangeInfo "+goodsIds.size();
    }
  }


  public static class BuyingGoodsSumDao extends SumMaker<BuyingGoodsSum,BuyingGoodsChangeInfo> {
    public BuyingGoodsSumDao(Session session, EntityMapping mapping) {
      super(session,mapping);
    }

    /**
     * These two overrides give the column names that hold the period date and the range ordinal.
     */
    @Override public String getDateFieldName() {
      return "bgs_date";
    }
    @Override public String getRangeFieldName() {
      return "bgs_range";
    }

    @Override protected BuyingGoodsChangeInfo sumForDay(
      ProgressTracker progRoot, final EDate countingDate) {

      if (log.isTraceEnabled()) log.trace("makeupForDay "+countingDate);

      if (progRoot==null) progRoot = new ProgressTracker();

      BuyingGoodsChangeInfo changeInfo = new BuyingGoodsChangeInfo();

      // すでに存在する商品IDのセットを得る。その日付についてこれから書き込むことになるからである。
      String event = "select bgs_goods_id from gs_buying_goods_sum where bgs_date=? and bgs_range="+SumRange.DAY.ordinal();
      // The IDs are read before the delete. Goods that had a DAY row but no longer have lots still
      // reach the change info, so their higher-range totals are recomputed and not left stale.
      Set<Long> goodsSet = session.queryIdSet(event, countingDate);
      changeInfo.goodsIds.addAll(goodsSet);

      // 既存のレコードを削除。
      deleteRange(SumRange.DAY, countingDate);

      /**
       * 集計結果を保持しておくクラス。Pairによる各エントリ毎にBuyingGoodsSumレコードを作成する。
       */
      class SumHolder {
        /** 各キーに対するBuyingGoodsSum */
        Map<Pair<Long,Long>,BuyingGoodsSum> map = new HashMap<Pair<Long,Long>,BuyingGoodsSum>();

        /** 該当するBuyingGoodsSumを取得する。なければ作成する。これはつまり普通仕入側、返品側が入り乱れるということ。 */
        private BuyingGoodsSum getOrCreate(Long supplierId, Long goodsId) {

          // The key pairs supplier with goods. The same goods bought from two suppliers gives two
          // records, while the normal and return rows of one pair share a single record.
          Pair<Long,Long> key = new Pair<Long,Long>(supplierId, goodsId);
          BuyingGoodsSum rec = map.get(key);
          if (rec == null) {
            // A new record starts at zero so that the first add or subtract gives the right sign.
            // A pair that has only returns ends up with negative totals.
            rec = newRecord();
            rec.bgs_date        = countingDate;
            rec.setRange(SumRange.DAY);
            rec.bgs_supplier_id   = supplierId;
            rec.bgs_goods_id    = goodsId;
            rec.bgs_quantity    = GsQuantity.ZERO;
            rec.bgs_price     = GsPrice.ZERO;
            map.put(key,rec);
          }
          return rec;
        }

        /**
         * Runs only after both queries, so each distinct pair is inserted once with its net
         * totals.
         */
        private void write() {
          // 各レコードを書き込む
          for (BuyingGoodsSum rec: map.values()) {
            rec.insert(null);
          }
        }
      }

      // セットを作成する
      SumHolder sumHolder = new SumHolder();

      /**
       * 通常仕入ロットの集計
       */
      String sql =
          "select sbp_supplier_id, sbg_goods_id, sum(sbg_quantity), sum(sbg_unit_price * sbg_quantity) "
            + " from gs_supp_buying_group SBP left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id"
            + " where sbp_delivery_date=? and sbp_buying_type="+BuyingType.NORMAL.ordinal()
            + " group by sbp_supplier_id,sbg_goods_id";
      QueryResult qr = session.query(sql, countingDate);
      try {
        /** 仕入先・商品毎に繰り返す */
        while (qr.next()) {
          Long supplierId     = (Long)qr.getObject(0);
          Long goodsId      = (Long)qr.getObject(1);

          Number quantityNo = qr.getNumber(2);
          Number priceNo = qr.getNumber(3);
          // With the left outer join, a buying group that has no goods lines yields null goods
          // columns, and its sums come back null. Such rows are skipped rather than turned into
          // zero records.
          if (quantityNo == null || priceNo == null) continue;

          GsQuantity quantity = new GsQuantity(quantityNo);
          GsPrice  price    = new GsPrice(priceNo);
          /** 該当するレコードを取得する */
          BuyingGoodsSum rec = sumHolder.getOrCreate(supplierId, goodsId);
          // Example: normal lots of 10 units at 100 set quantity 10 and price 1000 here. A later
          // return of 2 at 100 subtracts these to 8 and 800.
          rec.bgs_quantity = rec.bgs_quantity.add(quantity);
          rec.bgs_price  = rec.bgs_price.add(price);
          changeInfo.goodsIds.add(goodsId);
        }
      } finally {
        qr.close();
      }

      /**
       * 返品ロットの集計
       */
      String sql1 =
          "select sbp_supplier_id, sbg_goods_id, sum(sbg_quantity), sum(sbg_unit_price * sbg_quantity) "
              + " from gs_supp_buying_group SBP left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id"
              + " where sbp_delivery_date=? and sbp_buying_type="+BuyingType.RETURN.ordinal()
              + " group by sbp_supplier_id,sbg_goods_id";
      QueryResult qr1 = session.query(sql1, countingDate);
      try
      {
        /** 仕入先・商品毎に繰り返す */
        while (qr1.next()) {
          Long supplierId     = (Long)qr1.getObject(0);
          Long goodsId      = (Long)qr1.getObject(1);

          Number quantityNo = qr1.getNumber(2);
          Number priceNo = qr1.getNumber(3);
          if (quantityNo == null || priceNo == null) continue;

          GsQuantity quantity = new GsQuantity(quantityNo);
          GsPrice  price    = new GsPrice(priceNo);
          /** 該当するレコードを取得する */
          BuyingGoodsSum rec = sumHolder.getOrCreate(supplierId, goodsId);
          // Returns subtract from the same record that the normal lots fed, so the stored row is
          // the net of buying and returning.
          rec.bgs_quantity = rec.bgs_quantity.subtract(quantity);
          rec.bgs_price  = rec.bgs_price.subtract(price);
          changeInfo.goodsIds.add(goodsId);
        }
      } finally {
        qr1.close();
      }

      // 書き込む
      sumHolder.write();

      return changeInfo;
    }

    @Override protected void sumRange(
      ProgressTracker rootTracker,

      final SumRange range, final EDate firstDate, final EDate lastDate, BuyingGoodsChangeInfo changeInfo) {

      if (log.isTraceEnabled()) log.trace("makeupForRange "+range+", "+firstDate+", "+lastDate+", "+changeInfo);

      // Without change info, the whole period at this range is cleared and rebuilt for all goods.
      // With it, only the rows of the listed goods are removed, and the same list filters the
      // aggregation, so other goods keep their rows.
      if (changeInfo==null) {
        deleteRange(range, firstDate);
      } else {
        // 変更のあった商品のレコードを削除
        deleteRecords(range,  firstDate, "bgs_goods_id in ([)", (Object[])(changeInfo.goodsIds.toArray(new Long[0])));
      }

      if (rootTracker == null) rootTracker = new ProgressTracker();
      final ProgressTracker progRoot = rootTracker;

      Object[] goodsParam = null;

      Session.WhereClause where = new Session.WhereClause();
      /** 一つ下のレベルの集計範囲を対象とする。例えば当該レンジが月であれば日集計を集める */
      where.add("bgs_range="+(range.ordinal()-1));
      where.add("bgs_date between ? and ?");
      // The where clause reads rows exactly one ordinal below range, so SumRange constants must
      // run from fine to coarse. For example, a range with ordinal 2 sums the rows stored with
      // ordinal 1 whose dates fall from firstDate to lastDate.
      if (changeInfo!=null) {
        where.add("bgs_goods_id in ([)");
        goodsParam = changeInfo.goodsIds.toArray(new Long[0]);
        // An empty change set is replaced by a single 0 so that the in-list always has a value.
        // The query then matches only rows with goods ID 0.
        if (goodsParam.length==0) goodsParam = new Object[] { 0 };
      }

      // 集計を行う
      session.forEachRow(null,
        "select bgs_supplier_id,bgs_goods_id, sum(bgs_quantity), sum(bgs_price)"
          +" from gs_buying_goods_sum"+where+" group by bgs_supplier_id, bgs_goods_id",
        new Object[]{firstDate, lastDate, goodsParam},
        new QueryResult.ResultHandler() { @Override public void handle(QueryResult qr) {
          // One record is written per supplier and goods group, dated firstDate, so a range row is
          // identified by its first day together with its range.
          BuyingGoodsSum record = newRecord();
          record.bgs_date = firstDate;
          record.setRange(range);
          record.bgs_supplier_id  = (Long)qr.getObject(0);
          record.bgs_goods_id = (Long)qr.getObject(1);
          record.bgs_quantity = new GsQuantity(qr.getNumber(2));
          record.bgs_price  = new GsPrice(qr.getNumber(3));
          record.insert(null);
          progRoot.reportActivity();
        }}
      );
      progRoot.done();
    }


    /**
     * 商品別集計値を得る
     */
    public Map<Long,BuyingSumValue> sumByGoods(Set<Long> goodsSet, SumSpan sumSpan) {
      // The span is resolved against the current date, so the same SumSpan can cover different
      // dates when called on different days.
      return sumByGoods(goodsSet, sumSpan.sumRange, sumSpan.getDateSpan(new EDate()));
    }

    public Map<Long,BuyingSumValue> sumByGoods(Set<Long> goodsSet, CountingSpan countingSpan) {
      return sumByGoods(goodsSet, countingSpan.getSumRange(), countingSpan.getDateSpan());
    }

    /**
     * Sums the rows of one range within the dates for each listed goods ID. Goods with no rows are
     * absent from the map rather than mapped to zero. Price comes before quantity, matching the
     * BuyingSumValue constructor.
     */
    public Map<Long,BuyingSumValue> sumByGoods(Set<Long> goodsSet, SumRange sumRange, DateSpan dateSpan) {
      final Map<Long, BuyingSumValue> sumMap = new HashMap<Long, BuyingSumValue>();
      session.forEachRow(null,
          "select bgs_goods_id,sum(bgs_price),sum(bgs_quantity) "
            +"from gs_buying_goods_sum where bgs_date between ? and ? and bgs_goods_id in ([) "
            +"and bgs_range="+sumRange.ordinal()+" "
            +"group by bgs_goods_id",
            new Object[]{dateSpan.getStart(),dateSpan.getEnd(),goodsSet.toArray(new Long[0])}, new QueryResult.ResultHandler() {
          @Override public void handle(QueryResult qr) {
            Long goodsId = (Long)qr.getObject(0);
            BuyingSumValue sum = new BuyingSumValue(new GsPrice(qr.getNumber(1)),new GsQuantity(qr.getNumber(2)));
            sumMap.put(goodsId,sum);
          }
        }
      );
      return sumMap;
    }

    /**
     * 日付別の集計値を得る
     */
    public BuyingSumValue[] sumByDate(Long goodsId, CountingSpan countingSpan) {
      SumRange sumRange = countingSpan.getSumRange();
      DateSpan dateSpan = countingSpan.getDateSpan();
      // The array is sized to the index that countUnits gives for the end date, plus one. Each row
      // lands at the index for its own date, and slots with no rows stay null.
      BuyingSumValue[] result =
        new BuyingSumValue[SalesSumBase.countUnits(sumRange, dateSpan, dateSpan.getEnd())+1];

      QueryResult qr = session.query(
          "select bgs_date, sum(bgs_price),sum(bgs_quantity) "+
          "from gs_buying_goods_sum where bgs_date between ? and ? "+
          "and bgs_goods_id="+goodsId+" "+
          "and bgs_range="+sumRange.ordinal()+" "+
          "group by bgs_date", dateSpan.getStart(), dateSpan.getEnd());
      try {
        while (qr.next()) {
          EDate date = qr.getEDate(0);
          GsPrice price = new GsPrice(qr.getNumber(1));
          GsQuantity quantity = new GsQuantity(qr.getNumber(2));
          result[SalesSumBase.countUnits(sumRange, dateSpan, date)] =
              new BuyingSumValue(price,quantity);
        }
      } finally {
        qr.close();
      }
      return result;

    }

  }

  // Together with bgs_range this identifies the period. A DAY row carries the delivery date, and a
  // coarser row carries the firstDate passed to sumRange.
  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate bgs_date;

  @Column(description="集計範囲")
  public int bgs_range;

  @Column(refClass=Supplier.class,description="仕入先ＩＤ")
  public Long bgs_supplier_id;

  @Column(refClass=Goods.class,description="商品ＩＤ")
  public Long bgs_goods_id;

  // Stored as a Double column. It can be negative when returns exceed buying for the pair.
  @Column(type=Double.class,description="仕入数量計")
  public GsQuantity bgs_quantity;

  @Column(type=Double.class,description="仕入金額計")
  public GsPrice bgs_price;

  // Converts the stored ordinal back to the enum. A value outside the enum's length throws
  // ArrayIndexOutOfBoundsException.
  public SumRange getRange() {
    return SumRange.values()[bgs_range];
  }

  // Stores the ordinal, so reordering the SumRange constants would change the meaning of rows
  // already in the table.
  public void setRange(SumRange range) {
    bgs_range = range.ordinal();
  }


  /**
   * 集計値
   */
  public static class BuyingSumValue {
    public final GsPrice price;
    public final GsQuantity quantity;
    /**
     * The constructor is private, so values are created only by the queries inside BuyingGoodsSum.
     */
    private BuyingSumValue(GsPrice price,GsQuantity quantity) {
      this.price = price;
      this.quantity = quantity;
    }
    @Override public String toString() {
      return "price:"+price+", quantity:"+quantity;
    }
  }
}
