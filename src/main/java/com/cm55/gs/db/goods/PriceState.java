/*
 * Keeps one cached row per goods in gs_price_state, holding the current selling price, purchase
 * price and carfare, the gross profit rate derived from them, and an expiry date after which the
 * row must be recomputed. validate first deletes rows whose expiry has passed. It then picks the
 * target goods, either a given set or every goods without a row, and calls createSlots.
 * createSlots reads the relevant gs_price_slot rows through PriceSlotLoader into in-memory
 * PriceSlot objects, inserts a row from each one, and inserts an empty row for each target goods
 * that has no such price rows.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TableMapping(
	tableName="gs_price_state",
	keyClass=PriceState.PriceStateStore.class,
	indexColumns = {
  "0:pst_gross_profit", //粗利率
	"1:pst_exp_date",     //有効期限
	"2:pst_selling",      //販売価格
	"3:pst_purchase",     //標準仕入価格
	"4:pst_carfare"       //標準運賃
}, sequenceName = "pst")
public class PriceState extends Record {

  private static final Log log = LogFactory.getLog(PriceState.class);
  
  /** 商品ID */
  @Column(referenceClass=Goods.class, description="商品ID", indexed=true)
  public Long pst_goods_id;

  /** 粗利率 */
  @Column(description="粗利率")
  public float pst_gross_profit;
  
  @Column(description="有効期限。この期限を過ぎたら（あるいは価格情報が変更されたら）再計算が必要", required=true)
  public EDate pst_exp_date;
  
  /** 現在の販売価格 */
  @Column(description="現在の販売価格")
  public int pst_selling;
  
  /** 現在の仕入価格 */
  @Column(description="現在の仕入価格")
  public int pst_purchase;
  
  /** 現在の運賃 */
  @Column(description="現在の運賃")
  public int pst_carfare;

  public PriceState() {
  }

  public Goods getGoods() { 
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(pst_goods_id);
  }

	
	public static class PriceStateStore extends RecordStore<PriceState> {

	  public PriceStateStore(Session session, EntityMapping mapping) {
	    super(session, mapping);
	  }

    /**
     * validate inserts rows for the given goods whether or not one already exists, so the old row
     * is deleted first and the goods ends with one fresh row.
     */
    public void resetForGoods(Long goodsId) {
      deleteForGoods(null, goodsId);
      validateGoods(goodsId);
    }
    
	  /** 当該商品の価格状態を削除する */
    public void deleteForGoods(Object sender, Long goodsId) {
      // Looks up a single row for the goods; when there is none, nothing is deleted.
      PriceState rec = getRecordWhere("pst_goods_id="+goodsId);
      if (rec == null) return;
      if (log.isTraceEnabled()) log.trace("deleting "+rec.f_id);
      rec.deleteRecord(sender);
    }
    
    public void validateAll() {
      validate(null);
    }
    
    public void validateGoods(Long goodsId) {
      Set<Long> goodsIds = new HashSet<Long>();
      goodsIds.add(goodsId);
      validate(goodsIds);
    }
    
    public void validate(Set<Long> targetSet) {

      if (log.isTraceEnabled()) log.trace("validateAll");
      
      EDate today = new EDate();

      /** パターンの期限切れすべてを削除 */
      for (PriceState rec: queryRecordsWithParams(null, "select f_id from gs_price_state where pst_exp_date<?", new Object[] {today})) {
        // Rows whose expiry is before today are deleted. On a full run, those goods then have no
        // row and are picked up by the query below.
        rec.deleteRecord(null);
      }

      /** 要検討商品群の取得 */
      Set<Long> goodsIds;
      if (targetSet != null) {
        // 指定されていれば、それを
        goodsIds = targetSet;
      } else {
        // 指定されていなければ、全商品のうちpstに存在しないもの
        System.currentTimeMillis();
        // On a full run, the targets are every goods without a price state row, including the ones
        // just expired.
        goodsIds = session.queryIdSet(
          "select f_id from gs_goods G where not exists("
          + "select * from gs_price_state where pst_goods_id=G.f_id)");
      }

      if (log.isTraceEnabled()) log.trace("target goods:"+goodsIds.size());
      createSlots(goodsIds);
    }
      
    protected void createSlots(Set<Long> goodsIds) {

      if (log.isTraceEnabled()) log.trace("createFor "+goodsIds.size());
      // Copied because IDs are removed below as their slots are inserted, which leaves the
      // caller's set unchanged.
      goodsIds = new HashSet<Long>(goodsIds);
      EDate today = new EDate();

      ///// 今後の見通しが必要なのは、販売価格、標準仕入価格、運賃についてのみ

      /** 商品IDに対応する価格パターン。同時に有効期限を算定するために使う */
      Map<Long, PriceSlot> slotMap = new HashMap<Long, PriceSlot>();
      // Limits the query to the three kinds that feed the price state, written as an SQL list of
      // their ordinals.
      String kindStr = "("+com.cm55.gs.db.goods.PriceSlot.PriceKind.Selling.ordinal()+","
            +com.cm55.gs.db.goods.PriceSlot.PriceKind.StdPurchase.ordinal()+","
            +com.cm55.gs.db.goods.PriceSlot.PriceKind.Carfare.ordinal()+")";
      // Ordered by goods, kind and valid date, so for each goods and kind the loader sees rows
      // oldest first and keeps the last one in effect today.
      session.query(null, 
          "select prs_goods_id, prs_kind, prs_valid_date, prs_price from gs_price_slot"
          +" where prs_goods_id in ([) and prs_kind in "
          +kindStr
          +" order by prs_goods_id, prs_kind, prs_valid_date, prs_price",
          new Object[] {goodsIds.toArray(new Long[0])},
          new PriceSlotLoader(this, slotMap, today));
      if (log.isTraceEnabled()) log.trace("starting insertion "+slotMap.size());
      int counter = 0;
      for (Long goodsId:slotMap.keySet()) {
        PriceSlot slot = slotMap.get(goodsId);
        slot.create();
        // Removing the handled goods leaves in goodsIds only those with no selling, purchase or
        // carfare rows.
        goodsIds.remove(goodsId);
        if (log.isTraceEnabled()) {
          if (counter % 100 == 0) log.trace(" "+counter+"/"+slotMap.size());
          counter++;
        }
      }

      ///// 今後の見通しが無いものも作成する（グロス率は０）
      if (log.isTraceEnabled()) log.trace("starting empties "+goodsIds.size());
      // These rows get only the goods ID, so prices and gross profit are 0 and the expiry date
      // stays null.
      for (Long goodsId:goodsIds) {

        // まだ無いので作成
        PriceState rec = newRecord();
        rec.pst_goods_id = goodsId;
        rec.insert(null);
      }

    }


    protected class PriceSlot {
      Long goodsId;
      PriceSlot(Long goodsId) {
        this.goodsId = goodsId;
      }
      EDate expDate;
      /**
       * The first date is kept as the expiry, and later dates are combined into that object
       * through EDate.merge.
       */
      void updateExpDate(EDate date) {
        if (expDate == null) expDate = date;
        else expDate.merge(date);
      }

      Integer sellingPrice;
      Integer purchasePrice;
      Integer carfare;
      
      /**
       * Gross profit percent from selling price and cost. Selling 1000, purchase 700 and carfare
       * 50 give a cost of 750 and (1000 - 750) * 100 / 1000 = 25.0. The rate stays 0 when the
       * selling or purchase price is missing or the cost is 0.
       */
      float calcGrossProfit() {
        float grossProfit = 0;
        if (sellingPrice == null || purchasePrice == null) return grossProfit;
        
        int cost = purchasePrice;
        if (carfare != null) cost += carfare;
        if (cost == 0) return grossProfit;

        // gross rate = (sellingPrice - cost) * 100 / sellingPrice) %
        grossProfit = (sellingPrice - cost) * (float)100 / sellingPrice;
        return grossProfit;
      }
      
      /**
       * Inserts one row for the goods. Prices not seen stay at 0, and expDate is null when no
       * future-dated price was read.
       */
      void create() {
        PriceState rec = newRecord();
        rec.pst_goods_id = goodsId;
        rec.pst_gross_profit = calcGrossProfit();
        rec.pst_exp_date = expDate;
        if (sellingPrice != null) rec.pst_selling = sellingPrice;
        if (purchasePrice != null) rec.pst_purchase = purchasePrice;
        if (carfare != null) rec.pst_carfare = carfare;
        rec.insert(null);
      }
    }
	}
}
