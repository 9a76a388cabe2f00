/*
 * Keeps one attribute row per customer, an invoice type stored as the ordinal of DeliveryType. Its
 * store finds a customer's row by customer id and, on request, builds a new record when none
 * exists.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 顧客の属性
 *
 */
@TableMapping(tableName = "gs_customer_attr",
              keyClass = CustomerAttr.CustomerAttrStore.class,
              sequenceName = "cat")
public class CustomerAttr extends Record {
  private static final Log log = LogFactory.getLog(CustomerAttr.class);
  
  @Column(description = "顧客ＩＤ", indexed = true)
  public Long cat_customer_id;
  
  @Column(description = "納品書タイプ ... 0:未指定,1:納品書,2:納品請求書")
  public int cat_invoice_type;
  
  /**
   * Turns the stored int back into a constant by indexing DeliveryType.values(). A number outside
   * the enum's range throws ArrayIndexOutOfBoundsException. setInvoiceType stores the matching
   * ordinal.
   */
  public DeliveryType getInvoiceType() { return DeliveryType.values()[cat_invoice_type]; }

  public void setInvoiceType(DeliveryType type) { cat_invoice_type = type.ordinal(); }

  public static class CustomerAttrStore extends RecordStore<CustomerAttr> {
    public CustomerAttrStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Returns the matching row if there is one. Otherwise it returns null when force is false.
     * When force is true it returns a new record with only cat_customer_id set, and no insert or
     * write is called on it here.
     */
    public CustomerAttr getOrCreateFor(Long customer_id, boolean force) {
      if (log.isTraceEnabled()) log.trace("getOrCreateFor "+customer_id+","+force);
      CustomerAttr rec = getRecordWhere("cat_customer_id="+customer_id);
      if (rec != null) {
        if (log.isTraceEnabled()) log.trace(" found "+rec.describeFields("", ""));
        return rec;
      }
      if (!force) {
        if (log.isTraceEnabled()) log.trace(" not found");
        return null;
      }
      
      if (log.isTraceEnabled()) log.trace(" creating ");
      rec = this.newRecord();
      rec.cat_customer_id = customer_id;
      return rec;
    }
  }
  
}
