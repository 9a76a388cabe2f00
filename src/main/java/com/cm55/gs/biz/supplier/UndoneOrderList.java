/*
 * For one goods, sums the outstanding ordered quantity, split into stock orders and
 * direct-to-customer orders, and lists that goods's most recent order lines up to limit. Results
 * load lazily in ensureLoaded, and setGoods and setLimit drop them. Each OrderItem keeps only a
 * record id. On every call it walks from order goods to order group to supplier order through the
 * session.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * 未入荷の仕入れリスト.かけたが入荷してない商品.
 *
 */
public class UndoneOrderList {

    private static final Logger log = LogFactory2.getLogger(UndoneOrderList.class);

    /**
     * Each getter fetches the record again by id, so it reflects the session's current record.
     */
    public class OrderItem {
        private Long id;
        private OrderItem(Long id) {
            this.id = id;
        }
        public SuppOrderGoods getOrderGoods() {
            return (SuppOrderGoods)session.getRecord(id);
        }
        public OrderGroup getOrderGroup() {
            return (OrderGroup)session.getRecord(getOrderGoods().sog_order_group_id);
        }
        public SupplierOrder getSuppOrder() {
            return (SupplierOrder)session.getRecord(getOrderGroup().sgr_supp_order_id);
        }
        public Goods getGoods() {
            return (Goods)session.getRecord(getOrderGoods().sog_goods_id);
        }
        public Trace getTrace() {
            return getSuppOrder().getTrace();
        }
    }

    private Session session;

    private Goods goods;

    private GsQuantity stockQty = GsQuantity.ZERO;
    private GsQuantity directQty = GsQuantity.ZERO;
    private OrderItem[] items;
    
    /**
     * 最大取得数を指定します。
     * @param size 最大取得数
     */
    public void setLimit(int size) {
      // The limit becomes the item array size through min(limit, ids.length), so it must not be
      // negative.
      this.limit = size;
      reset();
    }
    public int getLimit() { return limit; }
    private int limit = 10;
    
    /**
     * コンストラクター
     * @param session
     */
    public UndoneOrderList(Session session) {
        this.session = session;
        // Starts as an empty array rather than null. Until setGoods or setLimit resets it, size
        // returns 0 and both quantities stay zero, with no query.
        this.items = new OrderItem[0];
    }

    /**
     * 対象となる商品を設定する。
     * @param goods 対象商品
     */
    public void setGoods(Goods goods) {
    	this.goods=goods;
    	reset();
    }
    public Goods getGoods() { return goods; }

    public int size() {
        ensureLoaded();
        return items.length;
    }

    public OrderItem getItem(int n) {
        ensureLoaded();
        return items[n];
    }

    public GsQuantity getStockQty() {
        ensureLoaded();
        return stockQty;
    }

    public GsQuantity getDirectQty() {
        ensureLoaded();
        return directQty;
    }

    private void reset() {
        this.items = null;
    }

    private void ensureLoaded() {
        if (log.isTraceEnabled()) log.trace("ensure "+goods+","+limit);
        if (items != null) return;
        // With no goods, both quantities are zero and there are no items, and no query runs.
        if (goods == null) {
            stockQty = GsQuantity.ZERO;
            directQty = GsQuantity.ZERO;
            items = new OrderItem[0];
            return;
        }

        // 未入荷数量を在庫用と直送用に集計
        {
            // Picks this goods's order lines in processing orders that are either not fully
            // received (adjust qty above done) or not yet in any buying group.
            QueryResult qr = session.executeQuery(
             "select GOODS.f_id from gs_supp_order_goods GOODS"+
             " left outer join gs_supp_order_group GR on GOODS.sog_order_group_id=GR.f_id"+
             " left outer join gs_supp_order ORD on GOODS.sog_supp_order_id=ORD.f_id"+
             " left outer join gs_trace TRACE on TRACE.f_id=ORD.sor_trace_id"+
             " left outer join gs_supp_buying_group BGR on BGR.sbp_order_group_id=GR.f_id"+
             " where ORD.sor_status="+SupplierOrder.OrderStatus.PROCESSING.ordinal()+
             " and GOODS.sog_goods_id="+
             goods.f_id+
             " and (GOODS.sog_adjust_qty>GOODS.sog_done or BGR.f_id is null)"+
             " order by TRACE.trc_date,TRACE.trc_time"
            );

            SuppOrderGoods.Store sortStore = session.getStore(SuppOrderGoods.class);
            ArrayList<SuppOrderGoods> list = new ArrayList<SuppOrderGoods>();
            try {
                while (qr.next()) {
                    Long id = (Long)qr.getObject(0);
                    SuppOrderGoods g = (SuppOrderGoods)sortStore.findById(id);
                    list.add(g);
                }
            } finally {
                // The result is closed even if a record lookup throws.
                qr.close();
            }
            stockQty = GsQuantity.ZERO;
            directQty = GsQuantity.ZERO;
            for (SuppOrderGoods g:list) {
                SupplierOrder sup = g.getSuppOrder();
                // A line whose supplier order has no direct customer adds its getRemainingQty to
                // stock; any other line adds to direct.
                if (sup.sor_direct_cust_id == null) stockQty = stockQty.add(g.getRemainingQty());
                else directQty = directQty.add(g.getRemainingQty());
            }
        }

        // IDのみを取得
        Long[]ids = session.queryValues(Long.class,
            "select GDS.f_id from gs_supp_order_goods GDS"+
            " left outer join gs_supp_order_group GRP on GDS.sog_order_group_id=GRP.f_id"+
            " left outer join gs_supp_order SO on GRP.sgr_supp_order_id=SO.f_id"+
            " left outer join gs_trace TR on TR.f_id=SO.sor_trace_id"+
            " where GDS.sog_goods_id="+goods.f_id+
            " order by TR.trc_date, TR.trc_time"
        );

        // Keeps the newest ids from the tail, in ascending order. For example, 25 ids with limit
        // 10 give count 10 and start 15, so items are ids[15] to ids[24]. With 4 ids, all 4 are
        // kept.
        int count = Math.min(limit, ids.length);
        int start = ids.length - count;

        items = new OrderItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = new OrderItem(ids[start + i]);
        }
        if (log.isTraceEnabled()) log.trace("ids "+ids.length+", count:"+count);
    }
}
