/*
 * Keeps one stock row per goods: the on-hand quantity and the moving-average unit costs (body,
 * tax, carfare) used to value that stock. Instance methods change the quantity and averages in
 * memory only, and persisting is left to the caller. The nested store reads quantities one goods
 * at a time or in batches. Its resetInventory rebuilds quantities from per-depot stock rows: it
 * updates existing rows, then inserts rows for goods that have depot stock but no inventory row,
 * priced from today's standard purchase and carfare slots.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.TaxedPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 在庫内容
 *
 */
@TableMapping(tableName = "gs_goods_inventory", keyClass = GoodsInventory.GoodsInventoryStore.class, sequenceName = "giv")
public class GoodsInventory extends Record {

  private static final Logger log = LogFactory2.getLogger(GoodsInventory.class);

  /** 商品 */
  @Column(references = Goods.class, description = "商品ID", indexed = true)
  public Long giv_goods_id;

  /** 在庫数量 */
  @Column(description = "在庫数量", type = Double.class)
  public GsQuantity giv_quantity = GsQuantity.ZERO;

  /** 本体仕入平均額 */
  @Column(description = "本体仕入平均額", type = Double.class)
  public GsPrice giv_body_price = GsPrice.ZERO;

  @Column(description = "本体分平均税額", type = Double.class)
  public GsPrice giv_tax_price = GsPrice.ZERO;

  /** 税込運賃平均額 */
  @Column(description = "税込運賃平均額", type = Double.class)
  public GsPrice giv_carfare = GsPrice.ZERO;

  
  /**
   * 商品を取得します
   */
  public Goods getGoods() {
    return findById(giv_goods_id);
  }
  
  /**
   * 仕入単価を取得します。
   * @return 単価セット
   */
  public PriceSet getUnitCost() {
    // Packs the three stored averages into one PriceSet, the form that add and Loss.addCost
    // accept.
    return new PriceSet(giv_body_price, giv_tax_price, giv_carfare);
  }

  /**
   * giv_quantityをインクリメントします。金額は変わりません。
   * @param quantity
   */
  public void appendQuantity(GsQuantity quantity) {
    // The averages are left unchanged, so the added units are valued at the current average; use
    // add when the incoming units carry their own cost.
    assert(quantity.isPositive());
    if (log.isTraceEnabled()) log.trace("append "+quantity);
    giv_quantity = giv_quantity.add(quantity);
  }

  /**
   * 数量をインクリメントするとともに、平均仕入額を計算します。
   * @param quantity 数量
   * @param unitCost 代入単価
   */
  public void add(GsQuantity quantity, PriceSet unitCost) {
    addWithPrices(quantity, unitCost.bodyPrice, unitCost.taxPrice, unitCost.carfare);
  }

  /**
   * 数量をインクリメントするとともに、平均仕入額を計算します。
   * @param quantity 数量
   * @param bodyPrice 本体単価
   * @param taxPrice 税額単価
   * @param carfare 配送単価
   */
  public void addWithPrices(GsQuantity quantity, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
    assert(quantity.compareTo(GsQuantity.ZERO) > 0);

    // もしもすでにマイナスであれば、数量のみ加算し、単価は設定しなおす。
    if (giv_quantity.isNegative()) {
      // Averaging against a negative stock would give the old prices a negative weight, so the
      // incoming prices replace the averages. Example: stock -2 plus 5 at body 100 gives quantity
      // 3 and body 100.
      giv_quantity = giv_quantity.add(quantity);
      giv_body_price = bodyPrice;
      giv_tax_price = taxPrice;
      giv_carfare = carfare;
      return;
    }

    // 新しい本体合計額
    GsPrice totalBody = giv_body_price.multiply(giv_quantity).add(bodyPrice.multiply(quantity));

    // 新しい仕入税額合計
    GsPrice totalTax = giv_tax_price.multiply(giv_quantity).add(taxPrice.multiply(quantity));

    // 新しい運賃合計
    GsPrice totalCarfare = giv_carfare.multiply(giv_quantity).add(carfare.multiply(quantity));

    // 新しい数量
    giv_quantity = giv_quantity.add(quantity);

    // 合計額を数量で割って平均単価として設定する。
    giv_body_price = totalBody.divide(giv_quantity);

    // 仕入税額合計を数量で割って平均税額として設定する。
    giv_tax_price = totalTax.divide(giv_quantity);
    
    // 運賃合計を数量で割って平均運賃として設定する。
    giv_carfare = totalCarfare.divide(giv_quantity);
  } 

  /**
   * 整数の数量によって在庫数量を更新する。
   */
  public void setQuantity(int quantity) {
    this.giv_quantity = this.giv_quantity.adjust(quantity);
  }

  public static class GoodsInventoryStore extends RecordStore<GoodsInventory> {
    public GoodsInventoryStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 商品IDによって仕入単価を得る。
     * 記録がなければ空の単価セットを返す。
     * @param goodsId 商品ID
     * @return 単価セット
     */
    public PriceSet getUnitCostByGoods(Long goodsId) {
      GoodsInventory goodsInv = findByGoods(goodsId);
      // A missing row yields a fresh PriceSet instead of null, so callers can use the result
      // directly.
      if (goodsInv == null) return new PriceSet();
      return goodsInv.getUnitCost();
    }
    
    /**
     * あるgoodsIdについての数量を得る。レコードが無ければ0とする。
     * @param goodsId
     */
    public GsQuantity getQuantityByGoods(Long goodsId) {
      GoodsInventory rec = findByGoods(goodsId);
      if (rec == null) return GsQuantity.ZERO;
      return rec.giv_quantity;
    }

    /**
     * 商品IDによって、読み取る
     * 記録がなければ、新規に作る。
     * @param goodsId 商品ID
     * @return 商品在庫内容。新規記録の場合はinsertされていないので、必要なら呼び出し元でinsertすること
     */
    public GoodsInventory getOrCreateByGoods(Long goodsId) {
      GoodsInventory rec = findByGoods(goodsId);
      if (rec != null) return rec;
      // Only the goods ID is set, and quantity and prices keep their zero defaults. So add(3, body
      // 200) on this record averages against nothing and gives body 200.
      rec = newRecord();
      rec.giv_goods_id = goodsId;
      return rec;
    }

    /**
     * 商品IDによって、読み取る
     * 記録がなければnullを返す。
     * @param goodsId 商品ID
     * @return 商品在庫内容。
     */
    public GoodsInventory findByGoods(Long goodsId) {
      return getRecordWhere("giv_goods_id=" + goodsId);
    }
    
    /**
     * 在庫が存在する商品IDsを得る。
     */
    public Set<Long> getGoodsIdsInStock() {
      // Only strictly positive quantities count, so goods at zero or below are left out.
      Object[]goodsIds =  session.queryArray(Long.class,
          "select giv_goods_id from gs_goods_inventory where giv_quantity>0");
      Set<Long>result = new HashSet<Long>(Arrays.asList((Long[])goodsIds));
      return result;
    }
    
    /**
     * 商品数量を1つのクエリで得る。
     * レコードの無い商品はゼロとする。
     * @param _goodsIds
     */
    public Map<Long, GsQuantity> getQuantitiesByGoods(Set<Long> _goodsIds) {
      // Copied because IDs are removed from this set as their rows arrive; whatever is left
      // afterwards had no row.
      final Set<Long>goodsIds = new HashSet<Long>(_goodsIds);
      final Map<Long, GsQuantity> result=  new HashMap<Long, GsQuantity>(goodsIds.size());
      
      // The ID array is passed as a single parameter element that goes with the '[' marker written
      // into the SQL text.
      session.query(null,
          "select giv_goods_id,giv_quantity from gs_goods_inventory where giv_goods_id in ("+
              "[)", new Object[]{_goodsIds.toArray(new Long[0])},
          new QueryResult.ResultHandler() {

        @Override
        public void handle(QueryResult qr) {
          Long goodsId = qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          result.put(goodsId,  quantity);
          goodsIds.remove(goodsId);
        }
            
      });
      
      // レコードが無ければクォンティティ０とする。
      for (Long goodsId: goodsIds) {
        result.put(goodsId, GsQuantity.ZERO);
      }
      return result;     
    }
    
    
    /**
     * 特定の商品について、在庫をリセットする。
     * @param goodsId
     */
    public void resetGoods(Long goodsId) {
      // Wraps the single ID in a set so that resetInventory limits every phase to it; the null
      // tracker makes resetInventory create its own.
      Set<Long>set = new HashSet<Long>(1);
      set.add(goodsId);
      resetInventory(null, set);
    }

    /**
     * Depotレコードから、商品の在庫レコードを修正する。
     */
    public void resetInventory(ProgressTracker progRoot, Set<Long>goodsIds) {
      // Runs in three phases, each with its own child tracker. It totals depot quantities per
      // goods, overwrites the quantity of existing inventory rows, then inserts rows for the goods
      // left over. A null goodsIds processes all goods, while a set limits every phase to those
      // IDs. On existing rows only the quantity is rewritten and the average prices are kept.
      if (progRoot == null) progRoot = new ProgressTracker();
      ProgressTracker progArray = progRoot.createChild(null, 3);
      
      if (log.isTraceEnabled()) log.trace("resetGoodsInventory");
      
      // depotテーブル(おそらくインデックスを使用)で、商品IDごとの数量マップを作成する。
      final Map<Long, GsQuantity> depotQtyMap = new HashMap<Long, GsQuantity>();
      {
        ProgressTracker counter = progArray.createChild("商品/数量マップ作成",  1);
        
        
        DepotInventory.DepotInventoryStore depotStore = session.getStore(DepotInventory.class);
        
        // 商品ごとの合計数量マップを得る
        QueryResult qr =
            session.executeQuery("select div_goods_id,sum(div_quantity) from gs_depot_inventory group by div_goods_id");
        // The query totals all goods and the filtering is done in Java below, so the whole grouped
        // result is read even for a small goodsIds. The finally block closes the result even if
        // reading a row throws.
        try {
          while (qr.next()) {
            Long goodsId = qr.getObject(0);
            counter.reportActivity();
            // 指定された商品が商品セットに無ければ、対象としない
            if (goodsIds != null && goodsIds.contains(goodsId) == false)
              continue;
  
            GsQuantity quantity = new GsQuantity(qr.getDouble(1));
            // Example: depot rows (A,2), (A,3), (B,1) give A=5 and B=1.
            depotQtyMap.put(goodsId, quantity);
          }
        } finally {
          qr.close();
        }
        counter.done();
      }
      if (log.isTraceEnabled())
        log.trace(" depotQtyMap " + depotQtyMap.size());

      // 既存商品Inventoryテーブルレコードを操作して、商品ごとの在庫数量を設定する。
      {
        // 既存のlocGoodsIdをループ
        Long[] ids;
        // These are row IDs (f_id), not goods IDs; each one is loaded with findRecord below.
        if (goodsIds == null) ids=session.queryArray(Long.class, "select f_id from gs_goods_inventory");
        else {
          // 指定された商品しかループしない
          final ArrayList<Long> idList=new ArrayList<Long>();
          session.query(null,
              "select f_id from gs_goods_inventory where giv_goods_id in ("+
                 "[)", new Object[]{goodsIds.toArray(new Long[0])},
              new QueryResult.ResultHandler() {              
                @Override
                public void handle(QueryResult qr) {
                  Long id = qr.getObject(0);
                  idList.add(id);
                }
              });
          ids = idList.toArray(new Long[0]);
        }
        
        if (log.isTraceEnabled()) log.trace(" goodsInventory ids "+ids.length);
        
        ProgressTracker counter = progArray.createChild("レコード数量修正", ids.length);
        
        for (Long id : ids) {
          if (log.isTraceEnabled()) log.trace("Modifying "+id);
          counter.inc();
          GoodsInventory goodsInventory = findRecord(id);
          // depotQtyMapから消し、逆に残ったものは、新規設定とする。
          GsQuantity locQty = depotQtyMap.remove(goodsInventory.giv_goods_id);
          // depot側にレコードが無ければ、数量ゼロとする。 
          if (locQty == null) locQty = GsQuantity.ZERO;
          if (goodsInventory.giv_quantity != locQty) {
            goodsInventory.giv_quantity = locQty;
            goodsInventory.write(null);
          }
        }
        
        counter.done();
      }

      // depotQtyMapに未処理レコードがあればそれは新規商品に対応し、goodsInventoryレコードを新規作成する。
      if (depotQtyMap.size() > 0) {
        if (log.isTraceEnabled()) log.trace(" unprocessed locQtyMap "+ depotQtyMap.size());
        EDate today = new EDate();
        GsConsumptionTax.forSession(session);
        PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
        ProgressTracker counter = progArray.createChild("新規数量レコード", depotQtyMap.size());
        for (Long goodsId : depotQtyMap.keySet()) {
          counter.inc();
          Goods goods = session.getRecord(goodsId);
          GsQuantity locQty = depotQtyMap.get(goodsId);

          // The standard purchase price supplies both the body and tax parts, while carfare is
          // stored tax-included; both prices are taken as of today.
          TaxedPrice bodyPrice
              = priceStore.priceOfKind(goods, PriceSlot.PriceKind.StdPurchase, today);
          GsPrice carfare
              = priceStore.priceOfKind(goods, PriceSlot.PriceKind.Carfare, today).getTaxIncludedPrice();

          GoodsInventory goodsInv = newRecord();
          goodsInv.giv_goods_id = goodsId;
          goodsInv.giv_quantity = locQty;
          goodsInv.giv_body_price = bodyPrice.getBodyPrice();
          goodsInv.giv_tax_price = bodyPrice.getTaxPrice();
          goodsInv.giv_carfare = carfare;
          // New rows are inserted right here, whereas getOrCreateByGoods leaves insertion to the
          // caller.
          goodsInv.insert(null);
        }
        counter.done();
      }
      progRoot.done();
    }

    /**
     * 商品IDレコードを削除する。
     * @param goodsId
     */
    public void removeByGoods(Object sender, Long goodsId) {
      // Deletes every matching row, not just one, so duplicate rows for the same goods are cleared
      // too.
      for (GoodsInventory rec : getRecordsWhere(null, "giv_goods_id="+goodsId)) {
        rec.deleteRecord(null);
      }      
    }

    /**
     * 在庫Mapをロードする。
     * @param progRoot
     * @param goodsSet
     * @return　goodsId→数量Mapを返す
     */
    public Map<Long, GsQuantity>loadQuantities(ProgressTracker progRoot, Set<Long>goodsSet) {
      // Unlike getQuantitiesByGoods, goods with no row are absent from the map rather than mapped
      // to zero. With goodsSet null, the parameter array holds one null element and the SQL has no
      // '[' marker.
      if (progRoot == null) progRoot = new ProgressTracker();
      final Map<Long, GsQuantity>map = new HashMap<Long, GsQuantity>();

      String sql = "select giv_goods_id,giv_quantity from gs_goods_inventory";
      
      // デフォルトではgoodsSetがnullなので全download
      Long[]goodsArray = null;
      if (goodsSet != null) {
        // goodsSetが指定されていれば選択する。
        goodsArray = goodsSet.toArray(new Long[0]);
        sql += " where giv_goods_id in ([)";
      }
      
      session.query(progRoot, sql, new Object[]{goodsArray}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long goodsId = qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          map.put(goodsId, quantity);
        }
      });
      progRoot.done();
      return map;
    }

  }

}
