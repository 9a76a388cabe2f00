/*
 * Persists underflow rows, each tying a trace, a goods and a depot to two quantities: the
 * underflow measured against the depot's stock and the one measured against total stock. The
 * nested store creates these rows through insertRecord and returns the set of goods ids that have
 * any rows. The getters resolve the referenced goods, depot and trace through stores of the
 * record's own session.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 在庫アンダーフロー情報 */
@TableMapping(tableName="gs_inv_underflow", keyClass=InventoryUnderflow.InventoryUnderflowStore.class, sequenceName="iuf")
public class InventoryUnderflow extends Record {

  private static final Log log = LogFactory.getLog(InventoryUnderflow.class);

  @Column(ref = Trace.class)
  public Long iuf_trace_id;

  @Column(ref=Goods.class)
  public Long iuf_goods_id;

  /** デポ */
  @Column(label="デポ",ref=Depot.class)
  public Long iuf_depot_id;

  /** デポから発生したアンダーフロー */
  @Column(label="デポからのアンダーフロー",type=Double.class)
  public GsQuantity iuf_depot_flow;

  /** 総在庫からのアンダーフロー */
  @Column(label="総在庫数からのアンダーフロー",type=Double.class)
  public GsQuantity iuf_total_flow;

  /** デポからのアンダーフローと総在庫からのアンダーフローの差 */
  public GsQuantity getDepotFlowShare() {
    // Depot flow minus total flow; for example a depot flow of 5 and a total flow of 3 give 2.
    return iuf_depot_flow.subtract(iuf_total_flow);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(iuf_goods_id);
  }

  public Depot getDepot() {
    Depot.DepotStore store = getSession().getStore(Depot.class);
    return store.findRecord(iuf_depot_id);
  }

  public Trace getTrace() {
    Trace.TraceStore store = getSession().getStore(Trace.class);
    return store.findRecord(iuf_trace_id);
  }

  public static class InventoryUnderflowStore extends RecordStore<InventoryUnderflow> {

    public InventoryUnderflowStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public void insertRecord(Long traceId, Long goodsId, Long depotId, GsQuantity depotFlow, GsQuantity totalFlow) {
      InventoryUnderflow rec = newRecord();
      rec.iuf_trace_id = traceId;
      rec.iuf_goods_id = goodsId;
      rec.iuf_depot_id = depotId;
      rec.iuf_depot_flow = depotFlow;
      rec.iuf_total_flow = totalFlow;
      // Inserted before the trace output, so the three lookups below run only after the row is
      // stored, and only when trace logging is on.
      rec.insert(null);
      if (log.isTraceEnabled()) {
        Trace trace = (Trace)session.getRecord(traceId);
        Goods goods = (Goods)session.getRecord(goodsId);
        Depot depot = (Depot)session.getRecord(depotId);
        log.trace("create "+trace.trc_date+","+trace.trc_time+","+goods.getFullName()+","+depot.dpt_name+","+depotFlow+","+totalFlow);
      }
    }

    public Set<Long> findGoodsIds() {
      // Returned as a set, so a goods with several underflow rows appears once.
      return session.queryIdSet("select iuf_goods_id from gs_inv_underflow");
    }

  }

}
