/*
 * Tests the register's receivable receipt history and register counting against a fresh Firebird
 * database that createDatabase fills once. The setup writes customer receipts under two terminals
 * on one day, and cash transactions on the day before, each with the single payment method or with
 * none. Each test opens its own session, sets a date and optionally a terminal, and checks which
 * amounts are counted and in which column. The static traces, terminal and method id are set
 * during setup and read by the helpers and the tests, so the setup must assign them before the
 * helper calls that use them.
 */
package com.cm55.gs.db.register;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.cash.CashTransactionType;
import com.cm55.gs.db.cash.TransactionHistory;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.server.Depot;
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
 * レジの売掛入金履歴と集計履歴：端末・日付ごとに、販売時でない売掛入金だけを数える。
 */
public class RegisterHistoryFirebirdTest {

  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;
  /**
   * here and other are same-day traces for terminals 1 and 2; dayBefore is moved back one day.
   */
  private static Trace here, other, dayBefore;
  private static Terminal terminal1;
  /**
   * Id of the single payment method; receive reads it, so it must be set before the first receipt.
   */
  private static Long methodId;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("regi")).database;

    // 端末1で売掛入金7,000と販売時入金500（お釣り300は別）と返金200、端末2で売掛入金3,000（いずれも同じ金種）
    Session session = database.getSession();
    try {
      Depot depot = depot(session, 0, "倉庫");
      terminal1 = terminal(session, depot, "端末");
      // Both terminals share the depot and even the name; only their ids tell them apart.
      Terminal terminal2 = terminal(session, depot, "端末");
      Staff staff = staff(session, person(session, "担当　太郎"));

      CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
      CustomerPayMethod method = methods.newRecord();
      method.cpm_name = "現金";
      method.write(null);
      methodId = method.f_id;

      Trace.TraceStore traces = session.getStore(Trace.class);
      here = traces.newTraceIds(terminal1.f_id, staff.f_id, true);
      other = traces.newTraceIds(terminal2.f_id, staff.f_id, true);
      receive(session, here, 7000, false);
      receive(session, here, 500, true);
      // A negative on-sales receipt stands for the refund of 200; no change is attached to it.
      receive(session, here, -200, true);
      receive(session, other, 3000, false);

      // 前日、端末1で金種の無い入金500と現金の入金1,000
      dayBefore = traces.newTraceIds(terminal1.f_id, staff.f_id, false);
      // Created like the other traces, then moved one day back and written again.
      dayBefore.trc_date = here.trc_date.addDays(-1);
      dayBefore.write(null);
      // Both deposits read the static dayBefore, so it must be assigned first.
      deposit(session, null, 500);
      deposit(session, methodId, 1000);
      session.commit();
    } finally {
      session.close();
    }
  }

  /**
   * Writes one customer receipt under the trace, dated on the trace's date. A receipt is either on
   * sales or receivable, never both; only a positive on-sales receipt carries change of 300, so
   * the 500 sale has change and the refund has none.
   */
  private static void receive(Session session, Trace trace, int amount, boolean onSales) {
    CustomerReceiving.Store store = session.getStore(CustomerReceiving.class);
    CustomerReceiving rec = store.newRecord();
    rec.crc_trace_id = trace.f_id;
    rec.crc_on_sales = onSales;
    rec.crc_receivable = !onSales;
    rec.crc_amount = new GsMoney(amount);
    if (onSales && amount > 0) rec.crc_change = new GsMoney(300);
    rec.crc_method_id = methodId;
    rec.crc_remit_date = trace.trc_date;
    rec.insert(null);
  }

  /**
   * Writes a RECEIVED cash transaction under the day-before trace; method may be null for a
   * deposit with no method.
   */
  private static void deposit(Session session, Long method, int amount) {
    CashTransaction.Store store = session.getStore(CashTransaction.class);
    CashTransaction act = store.newRecord();
    act.rac_trace_id = dayBefore.f_id;
    act.rac_method_id = method;
    act.setType(CashTransactionType.RECEIVED);
    act.rac_amount = new GsMoney(amount);
    act.insert(null);
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /** 売掛入金履歴は販売時の入金を含まず、端末を指定するとその端末の分だけになる */
  @Test
  void receivingHistoryListsReceivableReceiptsOfTheDay() {
    Session session = database.getSession();
    try {
      ReceivingHistory history = new ReceivingHistory(session);
      history.setDate(here.trc_date);
      // Of the day's four receipts, only the two receivable ones (7,000 and 3,000) are listed.
      assertEquals(2, history.size());
      history.setTerminal(terminal1);
      // Limiting to terminal 1 drops the 3,000 from terminal 2.
      assertEquals(1, history.size());
      assertEquals(7000, history.getSlot(0).getReceiving().crc_amount.intValue());
      // The total text starts with the count and the sum, formatted with a thousands separator.
      assertTrue(history.getTotalText().startsWith("1件 合計 7,000"), history.getTotalText());
    } finally {
      session.close();
    }
  }

  /** レジ集計では売掛入金は売掛入金の列に、販売時の入金（お釣りを除いた額）は販売入金の列に、返金は返金の列に入る。端末を指定しなければ全端末の合計 */
  @Test
  void registerCountingSplitsReceivableFromSales() {
    Session session = database.getSession();
    try {
      RegisterCounting counting = new RegisterCounting(session);
      counting.setDate(here.trc_date);
      counting.setTerminal(terminal1);
      counting.count(null);
      RegisterReport report = counting.getReport();
      // Every terminal-1 receipt uses the one method, so there is one slot.
      assertEquals(1, report.getMethodCount(session));
      String[] values = report.getMethodSlot(0).getValues();
      // Column 1 holds the 500 sale receipt, column 2 the 200 refund shown as positive, and column
      // 4 the 7,000 receivable.
      assertEquals("500", values[1]);
      assertEquals("200", values[2]);
      assertEquals("7,000", values[4]);

      // With no terminal set, the receivable column sums both terminals: 7,000 + 3,000 = 10,000.
      counting.setTerminal(null);
      counting.count(null);
      assertEquals(1, counting.getReport().getMethodCount(session));
      assertEquals("10,000", counting.getReport().getMethodSlot(0).getValues()[4]);
    } finally {
      session.close();
    }
  }

  /** 金種の無い入出金もレジ集計と入出金履歴の入金計を止めず、金種のある分の後に出る（集計では「(不明)」の行） */
  @Test
  void registerCountingShowsActivityWithoutMethodLast() {
    Session session = database.getSession();
    try {
      RegisterCounting counting = new RegisterCounting(session);
      counting.setDate(dayBefore.trc_date);
      counting.setTerminal(null);
      counting.count(null);
      RegisterReport report = counting.getReport();
      // The day before has one deposit with the method and one without, so there are two slots.
      assertEquals(2, report.getMethodCount(session));
      assertEquals("現金", report.getMethodSlot(0).name);
      // Column 5 carries the deposits: 1,000 under the method, and 500 in the (不明) row that
      // follows it.
      assertEquals("1,000", report.getMethodSlot(0).getValues()[5]);
      assertEquals("(不明)", report.getMethodSlot(1).name);
      assertEquals("500", report.getMethodSlot(1).getValues()[5]);
      TransactionHistory activities = new TransactionHistory(session);
      activities.setDate(dayBefore.trc_date);
      // The received total is 1,000 + 500 = 1,500, broken down by method, with an empty name for
      // the part that has no method.
      assertEquals("入金計 1,500（現金：1,000 ：500）", activities.getReceivedTotal().format(session, "入金計"));
    } finally {
      session.close();
    }
  }
}
