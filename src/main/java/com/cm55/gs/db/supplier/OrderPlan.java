/*
 * Maps a deprecated order-plan row that holds a goods id, a quantity, an optional supplier id once
 * a supplier is decided, and a sort position. The store's listSorted loads every row and returns
 * them in ascending sop_sort_order.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 発注予定。
 * 
 */
@TableMapping(
  tableName="gs_supp_order_plan",
  keyClass=OrderPlan.OrderPlanDao.class,
  sequenceName="sop"
  )
@Deprecated
public class OrderPlan extends Record {
  
  /**
   * 商品ID
   */
  @Column(referenceClass=Goods.class, description="仕入商品ID", indexed=true)
  public Long sop_goods_id;
  
  /**
   * 数量
   */
  @Column(description="商品数量")
  public int sop_quantity;

  /**
   * 仕入先決定済みの場合の仕入先ID。
   */
  @Column(description="仕入先決定済みの場合の仕入先ID", optional=true)
  public Long sop_supplier_id;
  
  /**
   * ソート順序。
   */
  @Column(description="ソート順序")
  public int sop_sort_order;
  
  public static class OrderPlanDao extends RecordStore<OrderPlan> {

    public OrderPlanDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Sorts the loaded array in place, then copies it into a new ArrayList that callers may
     * modify; rows with equal sort orders keep their load order because Arrays.sort on objects is
     * stable.
     */
    public ArrayList<OrderPlan> listSorted() {
      var plans=getAllRecords(null);
      Arrays.sort(plans, new Comparator<OrderPlan>() {
        @Override
        public int compare(OrderPlan a, OrderPlan b) {
          return a.sop_sort_order-b.sop_sort_order;
        }
      });
      return new ArrayList<>(Arrays.asList(plans));
    }
    
  }
  
}
