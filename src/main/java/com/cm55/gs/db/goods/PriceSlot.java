/*
 * Stores dated prices for each goods item and price kind in gs_price_slot. A slot holds a
 * tax-exclusive price that applies from its valid date until the next slot of the same goods and
 * kind. The nested store finds the slot with the latest valid date not after a given date, alone
 * or for sets of goods ids, and builds cost (standard purchase plus carfare), profit and margin
 * figures from those lookups. PriceHistory loads one goods/kind series in date order and edits it
 * while keeping its list in step with the table. priceAt turns a stored price into a tax-inclusive
 * and body pair, using tax and trade settings the store loads lazily.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.db.value.TaxedPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品価格スロット
 * <p>
 * 商品の価格種別ごとに、適用日付からの価格を表す
 */
@TableMapping(keyClass=PriceSlot.PriceSlotDao.class, tableName="gs_price_slot", description="商品価格スロット", sequenceName="prs",
  primaryKeys="0:prs_valid_date,prs_goods_id,prs_kind")
public class PriceSlot extends Record {
  
  /**
   * Each slot insert and delete made through this store also resets the goods' PriceState in the
   * same transaction. The lookups here and PriceHistory both rely on the primary key (valid date,
   * goods, kind) allowing one slot per goods, kind and date.
   */
  public static class PriceSlotDao extends RecordStore<PriceSlot> {
    /**
     * Loaded on first use by getConsumptionTax and then reused for the life of this store; priceAt
     * reads it for every taxable price.
     */
    private transient GsConsumptionTax consumptionTax;
    /**
     * Loaded on first use by getTradeSetting; only its tax rounding is read, when priceAt rounds a
     * sales price.
     */
    private transient GsCustTradeSetting tradeSetting;
    
    public PriceSlotDao(Session session, EntityMapping em) {
      super(session, em);
    }
    
    /**
     * 指定された商品の価格スロットをすべて削除する
     * @param goodsId 商品ＩＤ
     */
    public void refreshForGoods(Object sender, Long goodsId) {
      // Each matching slot is deleted through its own deleteRecord call, one record at a time,
      // rather than by a single bulk statement.
      for (PriceSlot rec:getRecordsWhere(null, "prs_goods_id="+goodsId)) {
        rec.deleteRecord(sender);
      }
    }

    /**
     * Each call builds a new PriceHistory, which queries the goods' slots of this kind at
     * construction; a history object is not refreshed by edits made through another one.
     */
    public PriceHistory historyOf(Long goodsId, PriceKind kind) {
      return new PriceHistory(session, goodsId, kind);
    }

    /**
     * Replaces the whole history of this goods id and kind with one slot valid from the minimum
     * date.
     */
    public void setPrice(Long reclamationId, PriceKind kind, GsPrice price) {
      historyOf(reclamationId, kind).setCurrentPrice(price);
    }
    
    /**
     * 指定された原価提示kindと日付に該当するスロットレコードを得る。
     * @param kind 原価提示種別
     * @param date 日付
     * @return スロットレコード
     */
    PriceSlot findSlot(Long goodsId, PriceKind kind, EDate date) {
      
      // The inner select picks the greatest valid date not after the given date for this goods and
      // kind; the outer select returns the slot ids with exactly that date. If every slot of the
      // goods and kind starts after the date, the inner max is null and no row matches.
      PriceSlot[] slots = 
          queryRecordsWithParams(
            null,
            "select f_id from gs_price_slot where prs_goods_id="+goodsId+" and prs_kind="+kind.ordinal()+
            " and prs_valid_date=(" +
            "select max(prs_valid_date) from gs_price_slot "+
            " where prs_valid_date <= ?"+
            " and prs_goods_id="+goodsId+" and prs_kind="+kind.ordinal()+")",
            new Object[] { date });
      // The primary key allows at most one slot per goods, kind and date, so zero or one row is
      // the only expected result; zero means no price applies yet.
      switch(slots.length) {
      case 0: return null;
      case 1: return slots[0];
      }
      // Two or more rows would mean duplicate keys; with assertions off, this case also returns
      // null.
      assert false;
      return null;
    }
    
    /**
     * 指定されたの商品の標準原価を得る。
     * @param goods 商品
     * @param date 日付
     * @return 標準原価
     */
    public PriceValue standardCost(Goods goods, EDate date) {
      // Standard cost is the sum of the StdPurchase and Carfare prices at the date; a missing slot
      // for either kind adds zero.
      return priceOfKinds(goods, EnumSet.of(PriceKind.StdPurchase, PriceKind.Carfare), date);
    }
    
    /**
     * 指定された商品の指定された価格種別の価格を得る
     * @param goods 商品
     * @param kinds 価格タイプセット
     * @param date 日付
     * @return 価格
     */
    public PriceValue priceOfKinds(Goods goods, EnumSet<PriceKind> kinds, EDate date) {
      PriceValue result = PriceValue.ZERO;
      // Each kind is looked up separately through priceOfKind, so every kind in the set costs one
      // slot query plus a priceAt evaluation. An empty set returns ZERO.
      for (PriceKind kind:kinds) result = result.plus(priceOfKind(goods, kind, date));
      return result;
    }

    /**
     * 指定された商品の指定された１価格種別の価格を得る
     * 
     * @param goods 商品
     * @param kind 価格種別
     * @param date 日付
     * @return 価格 スロットが無い場合はゼロ
     */
    public PriceValue priceOfKind(Goods goods, PriceKind kind, EDate date) {
      // goods.f_id must be set; no null check is made here.
      PriceSlot slot = findSlot(goods.f_id, kind, date);
      if (slot == null) return PriceValue.ZERO;
      // priceAt applies tax at the requested date, not at the slot's valid date, so one slot can
      // yield different totals across a tax change.
      PriceValue result = slot.priceAt(date); 
      // A sales kind's price is read as the price the goods sells at, with tax.
      if (kind.sales) result = new PriceValue(result.getTotal(), result.getBodyPrice(), true);
      return result;
    }
    
    /**
     * Lazy load: the first call fetches the tax table for this session and later calls return the
     * same object.
     */
    protected GsConsumptionTax getConsumptionTax() {
      if (consumptionTax == null) consumptionTax = GsConsumptionTax.forSession(getSession());
      return consumptionTax;
    }

    /**
     * Lazy load as for the tax field, keyed to this store's session.
     */
    protected GsCustTradeSetting getTradeSetting() {
      if (tradeSetting == null) tradeSetting = GsCustTradeSetting.load(getSession());
      return tradeSetting;
    }
    
    /**
     * 指定された商品IDのスロットをコピーする
     * 
     * @param srcId 複製元
     * @param dstId 複製先
     */
    public void copySlots(Long srcId, Long dstId) {
      if (log.isTraceEnabled()) log.trace("duplidate");
      
      // Today is taken once so that the current-slot pass and the future pass split at the same
      // instant.
      EDate today = new EDate();
      
      //本日有効のスロットがあれば登録
      for (PriceKind kind:PriceKind.values()) {
        // Only the slot in effect today is copied from the past, and it is moved back to the
        // minimum date. The new goods therefore starts with today's price for all earlier dates
        // and drops the older history.
        PriceSlot srcSlot = findSlot(srcId, kind, today);
        if (srcSlot == null) continue;
        if (log.isTraceEnabled()) log.trace(" for today:"+srcSlot);
        PriceSlot dstSlot = newRecord();
        dstSlot.prs_goods_id = dstId;
        dstSlot.setKind(srcSlot.getKind());
        dstSlot.prs_price = srcSlot.prs_price;
        dstSlot.prs_valid_date = DateConstants.MIN_DATE;
        // Insert goes through this store's insertRecord override, so each copied slot also resets
        // the target goods' PriceState.
        dstSlot.insert(null);
      }
      
      //未来のスロットを登録
      for (PriceSlot srcSlot: getRecordsWhere(null, "prs_goods_id="+srcId+" and prs_valid_date>?", new Object[] { today })) {
        if (log.isTraceEnabled()) log.trace(" for future "+srcSlot);
        PriceSlot dstSlot = newRecord();
        dstSlot.prs_goods_id = dstId;
        dstSlot.setKind(srcSlot.getKind());
        dstSlot.prs_price = srcSlot.prs_price;
        dstSlot.prs_valid_date = srcSlot.prs_valid_date;
        dstSlot.insert(null);
      }
    }
    
    /*
     * 商品について指定された日付の売上価格による利益率を返す
     * @param goods 商品。この商品について利益率が計算される
     * @param date 現在・有効日付
     * @return 利益率(%)
     */
    public float sellingMargin(Goods goods, EDate date) {
      // Margin uses the Selling kind and tax-inclusive totals on both sides, as computed by
      // profitRate.
      return profitRate(goods, date, PriceKind.Selling);
    }

    /**
     * Only sales kinds are meant here, since the sales side has to be a selling price. Example:
     * sales total 1100 and cost total 800 give a profit of 300 and a rate of 300×100÷1100, about
     * 27.27.
     */
    private float profitRate(Goods goods, EDate date, PriceKind kind) {
      assert kind.sales;
      GsPrice cost = standardCost(goods, date).getTotal();
      GsPrice sales = priceOfKind(goods, kind, date).getTotal();
      // A zero sales total returns 0 instead of dividing by zero.
      if (sales.isZero()) return 0.0f;
      //利益＝売上-経費
      GsPrice profit = sales.subtract(cost);
      //利益率＝100×利益 ÷ 売上
      return profit.multiplyDivide(Float.valueOf(100.0F), sales).floatValue();
    }
    
    /**
     * 指定された商品について指定された日付＆価格種別の利益を返す
     * @param goodsIds 商品IDセット
     * @param date 現在・有効日付
     * @param kind 利益計算に使用される価格種別
     * @return 商品IDと、利益
     */
    /** 商品の指定日の粗利。売上価格(別)から標準原価(別)を引いたもの */
    public float getGrossProfit(Goods goods, EDate date) {
      // Uses body prices (without tax) on both sides, unlike sellingMargin, which uses
      // tax-inclusive totals.
      GsPrice sales = priceOfKind(goods, PriceKind.Selling, date).getBodyPrice();
      GsPrice cost = standardCost(goods, date).getBodyPrice();
      return sales.subtract(cost).floatValue();
    }

    /**
     * Both maps come from batch queries, two per price kind, so cost stays fixed however many
     * goods ids are given. Goods whose sales total is zero are left out of the result rather than
     * mapped to a value.
     */
    public Map<Long, GsPrice> profitByGoods(Set<Long> goodsIds, EDate date, PriceKind kind) {
      
      assert kind.sales;//売価のみ利益計算できる
      
      if (log.isTraceEnabled()) log.trace("getGroddProfit "+goodsIds.size()+","+date+","+kind);
      
      //各商品の有効日付および価格種別において有効なスロットを得て売価マップを得る
      Map<Long, PriceValue> salesMap = priceValuesByGoods(goodsIds, kind, date);
      
      //各商品について標準原価を得る。これは標準仕入額+標準運賃、でこれを単に「原価」と区別して「経費」と呼ぼう
      Map<Long, PriceValue> costMap = costByGoods(goodsIds, date);
      
      //指定された商品について、売価と経費から利益を得て、それをマップに格納
      Map<Long, GsPrice> resultMap = new HashMap<Long, GsPrice>();
      for (Long goodsId: goodsIds) {
        try {
          //経費(標準仕入+標準運賃、税抜き単価・税込み単価)
          PriceValue cost = costMap.get(goodsId);
          //売価（税抜き単価・税込み単価）
          PriceValue sales = salesMap.get(goodsId);
          
          // priceValuesByGoods maps every requested id, with ZERO where no slot applies, so this
          // check is what drops unpriced goods.
          if (sales.getTotal().isZero()) continue;
          //利益は「税込み売価」－「経費の合計」を利益とする。
          resultMap.put(goodsId, sales.getTotal().subtract(cost.getTotal()));
        } catch(Exception ex) {
          //最新価格がない,などで例外が発生した場合には無視
        }
      }
      return resultMap;
    }
    
    /**
     * Same flow as profitByGoods, but each value is profit×100÷sales total. Example: sales 1100
     * and cost 800 map to about 27.27.
     */
    public Map<Long, Float> profitRateByGoods(Set<Long> goodsIds, EDate date, PriceKind kind) {
      assert kind.sales;//売価のみ利益計算できる
      
      if (log.isTraceEnabled()) log.trace("getGroddProfit "+goodsIds.size()+","+date+","+kind);
      
      //各商品の有効日付および価格種別において有効なスロットを得て売価マップを得る
      Map<Long, PriceValue> salesMap = priceValuesByGoods(goodsIds, kind, date);
      
      //各商品について標準原価を得る。これは標準仕入額+標準運賃、でこれを単に「原価」と区別して「経費」と呼ぼう
      Map<Long, PriceValue> costMap = costByGoods(goodsIds, date);
      
      //指定された商品について、売価と経費から利益率を得て、それをマップに格納
      Map<Long, Float> resultMap = new HashMap<Long, Float>();
      for (Long goodsId: goodsIds) {
        try {
          //経費(標準仕入+標準運賃、税抜き単価・税込み単価)
          PriceValue cost = costMap.get(goodsId);
          //売価（税抜き単価・税込み単価）
          PriceValue sales = salesMap.get(goodsId);
          
          // Skipping zero sales keeps the division in multiplyDivide from having a zero divisor.
          if (sales.getTotal().isZero()) continue;
          //利益は「税込み売価」－「経費の合計」を利益とする。
          resultMap.put(goodsId, sales.getTotal().subtract(cost.getTotal()).multiplyDivide(Float.valueOf(100.0F), sales.getTotal()).floatValue());
        } catch(Exception ex) {
          //最新価格がない,などで例外が発生した場合には無視
        }
      }
      return resultMap;
    }

    
    /**
     * Returns slots of this kind for all goods whose valid date meets the span condition, sorted
     * by valid date. buildCondition appends its bind values to params and returns the SQL text
     * that follows the column name.
     */
    public PriceSlot[] findSlotsInSpan(DateSpan dateSpan, PriceKind kind) {
      if (log.isTraceEnabled()) log.trace("getDateSpanKind "+dateSpan+","+kind);
      
      ArrayList<Object> params = new ArrayList<Object>();
      String toAppend = dateSpan.buildCondition(params);
      return queryRecordsWithParams(
          null, 
          "select f_id from gs_price_slot "+
          " where prs_valid_date "+
          toAppend+
          " and prs_kind="+kind.ordinal()+
          " order by prs_valid_date",
          params.toArray(new Object[0]
          ));
    }
    
    /**
     * 商品ＩＤセットに属する各商品について、指定された価格種別の「最新」スロットを返す
     * 
     * <p>最新とは、有効日付がもっとも新しいスロット、である。
     * @param goodsIds 商品ＩＤセット
     * @param kind 価格種別
     * @return 最新スロットを格納したMap
     */
    public Map<Long, PriceSlot> latestSlotsByGoods(Set<Long> goodsIds, PriceKind kind) {
      // Unlike priceValuesByGoods, this has no date bound, so a slot dated in the future is
      // returned as the latest one.
      final Map<Long, PriceSlot> result = new HashMap<Long, PriceSlot>();
      
      if (log.isTraceEnabled()) log.trace("getLatestMapFor "+goodsIds.size());
      
      // The ([) list is filled from the Long array passed as the first parameter; the correlated
      // subquery picks the greatest valid date per goods for this kind.
      session.queryEach(
          null,
          "select S1.f_id from gs_price_slot S1 "+
          " where S1.prs_goods_id in ([) and S1.prs_kind="+kind.ordinal()+
          "  and S1.prs_valid_date=(" +
          "    select max(prs_valid_date) from gs_price_slot" +
          "    where prs_goods_id=S1.prs_goods_id and prs_kind="+kind.ordinal()+
          "  )",
          new Object[] { goodsIds.toArray(new Long[0]) },
          new QueryResult.ResultHandler() {
            @Override public void onRow(QueryResult qr) {
              Long id = (Long)qr.getObject(0);
              // A null id row is skipped, so goods without slots are simply absent from the map
              // instead of mapped to null.
              if (id == null) return;
              PriceSlot rec = findRecord(id);
              result.put(rec.prs_goods_id, rec); 
              if (log.isTraceEnabled()) log.trace("rec ");
            } 
          });
      return result;
    }

    /**
     * 各商品について、指定された日付＆価格種別に対応する最新のスロットに格納された価格を取得する。
     * <p>
     * 日付以前で最新(つまり、日付に最も近い過去)の値が使用される。
     * スロットの無い商品はゼロとなる。
     * 
     * @param goodsIds 商品IDセット
     * @param kind 価格種別
     * @param date 日付（起点）
     * @return 商品IDをキーとし、最新の価格を値とするマップ
     */
    @SuppressWarnings("unchecked")
    public <P extends TaxedPrice> Map<Long, P> priceValuesByGoods(Set<Long> goodsIds, PriceKind kind, EDate date) {
      // Results are collected as PriceValue and cast to the caller's P on return; the cast is
      // unchecked and only holds where P is a type PriceValue satisfies.
      final Map<Long, PriceValue> result = new HashMap<Long, PriceValue>(goodsIds.size());
      
      // One query covers the whole id set; for each goods it selects the slot with the latest
      // valid date not after the date, then priceAt evaluates that slot at the date.
      session.queryEach(
          null,
          "select P.f_id from gs_price_slot P where prs_goods_id in ([)" +
          " and prs_kind="+kind.ordinal()+
          " and prs_valid_date=(select max(prs_valid_date) from gs_price_slot where" +
          " prs_goods_id=P.prs_goods_id"+
          " and prs_valid_date<=? "+
          " and prs_kind="+kind.ordinal()+
          ")",
          new Object[] { goodsIds.toArray(new Long[0]), date },
          new QueryResult.ResultHandler() {
            @Override public void onRow(QueryResult qr) {
              Long slotId = (Long)qr.getObject(0);
              PriceSlot priceSlot = (PriceSlot)session.findById(slotId);
              result.put(priceSlot.prs_goods_id, priceSlot.priceAt(date));
            } 
          }
          );
      
      // Fills in ZERO for ids with no applicable slot. Example: ids {1,2,3} with slots only for 1
      // and 3 leave 2 unmatched, and it is mapped to ZERO, so callers can read every requested id.
      if (goodsIds.size() != result.size()) {
        Set<Long> subIds = new HashSet<Long>(goodsIds);
        subIds.removeAll(result.keySet());
        for (Long goodsId: subIds) {
          result.put(goodsId, PriceValue.ZERO);
        }
      }
      // The double cast through Map<Long, ?> is what lets the PriceValue map be returned under the
      // generic type.
      return (Map<Long, P>)(Map<Long, ?>)result;
    }
    
    /**
     * 指定された日付において、商品リストについて仕入額+運賃を求める
     * @param goodsIds 商品IDリスト
     * @param date 日付
     * @return 商品ID, 仕入額＋運賃のマップ
     */
    public Map<Long, PriceValue> costByGoods(Set<Long> goodsIds, EDate date) {
      //商品ごとの標準仕入れ価格
      Map<Long, PriceValue> purchaseMap = priceValuesByGoods(goodsIds, PriceKind.StdPurchase, date);
      //商品ごとの標準運賃
      Map<Long, PriceValue> carfareMap = priceValuesByGoods(goodsIds, PriceKind.Carfare, date);
        
      // Each requested id gets an entry, even when both its purchase and carfare are missing.
      // Example: purchase 500 and carfare 50 give a cost of 550.
      Map<Long, PriceValue> result = new HashMap<Long, PriceValue>(goodsIds.size());
      for (Long goodsId: goodsIds) {
        //仕入額+運賃
        PriceValue cost = new PriceValue();
          
        PriceValue purchase = purchaseMap.get(goodsId);
        // Either map may lack a goods id, so null parts are skipped and cost starts from an empty
        // PriceValue.
        if (purchase != null) cost = cost.plus(purchase);
        PriceValue carfare = carfareMap.get(goodsId);
        if (carfare != null) cost = cost.plus(carfare);

        if (log.isTraceEnabled()) log.trace(purchase+" : "+carfare+" : "+cost);
        
        result.put(goodsId, cost);
      }
      return result;
    }
    
    /**
     * スロットの指定された日付以降にスロットが登録されている商品IDセットを返す。
     * @param goodsIds 商品IDセット
     * @param kinds 価格kindのセット。nullの場合はすべての価格kind
     * @param date 日付
     * @return 指定された商品IDのうちスロットがあるもの
     */
    public Set<Long> goodsWithSlots(Set<Long> goodsIds, Set<PriceKind> kinds, EDate date) {
      // A null or empty id set, or an explicitly empty kind set, is rejected, since an empty
      // in-list would not form valid SQL.
      if (goodsIds == null || goodsIds.size() == 0 || (kinds != null && kinds.size() == 0)) throw new IllegalArgumentException();
      
      StringBuilder toAppend = new StringBuilder();
      // Null means every kind. The kind set is then replaced locally, and the caller's argument is
      // not touched.
      if (kinds == null) {
        kinds = new HashSet<PriceKind>();
        for (PriceKind kind:PriceKind.values()) kinds.add(kind);
      }
      // Builds a comma list of ordinals, e.g. all six kinds give "0,1,2,3,4,5".
      for (PriceKind kind:kinds) {
        if (toAppend.length()>0) toAppend.append(",");
        toAppend.append(""+kind.ordinal());
      }
      
      final Set<Long> result = new HashSet<Long>(goodsIds.size());
      session.queryEach(
          null,
          "select prs_goods_id, count(*) from gs_price_slot where prs_goods_id in ([)"+
              " and prs_kind in ("+toAppend+")"+
          " and prs_valid_date >= ?"+
          " group by prs_goods_id",
          new Object[] { goodsIds.toArray(new Long[0]), date },
          new QueryResult.ResultHandler() {
            @Override public void onRow(QueryResult qr) {
              Long goodsId = (Long)qr.getObject(0);
              Number count = (Number)qr.getObject(1);
              // Grouped rows always carry a count of one or more; the check only guards against a
              // missing value.
              if (count == null || count.intValue() <= 0) return;
              result.add(goodsId);
            } 
          });
      return result;
    }
    
    /** 
     * スロットを保存するときには、商品の価格状態もリセットする
     */
    @Override protected void insertRecord(Object sender, PriceSlot rec) {
      // The insert and the PriceState reset share one transaction. commit is reached only when
      // both succeed; an exception leaves through the finally block's rollback.
      Transaction tra = session.startTransaction();
      try {
        super.insertRecord(sender, rec);
        PriceState.PriceStateStore stateStore = session.storeOf(PriceState.class);
        stateStore.resetForGoods(rec.prs_goods_id);
        tra.commit();
      } finally {
        tra.rollback();
      }
    }
    
    @Override protected int deleteRecord(Object sender, PriceSlot rec) {
      // Same pattern as insertRecord: the row delete and the PriceState reset for the slot's goods
      // are committed together.
      Transaction tra = session.startTransaction();
      try {
        int r = super.deleteRecord(sender, rec);
        PriceState.PriceStateStore stateStore = session.storeOf(PriceState.class);
        stateStore.resetForGoods(rec.prs_goods_id);
        tra.commit();
        return r;
      } finally {
        tra.rollback();
      }
    }
    
    /**
     * onDelete gets the same reset-in-transaction wrapping as deleteRecord, so the goods'
     * PriceState is reset by either path.
     */
    @Override protected int onDelete(Object sender, PriceSlot rec) {
      Transaction tra = session.startTransaction();
      try {
        int r = super.onDelete(sender, rec);
        PriceState.PriceStateStore stateStore = session.storeOf(PriceState.class);
        stateStore.resetForGoods(rec.prs_goods_id);
        tra.commit();
        return r;
      } finally {
        tra.rollback();
      }
    }
    
    /**
     * 商品・価格種別ごとに最も古いスロットの適用日付が最小日付でないものを、最小日付に揃える
     */
    public void fixMinValidDates() {
      
      class SlotSummary {
        Long goodsId;
        int kind;
        EDate date;
      }
      
      ArrayList<SlotSummary> slotList = new ArrayList<SlotSummary>();
      
      // Finds each goods/kind group whose oldest slot starts after the minimum date, together with
      // that oldest date.
      QueryResult qr = session.executeQuery("select prs_goods_id, prs_kind,min(prs_valid_date), count(*) from gs_price_slot group by prs_goods_id, prs_kind having min(prs_valid_date)<>?", DateConstants.MIN_DATE);
      try {
        while(qr.next()) {
          SlotSummary slot = new SlotSummary();
          slot.goodsId = (Long)qr.getObject(0);
          slot.kind = qr.getInt(1);
          slot.date = qr.getEDate(2);
          slotList.add(slot);
        }
      } finally {
        qr.close();
      }
      if (log.isTraceEnabled()) log.trace(" slot count "+slotList.size());
      // Moves the oldest slot of each group to the minimum date, so that findSlot finds a slot for
      // any date before the group's later valid dates. Results are read fully and the query closed
      // before any update runs.
      for (SlotSummary slot:slotList) {
        int count = session.executeUpdate(
            "update gs_price_slot set prs_valid_date=? where prs_goods_id="+slot.goodsId
            +" and prs_kind="+slot.kind
            +" and prs_valid_date=?", 
            DateConstants.MIN_DATE, slot.date);
        // The primary key makes (goods, kind, date) unique, so exactly one row is expected to
        // change.
        assert count == 1;
      }
    }
    
  }
  
  
  /**
   * Shared by the store, PriceHistory and slot code; every trace call is guarded so that message
   * strings are built only when tracing is on.
   */
  static private final Logger log = LogFactory2.getLogger(PriceSlot.class);

  /**
   * 商品ＩＤ
   */
  @Column(referenceClass=Goods.class, description="商品ＩＤ") 
  public Long     prs_goods_id;   
  
  /**
   * 適用日付
   */
  @Column(description="適用日付") 
  public EDate     prs_valid_date;  
  
  /**
   * 価格タイプ
   */
  @Column(description="価格種類")  
  public int prs_kind;     

  /** 
   * 値段
   */
  @Column(description="価格", type=Double.class)  
  public GsPrice     prs_price; 
  
  /**
   * 商品へのキャッシュ
   */
  private transient Goods goods;

  public PriceSlot.PriceKind getKind() {
    // prs_kind stores the enum ordinal, so reordering or inserting PriceKind constants would
    // change the meaning of stored rows; an ordinal outside the enum throws
    // ArrayIndexOutOfBoundsException.
    return PriceKind.values()[prs_kind]; 
  }
  
  public void setKind(PriceKind kind) {
    prs_kind = kind.ordinal();
  }
  
  /**
   * スロットの商品を得る。一度得た商品はキャッシュされる
   */
  public Goods getGoods() {
    if (goods != null) return goods;
    // The goods is fetched once and kept in a transient field, so later changes to prs_goods_id on
    // this object are not reflected.
    return goods = (Goods)getSession().findById(prs_goods_id);
  }
  
  /**
   * 指定された日付において、このスロットの消費税込み価格と本体価格を得る。
   * <p>
   * 売価で端数を持たない商品の場合は端数処理もここで行う。
   * 
   * @param date 日付
   * @return 価格帯
   */
  public PriceValue priceAt(EDate date) {
    
    //スロットに登録された日付は、引数の指定された日付以前でなければならない
    assert prs_valid_date.compareTo(date) <= 0; 
    // priceAt needs the slot to belong to a PriceSlotDao, because tax and trade settings come from
    // that store.
    PriceSlotDao ds = (PriceSlotDao)getStore();
    
    //該当する商品を得る
    Goods goods = getGoods();
    
    //消費税込み金額を得る
    GsPrice total;
    
    //非課税商品の場合（消費税なし）
    if (goods.gds_nontaxable) {
      //端数無しの売上単価と非課税商品の場合、端数処理をする
      if (getKind().sales && !goods.gds_frac_selling) {
        // Nontaxable goods without fractional selling prices get no tax, only normalization and
        // rounding of the stored price.
        total = prs_price.normalized().rounded();
      } else { 
      //非課税商品の場合、端数処理はしない
        total = prs_price;
      }
    } else { //課税商品の場合
      //端数無しの売上単価の場合、端数処理、消費税計算をする
      if (getKind().sales && !goods.gds_frac_selling) {
        // Tax is computed at the requested date, not at the slot's own valid date, using the trade
        // setting's rounding, and then rounded to whole units.
        total = ds.getConsumptionTax().addTaxRounded(date, prs_price, ds.getTradeSetting().getTaxRound()).toPrice();
      } else { 
      //課税の場合に、消費税計算をする
        total = ds.getConsumptionTax().addTax(date, prs_price);
      }
    }
    //消費税込み金額、非消費税（本体）金額を得る
    return new PriceValue(total, prs_price);
  }
  
  /**
   * Holds one goods/kind series in valid-date order and edits rows and the in-memory list
   * together, so that indexAt and slotAt reflect the edits without a new query.
   */
  public static class PriceHistory implements Iterable<PriceSlot>{
    
    private Session session;
    private PriceSlotDao store;
    private Long goodsId;
    private PriceKind kind;
    
    /**
     * 該当する価格のスロットリスト。日付の昇順、つまり過去→今 の順
     * でリストアップされる。全てのスロットは該当するもの。
     */
    private List<PriceSlot> slots;
    
    private PriceHistory(Session session, Long goodsId, PriceKind kind) {
      if (log.isTraceEnabled()) log.trace("goodsId:"+goodsId+", kind:"+kind.ordinal());
      
      this.session = session;
      this.goodsId = goodsId;
      this.kind = kind;
      // The store is obtained from the session so that inserts and deletes made here go through
      // its PriceState-resetting overrides.
      store = (PriceSlotDao)session.storeOf(PriceSlot.class);
      PriceSlot[] recs = store.queryRecords(
          (ProgressTracker)null, 
          "select f_id from gs_price_slot "+
          " where prs_goods_id="+goodsId+" and prs_kind="+kind.ordinal()+
          " order by prs_valid_date"
          );
      if (log.isTraceEnabled()) log.trace(" recs:"+recs.length);
      // Copied into an ArrayList because the edit methods remove from and add to the list.
      slots = new ArrayList<PriceSlot>(Arrays.asList(recs));
    }
    
    /**
     * 重複スロットの削除
     * <p>
     * 直前スロットが同値段である場合は削除される
     */
    public void deleteDuplicates() {
      if (log.isTraceEnabled()) log.trace("deleteDuplidated "+kind+", "+((Goods)session.findById(goodsId)).gds_code+", count:"+slots.size());
      Transaction tr = session.startTransaction();
      try {
        GsPrice succ = null;//直後の値
        // Walks from newest to oldest, comparing each slot with the next later one kept. Example:
        // prices 100,100,120,120 delete the second 100 and the second 120, keeping the earliest
        // slot of each run.
        for (int index=slots.size()-1; index >=0; index--) {
          
          //今のスロットの値を得る
          GsPrice pred = slots.get(index).prs_price;
          if (log.isTraceEnabled()) log.trace(index+" succ:"+succ+", pred:"+pred);
          
          //直後の値と同値のときは、直後のスロットを削除する
          if (succ != null && pred.sameAs(succ)) {
            // Removing index+1 does not disturb the loop, which moves on to lower indexes only.
            PriceSlot slot = slots.remove(index+1);
            if (log.isTraceEnabled()) log.trace(" delete "+slot.prs_valid_date+", "+slot.prs_price);
            slot.deleteRecord(null);
          }
          
          succ = pred;
          
        }
        tr.commit();
      } catch(RuntimeException ex) {
        ex.printStackTrace();
        throw ex;
      } finally {
        tr.rollback();
      }
    }
    
    /**
     * ゼロ時点から現在の値段を設定する。古い値段はすべて削除される
     * @param initPrice 現在の値段
     */
    public void setCurrentPrice(GsPrice initPrice) {
      if (log.isTraceEnabled()) log.trace("init "+initPrice);
      
      //すでにゼロ時点から同値で値段が設定されていればなにもしない
      if (slots.size() == 1) {
        PriceSlot slot = slots.get(0);
        if (slot.prs_valid_date.equals(DateConstants.MIN_DATE) && slot.prs_price.sameAs(initPrice)) {
          if (log.isTraceEnabled()) log.trace(" no change");
          return;
        }
      }
      
      Transaction savePt = session.startTransaction();
      try {
        PriceSlot slot;
        
        //スロットが存在するとき
        if (slots.size() != 0) {
          //先頭を流用
          slot = slots.get(0);
          
          //残り（それ以降）のレコードを削除
          for (int index=slots.size()-1; index>0; index--) slots.remove(index).deleteRecord(null);
        } else {
          //スロットを作成
          slot = store.newRecord();
          slots.add(slot);
        }
        
        slot.prs_goods_id = goodsId;
        slot.prs_valid_date = DateConstants.MIN_DATE;
        slot.prs_price = initPrice;
        slot.setKind(kind);
        // write is used because the first slot may be an existing row or a fresh record from
        // newRecord.
        slot.write(null);
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }
    
    /**
     * 指定された日付の価格を強制的に設定する。
     * <p>
     * 指定された日付以降のスロットは削除される。直前の値段と同値の場合には、新たなスロットは作らない。
     * @param date 指定された日付
     * @param price 指定された価格
     * @param regulated 指定された価格が消費税込みか
     */
    public void forcePrice(EDate date, GsPrice price, boolean regulated) {
      if (log.isTraceEnabled()) log.trace("force "+date+","+price+","+regulated);
      if (log.isTraceEnabled()) log.trace("  "+toString());
      
      GsPrice excPrice = price;
      // A price given with tax is turned into a body price with the tax rate at the given date,
      // since slots store prices without tax.
      if (regulated) {
        excPrice = GsConsumptionTax.excludeTaxFor(session, date, price);
      }
      if (log.isTraceEnabled()) log.trace("force date:"+date+", excPrice:"+excPrice);
      
      // With no slots, or one slot that does not start at the minimum date, the series is reset to
      // a single slot from the minimum date, and the date argument is not used.
      if (slots.size() == 0 || (slots.size() == 1 && !slots.get(0).prs_valid_date.equals(DateConstants.MIN_DATE))) {
        setCurrentPrice(excPrice);
        return;
      }
      
      //指定された日付以降のスロットを削除する（先頭のスロットは残す）
      for (int i=slots.size()-1; i>0;i--) {
        PriceSlot slot = slots.get(i);
        if (date.compareTo(slot.prs_valid_date) <= 0) {
          slot.deleteRecord(null);
          slots.remove(i);
        }
      }
      
      //直前の値段と変化が無い場合は、なにもしない
      if (slots.get(slots.size()-1).prs_price.sameAs(excPrice)) return;
      
      Transaction tra = session.startTransaction();
      try {
        PriceSlot newRec = store.newRecord();
        newRec.prs_goods_id = goodsId;
        newRec.prs_valid_date = date;
        newRec.setKind(kind);
        newRec.prs_price = excPrice;
        newRec.insert(null);
        // Appended last, which keeps the date order because every slot on or after the date was
        // removed above.
        slots.add(newRec);
        tra.commit();
      } finally {
        tra.rollback();
      }
      
      if (log.isTraceEnabled()) {
        log.trace("  AFTER ... ");
        log.trace("  "+toString());
      }
      
    }
    
    /**
     * 指定された日付における、「有効スロット」のインデクスを返す。
     * @param date 指定された日付
     * @return 有効スロットのインデクス
     */
    public int indexAt(EDate date) {
      //スロットが無い場合、定義されない
      if (slots.size() ==0) {
        if (log.isTraceEnabled()) log.trace("  no slot");
        return -1;
      }
    
      if (log.isTraceEnabled()) for (PriceSlot slot:slots) log.trace("  "+slot);
      
      /*
       * 最終スロットから戻る式に検索する
       */
      for (int index=slots.size()-1;index>=0;index--) {
        PriceSlot slot = slots.get(index);
        
        //指定された日付以前で直近のスロットを得る
        if (slot.prs_valid_date.compareTo(date) <= 0) return index;
      }
      //スロットの日付がすべて未来である場合には値は無し
      return -1;
    }
    
    /**
     * 指定された日付において該当するスロットを返す
     * @param date 指定された日付
     * @return 該当するスロット、無い場合はnull
     */
    public PriceSlot slotAt(EDate date) {
      
      //有効スロットのインデクスを得る
      int index = indexAt(date);
      
      //無い場合は、nullを返す
      if (index < 0) return null;
      
      //有効スロットを返す
      return slots.get(index);
    }
    
    
    /**
     * The index is taken as given; an out-of-range value throws IndexOutOfBoundsException from the
     * list.
     */
    public PriceSlot getSlot(int index) {
      return slots.get(index);
    }
    
    public int count() {return slots.size();}
    
    @Override
    public Iterator<PriceSlot> iterator() {
      
      // Reads the live list, so edits made during an iteration change what is returned; remove is
      // unsupported, so the list changes only through the history's own methods.
      return new Iterator<PriceSlot>(){

        int index = 0;
        
        @Override
        public boolean hasNext() {
          //すべてのスロットを対象とする
          if (index < slots.size()) return true;
          return false;
        }

        @Override
        public PriceSlot next() {
          return slots.get(index++);
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
        
      };
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("PriceHistory "+kind+" ... ");
      for (PriceSlot priceSlot:slots) {
        buf.append(priceSlot+", ");
      }
      return buf.toString();
    }
  }
  
  /**
   * 価格種別
   */
  public enum PriceKind {
    /**
     * The ordinals of these constants are what prs_kind stores, so their order must stay fixed.
     */
    Maker("メーカー価格", true),
    Display("表示価格", true),
    Selling("売上価格", true),
    Discount("値引価格", true),
    StdPurchase("標準仕入", false),                 //標準商品仕入れ単価。原価計算に使う
    Carfare("標準運賃", false);                     //標準運賃。原価計算に使う
    
    /** true:売価のスロット。false:原価のスロット */
    public final boolean sales;
    public final String desc;
    
    /**
     * Built in values() order, so descriptions[k] matches the constant whose ordinal is k.
     */
    static public final String[] descriptions = new ArrayConverter<PriceSlot.PriceKind, String>(String.class) {

      @Override public String convert(PriceKind source) {
        
        return source.desc;
      }
      
    }.convertToArray(PriceKind.values());
    
    PriceKind(String desc, boolean sales) {
      this.desc = desc;
      this.sales = sales;
    };
    
    static public int length() {return values().length;}
  }
  
  @Override public String toString() {
    // getGoods may load the goods from the session, so printing a slot can cause a lookup.
    return getGoods().getFullName()+", valid_date:"+prs_valid_date+", kind:"+getKind()+", price:"+prs_price;
  }
}
