/*
 * Collects the rows of a returns list as pairs of order group id and buying group id, optionally
 * limited to one supplier. The rows are rebuilt from two queries on every size or getSlot call.
 * Indexes therefore line up between calls only while the data does not change. setSupplier changes
 * the filter and clears the cached array.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 返品リスト表示テーブルのデータを取得する
 *
 */
class ReturnSlotList {

  private Session session;

  // 仕入先

  private Supplier supplier;

  /** リスト内容が、DBの与件と異なる */
  private boolean dirty;

  /** 返品行リスト */
  private ListedSlot[] slots;

  ReturnSlotList(Session session) {
    this.session = session;
  }

  Supplier getSupplier() {
    return supplier;
  }

  void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }

  /**
   * The dirty flag is only stored and returned here; this class never sets it itself.
   */
  boolean isDirty() {
    return dirty;
  }

  void setDirty(boolean f) {
    this.dirty = f;
  }

  int size() {
    loadSlots();
    return slots.length;
  }

  public ListedSlot getSlot(int i) {
    loadSlots();
    return slots[i];
  }
  
  private class ListedSlot {
    private Long orderGroupId;
    private Long buyingGroupId;
    private OrderGroup supplierInfo;
    private BuyingGroup buyingType;
    private ListedSlot(Long orderGroupId, Long buyingGroupId) {
      this.orderGroupId = orderGroupId;
      this.buyingGroupId = buyingGroupId;
    }
  }
  
  private void reset() {
    slots = null;
  }

  private void loadSlots() {
    // The first query lists every order group with its buying groups. The left outer join keeps
    // groups without a buying group, giving a null second id.
    List<ListedSlot> slotList = new ArrayList<>();
    QueryResult r;

    {
      Session.WhereClause w = new Session.WhereClause();
      // Without a supplier no condition is added, so rows of every supplier are listed.
      if (supplier != null) w.add("SO.sor_supplier_id=" + supplier.f_id);
      r = session.query(
        "select OG.f_id, BG.f_id from gs_supp_order_group OG"
        + " left outer join gs_supp_buying_group BG on BG.sbp_order_group_id=OG.f_id"
        + " left outer join gs_supp_order SO on SO.f_id=OG.sgr_supp_order_id"
        + w);
    }
    
    while(r.next()) {
      slotList.add(new ListedSlot((Long)r.getObject(0), (Long)r.getObject(1)));
    }
    
    {      
      // The second query adds return-type buying groups that point at an order group. Its rows are
      // appended without removing pairs the first query already listed.
      Session.WhereClause w = new Session.WhereClause();
      if (supplier != null) w.add("BG.sbp_supplier_id="+supplier.f_id);
      w.add("BG.sbp_order_group_id is not null");
      w.add("BG.sbp_buying_type="+BuyingGroup.BuyingType.RETURN.ordinal());
      r = session.query("select BG.sbp_order_group_id, BG.f_id from gs_supp_buying_group BG"+w);      
    }
    
    while(r.next()) {
      slotList.add(new ListedSlot((Long)r.getObject(0), (Long)r.getObject(1)));
    }
    
    slots = slotList.toArray(new ListedSlot[0]);    
  }
}
