/*
 * Applies bargain discounts to the rows of a SaleModel. setModelTime registers this object as a
 * TradeModelEvent listener and loads the bargains valid at the given date and time into the
 * model's bargain list. For each event, an inserted goods row first gets its discounted real price
 * from a single-goods bargain. resetAssembly then rescans every row, gathers rows per set or
 * mix-and-match bargain, and inserts or reuses a discount row below each gathering. Discount rows
 * that are no longer needed are removed. A depth counter keeps the model changes made here from
 * re-entering the handler.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.bl.billing.SaleModel.GoodsItem;
import com.cm55.gs.bl.billing.SaleModel.ItemInsertedEvent;
import com.cm55.gs.bl.billing.SaleModel.TradeItem;
import com.cm55.gs.bl.billing.SaleModel.TradeModelEvent;
import com.cm55.gs.db.bargain.BargainCatalog;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.MixGoods;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.bargain.BargainData.SetGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 顧客取引品について割引適用
 */
public class BargainApplier
{
  private static final Logger LOG = LogFactory2.getLogger(BargainApplier.class);
   
  private Session session;
  
  private EDate date;
  
  /**
   * Bargains are loaded once for the single day given to the constructor; lookups then pick those
   * valid at timestamp.
   */
  private BargainCatalog bargains;
  private SaleModel saleModel;
  private ETime time;
  /**
   * Combined date and time used for every bargain lookup; it is set only by setModelTime, so that
   * call must precede any event handling.
   */
  private ETimestamp timestamp;
  
  public BargainApplier(Session session, EDate date)
  {
    this.session = session;
    this.date = date;
    this.bargains = new BargainCatalog(session, new DateSpan(date));
  }

  public void setModelTime(SaleModel saleModel, ETime time) {
    if (LOG.isTraceEnabled()) LOG.trace("setModelTime "+saleModel+","+time);
    assert saleModel != null && time != null;
    // Unregisters from the previous model before switching, so an old model no longer drives this
    // applier.
    if (this.saleModel != null)
      this.saleModel.removeListener(TradeModelEvent.class, this);
    this.saleModel = saleModel;    
    this.time = time;
    this.timestamp = new ETimestamp(date, time);
    if (this.saleModel != null)
      this.saleModel.addListener(TradeModelEvent.class, this, "tradeModelEvent");    
    // Puts into the model's bargain list the bargains active at the new timestamp.
    saleModel.getBargainList().setBargains(bargains.getBargainsAt(timestamp));
  }
  
  /**
   * Returns null for group rows, which callers treat as separators between runs of goods rows.
   */
  protected GoodsItem getGoodsItem(int row)
  {
    TradeItem<?> tradeItem = saleModel.getItem(row);
    if (tradeItem.isGroup()) return null;
    return (GoodsItem)tradeItem;
  }
                     
  ///////////////////////////////////////////////////////////////////////
  
  private int depth;
  
  /**
   * While depth is above zero, this handler or resetAssembly is already running, and events fired
   * by their own setRealPrice, insertGoods or removeRow calls are ignored to prevent recursion.
   */
  @MethodAnnotation
  public void tradeModelEvent(TradeModelEvent e) {
    if (LOG.isTraceEnabled()) LOG.trace("tradeModelEvent "+e);
    if (depth > 0) return;    
    ++depth;
    try {
      
      if (e instanceof ItemInsertedEvent) {
        itemInserted((ItemInsertedEvent)e);
        
      }
      // Set and mix-and-match discounts are recomputed after every event type, not only
      // insertions.
      resetAssembly();
      
    } finally {
      --depth;
    }      
  }  

  /**
   * Handles single-goods bargains only: the price is computed for one unit from the row's list
   * price, then stored as the row's real price.
   */
  protected void itemInserted(ItemInsertedEvent event)
  {
    if (LOG.isTraceEnabled()) LOG.trace("itemInsertedEvent "+event);
    // goods
    GoodsItem goodsItem = getGoodsItem(event.row);
    if (goodsItem == null) return;
    
    // get Complex
    BargainCatalog.GoodsInfo goodsInfo = bargains.getGoodsInfo(goodsItem.getGoodsId());    
    // Goods with no bargain info, or with FATAL status, keep their price unchanged.
    if (goodsInfo == null) return;
    if (goodsInfo.getStatus() == BargainCatalog.Status.FATAL) return;    
    
    // get RealGoods
    RealGoods realGoods = goodsInfo.getRealGoods(timestamp); 
    if (realGoods == null) return;

    // バーゲン未適用時の合計価格
    GsPrice listPrice = goodsItem.getTradeGoods().ctg_list_price;    
    // RealGoods基づいた、実販売価格を得る            
    GsPrice discountedPrice = realGoods.getDiscountedPrice(1, listPrice, timestamp);
    
    // 割引後の実価格の影響は、モデルに伝える
    Long bargainId = realGoods.getBargainData().getBargain().f_id;
    if (LOG.isTraceEnabled()) LOG.trace("got RealGoods bargainId:"+bargainId+", list:"+listPrice+", discounted:"+discountedPrice);
    
    // The real price is stored before the bargain id, so resetAssembly later sees a bargain id
    // already set and does not overwrite it.
    saleModel.setRealPrice(event.row, discountedPrice); 
    // GoodsItemにも、適用されたbargainIdを適用する
    goodsItem.setBargainId(bargainId);        
  }

  /**
   * gatheringsByGoods holds the open gatherings of the current run of goods rows, while
   * gatheringsByItem collects finished gatherings keyed by the row after which their discount row
   * belongs.
   */
  private class GatheringMap
  {
    private Map<AssemblyGoods, Gathering> gatheringsByGoods = new HashMap<AssemblyGoods, Gathering>();
    private Map<GoodsItem, Gathering> gatheringsByItem = new HashMap<GoodsItem, Gathering>();

    @SuppressWarnings("unchecked")
    private <T extends Gathering> T gatheringFor(AssemblyGoods assemblyGoods)
    {
      // Creates one gathering per AssemblyGoods on first use within the current run, choosing the
      // subclass by the bargain kind.
      Gathering gathering = gatheringsByGoods.get(assemblyGoods);
      if (gathering == null) {
        if (assemblyGoods instanceof SetGoods) {
          gathering = new SetGathering((SetGoods)assemblyGoods);
        } else if (assemblyGoods instanceof MixGoods) {
          gathering = new MixGathering((MixGoods)assemblyGoods);          
        } else {
          assert false;
        }
        gatheringsByGoods.put(assemblyGoods, gathering);
      }
      return (T)gathering;
    }

    @SuppressWarnings("unchecked")
    private <T extends Gathering> T gatheringOf(GoodsItem goodsItem)
    {
      return (T)gatheringsByItem.get(goodsItem);
    }

    private void clear()
    {
      if (LOG.isTraceEnabled()) {
        LOG.trace("GatheringMap.clear");
        for (Gathering gathering: gatheringsByGoods.values()) {
          LOG.trace(" gathering "+gathering);
        }
      }
      // Each open gathering is filed under its last item, and a new empty run starts, so a
      // bargain's rows split by a group row form two separate gatherings.
      for (Gathering gathering: gatheringsByGoods.values()) {
        gatheringsByItem.put(gathering.lastItem, gathering);
      } 
      gatheringsByGoods = new HashMap<AssemblyGoods, Gathering>();
    }
  }

  /**
   * Accumulates the goods rows matching one assembly bargain; lastItem is the bottom-most row
   * added and marks where the discount row is placed.
   */
  private abstract class Gathering<T extends AssemblyGoods>
  {
    @SuppressWarnings("unused")
    protected T bargainGoods;

    protected GoodsItem lastItem;

    protected void addItem(GoodsItem goodsItem)
    {
      this.lastItem = goodsItem;
    }

    protected abstract int discountUnits();

    protected abstract GsPrice listTotal();

    /**
     * Returns how much the bargain takes off the list total. Example: list total 1000 and
     * discounted price 800 give a discount of 200.
     */
    protected GsPrice discountAmount(ETimestamp timestamp)
    {
      GsPrice totalListPrice = listTotal();
      GsPrice discountedPrice = bargainGoods.getDiscountedPrice(discountUnits(), totalListPrice, timestamp);
      if (LOG.isTraceEnabled()) LOG.trace("AbstractGathering list:"+totalListPrice+", discounted:"+discountedPrice);
      return totalListPrice.minus(discountedPrice);
    }
  }
  
  /**
   * quantities and prices are indexed by the entry position within the set bargain.
   */
  private class SetGathering extends Gathering<SetGoods>
  {
    private GsQuantity[] quantities;

    private GsPrice[] prices;

    private SetGathering(SetGoods setGoods)
    {
      bargainGoods = setGoods;
      quantities = new GsQuantity[setGoods.getGoodsCount()];
      for (int i = 0; i < quantities.length; i++) {
        quantities[i] = GsQuantity.ZERO;
      }
      prices = new GsPrice[setGoods.getGoodsCount()];
    }
                
    @Override protected void addItem(GoodsItem goodsItem)
    {
      // The index comes straight from the set bargain's entry list for this goods id.
      int index = bargainGoods.indexOf(goodsItem.getGoodsId());                   
      CustomerTradeGoods tradeGoods = goodsItem.getTradeGoods();
      GsQuantity quantity = tradeGoods.ctg_quantity;
      GsPrice listPrice = tradeGoods.ctg_list_price;
      // アイテムの数量を数量配列にプラス
      quantities[index] = quantities[index].plus(quantity.getValue());
      // アイテムの標準価格を標準価格配列にセット
      prices[index] = listPrice;
      // 比較用に最後のアイテムを記憶      
      super.addItem(goodsItem);
    }

    @Override
    protected int discountUnits() {
      // Complete sets are the minimum, over entries, of the truncated quantity divided by the
      // entry's required count. Example: entries need 2 of A and 1 of B; quantities A=5 and B=3
      // give 5/2=2 and 3/1=3, so 2 sets.
      int count = Integer.MAX_VALUE;
      for (int i=0; i<bargainGoods.getGoodsCount(); i++) {
        int temp = (quantities[i].truncate().getValue()) / bargainGoods.getEntry(i).itemCount;
        count = Math.min(count, temp);          
      }
      return count;
    }
    
    @Override protected GsPrice listTotal() {
      int units = discountUnits();
      GsPrice price = GsPrice.ZERO;
      for (int i=0; i<bargainGoods.getGoodsCount(); i++) {
        // Adds price × required count × sets for each entry. Example: A at 100 (count 2) and B at
        // 300 (count 1) with 2 sets give 400+600=1000.
        price = price.plus(prices[i].times(bargainGoods.getEntry(i).itemCount).times(units));          
      }
      return price;
    }    

    @Override
    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      buf.append("SetGathering discountUnits:"+discountUnits());      
      return buf.toString();
    }
  }

  /**
   * Keeps the gathered rows in row order, which decides which rows are priced first in listTotal.
   */
  private class MixGathering extends Gathering<MixGoods>
  {
    private ArrayList<GoodsItem> items;

    private MixGathering(MixGoods mixGoods)
    {      
      bargainGoods = mixGoods;
      items = new ArrayList<GoodsItem>();      
    }

    @Override
    protected void addItem(GoodsItem goodsItem)
    {
      items.add(goodsItem);
      super.addItem(goodsItem);
    }

    @Override
    protected int discountUnits() {
      GsQuantity value = GsQuantity.ZERO;
      for (GoodsItem goodsItem: items) {
        value = value.plus(goodsItem.getQuantity());          
      }
      // Units are the truncated total quantity of all rows divided by mixCount. Example:
      // quantities 2 and 3 with mixCount 3 give 5/3=1 unit.
      return value.truncate().getValue()/bargainGoods.mixCount;
    }

    @Override
    protected GsPrice listTotal() {
      // Takes units × mixCount pieces from the rows in order, each at its own list price. Example:
      // mixCount 3 and 1 unit, rows 2 at 100 then 3 at 150 give 2×100+1×150=350; the loop stops
      // once the count is used up.
      GsQuantity selectCount = new GsQuantity(discountUnits()*bargainGoods.mixCount);
      GsPrice totalPrice = GsPrice.ZERO;
      for (GoodsItem goodsItem: items) {
        GsQuantity forThisRow = selectCount.min(goodsItem.getQuantity());
        if (forThisRow.isZero()) break;
        totalPrice = totalPrice.plus(goodsItem.getTradeGoods().ctg_list_price.multiply(forThisRow));
        selectCount = selectCount.minus(forThisRow);
      }
      return totalPrice;
    }

    @Override
    public String toString()
    {
      StringBuilder buf = new StringBuilder();
      buf.append("MixGathering discountUnits:"+discountUnits());      
      return buf.toString();
    }
    
  }

  
  /**
   * Runs two passes. The forward pass groups rows into gatherings and collects existing system
   * rows. The backward pass inserts or reuses discount rows. Finally, system rows left unused are
   * deleted.
   */
  protected void resetAssembly()
  {
    if (LOG.isTraceEnabled()) LOG.trace("resetAssembly");
    // Raising depth here also covers calls made outside tradeModelEvent, so the model edits below
    // never trigger the handler.
    ++depth;
    try {
      GatheringMap gatheringMap = new GatheringMap();
      Set<GoodsItem> systemGoodsSet = new HashSet<GoodsItem>();

      for (int row = 0; row < saleModel.getRowCount(); row++) 
      {
        GoodsItem goodsItem = getGoodsItem(row);
        // goodsItemでない場合はgatheringクリア
        if (goodsItem == null) {            
          gatheringMap.clear();
          continue;
        }
        // goodsItemの用品に付帯する割引商品があれば記憶しておく。最後に削除する
        Goods goods = goodsItem.getTradeGoods().getGoods();
        // Rows of system goods are earlier discount rows; they are held as removal candidates and
        // kept out of the gatherings.
        if (goods.gds_system != null) {
          systemGoodsSet.add(goodsItem);
          continue;
        }
        
        // get Complex
        BargainCatalog.GoodsInfo goodsInfo = bargains.getGoodsInfo(goodsItem.getGoodsId());
        if (goodsInfo == null) continue;
        if (goodsInfo.getStatus() == BargainCatalog.Status.FATAL) continue;    

        // get AssemblyGoods
        AssemblyGoods assemblyGoods = goodsInfo.getAssemblyGoods(timestamp);
        if (assemblyGoods == null) continue;
        
        // AssmbledGoodsに関係しないならcontinue
        // row行の明細にはbargainIdを適用する
        if (goodsItem.getBargainId() == null) {
          goodsItem.setBargainId(assemblyGoods.getBargainData().getBargain().f_id);
        }
        // gathering for assembledGoods
        gatheringMap.<Gathering>gatheringFor(assemblyGoods).addItem(goodsItem);            
      }
      // いちおうクリアする。
      gatheringMap.clear();

      // システム商品
      if (LOG.isTraceEnabled()) LOG.trace("inserting system goods");
      // 商品アイテムの挿入を行う
      // 後ろから走査
      for (int row = saleModel.getRowCount() -1; row >= 0; row--) 
      {
        // Scanning from the bottom means a row inserted at row+1 never shifts rows still to be
        // visited.
        GoodsItem goodsItem = getGoodsItem(row);
        // GoodsItemでなければcontinue
        if (goodsItem == null) continue;
        // このアイテムに関するgatheringを得る
        Gathering gathering = gatheringMap.gatheringOf(goodsItem);
        // gatheringが得られないか、あるいは数量が0ならcontinue
        if (gathering == null || gathering.discountUnits() == 0) continue;
        // システム商品を得る
        Goods.GoodsStore goodsStore = session.getStore(Goods.class);
        Goods discountGoods;
        // The discount goods record is chosen by the gathering kind and is obtained through
        // ensureSystemGoods.
        if (gathering instanceof SetGathering) 
        {
          discountGoods = goodsStore.ensureSystemGoods(Goods.DiscountType.SET_DISCOUNT);
        } else {
          discountGoods = goodsStore.ensureSystemGoods(Goods.DiscountType.MIXMATCH_DISCOUNT);
        }
        // 次段の明細のゴミ箱を見て、消すアイテムがあれば転用する。            
        GoodsItem belowItem = null;
        // Only the row directly below is reused, and only if it is a system row for the same
        // discount goods.
        if (row + 1 < saleModel.getRowCount())
        {
          belowItem = getGoodsItem(row + 1);
          if (belowItem == null || !belowItem.isSystemItem() || !belowItem.getTradeGoods().ctg_goods_id.equals(discountGoods.f_id)) {
            belowItem = null;
          }
        }
        // The whole discount amount becomes the unit price of a single discount row.
        GsPrice unitDiscountPrice = gathering.discountAmount(timestamp);
        // beliwItemが有るなら、それを転用。なければ新規追加
        if (belowItem != null)
        {
          // The reused row only gets its price updated; taking it out of systemGoodsSet keeps it
          // from being deleted.
          saleModel.setUnitPrice(row + 1, unitDiscountPrice);            
          systemGoodsSet.remove(belowItem);
        } else {
          // A new discount row with quantity one is inserted directly below the gathering's last
          // row and marked as a system item.
          GoodsItem systemItem = saleModel.insertGoods(row + 1, discountGoods, unitDiscountPrice, null,  
          GsQuantity.ONE, null);
          systemItem.setBargainId(gathering.bargainGoods.getBargainData().getBargain().f_id);
          systemItem.setSystemItem(true);
        }
        if (LOG.isTraceEnabled()) LOG.trace(" ... "+gathering);
      }
      // もう使われなかったシステム商品を削除
      for (GoodsItem goodsItem: systemGoodsSet) {
        // Rows are looked up again by index because insertions and earlier removals have shifted
        // positions.
        int row = saleModel.indexOf(goodsItem);
        saleModel.removeRow(row);
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("....."); 
        for (int row=0; row<saleModel.getRowCount(); row++) {
          GoodsItem item = saleModel.getGoodsItemAt(row);
          if (item != null) {
            CustomerTradeGoods tradeGoods = item.getTradeGoods();            
            LOG.trace("sales_price:"+tradeGoods.ctg_sales_price+", real_price:"+tradeGoods.ctg_real_price);
          }          
        }
      }
           
    } finally {
      --depth;
    }
  }
  
}
