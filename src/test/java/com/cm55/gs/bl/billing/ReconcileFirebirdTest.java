/*
 * Tests GsReconcileModel on a throwaway Firebird database that is created once for the class and
 * dropped afterwards. The setup commits one trace and one pay method, which every test reuses.
 * Each test then builds, in its own session, a trade, a receiving of 600 and an allocation of 600
 * linking them. The suspend test commits and rereads its rows in a new session, while the other
 * two roll their rows back.
 */
package com.cm55.gs.bl.billing;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 入金履歴の「消込解除」。消し込んだ額を取引の入金額から戻し、割当を消して入金を保留にする。
 * 消込後の返品で取引の入金額が割当より少なければ解除できない。
 */
public class ReconcileFirebirdTest {

  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;
  /**
   * Ids committed in createDatabase and shared by the records of every test.
   */
  private static Long traceId, methodId;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("rcn")).database;

    // 入金と取引が参照する端末・スタッフのトレースと、支払方法
    Session session = database.getSession();
    try {
      Terminal terminal = terminal(session, depot(session, 0, "店舗"), "端末");
      Staff staff = staff(session, person(session, "担当"));
      Trace.TraceStore traces = session.getStore(Trace.class);
      // One trace for this terminal and staff member serves as the trace of every trade, receiving
      // and allocation below.
      traceId = traces.newTraceIds(terminal.f_id, staff.f_id, true).f_id;
      CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
      CustomerPayMethod method = methods.newRecord();
      method.cpm_name = "振込";
      method.write(null);
      methodId = method.f_id;
      // Committed so the sessions opened by the tests can see the trace and the method.
      session.commit();
    } finally {
      session.close();
    }
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /** 売上1000円の取引に600円の入金を消し込んだ状態を作る。取引の入金額は received */
  private static CustomerReceiving reconciled(Session session, int received) {
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    CustomerTrade trade = tradeStore.newRecord();
    trade.ctd_trace_id = traceId;
    trade.ctd_sales_price = new GsMoney(1000);
    trade.ctd_received_amount = new GsMoney(received);
    trade.ctd_receivable_money = new GsMoney(1000 - received);
    // Only a fully paid trade is COMPLETED. With received 300, the receivable is 700 and the state
    // is FIXED.
    trade.setTradeState(received == 1000 ? TradeState.COMPLETED : TradeState.FIXED);
    trade.write(null);

    CustomerReceiving.Store receivingStore = session.getStore(CustomerReceiving.class);
    CustomerReceiving receiving = receivingStore.newRecord();
    receiving.crc_trace_id = traceId;
    receiving.crc_method_id = methodId;
    receiving.crc_amount = new GsMoney(600);
    receiving.setState(ReceivingState.RECONCILED);
    receiving.write(null);

    PayAllocation.PayAllocationStore allocStore = session.getStore(PayAllocation.class);
    PayAllocation alloc = allocStore.newRecord();
    alloc.cpa_trace_id = traceId;
    alloc.cpa_cust_receiving_id = receiving.f_id;
    alloc.cpa_cust_trade_id = trade.f_id;
    alloc.cpa_amount = new GsMoney(600);
    alloc.write(null);
    // Nothing is committed here; the caller commits or rolls back.
    return receiving;
  }

  @Test
  void suspendGivesTheAmountBackToTheTrade() {
    Session session = database.getSession();
    Long receivingId, tradeId;
    try {
      CustomerReceiving receiving = reconciled(session, 1000);
      GsReconcileModel model = new GsReconcileModel(receiving);
      // Slot 0 is the single trade the allocation points to.
      tradeId = model.getSlot(0).getCustTrade().f_id;
      assertTrue(model.isFullyReceived());
      model.suspend();
      session.commit();
      receivingId = receiving.f_id;
    } finally {
      session.close();
    }

    // A new session checks the committed state, not the objects changed in memory.
    session = database.getSession();
    try {
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      CustomerTrade trade = tradeStore.findRecord(tradeId);
      // Suspending takes the 600 back. Received becomes 1000 − 600 = 400, receivable becomes 600,
      // and the trade returns to FIXED.
      assertEquals(new GsMoney(400), trade.ctd_received_amount);
      assertEquals(new GsMoney(600), trade.ctd_receivable_money);
      assertEquals(TradeState.FIXED, trade.getTradeState());
      CustomerReceiving.Store receivingStore = session.getStore(CustomerReceiving.class);
      CustomerReceiving receiving = receivingStore.findRecord(receivingId);
      assertEquals(ReceivingState.SUSPENDED, receiving.getReceivingState());
      assertEquals(0, session.queryInt("select count(*) from gs_cust_pay_alloc where cpa_cust_receiving_id=?", receivingId));
    } finally {
      session.close();
    }
  }

  @Test
  void returnAfterReconcilePreventsSuspend() {
    Session session = database.getSession();
    try {
      // Received 300 is less than the 600 allocated, so the model reports the trade as not fully
      // received.
      assertFalse(new GsReconcileModel(reconciled(session, 300)).isFullyReceived());
      // Rolling back keeps these rows out of the shared database.
      session.rollback();
    } finally {
      session.close();
    }
  }

  /** 締められていない割当は締め数に入らない（請求書削除で締めを戻した入金は消込解除できる） */
  @Test
  void openAllocationsAreNotCountedAsClosed() {
    Session session = database.getSession();
    try {
      CustomerReceiving receiving = reconciled(session, 1000);
      // The allocation made by reconciled() is not closed, so the count stays 0.
      receiving.updateCloseCount();
      assertEquals(0, receiving.crc_close_count);
      session.rollback();
    } finally {
      session.close();
    }
  }
}
