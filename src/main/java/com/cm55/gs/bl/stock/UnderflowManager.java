/*
 * Keeps a lazily loaded list of inventory underflow records, either for one goods item or for all
 * goods when none is set. The list is sorted by the date and time of their trace. size, get and
 * getGoodsIds load the list on first use. setGoods and delete clear it so the next read reloads.
 * Each UnderflowItem wraps one record. Its allocate method takes stock from depot inventories to
 * cover the record's depot shortfall and lowers or removes the record, all in one transaction.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.inventory.InventoryUnderflow.InventoryUnderflowStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 在庫アンダーフロー。<br>
 * アンダーフローを品物毎に管理し、割当のための処理を行う。
 * 
 */
public class UnderflowManager {

  private static final Logger logger = LogFactory2.getLogger(UnderflowManager.class);

  private Session session;

  private Goods goods;

  /**
   * Null means not loaded yet; load fills it once and reset clears it.
   */
  private UnderflowItem[] underflows;

  public UnderflowManager(Session session) {
    this.session = session;
  }

  /**
   * 品物をセットし、アンダーフローを再ロード対象にする。
   *
   * @param goods
   *          品物
   */

  public void setGoods(Goods goods) {
    this.goods = goods;
    // Clearing the cache here makes the next read query with the new goods filter.
    reset();
  }

  /**
   * Goodsを得る
   * 
   * @return Goodsオブジェクト
   */
  public Goods getGoods() {
    return goods;
  }

  /**
   * アンダーフローアイテムの数
   * 
   * @return アンダーフローの数
   */
  public int size() {
    load();
    return underflows.length;
  }

  /**
   * アンダーフローアイテムを取得
   * 
   * @param row アンダーフローアイテムのインデックス
   * @return アンダーフローアイテム
   */
  public UnderflowItem get(int row) {
    load();
    return underflows[row];
  }

  /**
   * アンダーフローの品物IDを取得する
   * 
   * @return アンダーフローの品物ID
   */
  public Long[] getGoodsIds() {
    load();
    Long[] ids = new Long[underflows.length];
    for (int i = 0; i < underflows.length; i++) {
      ids[i] = underflows[i].underflow.iuf_goods_id;
    }
    return ids;
  }

  /**
   * アンダーフローデータをリロードする
   */
  protected void reset() {
    underflows = null;
  }

  /**
   * 要求アンダーフローの削除を行う
   * 
   * @param indices
   *          削除するアンダーフローの配列インデックス
   */
  public void delete(int[] indices) {

    if (logger.isTraceEnabled()) logger.trace("delete... " + indices.length);
    load();
    // An empty array returns after loading but before any transaction, and the cache is left as it
    // is.
    if (indices.length == 0) return;

    Transaction savept = session.beginTransaction();
    try {
      for (int index: indices) {
        if (logger.isTraceEnabled()) logger.trace("index " + index);
        // Indices refer to the cached array as it was last loaded, so they must come from get or
        // size before any reset.
        underflows[index].underflow.deleteRecord(null);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }

    // Rows were deleted, so the cached array is dropped and later indices refer to the reloaded
    // list.
    reset();
  }

  /**
   * アンダーフローをロードする
   */
  protected void load() {
    // Returns at once when a list is cached, so repeated size and get calls do not query again.
    if (underflows != null) return;

    Session.WhereClause where = new Session.WhereClause();
    // With no goods set the clause stays empty and every underflow is loaded.
    if (goods != null) where.add("iuf_goods_id=" + goods.f_id);

    InventoryUnderflowStore store = session.getStore(InventoryUnderflow.class);
    // The outer join keeps underflows that have no matching trace, and they are ordered by the
    // trace's date and time.
    InventoryUnderflow[] recs = store.queryRecords((ProgressTracker) null, "select U.f_id from gs_inv_underflow U left outer join gs_trace T on T.f_id=U.iuf_trace_id" + where + " order by T.trc_date, T.trc_time");
    underflows = new ArrayConverter<InventoryUnderflow, UnderflowItem>(UnderflowItem.class) {
      @Override
      protected UnderflowItem convert(InventoryUnderflow rec) {
        return new UnderflowItem(rec);
      }
    }.convertToArray(recs);
  }

  /** アンダーフローアイテム */
  public class UnderflowItem {

    /** 在庫不足 */
    public final InventoryUnderflow underflow;

    private UnderflowItem(InventoryUnderflow underflow) {
      this.underflow = underflow;
    }

    public Trace getTrace() {
      return underflow.getTrace();
    }

    /**
     * Goods
     * 
     * @return Goods
     */
    public Goods getGoods() {
      return underflow.getGoods();
    }

    /**
     * 在庫を割り当てる
     *
     * @param invs
     *          デポ在庫
     * @param qtys
     *          割当数量
     * @return 割り当てに失敗した場合はfalse
     * 
     */
    public boolean allocate(DepotInventory[] invs, GsQuantity[] qtys) {
      // invs and qtys are parallel arrays, as Allocation's getAllocatedInventories and
      // getAllocatedQuantities give. The assertions only run when Java assertions are enabled.
      assert invs.length == qtys.length;

      GsQuantity total = GsQuantity.ZERO;
      for (GsQuantity qty:qtys) total = total.add(qty);

      assert total.compareTo(underflow.getDepotFlowShare()) <= 0;

      Transaction savept = UnderflowManager.this.session.beginTransaction();
      try {
        // デポ在庫の割当数を変更して書き込む
        for (int i=0; i < invs.length; i++) {
          // Each depot's stock is reduced by its own quantity and written before the underflow
          // record changes.
          invs[i].div_quantity = invs[i].div_quantity.subtract(qtys[i]);
          assert invs[i].div_quantity.compareTo(GsQuantity.ZERO) >= 0;
          invs[i].write(null);
        }

        // アンダーフローからデポ分を割り当てたため、保存値は減らす。
        underflow.iuf_depot_flow = underflow.iuf_depot_flow.subtract(total);

        // 全0でなければ保存
        if (underflow.iuf_depot_flow.isZero() && underflow.iuf_total_flow.isZero()) {
          underflow.deleteRecord(null);
        } else {
          underflow.write(null);
        }
        savept.commit();
        return true;

      } catch (DbException exception) {
        return false;
      } finally {
        savept.rollback();
      }
    }
  }
}
