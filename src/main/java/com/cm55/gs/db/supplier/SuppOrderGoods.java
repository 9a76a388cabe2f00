/*
 * Represents one goods line of a supplier order, holding the ordered price and quantity, their
 * adjusted values and the quantity already received or cancelled. Instance helpers use the
 * record's session to load related goods, order, group, batch, chain, incoming and allocation
 * records, and derive amounts and completion states from the stored quantities. The nested Store
 * reads gs_supp_order_goods, usually joined to gs_supp_order. It keeps lines whose order has
 * PROCESSING status and whose adjusted quantity still exceeds the done quantity. The single-goods
 * finders wrap the set-based ones by building a one-element set.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入先への発注明細。
 * 注文商品毎の明細である。
 */
@TableMapping(
  tableName = "gs_supp_order_goods", keyClass=SuppOrderGoods.Store.class,description="仕入先への発注明細", sequenceName="sog"
)
public class SuppOrderGoods extends Record {

  private static final Logger logger = LogFactory2.getLogger(SuppOrderGoods.class);
  
  @Column(refClass=SupplierOrder.class,description="仕入先発注レコード")
  public Long sog_supp_order_id;

  @Column(refClass=OrderGroup.class,description="発注グループＩＤ")
  public Long sog_order_group_id;

  @Column(description="商品ID",refClass=Goods.class) 
  public Long sog_goods_id;

  /** 発注時点での単価 */
  @Column(description="単品価格",type=Double.class) 
  public GsPrice sog_unit_price=GsPrice.ZERO;

  /** 修正後の単価 */
  @Column(description="修正単価",type=Double.class) 
  public GsPrice sog_adjust_price=GsPrice.ZERO;
  
  /** 発注数量 */
  @Column(description="発注数量",type=Double.class) 
  public GsQuantity sog_quantity;

  /** 修正数量 */
  @Column(description="修正数量",type=Double.class)
  public GsQuantity sog_adjust_qty=GsQuantity.ZERO;

  /** 入荷・キャンセル済み数量。修正数量以下であること。 */
  @Column(description="納品・キャンセル済み数量。修正数量以下であること。",type=Double.class) 
  public GsQuantity sog_done=GsQuantity.ZERO;

  @Column(description="ソート順序")
  public int sog_sort_order;
  
  @Column(refClass=GoodsExtra.class,optional=true)
  public Long sog_goods_extra_id;
  
  /** 0:課税、1:非課税 */
  @Column(description="0:課税、1:非課税")
  public boolean sog_nontaxable;

  /**
   * Looks the optional extra record up by ID through the session.
   */
  public GoodsExtra getGoodsExtra() { return (GoodsExtra)getSession().getRecord(sog_goods_extra_id); }
  public String getGoodsExtraName() {   
    GoodsExtra rec = getGoodsExtra();
    // With no extra record the name part is null, which getDisplayName passes on to
    // Goods.composeName.
    if (null == rec) return null;
    return rec.goe_name;
  }
  
  public String getDisplayName() { return Goods.composeName(this.getGoods(), getGoodsExtraName()); }
  
  /**
   * Uses the original price and quantity, e.g. price 120 times quantity 3 gives 360 before
   * conversion to money.
   */
  public GsMoney getOrderAmount() { return sog_unit_price.multiply(sog_quantity).toMoney(); }
  /**
   * Both the adjusted amount and the done amount use the adjusted price, so a price change also
   * revalues quantities already done.
   */
  public GsMoney getAdjustAmount() { return sog_adjust_price.multiply(sog_adjust_qty).toMoney(); }
  public GsMoney getDoneAmount() { return sog_adjust_price.multiply(sog_done).toMoney(); }
  
	@Override
	public String toString() {
    return this.getGoods().getFullName()+" 発注";
	}
	
  public Goods getGoods() { 
    Goods.GoodsStore st = getSession().getStore(Goods.class);
    return st.findRecord(sog_goods_id);
  }

  public OrderGroup getOrderGroup() {
    OrderGroup.OrderGroupStore st = getSession().getStore(OrderGroup.class);
    return st.findRecord(sog_order_group_id);
  }
  
  public SupplierOrder getSuppOrder() {
    SupplierOrder.SupplierOrderStore store = getSession().getStore(SupplierOrder.class);
    return store.findRecord(sog_supp_order_id);
  }
  
  /**
   * Adjusted minus done, e.g. adjusted 10 with 4 done leaves 6; the Store finders that filter on
   * sog_adjust_qty > sog_done only return lines where this is positive.
   */
  public GsQuantity getRemainingQty() { return sog_adjust_qty.subtract(sog_done); }
  
  public CompletedType getDoneStatus() {
    // FULL is tested before zero, so a line with adjusted and done both zero counts as FULL rather
    // than NONE.
    if (sog_done.isGreaterOrEqual(sog_adjust_qty)) return CompletedType.FULL;
    if (sog_done.isZero()) return CompletedType.NONE;
    return CompletedType.HALF;
  }
  
  /** この明細における仕入先からの入荷商品群を取得する */
	public BuyingGoods[] getBatches() {
		// Batches are matched by this line's own f_id, not by goods ID.
		BuyingGoods.BuyingGoodsStore store = getSession().getStore(BuyingGoods.class);
		return store.findByOrderGoods(f_id);	}
	
	public GsQuantity getBatchQty() {
	  GsQuantity qty=GsQuantity.ZERO;
	  // Zero when there are no batches.
	  for (BuyingGoods bg: getBatches()) qty = qty.add(bg.sbg_quantity);
	  return qty;
	}
	
	/**
	 * Same ordering as getDoneStatus but against batch totals, e.g. adjusted 10 with batches 4 and
	 * 6 gives FULL, with only 4 gives HALF.
	 */
	public CompletedType getBatchStatus() {
	  GsQuantity qty = getBatchQty();
    if (qty.isGreaterOrEqual(sog_adjust_qty)) return CompletedType.FULL;
    if (qty.isZero()) return CompletedType.NONE;
    return CompletedType.HALF;	  
	}
	
	public StockAlloc getSalesRecord() {
	  StockAlloc.StockAllocStore store = getSession().getStore(StockAlloc.class);
	  // Expects one allocation row pointing at this line through sal_supp_order_goods_id.
	  return store.getRecordWhere("sal_supp_order_goods_id="+f_id);
	}
	
	public void updateOrderGroup() {
	  // Requires sog_order_group_id to resolve to an existing group record.
	  getOrderGroup().update();
	}
	
	public OrderChain[] getChains() {
	  OrderChain.OrderChainDao store = getSession().getStore(OrderChain.class);
	  return store.getRecordsWhere(null, "coc_supp_order_goods_id="+f_id);
	}
	
	public GsQuantity getChainQty() {
	  GsQuantity qty=GsQuantity.ZERO;
	  // Sums coc_quantity over every chain that refers to this line; zero when there are none.
	  for (OrderChain chain: getChains()) qty = qty.add(chain.coc_quantity);
	  return qty;
	}
	
	/** この発注明細に対する入荷 */
	public SupplierIncoming[] getDetails() {
	  SupplierIncoming.SupplierIncomingDao store = getSession().getStore(SupplierIncoming.class);
	  return store.getRecordsWhere(null, "sin_order_goods_id="+f_id);
	}

	public OrderChain[] getEntries() {
	  // Returns the same chains as getChains.
	  return getChains();
	}
	
	public static class Store extends RecordStore<SuppOrderGoods> {

		public Store(Session session, EntityMapping mapping) {
			super(session, mapping);
		}

		public SuppOrderGoods[] findBySuppOrderId(Long supp_order_id) {
			// Only f_id is selected and the query is handed to queryRecords; rows come back in
			// sog_sort_order order.
			return queryRecords((ProgressTracker)null, "select f_id from gs_supp_order_goods "
			  +" where sog_supp_order_id="+supp_order_id
			  +" order by sog_sort_order"
	    ); 
		}

		public SuppOrderGoods[] findByOrderGroupId(Long order_group_id) {
      return queryRecords((ProgressTracker)null, "select f_id from gs_supp_order_goods "
        +" where sog_order_group_id="+order_group_id+
        " order by sog_sort_order"
      );     
    }
		
	  /** 商品ＩＤに対して、有効な発注明細のうち、未入荷・キャンセル分の数量合計を取得する */
		public GsQuantity getRemainingQtyByGoods(Long goodsId) {
      Set<Long> goodsSet=new HashSet<>();
      goodsSet.add(goodsId);
      Map<Long,GsQuantity> map = getRemainingQtyMap(goodsSet);
      // The query drops goods with nothing remaining, so such goods are missing from the map and
      // the result is ZERO instead.
      if (map.size()==0) return GsQuantity.ZERO;
      return map.get(goodsId);
	  }
	  
	  /**
	   * 商品ＩＤに対して、有効な発注明細のうち、未入荷・キャンセル分の数量合計を取得する。<br/>
	   * 商品ＩＤがゼロエントリーは存在しない
	   */
	  public Map<Long,GsQuantity> getRemainingQtyMap(Set<Long> goodsSet) {
	  	Map<Long,GsQuantity> resultMap=new HashMap<>();
	  	
	    // Sums adjusted minus done per goods across lines of PROCESSING orders that are not
	    // returns. Only lines with a positive remainder count, so every sum is above zero.
	    QueryResult qr = session.query(
        "select sog_goods_id, sum(sog_adjust_qty - sog_done)"+
        " from gs_supp_order SOR"+
        " left outer join gs_supp_order_goods SOG"+
        " on SOR.f_id=sog_supp_order_id"+
        " where sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal()+
        " and sor_return_reason_id is null"+
        " and sog_adjust_qty > sog_done"+
        " group by sog_goods_id"
	    );
	    // The finally block closes the result even if reading a row throws.
	    try {
	      while (qr.next()) {
	        Long goodsId = (Long)qr.getObject(0);
	        // The goods filter runs in Java after the grouped query, so all goods rows are read
	        // and then skipped. A null set keeps every goods ID.
	        if (goodsSet!=null) if (!goodsSet.contains(goodsId)) continue;
	        resultMap.put(goodsId,new GsQuantity(qr.getDouble(1)));
	      }
	      return resultMap;
	    } finally { qr.close(); }	  	
	  }
	  
	  /** 商品ＩＤに対して、有効な発注明細を取得する。残数量の少ないものほど配列の前にする */
	  public SuppOrderGoods[] findByGoodsId(Long goods_id) {
      
      Set<Long> goodsSet=new HashSet<>();
      goodsSet.add(goods_id);
      
      Map<Long,SuppOrderGoods[]> result = findByGoodsIds(goodsSet);
      // The set held only goods_id, so a non-empty map has exactly that key.
      if (result.size()==0) return new SuppOrderGoods[0];
      return result.get(goods_id);
	  }
	  
	  /** 商品ＩＤの集合に対して、有効な発注明細を各商品ごとに複数取得する。残数量の少ないものほど配列の前にする */
	  public Map<Long,SuppOrderGoods[]> findByGoodsIds(Set<Long> goodsSet) {
      final Map<Long,ArrayList<SuppOrderGoods>> listMap=new HashMap<>();

      // Unlike getRemainingQtyMap, this query does not exclude return orders.
      String sql =
          "select G.* from gs_supp_order_goods G "+
              " left outer join gs_supp_order O "+
              " on G.sog_supp_order_id=O.f_id"+
              " where G.sog_adjust_qty > G.sog_done"+
              " and O.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal();
      
      Long[] goodsArray=null;
      // With a null set no goods filter is added and all open lines are returned. Otherwise the
      // in-clause marker is paired with goodsArray, which is passed as the query parameter.
      if (goodsSet!=null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        sql+="  and G.sog_goods_id in ([)";
      }

      
      session.queryEach(null, sql, new Object[] {goodsArray}, new QueryResult.ResultHandler() {
        public void handle(QueryResult qr) {                    
          SuppOrderGoods rec = readRecord(qr);
          // Groups records by goods ID in the order the rows arrive.
          ArrayList<SuppOrderGoods> list = listMap.get(rec.sog_goods_id);
          if (list==null) {
            list = new ArrayList<>();
            listMap.put(rec.sog_goods_id,list);
          }
          list.add(rec);          
        }
      });
      
      Map<Long,SuppOrderGoods[]> arrayMap=new HashMap<>(listMap.size());
      for (Long goods_id: listMap.keySet()) {
        ArrayList<SuppOrderGoods> list = listMap.get(goods_id);
        final SuppOrderGoods array[] = list.toArray(new SuppOrderGoods[0]);
        // Sorts each goods' lines by ascending remaining quantity, e.g. remainders 2, 5, 1 become
        // 1, 2, 5.
        Arrays.sort(array, new Comparator<SuppOrderGoods>() {
          public int compare(SuppOrderGoods a, SuppOrderGoods b) {
            return a.getRemainingQty().compareTo(b.getRemainingQty());
          } 
        });
        arrayMap.put(goods_id, array);
      }
      
      return arrayMap;
	  }
	  
		public SuppOrderGoods[] findBySupplierAndGoods(
		  Long supplier_id,
			Long goods_id) {
	    // The status test sits in the join condition, but the where clause on B.sor_supplier_id
	    // drops rows whose order did not join. In effect only PROCESSING orders remain. No
	    // remaining-quantity filter is applied, so fully done lines are included.
	    QueryResult qr = session.query(
        "select A.* "+
        " from gs_supp_order_goods A"+
        " left outer join gs_supp_order B"+
        " on A.sog_supp_order_id=B.f_id"+
        " and B.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal()+
        " where B.sor_supplier_id="+supplier_id+
        " and A.sog_goods_id="+goods_id+    
        " order by B.f_id"
	    );
	    ArrayList<SuppOrderGoods> list=new ArrayList<>();
	    try {
        while (qr.next()) list.add(readRecord(qr));
      } finally { qr.close(); }
      return list.toArray(new SuppOrderGoods[0]);
		}

		/**
		 * 「有効」な発注明細を取得する。<br/>
		 * 有効とは、未入荷・キャンセル数量があることを言う。すなわち完全に削除されたものではない。<br/>
		 * 仕入先発注取消も除外される。<br/>
		 * @param supplier_id 仕入先。null可
		 * @param goods_id 商品ＩＤ。null可
		 * @param returnOrder falseの場合、戻り発注ではないものを返す。trueの場合、戻り発注を返す。
		 */
		public SuppOrderGoods[] findOrders(
		    Long supplier_id, 
			  Long goods_id, 
			  boolean returnOrder) {
			
      // The optional filters below are appended to this base query, which already requires a
      // PROCESSING order and a positive remainder.
      String sql =
          "select G.f_id from gs_supp_order_goods G "+
          " left outer join gs_supp_order O "+
          " on G.sog_supp_order_id=O.f_id"+
          " where G.sog_adjust_qty > G.sog_done"+
          " and O.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal();
      
      // A null supplier or goods ID leaves that filter out.
      if (supplier_id!=null) sql+=" and O.sor_supplier_id="+supplier_id;
      if (goods_id!=null) sql+=" and G.sog_goods_id="+goods_id;
      // Return orders are told apart only by whether sor_return_reason_id is set.
      if (!returnOrder) sql+=" and O.sor_return_reason_id is null";
      else sql+=" and O.sor_return_reason_id is not null";
			sql+=" order by G.f_id";
      
      ArrayList<Long> list=new ArrayList<>();
      
      // Only IDs are collected here, ordered by G.f_id, and the full records are then loaded with
      // getRecordsById.
      QueryResult qr = session.query(sql);
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          list.add(id);
        }
      } finally {
        qr.close();
      }
      return getRecordsById((ProgressTracker)null, list.toArray(new Long[0]));		
		}
	  
	}
}
