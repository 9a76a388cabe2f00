/*
 * Lists supplier buying groups of the return type, optionally narrowed to one supplier and to
 * groups whose incoming is not fully completed. The list is loaded lazily from the database in id
 * order. Changing the supplier or the incomplete-only flag clears the cached list, and the next
 * size or getGroup call reloads it. Each ReturnGroup keeps only the group id and fetches its
 * BuyingGroup, and then that group's OrderGroup, on first request through the shared session.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

public class ReturnGroupList {

  private Session session;

  public ReturnGroupList(Session session) {
    this.session = session;
  }

  private Supplier supplier;

  public void setSupplier(Supplier value) {
    this.supplier =  value;
    reset();
  }

  public Supplier getSupplier() {
    return supplier;
  }

  private boolean incompleteOnly =  true;
  public void setIncompleteOnly(boolean value) {
    this.incompleteOnly =  value;
    reset();
  }
  public boolean isIncompleteOnly() { return incompleteOnly; }

  private ReturnGroup[] groups;

  public int size() {
    loadGroups();
    return this.groups.length;
  }

  public ReturnGroup getGroup(int row) {
    loadGroups();
    // A row outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
    return this.groups[row];
  }

  public void reset() {
    this.groups =  null;
  }

  /**
   * Runs only when the cache is empty. The query returns ids alone, and each id is wrapped in a
   * ReturnGroup without reading the record.
   */
  private void loadGroups() {
    if (groups != null) return;

    List<ReturnGroup> slotList =  new ArrayList<>();
    Session.WhereClause where =  new Session.WhereClause();

    // A null supplier adds no supplier condition, so returns from all suppliers are listed.
    if (supplier != null) {
      where.add("BG.sbp_supplier_id="+supplier.f_id);
    }

    where.add("BG.sbp_buying_type="+BuyingGroup.BuyingType.RETURN.ordinal());

    // Enum values are compared by ordinal, so the stored integers must follow the enum declaration
    // order.
    if (incompleteOnly) {
      where.add("BG.sbp_incoming_completed<>"+CompletedType.FULL.ordinal());
    }

    QueryResult qr = session.executeQuery(
        "select BG.f_id from gs_supp_buying_group BG"+
            where+
    		" order by BG.f_id"
    );

    while (qr.next()) slotList.add(new ReturnGroup((Long)qr.getObject(0)));
    this.groups = slotList.toArray(new ReturnGroup[0]);
  }

  public class ReturnGroup {

    private Long groupId;
    private BuyingGroup buyingGroup;
    private OrderGroup orderGroup;

    private ReturnGroup(Long returnGroupId) {
      this.groupId = returnGroupId;
    }

    public BuyingGroup getBuyingGroup() {
      if  (buyingGroup != null) return buyingGroup;
      return buyingGroup = session.getRecord(groupId);
    }

    /**
     * A null order group id returns null before the cache is consulted, so only groups that have
     * an order group ever cache one.
     */
    public OrderGroup getOrderGroup() {
      Long orderGroupId = getBuyingGroup().sbp_order_group_id;
      if (orderGroupId ==null) return null;
      if (orderGroup != null) return orderGroup;
      return orderGroup = session.getRecord(orderGroupId);
    }
  }
}
