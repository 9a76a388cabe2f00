/*
 * Builds display rows for supplier orders that carry a return reason, using one SQL query. The
 * query outer-joins the trace, reason, supplier group, staff and person tables. The constructor
 * loads the rows at once, and later loads happen only after reset(). size() reloads an empty
 * cache, but getOrder does not, so after reset the caller must call size() before getOrder.
 * Integer status columns become enums through the row setters, and each row receives the session
 * so it can fetch its full SupplierOrder.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

public class ReturnOrderList {

  private static final Logger log = LogFactory2.getLogger(ReturnOrderList.class);

  @TypeMarker
  public static class ReturnOrderRow {

    Session session;

    public ReturnOrderRow() {
    }

    public Long orderId;
    public EDate date;
    public ETime time;
    public SupplierOrder.OrderStatus status;
    public CompletedType buyingCompleted;
    public CompletedType incomingCompleted;
    public String reason;
    public String supplierName;
    public String staffName;

    public void setStatus(Integer value) {
      // The integer is used as an ordinal index. A value out of range throws
      // ArrayIndexOutOfBoundsException, and null throws NullPointerException on unboxing.
      status =  SupplierOrder.OrderStatus.values()[value];
    }

    public void setBuyingCompleted(Integer value) {
      buyingCompleted =  CompletedType.values()[value];
    }

    public void setIncomingCompleted(Integer value) {
      incomingCompleted =  CompletedType.values()[value];
    }

    public SupplierOrder getSuppOrder() {
      // session is set only by loadOrders, so a row built any other way has no session here.
      return session.getRecord(orderId);
    }

  }

  private Session session;

  public ReturnOrderList(Session session) {
    this.session = session;
    // The first load always uses the default incompleteOnly value of true.
    loadOrders();
  }

  private boolean incompleteOnly =  true;
  public void setIncompleteOnly(boolean value) {
    // No reset happens here, so the new value applies only after reset() and the next size().
    this.incompleteOnly =  value;
  }
  public boolean isIncompleteOnly() { return incompleteOnly; }

  private ReturnOrderRow[] orders;

  public int size() {
    loadOrders();
    return this.orders.length;
  }

  public ReturnOrderRow getOrder(int row) {
    // Throws NullPointerException after reset() until size() reloads the rows.
    return this.orders[row];
  }

  public void reset() {
    this.orders =  null;
  }

  private void loadOrders() {
    if (orders != null) return;

    Session.WhereClause where =  new Session.WhereClause();
    where.add("sor_return_reason_id is not null");

    if (incompleteOnly) {
      where.add("sor_status<>"+SupplierOrder.OrderStatus.COMPLETED.ordinal());
    }

    String sql =
        "select"+
        " :orderId=SOR.f_id,"+
        ":date=trc_date,"+
        ":time=trc_time,"+
        ":status=sor_status,"+
        ":buyingCompleted=sor_buying_completed,"+
        ":incomingCompleted=sor_incoming_completed,"+
        ":reason=srr_reason,"+
        ":supplierName=grp_name,"+
        ":staffName=psn_name"+
        " from gs_supp_order SOR"+
        " left outer join gs_trace TRC on TRC.f_id=sor_trace_id"+
        " left outer join gs_supp_return_reason SRR on SRR.f_id=sor_return_reason_id"+
        " left outer join gs_supplier SUP on SUP.f_id=sor_supplier_id"+
        " left outer join br_group GRP on GRP.f_id=sup_group_id"+
        " left outer join gs_staff STF on STF.f_id=trc_staff_id"+
        " left outer join br_person PSN on PSN.f_id=stf_person_id"+
        where
        +" order by f_id";


    orders = session.selectObjects(ReturnOrderRow.class,sql).toArray();
    // The session is injected after mapping because it is not a query column.
    for (ReturnOrderRow slot: orders) slot.session =  session;
  }

}
