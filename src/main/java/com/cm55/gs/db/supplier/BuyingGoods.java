/*
 * Persists one purchased-goods line of a buying group (supplier slip): its goods, quantity, unit
 * price, processed quantity and payment (debt) state. Accessors look up the records it refers to
 * through the session by their stored ids. recalcStatus totals the DebtGoods quantities linked to
 * this line, stores the resulting CompletedType, writes the record and can ask the owning
 * BuyingGroup to recompute. The nested store assembles SQL joining gs_supp_buying_group, and
 * gs_trace for process dates, to find open lines, sum amounts or quantities per goods, and find
 * each goods' latest purchase dates.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.gs.db.supplier.debtnote.DebtGoods;
import com.cm55.gs.db.supplier.debtnote.DebtGoods.DebtGoodsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@TableMapping(tableName="gs_supp_buying_goods", keyClass=BuyingGoods.BuyingGoodsStore.class,
  sequenceName="sbg")
@SuppressWarnings("serial")
public class BuyingGoods extends Record {

  /**
   * Used only for trace output, and each call is guarded by isTraceEnabled, so message strings are
   * built only when tracing is on.
   */
  private static final Logger log = LogFactory2.getLogger(BuyingGoods.class);

  @Column(referenceClass=BuyingGroup.class, description="仕入伝票グループＩＤ")
  public Long sbg_buying_group_id;

  @Column(referenceClass=Goods.class, description="納品商品ID")
  public Long sbg_goods_id;

  @Column(description="数量", type=Double.class)
  public GsQuantity sbg_quantity = GsQuantity.ZERO;

  @Column(description="単品価格", type=Double.class)
  public GsPrice sbg_unit_price = GsPrice.ZERO;

  @Column(description="仕入単価異常値。損の場合は正値、得の場合は負値", type=Double.class)
  public GsPrice sbg_price_diff = GsPrice.ZERO;
  
  @Column(description="ソートオーダ")
  public int sbg_sort_order;
  
  @Column(referenceClass=SuppOrderGoods.class, 
    description="発注のある場合、その商品発注レコード", nullable=true)
  public Long sbg_order_goods_id;
  
  /**
   * Compared against sbg_quantity both by getRemainingQuantity and by the store's open-line query,
   * which keeps only rows where sbg_quantity > sbg_done.
   */
  @Column(description="入荷済数量。返品時は発送・ロス済み数量", type=Double.class)
  public GsQuantity sbg_done = GsQuantity.ZERO;

  /**
   * Holds the ordinal of a CompletedType, so the order of that enum's constants defines what
   * stored values mean; a value outside the constants makes getDebtCompleted throw
   * ArrayIndexOutOfBoundsException.
   */
  @Column(description="請求書完了状態")
  public int sbg_debt_completed;
  
  @Column(description="非課税")
  public boolean sbg_nontaxable;
  
  @Column(referenceClass=GoodsExtra.class, nullable=true)
  public Long sbg_goods_extra_id;
  
  /** 商品修飾を得る */
  public GoodsExtra getGoodsExtra() {
    // Resolves the nullable id through the session; getGoodsExtraName treats a null result as no
    // modifier.
    return (GoodsExtra)getSession().getRecord(sbg_goods_extra_id);
  }  
  
  /** 商品修飾の名称を得る。商品修飾がない場合はnull */
  public String getGoodsExtraName() {
    GoodsExtra rec = getGoodsExtra();
    if (rec != null) return rec.goe_name;
    return null;
  }
  
  /** 商品名全体を得る */
  public String getFullGoodsName() {
    // When there is no goods extra, composeName receives null as the modifier name.
    return Goods.composeName(getGoods(), getGoodsExtraName());
  }
  
  /**
   * 合計金額
   */
  public GsMoney getTotalPrice() {
    // Unit price times quantity, converted to money; for example a unit price of 120 and a
    // quantity of 3 give 360.
    return sbg_unit_price.multiply(sbg_quantity).toMoney();
  }
  
  /**
   * 残余数量
   */
  public GsQuantity getRemainingQuantity() {
    // Quantity still outstanding; for example quantity 10 with 4 done gives 6.
    return sbg_quantity.subtract(sbg_done);
  }
  
  /**
   * 商品発注
   */
  public SuppOrderGoods getOrderGoods() {
    return (SuppOrderGoods)getSession().getRecord(sbg_order_goods_id);
  }
  
  /**
   * 商品
   */
  public Goods getGoods() {
    return (Goods)getSession().getRecord(sbg_goods_id);
  }

  /**
   * 仕入伝票グループ
   */
  public BuyingGroup getBuyingGroup() {
    return (BuyingGroup)getSession().getRecord(sbg_buying_group_id);
  }
  
  /** 仕入価格を取得する。存在しない場合に生成するか、しないかを指定できる */
  public PurchasePrice getPriceStore(boolean ensure) {
    
    // Needs a resolvable buying group and supplier; the purchase price is keyed by supplier id
    // plus goods id.
    Supplier supplier = getBuyingGroup().getSupplier();
    PurchasePrice.PurchasePriceStore priceStore =
      getSession().getStore(PurchasePrice.class);
    // With ensure the price record is fetched or created; otherwise only an existing one is looked
    // up.
    if (ensure) {
      return priceStore.getOrCreate(supplier.f_id, sbg_goods_id);
    } else {
      return priceStore.findBySupplierAndGoods(supplier.f_id, sbg_goods_id);
    }
  }

  public CompletedType getDebtCompleted() {
    return CompletedType.values()[sbg_debt_completed];
  }

  public void setDebtCompleted(CompletedType type) {
    sbg_debt_completed = type.ordinal();
  }

  /**
   * 仕入明細商品に紐づく支払明細の数量をチェックして、
   * それらの数量と仕入明細の仕入数が一致すれば全額支払済みと
   * みなす。また現在の仕入伝票の状態を再計算し、親にも伝える。
   */

  public void recalcStatus(boolean toParent) {
    
    // Stays NONE when no debt goods are linked to this line.
    CompletedType debtCompletedType = CompletedType.NONE;
    DebtGoods[] debtGoods = getDebtGoods();
    
    if (log.isTraceEnabled()) log.trace("recalcStatus "+toParent+","+debtGoods.length);
    
    // 支払商品がある場合はそれらの合計と仕入商品の数量を比較
    if (debtGoods.length > 0) {
      GsQuantity quantityTotal = GsQuantity.ZERO;
      // Sums the quantities of all linked debt lines; for example a line of 10 with debt lines of
      // 4 and 6 totals 10 and becomes FULL, while 4 alone gives HALF.
      for (DebtGoods dg: debtGoods) quantityTotal = quantityTotal.add(dg.sdg_quantity);
      // The debt total must not exceed the purchased quantity; with assertions disabled a larger
      // total is not less than sbg_quantity and so becomes FULL.
      assert quantityTotal.compareTo(sbg_quantity) <= 0;
      if (quantityTotal.compareTo(sbg_quantity) < 0) debtCompletedType = CompletedType.HALF;
      else debtCompletedType = CompletedType.FULL;
      
      if (log.isTraceEnabled()) log.trace(" quantity "+quantityTotal+","+sbg_quantity);
    }

    if (log.isTraceEnabled()) log.trace(" debtCompletedType "+debtCompletedType);
    
    // 請求完了状態をセットして更新、親にも連絡
    setDebtCompleted(debtCompletedType);
    // The new state is persisted here whether or not the parent is notified; when toParent is
    // false the group's state is left as it is.
    write(null);
    if (toParent) getBuyingGroup().recalcStatus();
    
  }
  
  /**
   * 支払商品をすべて取り出す
   */
  public DebtGoods[] getDebtGoods() {
    DebtGoodsStore store = getSession().getStore(DebtGoods.class);
    // Looks up debt lines by this record's own f_id.
    DebtGoods[] result = store.findByBuyingGoodsId(f_id);
    if (log.isTraceEnabled()) log.trace("getDebtGoods"+result.length);
    return result;
  }
  
  
  /**
   * Query methods below build SQL text by concatenating id and ordinal values directly; only
   * date-span predicates use bind parameters.
   */
  static public class BuyingGoodsStore extends RecordStore<BuyingGoods> {
    public BuyingGoodsStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /** 残数量のある仕入商品を、仕入先・商品・返品か否かで絞り込んで検索 */
    public BuyingGoods[] findBuyingGoods(Long supplier_id, Long goods_id,
      boolean returnBuying) {
      
      // Only lines with quantity still remaining (quantity greater than done) are candidates.
      String sql = "select GO.f_id from gs_supp_buying_goods GO " +
          " left outer join gs_supp_buying_group GR " + 
          " on GO.sbg_buying_group_id=GR.f_id"
          +" where GO.sbg_quantity > GO.sbg_done";
      
      // A null supplier_id or goods_id adds no filter for that column.
      if (supplier_id != null) sql += " and GR.sbp_supplier_id="+supplier_id;
      
      // 商品IDが指定されているかをチェック
      if (goods_id != null) sql += " and GO.sbg_goods_id="+goods_id;
      
      // 返品？
      if (!returnBuying) {
        // 返品ではない
        sql += " and GR.sbp_buying_type<>"+BuyingGroup.BuyingType.RETURN.ordinal();
      } else {
        // 返品である
        sql += " and GR.sbp_buying_type="+BuyingGroup.BuyingType.RETURN.ordinal();
      }
      sql += 
        " order by GO.f_id";
      
      // Ids come back in f_id order and are loaded as records in that order.
      Long[] ids = session.queryArray(Long.class, sql);
      return getRecordsById(null, ids);
    }
    
    
    public BuyingGoods[] findByOrderGoods(Long order_goods_id) {
      BuyingGoods[] recs = getRecordsWhere(null,
        "sbg_order_goods_id="+order_goods_id);
      // Arrays.sort on objects is stable, so lines with equal sort order keep the order
      // getRecordsWhere returned.
      sortBySortOrder(recs);
      return recs;
    }
    
    protected void sortBySortOrder(BuyingGoods[] recs) {
      Arrays.sort(recs, new Comparator<BuyingGoods>() {

        @Override
        public int compare(BuyingGoods a, BuyingGoods b) {
          return a.sbg_sort_order - b.sbg_sort_order;
        }
      });      
    }
    
    public BuyingGoods[] findByBuyingGroup(Long buying_group_id) {
      BuyingGoods[] recs = getRecordsWhere(null,
        "sbg_buying_group_id="+buying_group_id);
      sortBySortOrder(recs);
      return recs;
    }
    
    /**
     * 指定した日にちの間に品納されていた商品のIDを検索
     * @param dateSpan 日にち間隔
     * @return 商品IDのセット
     */
    public Set<Long> findGoodsIdsByDeliveryDate(DateSpan dateSpan) {
      // toSqlPredicate appends its bind values to params and returns the predicate text written
      // after the date column.
      ArrayList<Object> params = new ArrayList<>();
      String where = dateSpan.toSqlPredicate(params);
      // A set, so a goods delivered on several slips in the span appears once.
      Set<Long> result = new HashSet<>();
      
      QueryResult qr = session.query(
        "select GO.sbg_goods_id from gs_supp_buying_goods GO "+
        "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "+
        "where GR.sbp_delivery_date "+where
      , params.toArray());
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
      } finally {
        qr.close();
      }
      return result;      
    }
    
    /**
     * 商品毎に、現在日にちから指定日数前以前の最終仕入日から
     * 現在日までの日数を得る。
     * 該当のないものは含まれない。
     * @param dayCount 日数
     * @param dateType 仕入日種別
     */
    public Map<Long, Integer> findLastDates(int dayCount, DateKind dateType) {
      
      // The limit is today moved back by dayCount days; for example dayCount 30 gives the date 30
      // days ago.
      EDate today = new EDate();
      EDate limitDate = new EDate(today.getDaysFromEpoch());
      limitDate = limitDate.addDays(-dayCount);
      String sql="";
      
      // Each branch keeps, per goods, the latest date of its groups that falls on or before the
      // limit; goods whose purchases all fall after the limit are absent from the result.
      switch (dateType) {
        case DELIVERY_DATE:
          sql =
            "select GO.sbg_goods_id,max(GR.sbp_delivery_date) "
            +"from gs_supp_buying_goods GO "
            +"left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "
            +"where GR.sbp_delivery_date=( "
            +"  select max(GR2.sbp_delivery_date) from gs_supp_buying_group GR2 "
            +"    where GR2.f_id=GO.sbg_buying_group_id and GR2.sbp_delivery_date<=? "
            +") group by GO.sbg_goods_id";
          break;
        case PROCESS_DATE:
          sql = 
            "select GO.sbg_goods_id,max(TR.trc_date) "
            +"from gs_supp_buying_goods GO "
            +"left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "
            +"left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id "
            +"where TR.trc_date=( "
            +"   select max(TR2.trc_date) from gs_supp_buying_group GR2 "
            +"    left outer join gs_trace TR2 on TR2.f_id=GR2.sbp_trace_id "
            +"    where GR2.f_id=GO.sbg_buying_group_id and TR2.trc_date<=? "
            +") group by GO.sbg_goods_id";
          break;
        case CHARGED_DATE:
          sql =
            "select GO.sbg_goods_id,max(GR.sbp_charged_date) "
            +"from gs_supp_buying_goods GO "
            +"left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "
            +"where GR.sbp_charged_date=( "
            +"  select max(GR2.sbp_charged_date) from gs_supp_buying_group GR2 "
            +"    where GR2.f_id=GO.sbg_buying_group_id and GR2.sbp_charged_date<=? "
            +") group by GO.sbg_goods_id";        
          break;
        default:
          // With assertions disabled an unknown kind leaves sql empty.
          assert false;
          break;
      }
      
      QueryResult qr = session.query(sql, limitDate);
      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          EDate date = qr.getEDate(1);
          if (log.isTraceEnabled()) log.trace("  "+goodsId+","+date);
          // Stores the day count from that last date up to today; for example a last delivery 40
          // days ago maps to 40.
          result.put(goodsId, date.daysTo(today));
        }
      } finally {
        qr.close();
      }
      return result;
    }

    /**
     * 指定した日、金額、仕入の種別で商品毎に集計を行う
     * @param dateSpan 日にちの間隔
     * @param priceSpan 金額の間隔
     * @param dateType 日付種別
     */
    public Map<Long, Integer> sumPriceByGoods(DateSpan dateSpan, IntSpan priceSpan, DateKind dateType) {
      ArrayList<Object> params = new ArrayList<>();
      String datePred = dateSpan.toSqlPredicate(params);
      // The amount predicate is returned as text without bind parameters, while the date
      // predicate's values go into params.
      String pricePred = priceSpan.toSqlPredicate();
      StringBuilder sql = new StringBuilder();
      sql.append(
        "select GO.sbg_goods_id, sum(GO.sbg_unit_price * GO.sbg_quantity) "+
        "from gs_supp_buying_goods GO "+
        "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id"
      );
      
      switch (dateType) {
        case DELIVERY_DATE:
          sql.append(
            " where GR.sbp_delivery_date" + datePred
          );
          break;
        case PROCESS_DATE:
          // Process dates come from the trace record linked to the group, so only this kind joins
          // gs_trace.
          sql.append(
            " left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id"+
            " where TR.trc_date"+datePred
          );
          break;
        case CHARGED_DATE:
          sql.append(
              " where GR.sbp_charged_date" + datePred
          );
          break;
        default:
          assert false;
      }
      
      // having filters the per-goods sums, so the amount span applies to each goods' total, not to
      // single lines.
      sql.append(
        " group by GO.sbg_goods_id"+ // 金額集計のため、商品IDでグループ化
        " having sum(GO.sbg_unit_price * GO.sbg_quantity)"+pricePred
      );
      
      QueryResult qr = session.query(sql.toString(), params.toArray());
      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          Number price = (Number)qr.getObject(1);
          // intValue drops any fractional part of the sum; for example 1234.9 becomes 1234.
          result.put(goodsId, price.intValue());
        }
      } finally {
        qr.close();
      }
      return result;
      
    }
    
    
    /**
     * Same structure as sumPriceByGoods but sums quantities; pricePred here holds the quantity
     * span's predicate.
     */
    public Map<Long, Integer> sumQuantityByGoods(DateSpan dateSpan, IntSpan qtySpan, DateKind dateType) {
      ArrayList<Object> params = new ArrayList<>();
      String datePred = dateSpan.toSqlPredicate(params);
      String pricePred = qtySpan.toSqlPredicate();
      StringBuilder sql = new StringBuilder();
      sql.append(
        "select GO.sbg_goods_id, sum(GO.sbg_quantity) "+
        "from gs_supp_buying_goods GO "+
        "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id"
      );
      
      switch (dateType) {
        case DELIVERY_DATE:
          sql.append(
            " where GR.sbp_delivery_date" + datePred
          );
          break;
        case PROCESS_DATE:
          sql.append(
            " left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id"+
            " where TR.trc_date"+datePred
          );
          break;
        case CHARGED_DATE:
          sql.append(
              " where GR.sbp_charged_date" + datePred
          );
          break;
        default:
          assert false;
      }
      
      sql.append(
        " group by GO.sbg_goods_id"+ // 数量集計のため、商品IDでグループ化
        " having sum(GO.sbg_quantity)"+pricePred
      );
      
      QueryResult qr = session.query(sql.toString(), params.toArray());
      Map<Long, Integer> result = new HashMap<>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          Number quantity = (Number)qr.getObject(1);
          result.put(goodsId, quantity.intValue());
        }
      } finally {
        qr.close();
      }
      return result;
      
    }
    
    /**
     * 仕入伝票商品中の指定商品IDの各々について、日付種別に応じた最新の仕入伝票の日付を得る。
     * @param goodsSet 商品IDセット
     * @param dateType 日付種別
     * @return キー：商品ID、値：日付のマップ
     */
    public Map<Long, EDate> findLastBuyingDates(Set<Long> goodsSet, DateKind dateType) {
      
      if (log.isTraceEnabled()) log.trace("getlastBuyingDate "+goodsSet.size()+","+dateType);
      
      // Only the delivery date is handled; with assertions disabled any other kind still gets
      // delivery dates.
      assert dateType == DateKind.DELIVERY_DATE;
      
      final Map<Long, EDate> dateMap = new HashMap<>();
      
      // The goods id array is passed as one parameter for the in list; each row handled is put
      // into the map under its goods id.
      session.queryEach(
        null,
        "select GO.sbg_goods_id,GR.sbp_delivery_date from gs_supp_buying_goods GO "
        +"left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "
        +"where GO.sbg_goods_id in ([) and GR.sbp_delivery_date=( "
        +"select max(GR2.sbp_delivery_date) from gs_supp_buying_goods GO2 "
        + " left outer join gs_supp_buying_group GR2 on GO2.sbg_buying_group_id=GR2.f_id "
        + " where GO2.sbg_goods_id=GO.sbg_goods_id"
        +")",    
        new Object[] { goodsSet.toArray(new Long[0]) },
        new QueryResult.ResultHandler() {
          @Override
          public void handle(QueryResult qr) {
            Long goodsId = (Long)qr.getObject(0);
            EDate date = qr.getEDate(1);
            if (log.isTraceEnabled()) log.trace("  "+goodsId+","+date);
            dateMap.put(goodsId, date);
          }
        }
      );
      
      return dateMap;
      
    }
    
    

    /**
     * 指定商品について、日付種別に応じた最新の仕入伝票のコレクションを得る。
     * @param goodsId 商品ID
     * @param count 最大数
     * @param dateType 日付種別
     * @return 仕入伝票レコードの配列
     */
    public BuyingGoods[] findRecentBuyingGoods(Long goodsId, int count, DateKind dateType) {
      StringBuilder sql = new StringBuilder();
      sql.append(
        "select GO.f_id from gs_supp_buying_goods GO "+
        "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id"
      );
      
      // Each branch sorts by the chosen date ascending with f_id descending inside equal dates, so
      // the newest dates end up last in the list.
      switch (dateType) {
        case DELIVERY_DATE:
          sql.append(
            " where GO.sbg_goods_id="+goodsId
          );
          sql.append(
            " order by GR.sbp_delivery_date,GO.f_id descending"
          );
          break;
        case PROCESS_DATE:
          sql.append(
            " left outer join gs_trace T on T.f_id=GR.sbp_trace_id"+
            " where GO.sbg_goods_id="+goodsId+
            " order by T.trc_date,GO.f_id descending"
          );
          break;
        case CHARGED_DATE:
          sql.append(
            " where GO.sbg_goods_id="+goodsId
          );
          sql.append(
            " order by GR.sbp_charged_date,GO.f_id descending"
          );
          break;
        default:
          assert false;
      }
      
      QueryResult qr = session.query(sql.toString());
      // The capacity is only a size hint; a negative count makes this constructor throw
      // IllegalArgumentException.
      ArrayList<Long> input = new ArrayList<>(count);
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          input.add(id);
        }
      } finally {
        qr.close();
      }
      
      // 末尾から最大count件を逆順に取り出す
      ArrayList<Long> output = new ArrayList<>();
      // Clamps count to the rows found; for example 5 ids a..e with count 3 yield e, d, c, and
      // count 10 yields all five reversed.
      count = Math.min(count, input.size());
      for (int i=0, index=input.size()-1; i<count; i++) {
        output.add(input.get(index--));
      }
      // Records are loaded in output order, newest date first.
      return getRecordsByIds(null, output);
    }
      
  }
}
