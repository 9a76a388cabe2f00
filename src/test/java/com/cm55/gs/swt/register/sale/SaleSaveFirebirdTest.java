package com.cm55.gs.swt.register.sale;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import org.junit.jupiter.api.Test;

/**
 * レジの販売：商品一つを現金で預かって保存すると、取引は完了となり、入金はお釣りを除いた額で残り、
 * 端末の残高に加わり、在庫3から一つ出庫される。
 */
public class SaleSaveFirebirdTest {

  @Test
  void cashSaleOfOneGoods() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("sale");
    Session session = fresh.database.getSession();
    try {
      Server.ServerFactory servers = session.getStore(Server.class);
      Depot.DepotStore depots = session.getStore(Depot.class);
      Depot depot = depots.newRecord();
      depot.dpt_server_id = servers.findOrCreateCenter().f_id;
      depot.dpt_name = "店舗";
      depot.write(null);
      Terminal.TerminalFactory terminals = session.getStore(Terminal.class);
      Terminal terminal = terminals.newRecord();
      terminal.trm_server_id = depot.dpt_server_id;
      terminal.trm_depot_id = depot.f_id;
      terminal.trm_name = "レジ1";
      terminal.write(null);
      Person.PersonStore persons = session.getStore(Person.class);
      Person person = persons.newRecord();
      person.psn_name = "担当";
      person.write(null);
      Staff.StaffStore staffs = session.getStore(Staff.class);
      Staff staff = staffs.newRecord();
      staff.stf_person_id = person.f_id;
      staff.write(null);
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      Goods goods = goodsStore.newRecord();
      goods.gds_code = 101;
      goods.gds_name = "りんご";
      goods.write(null);
      PriceSlot.PriceSlotDao prices = session.getStore(PriceSlot.class);
      prices.setPrice(goods.f_id, PriceSlot.PriceKind.Selling, new GsPrice(800));
      com.cm55.gs.orm.DelayedTrxQueue storage = new com.cm55.gs.orm.DelayedTrxQueue();
      storage.add(new InventoryMove.AddToDepot(session, goods.f_id, new GsQuantity(3), null, depot.f_id, InventoryMove.MoveType.STORAGE));
      assertTrue(storage.execute(session));
      session.commit();

      SalePanel panel = new SalePanel(null, session);
      panel.session = session;
      CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
      panel.model = new SaleModel(trades.newRecord(), terminal);
      SaleModel model = panel.model;
      model.insertGoods(0, goods, prices.priceOfKind(goods, PriceSlot.PriceKind.Selling, new com.cm55.util.EDate()).getSalesPrice(),
          null, GsQuantity.ONE, null);
      GsMoney total = model.getRealTotal().toMoney();
      model.getReceiving().setSalesTotal(total);
      model.getReceiving().setCashReceiving(new GsMoney(2000));
      assertTrue(model.getReceiving().computeStatus().isBalanceOk());

      assertTrue(panel.save(terminal, staff).execute(session));
      session.commit();

      CustomerTrade trade = trades.findRecord(model.getTrade().f_id);
      assertEquals(CustomerTrade.TradeState.COMPLETED, trade.getTradeState());
      assertEquals(0, trade.ctd_sales_price.compareTo(total));
      assertEquals(0, trade.ctd_received_amount.compareTo(total));
      assertEquals(1, trade.getTradeGoods().length);
      CustomerReceiving[] receivings = trade.getReceivings();
      assertEquals(1, receivings.length);
      assertEquals(0, receivings[0].crc_amount.compareTo(total));
      assertEquals(0, receivings[0].crc_change.compareTo(new GsMoney(2000).subtract(total)));
      CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
      CashBalance.BalanceStore balances = session.getStore(CashBalance.class);
      assertEquals(0, balances.getOrCreate(terminal.f_id,
          methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH).f_id).rgb_balance.compareTo(total));
      GoodsInventory.GoodsInventoryStore inventories = session.getStore(GoodsInventory.class);
      assertTrue(inventories.getQuantityByGoods(goods.f_id).isEqualTo(new GsQuantity(2)));
    } finally {
      session.close();
      fresh.drop();
    }
  }
}
