/*
 * Loads every stock allocation in one joined query into an array of AllocationRow objects, which
 * callers read by index through rowCount and getRow. Because every join is a left outer join, a
 * row's goods, depot, customer and supplier fields may be null when the allocation has no matching
 * record. Each row is given the constructor's session so that getStockAlloc can later fetch the
 * full StockAlloc by its id.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;

public class AllocationList {

  private static final Logger log = LogFactory2.getLogger(AllocationList.class);
  
  private Session session;
  
  private AllocationRow[] rows;
  
  public AllocationList(Session session) {
    // Each :name= alias in the select list fills the row field of that name. Customer data comes
    // through the customer-trade-goods chain, and supplier data through the supplier-order-goods
    // chain.
    rows = session.query(AllocationRow.class, "select  :allocId=SAL.f_id,:goodsName=gds_name,:goodsSpec=gds_spec,:goodsExtra=goe_name,:quantity=sal_quantity,:depotName=dpt_name,:customerPersonName=psn_name,:customerGroupName=CGRP.grp_name,:supplierGroupName=SGRP.grp_name,:customerCode=cst_code,:customerId=CST.f_id from gs_stock_alloc SAL left outer join gs_goods GDS on GDS.f_id=sal_goods_id left outer join gs_depot DPT on DPT.f_id=sal_depot_id "
        + "left outer join gs_cust_trade_goods CTG on CTG.f_id=sal_cust_trade_goods_id left outer join gs_cust_trade CTD on CTD.f_id=ctg_cust_trade_id left outer join gs_customer CST on CST.f_id=ctd_customer_id left outer join br_person PSN on PSN.f_id=cst_person_id left outer join br_group CGRP on CGRP.f_id=cst_group_id "
        + "left outer join gs_supp_order_goods SOG on SOG.f_id=sal_supp_order_goods_id left outer join gs_supp_order SOR on SOR.f_id=sog_supp_order_id left outer join gs_supplier SUP on SUP.f_id=sor_supplier_id left outer join br_group SGRP on SGRP.f_id=sup_group_id "
        + "left outer join gs_goods_extra GOE on GOE.f_id=ctg_goods_extra_id").toArray();
    
    // The query builds the rows, so the session is attached afterwards; without it, getStockAlloc
    // would have no session to call.
    for (AllocationRow row: rows) row.session = session;
    
  }
  
  public int rowCount() { return rows.length; }
  
  public AllocationRow getRow(int row) { return rows[row]; }
  
  
  
  @TypeMarker
  public static class AllocationRow {
    
    private Session session;
    
    /**
     * This is the stock allocation's id, which getStockAlloc passes to session.getById.
     */
    public Long allocId;
    
    public String goodsName;
    public String goodsSpec;
    public String goodsExtra;
    
    public GsQuantity quantity;
    public void setQuantity(Number value) { this.quantity = new GsQuantity(value); }
    
    public String depotName;
    
    
    public Long customerId;
    public Integer customerCode;
    public String customerPersonName;
    public String customerGroupName;
    
    public String supplierGroupName;
    
    public StockAlloc getStockAlloc() { return session.getById(allocId); }
    
    public boolean isForSale() {
      // A row counts as a sale when it has either a customer person name or a customer group name,
      // whatever the supplier field holds.
      if (customerPersonName == null && customerGroupName == null) return false;
      return true;
    }
    
    public String getGoodsName() { return Goods.composeNameWithExtra(goodsName+" "+goodsSpec, goodsExtra); }
    
    /**
     * Picks a label in priority order: customer person, then customer group, then supplier group,
     * then a placeholder. For example, code 12 with a person name set gives the code, a full-width
     * colon, the name and " 様".
     */
    public String getTarget() {
      if (customerPersonName != null) return customerCode + "："+customerPersonName+" 様";
      if (customerGroupName != null) return customerCode + "："+customerGroupName+" 様";
      if (supplierGroupName != null) return supplierGroupName;
      return "？？？";
    }
  }
 
}
