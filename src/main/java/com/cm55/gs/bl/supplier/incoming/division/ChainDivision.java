/*
 * Division that reserves incoming quantity for one customer order chain. It starts at the given
 * allocation location, caps the quantity at the chain's ordered amount and passes the chain id
 * into the stored division slot.
 */
package com.cm55.gs.bl.supplier.incoming.division;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 顧客注文（注文連鎖）への引当振分。数量は注文数を超えられない。
 */
public class ChainDivision extends IncomingDivision {

  protected final OrderChain chain;

  public ChainDivision(Session session, Goods goods, GsQuantity quantity, OrderChain chain, DepotLocation allocLoc) {
    // Both the location and its depot are set, so the division begins as a location assignment.
    super(session, goods, quantity, allocLoc.dpl_depot_id, allocLoc.f_id);
    this.chain = chain;
  }

  public OrderChain getChain() {
    return chain;
  }

  @Override
  public String setQuantity(GsQuantity quantity) {
    // A quantity equal to the order is accepted: with coc_quantity 3, setting 3 goes on to the
    // base class, while 4 returns the message and leaves the quantity unchanged.
    if (quantity.compareTo(chain.coc_quantity) > 0) return "注文数（" + chain.coc_quantity + "）を超えています";
    return super.setQuantity(quantity);
  }

  @Override
  public String getRemarks() {
    CustomerTrade trade = chain.getCustTradeGoods().getCustomerTrade();
    Customer customer = trade.getCustomer();
    // Built from the customer code and name plus the trace date of the customer trade.
    return customer.cst_code + "：" + customer.getName() + "様（" + trade.getTrace().trc_date + "受注）";
  }

  @Override
  protected Long getOrderChainId() {
    return chain.f_id;
  }
}
