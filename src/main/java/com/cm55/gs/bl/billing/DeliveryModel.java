/*
 * Loads one delivery, its customer rows in dvt_delivery_order order, and the goods rows of each
 * customer, and wraps them in nested entries that callers read by index. Both constructors go
 * through load, which queries the customer ids and turns each record into a CustomerEntry. Each
 * CustomerEntry constructor runs its own goods query against the enclosing model's session, so a
 * delivery with N customers costs N+1 queries. All reading happens at construction, and nothing
 * here writes back.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.Delivery.DeliveryStore;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryCustomer.DeliveryCustomerStore;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.delivery.DeliveryGoods.DeliveryGoodsStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

public class DeliveryModel {

  private static final Logger log = LogFactory2.getLogger(DeliveryModel.class);
  
  protected Session session;

  protected Delivery delivery;
  protected ArrayList<CustomerEntry> customers;

  
  /**
   * The session is assigned before load runs because load and the CustomerEntry constructors get
   * their stores from it.
   */
  public DeliveryModel(Session session, Long deliveryId) {
    this.session = session;
    DeliveryStore store = session.getStore(Delivery.class);
    load(store.findRecord(deliveryId));
  }
  
  /**
   * Takes the session from the record itself, so the record must already belong to a session.
   */
  public DeliveryModel(Delivery delivery) {
    this.session = delivery.getSession();
    load(delivery);
  }
  
  /**
   * Replaces both the delivery and the whole customer list; the query's order by fixes the index
   * order that getCustomer uses.
   */
  protected void load(Delivery delivery) {    
    this.delivery = delivery;
    DeliveryCustomerStore custStore = session.getStore(DeliveryCustomer.class);
    this.customers = new ArrayConverter<DeliveryCustomer, CustomerEntry>(CustomerEntry.class) {
      protected CustomerEntry convert(DeliveryCustomer dCustomer) {
        return new CustomerEntry(dCustomer);
      }
    }.convertToArrayList(custStore.queryRecords(null,
      "select f_id from gs_delivery_customer where dvt_delivery_id=" + delivery.f_id
      + " order by dvt_delivery_order"
      ));
    
  }
  
  public Delivery getDelivery() {
    return delivery;
  }
  
  public int count() {
    return customers.size();
  }
  
  public CustomerEntry getCustomer(int index) {
    return customers.get(index);
  }
  
  
  /**
   * Inner class so its constructor can reach the model's session; the private constructor means
   * only load creates entries.
   */
  public class CustomerEntry {
    
    public final DeliveryCustomer customer;
    
    protected ArrayList<GoodsEntry> goods;
    
    private CustomerEntry(DeliveryCustomer dCustomer) {
      this.customer = dCustomer;
      DeliveryGoodsStore goodsStore = session.getStore(DeliveryGoods.class);
      // The goods query has no order by, so goods row order is whatever the database returns.
      goods = new ArrayConverter<DeliveryGoods, GoodsEntry>(GoodsEntry.class) {
        protected GoodsEntry convert(DeliveryGoods dg) {
          return new GoodsEntry(dg);
        }
      }.convertToArrayList(goodsStore.queryRecords(null,
        "select f_id from gs_delivery_goods where dvg_delivery_customer_id=" + dCustomer.f_id
        ));
    }
    
    public int count() {
      return goods.size();
    }
    
    public GoodsEntry getGoods(int row) {
      return goods.get(row);
    }
  }
  
  public class GoodsEntry {
    
    public final DeliveryGoods goods;
    
    private GoodsEntry(DeliveryGoods dGoods) {
      this.goods = dGoods;
    }

  }
}
